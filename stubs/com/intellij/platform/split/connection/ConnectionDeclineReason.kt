// Stand-in for the host platform that loads this plug-in; it holds only the members the handler calls.
package com.intellij.platform.split.connection

enum class ConnectionDeclineReason {
  UserDeclined, GuestLimitReached, OtherControllerLaunched, HostExit
}
