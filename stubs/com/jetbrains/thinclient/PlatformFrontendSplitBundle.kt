// Stand-in for the host platform that loads this plug-in; it holds only the members the handler calls.
package com.jetbrains.thinclient

import java.util.ResourceBundle

object PlatformFrontendSplitBundle {
  fun message(key: String): String = ResourceBundle.getBundle("messages.PlatformFrontendSplitBundle").getString(key)
}
