/*
 * Shows one error dialog for each guest-session outcome. Each public function passes a key prefix
 * to show, which reads "<prefix>.title" from the common bundle, and also "<prefix>.text" when no
 * message is given, then runs the optional callback.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  fun showGuestLimitReachedDialog(onClose: (() -> Unit)?) = show("dialog.guest.limit", null, onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)?) = show("dialog.no.retries", null, onClose)

  fun showSessionNotFoundDialog(message: String, onClose: (() -> Unit)?) = show("dialog.session.not.found", message, onClose)

  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)?) = show("dialog.connection.declined", message, onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)?) = show("dialog.free.session.ended", null, onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)?) = show("dialog.kicked", null, onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)?) = show("dialog.session.ended", message, onClose)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)?) = show("dialog.host.exiting", message, onClose)

  fun showCwmErrorDialog(message: String, onClose: (() -> Unit)?) = show("dialog.error", message, onClose)

  /**
   * onClose runs only after showErrorDialog returns, and a missing bundle key throws before it
   * runs. A given message, even an empty one, replaces the bundle text, but the title always comes
   * from the bundle: show("dialog.error", "x", null) looks up only dialog.error.title.
   */
  private fun show(key: String, message: String?, onClose: (() -> Unit)?) {
    Messages.showErrorDialog(message ?: CodeWithMeCommonBundle.message("$key.text"), CodeWithMeCommonBundle.message("$key.title"))
    onClose?.invoke()
  }
}
