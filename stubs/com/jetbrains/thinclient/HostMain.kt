// Stand-in for the host platform's connection layer: hands the guest session handler one state per argument.
// An exit code's name, or NAME:message, is a terminated connection; a decline reason's name a declined one.
package com.jetbrains.thinclient

import com.intellij.cwm.guest.session.GuestSessionHandler
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionExitCode
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
  val handler = GuestSessionHandler(this)
  for (arg in args) {
    handler.processState(stateOf(arg)).join()
  }
}

private fun stateOf(arg: String): ConnectionStateKind {
  val name = arg.substringBefore(':')
  val code = ConnectionExitCode.entries.find { it.name == name }
             ?: return ConnectionStateKind.Declined(ConnectionDeclineReason.valueOf(name))
  return ConnectionStateKind.Terminated(code.exitCode(), if (':' in arg) arg.substringAfter(':') else null)
}
