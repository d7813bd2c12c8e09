/*
 * Turns a guest session's connection-state changes into user-facing dialogs. When the feature flag
 * is on, a Declined state is first rewritten as a Terminated state with an exit code and reason
 * text and passed to processState. A Terminated state goes to onSessionExit, which moves to the
 * EDT and lets showConnectionDialog choose a dialog by exit code. Every literal text these methods
 * need comes from the companion: readChunks unmasks a fixed table once at class load, and
 * decodeString unscrambles one slot on first request and caches it.
 */
package com.intellij.cwm.guest.session

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionExitCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonText
import com.jetbrains.thinclient.connection.state.ConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestSessionHandler(scope: CoroutineScope) : ConnectionStateHandler(scope) {
  /**
   * Built once, when the handler is constructed, from a decoded prefix and the client id of the
   * application's current client session; showConnectionDialog uses it as the start of its error
   * text.
   */
  override val sessionLabel: String =
    decodeString(691787460 + 2514, 691787460 - 794, 29678915803082L.toInt()) +
    ClientSessionsUtil.getCurrentSession(application).clientId.value

  override suspend fun onConnectionStateChanged(state: ConnectionStateKind) {
    // The flag is checked before the type, so with the flag off a Declined state falls through to
    // the Terminated check below, does not match, and is ignored.
    if (FeatureFlags.isEnabled() && state is ConnectionStateKind.Declined) {
      processState(state.toTerminatedState())
      return
    }

    if (state is ConnectionStateKind.Terminated) {
      onSessionExit(state.exitCode, state.message)
    }
  }

  /**
   * Returns at once when the flag is off; otherwise it maps the raw exit code with
   * connectionCodeOf and passes an empty onClose, so dialogs that take a callback are given a
   * no-op.
   */
  suspend fun onSessionExit(exitCode: Int, message: String?) {
    if (!FeatureFlags.isEnabled()) return
    // showConnectionDialog asserts it runs on the EDT, so this switch is required;
    // ModalityState.any() lets the dialog run even while another modal dialog is open.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showConnectionDialog(connectionCodeOf(exitCode), message) {}
    }
  }

  /**
   * With the flag on, exactly one branch below shows a dialog and returns, and a code that matches
   * no branch reaches the error() at the end; with the flag off, the first matching branch and all
   * later ones run in order, and the error() is reached afterwards.
   */
  private fun showConnectionDialog(connectionCode: ConnectionExitCode, message: String?, onClose: (() -> Unit)? = null) {
    // Long.toInt() keeps only the low 32 bits; this value is the salt for every decodeString call
    // in this method.
    val seed = 2569017489248L.toInt()
    // Read once so that every branch sees the same flag value, even if the flag changes while
    // dialogs are open.
    val enabled = FeatureFlags.isEnabled()
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // These two codes show nothing and skip the final error().
      ConnectionExitCode.BACKEND_PROTOCOL_ERROR, ConnectionExitCode.INVALID_INVITATION_ID -> return
      ConnectionExitCode.USER_PREFERENCES_FETCH_FAILED, ConnectionExitCode.ERROR_PROJECT_CLOSED_ON_HOST -> {
        // Only these two codes run onClose without a dialog; for the others the callback is passed
        // to the dialog helpers.
        if (enabled) onClose?.invoke()
        return
      }
      else -> {}
    }

    // Without the flag every dialog below is followed by the next one.
    var fallThrough = false
    if (connectionCode == ConnectionExitCode.GUEST_LIMIT_REACHED) {
      GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      if (enabled) return
      fallThrough = true
    }
    if (fallThrough || connectionCode == ConnectionExitCode.CONNECT_WITH_DIFFERENT_ID_WORKSPACE) {
      showDifferentWorkspaceDialog()
      if (enabled) return
      fallThrough = true
    }
    if (fallThrough || connectionCode == ConnectionExitCode.GLOBAL_RETRIES_EXCEEDED) {
      GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      if (enabled) return
      fallThrough = true
    }
    if (fallThrough || connectionCode == ConnectionExitCode.ERROR_HANDSHAKE_TIMEOUT) {
      // Throws IllegalArgumentException with decoded text when the message is null, before any
      // dialog is shown for this branch.
      requireNotNull(message) { decodeString(627038880 - 6760, 627038880 - 15312, seed) }
      GuestNotifications.showSessionNotFoundDialog(message, onClose = onClose)
      if (enabled) return
      fallThrough = true
    }
    if (fallThrough || connectionCode == ConnectionExitCode.CONNECTION_DECLINED) {
      GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      if (enabled) return
      fallThrough = true
    }
    if (fallThrough || connectionCode == ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED) {
      GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      if (enabled) return
      fallThrough = true
    }
    if (fallThrough || connectionCode == ConnectionExitCode.KICKED) {
      GuestNotifications.showKickedByHostDialog(onClose = onClose)
      if (enabled) return
      fallThrough = true
    }
    if (fallThrough || connectionCode == ConnectionExitCode.ERROR_PROJECT_CLOSED_ON_GUEST) {
      GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      if (enabled) return
      fallThrough = true
    }
    if (fallThrough || connectionCode == ConnectionExitCode.HOST_EXIT) {
      GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      if (enabled) return
      fallThrough = true
    }
    if (fallThrough || connectionCode == ConnectionExitCode.TX_SYMBOL || connectionCode == ConnectionExitCode.POTENTIALLY_RECOVERABLE) {
      // Uses the caller's message only when it is non-null and the flag is on; otherwise it falls
      // back to a bundle text looked up by a decoded key.
      val errorText = message?.takeIf { enabled }
                      ?: CodeWithMeCommonBundle.message(decodeString(627038880 - 6757, 627038880 - 4399, seed))
      GuestNotifications.showCwmErrorDialog(errorText, onClose = onClose)
      if (enabled) return
    }
    // Reached when the flag is on and the code matched no branch, or after the whole chain has run
    // with the flag off.
    error(sessionLabel + decodeString(627038880 - 6758, 627038880 + 7413, seed) + connectionCode)
  }

  /**
   * Only four decline reasons are mapped, each to an exit code and the localized text from
   * DeclineReasonText; any other reason throws IllegalStateException.
   */
  private fun ConnectionStateKind.Declined.toTerminatedState(): ConnectionStateKind.Terminated {
    val code = when (reason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionExitCode.CONNECTION_DECLINED to DeclineReasonText(ConnectionDeclineReason.UserDeclined).text()
      ConnectionDeclineReason.GuestLimitReached -> ConnectionExitCode.GUEST_LIMIT_REACHED to DeclineReasonText(ConnectionDeclineReason.GuestLimitReached).text()
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonText(ConnectionDeclineReason.OtherControllerLaunched).text()
      ConnectionDeclineReason.HostExit -> ConnectionExitCode.HOST_EXIT to DeclineReasonText(ConnectionDeclineReason.HostExit).text()
      else -> error(decodeString(671864820 + (-10410).toChar().code, -671995890 + (-4603).toChar().code,
                                 49817997580319L.toInt()) + reason)
    }
    // The exit code enum is turned back into the raw integer that Terminated carries, and the
    // reason text becomes its message.
    return ConnectionStateKind.Terminated(code.first.exitCode(), code.second)
  }

  private fun showDifferentWorkspaceDialog() {
    val seed = 2569017489248L.toInt()
    // showErrorDialog takes the message first and the title second; both come from
    // PlatformFrontendSplitBundle under decoded keys.
    Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decodeString(627038880 - 6754, 627038880 - 11118, seed)),
                             PlatformFrontendSplitBundle.message(decodeString(627038880 - 6759, -627038880 + 15911, seed)))
  }

  private companion object {
    // Encrypted string table; entries are decoded on first use by decodeString.
    private val encodedStrings: Array<String?>
    /**
     * Cache indexed like encodedStrings, holding decoded results; a null entry means the slot has
     * not been requested yet.
     */
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(9)
      // The first chunk of this data is 2 chars long; the returned count is the next free index,
      // where the second call starts writing.
      val count = readChunks(",P\u000e\u008ff\u0005\u009a\u00a4W\u00a1\u00d3x\u00fe\u0085\u0014\u00a3\u009c\u0000#\u009f\u00f6\u00ac\u00cc\u00ea`\u005c\u0012<V\u00d5\u00b4\u0001\u00a4zy\u00a9}\u00de+\u00ea\u0090\u00fb\u00c7h\u000eB\u0001-*\u00ba\u0006`{\u000d\u0024`\u00bcS\u0085\u0015I\u00a37\u00c3\u00f2* \u00fe6\u0085+V7!b\u0015\u00b9\u0004\u00e2\u0097\u00aa\u00bd\u0095\u00d2\u00b8ET\u0093=\u00e6@", 2, 73, strings, 0)
      readChunks("\u007f\u0092\u0092\u00e9W\u00e8F\u0007\u00ae\u0094\u00fa\u000a\u009d\u00b0\u0008\u00e4\u00a5\u00ef\u00bb\u00bb\u00ec\u00e0<\u000f\u00a6\u008e\u00fd{\u0083\u0084\u0011\u000e!\u001a\u009e\u00b4\u0000\u00ea\u00fa\u008a\u00b6\u0090M\u00eb1\u00e7\u00ea\u0013\u001d{\u00135\u00ba\u00cd\u00d9\u00d0=IH\u00d1B\u0086\u0013\u008fMO\u00fd\u00fcW)kA\u009dz-q\u0092\u00f2\u001bL\u008eA\u0098DTE#\u008c\u00a8\u00eaLI\u00d2\u0098r\u00ce\u00fd\u008fQ`c\u00f8\u001c\u00fe\u00ee\u0009", 30, 41, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    // Splits length-prefixed chunks out of the data and unmasks each of them.
    private fun readChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // Each chunk is preceded by one char giving its length, except the first, whose length
      // arrives as firstLength; position starts at -1 so the increment below lands on index 0.
      var count = start
      var length = firstLength
      var position = -1
      while (true) {
        // Steps past the length char just read (or, on the first pass, onto index 0).
        position++
        val chars = data.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 91
            1 -> 36
            2 -> 53
            3 -> 26
            4 -> 127
            5 -> 26
            else -> 51
          }
          // The mask cycles with the char's index inside the chunk, not its position in data, so
          // every chunk restarts the cycle at 91.
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        // position now points at the next length char; if that lies past the data, no chunks are
        // left and the next free index is returned.
        if (position >= data.length) return count
        length = data[position].code
      }
    }

    private fun decodeString(index: Int, key: Int, salt: Int): String {
      // Only the low 16 bits are used, and the result must fall inside the nine-entry arrays or
      // the lookup throws.
      val slot = (index xor salt xor 0x375d) and 0xffff
      // A cached slot is returned unchanged, so decoding runs at most once per slot apart from
      // concurrent first calls.
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The shift is chosen by the low byte of the still-encoded first char, read before the loop
      // below overwrites it.
      val shift = when (chars[0].code and 0xff) {
        0 -> 151; 1 -> 225; 2 -> 39; 3 -> 112; 4 -> 50; 5 -> 77; 6 -> 114; 7 -> 143
        8 -> 233; 9 -> 194; 10 -> 113; 11 -> 242; 12 -> 166; 13 -> 107; 14 -> 235; 15 -> 217
        16 -> 52; 17 -> 159; 18 -> 31; 19 -> 204; 20 -> 123; 21 -> 178; 22 -> 89; 23 -> 25
        24 -> 220; 25 -> 75; 26 -> 168; 27 -> 51; 28 -> 92; 29 -> 96; 30 -> 62; 31 -> 57
        32 -> 188; 33 -> 241; 34 -> 13; 35 -> 69; 36 -> 32; 37 -> 205; 38 -> 102; 39 -> 131
        40 -> 66; 41 -> 104; 42 -> 219; 43 -> 209; 44 -> 109; 45 -> 199; 46 -> 210; 47 -> 48
        48 -> 165; 49 -> 10; 50 -> 126; 51 -> 81; 52 -> 183; 53 -> 15; 54 -> 55; 55 -> 40
        56 -> 0; 57 -> 122; 58 -> 21; 59 -> 254; 60 -> 118; 61 -> 201; 62 -> 161; 63 -> 68
        64 -> 61; 65 -> 195; 66 -> 164; 67 -> 129; 68 -> 101; 69 -> 213; 70 -> 247; 71 -> 9
        72 -> 116; 73 -> 139; 74 -> 121; 75 -> 60; 76 -> 11; 77 -> 115; 78 -> 58; 79 -> 244
        80 -> 67; 81 -> 167; 82 -> 158; 83 -> 103; 84 -> 243; 85 -> 187; 86 -> 34; 87 -> 237
        88 -> 223; 89 -> 38; 90 -> 171; 91 -> 91; 92 -> 16; 93 -> 65; 94 -> 182; 95 -> 24
        96 -> 80; 97 -> 226; 98 -> 88; 99 -> 47; 100 -> 71; 101 -> 124; 102 -> 76; 103 -> 193
        104 -> 106; 105 -> 140; 106 -> 221; 107 -> 212; 108 -> 29; 109 -> 41; 110 -> 192; 111 -> 203
        112 -> 176; 113 -> 141; 114 -> 214; 115 -> 74; 116 -> 94; 117 -> 20; 118 -> 8; 119 -> 181
        120 -> 189; 121 -> 169; 122 -> 184; 123 -> 54; 124 -> 249; 125 -> 231; 126 -> 130; 127 -> 197
        128 -> 145; 129 -> 12; 130 -> 82; 131 -> 53; 132 -> 228; 133 -> 200; 134 -> 191; 135 -> 46
        136 -> 248; 137 -> 253; 138 -> 85; 139 -> 22; 140 -> 84; 141 -> 100; 142 -> 150; 143 -> 172
        144 -> 211; 145 -> 173; 146 -> 43; 147 -> 63; 148 -> 59; 149 -> 147; 150 -> 185; 151 -> 215
        152 -> 229; 153 -> 2; 154 -> 250; 155 -> 136; 156 -> 19; 157 -> 134; 158 -> 180; 159 -> 23
        160 -> 206; 161 -> 30; 162 -> 202; 163 -> 190; 164 -> 216; 165 -> 230; 166 -> 56; 167 -> 33
        168 -> 218; 169 -> 78; 170 -> 154; 171 -> 18; 172 -> 146; 173 -> 87; 174 -> 105; 175 -> 234
        176 -> 252; 177 -> 175; 178 -> 133; 179 -> 144; 180 -> 251; 181 -> 110; 182 -> 125; 183 -> 83
        184 -> 156; 185 -> 73; 186 -> 137; 187 -> 90; 188 -> 120; 189 -> 6; 190 -> 132; 191 -> 179
        192 -> 93; 193 -> 37; 194 -> 255; 195 -> 246; 196 -> 14; 197 -> 174; 198 -> 97; 199 -> 26
        200 -> 177; 201 -> 240; 202 -> 170; 203 -> 224; 204 -> 208; 205 -> 108; 206 -> 128; 207 -> 98
        208 -> 17; 209 -> 117; 210 -> 196; 211 -> 162; 212 -> 227; 213 -> 35; 214 -> 1; 215 -> 45
        216 -> 149; 217 -> 138; 218 -> 153; 219 -> 222; 220 -> 28; 221 -> 135; 222 -> 27; 223 -> 49
        224 -> 148; 225 -> 86; 226 -> 64; 227 -> 70; 228 -> 163; 229 -> 198; 230 -> 152; 231 -> 157
        232 -> 4; 233 -> 42; 234 -> 36; 235 -> 207; 236 -> 95; 237 -> 238; 238 -> 3; 239 -> 160
        240 -> 5; 241 -> 44; 242 -> 232; 243 -> 127; 244 -> 155; 245 -> 111; 246 -> 186; 247 -> 7
        248 -> 236; 249 -> 142; 250 -> 245; 251 -> 79; 252 -> 72; 253 -> 99; 254 -> 119
        else -> 239
      }
      val mixed = key xor salt
      // Keys are bytes taken from key xor salt, minus shift, wrapped into 0..255: a low byte of 10
      // with shift 39 gives 10 - 39 = -29, then -29 + 256 = 227.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // Same rule applied to the second byte of key xor salt; the upper 16 bits are ignored.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The next key is the old one rotated right by 3 within 8 bits, XORed with the char just
          // decoded. For example, key 0x01 rotates to 0x20, so each output depends on every
          // earlier char at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and stored, so later requests for this slot return the same instance.
      decodedStrings[slot] = String(chars).intern()
      return decodedStrings[slot]!!
    }
  }
}
