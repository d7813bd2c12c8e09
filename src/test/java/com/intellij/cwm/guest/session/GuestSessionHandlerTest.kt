/*
 * Checks which error dialogs the guest session handler shows for given connection states, by
 * reading back the "title: message" lines that Messages.showErrorDialog prints to standard output.
 * Each test passes its states through dialogsFor, which feeds them to one handler in order. The
 * feature-flag test changes a system property that is shared across the JVM and clears it
 * afterwards.
 */
package com.intellij.cwm.guest.session

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionExitCode
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class GuestSessionHandlerTest {
  /**
   * Returns one entry per dialog shown, in the order the states were given. Any exception the
   * handler throws leaves this method, so tests can assert on it.
   */
  private fun dialogsFor(vararg states: ConnectionStateKind): List<String> {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // Autoflush makes each printed dialog reach the buffer before it is read.
    System.setOut(PrintStream(out, true))
    try {
      runBlocking {
        // The handler launches its jobs in the runBlocking scope, so a job that fails also fails
        // runBlocking and rethrows here.
        val handler = GuestSessionHandler(this)
        for (state in states) {
          // Joining before the next state stops dialogs of later states from printing ahead of
          // earlier ones.
          handler.processState(state).join()
        }
      }
    }
    finally {
      // Restored in finally, so a failing test does not leave output captured for the tests after
      // it.
      System.setOut(stdout)
    }
    // println ends with a newline, so lines() yields a trailing empty string, which is dropped
    // here.
    return out.toString().lines().filter { it.isNotEmpty() }
  }

  /**
   * Builds a state from the code's integer value, which the handler maps back to the enum.
   */
  private fun terminated(code: ConnectionExitCode, message: String? = null) =
    ConnectionStateKind.Terminated(code.exitCode(), message)

  @Test
  fun `terminated states show the dialog of their code`() {
    // HOST_EXIT carries a message, so "Maintenance" replaces the bundle text while the title
    // stays. KICKED carries none and shows the bundle text.
    assertEquals(listOf("Removed From Session: The host removed you from the session.",
                        "Connection Error: The connection to the host failed.",
                        "Host Exiting: Maintenance"),
                 dialogsFor(terminated(ConnectionExitCode.KICKED), terminated(ConnectionExitCode.TX_SYMBOL),
                            terminated(ConnectionExitCode.HOST_EXIT, "Maintenance")))
  }

  @Test
  fun `declined state shows the dialog of its reason`() {
    assertEquals(listOf("Guest Limit Reached: The session already has as many guests as it allows."),
                 dialogsFor(ConnectionStateKind.Declined(ConnectionDeclineReason.GuestLimitReached)))
  }

  @Test
  fun `session label names the client`() {
    val label = runBlocking { GuestSessionHandler(this).sessionLabel }
    // The expected id comes from the guest.client.id property and is "guest" when that property is
    // unset.
    assertTrue(label.endsWith(ClientSessionsUtil.getCurrentSession(application).clientId.value))
  }

  @Test
  fun `silent codes show no dialog`() {
    // Each of these codes must print nothing, alone or in sequence.
    assertEquals(emptyList(), dialogsFor(terminated(ConnectionExitCode.BACKEND_PROTOCOL_ERROR),
                                         terminated(ConnectionExitCode.INVALID_INVITATION_ID),
                                         terminated(ConnectionExitCode.USER_PREFERENCES_FETCH_FAILED),
                                         terminated(ConnectionExitCode.ERROR_PROJECT_CLOSED_ON_HOST)))
  }

  @Test
  fun `different workspace shows the host's dialog`() {
    assertEquals(listOf("Different Workspace: This workspace is already open under another client ID. Close it there and join again."),
                 dialogsFor(terminated(ConnectionExitCode.CONNECT_WITH_DIFFERENT_ID_WORKSPACE)))
  }

  @Test
  fun `handshake timeout without a message is refused`() {
    // A null message for this code makes the handler throw IllegalArgumentException out of
    // dialogsFor.
    assertFailsWith<IllegalArgumentException> { dialogsFor(terminated(ConnectionExitCode.ERROR_HANDSHAKE_TIMEOUT)) }
  }

  @Test
  fun `no dialog when the feature is off`() {
    // Expects neither the terminated state nor the declined state to print a dialog.
    System.setProperty("cwm.guest.session.dialogs", "false")
    try {
      assertEquals(emptyList(), dialogsFor(terminated(ConnectionExitCode.KICKED),
                                           ConnectionStateKind.Declined(ConnectionDeclineReason.GuestLimitReached)))
    }
    finally {
      // Cleared so later tests read the default "true" again.
      System.clearProperty("cwm.guest.session.dialogs")
    }
  }
}
