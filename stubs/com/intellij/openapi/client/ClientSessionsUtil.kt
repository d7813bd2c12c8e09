// Stand-in for the host platform that loads this plug-in; it holds only the members the handler calls.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientId(val value: String)

class ClientSession(val clientId: ClientId)

object ClientSessionsUtil {
  fun getCurrentSession(application: Application): ClientSession = application.currentSession
}
