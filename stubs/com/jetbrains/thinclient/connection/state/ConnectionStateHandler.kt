// Stand-in for the host platform that loads this plug-in; it holds only the members the handler calls.
package com.jetbrains.thinclient.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class ConnectionStateHandler(private val scope: CoroutineScope) {
  abstract val sessionLabel: String

  abstract suspend fun onConnectionStateChanged(state: ConnectionStateKind)

  fun processState(state: ConnectionStateKind): Job = scope.launch { onConnectionStateChanged(state) }
}
