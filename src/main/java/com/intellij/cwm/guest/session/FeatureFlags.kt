/*
 * Dialogs are on unless the property holds something other than "true" (case ignored); it is read
 * on each call.
 */
package com.intellij.cwm.guest.session

object FeatureFlags {
  fun isEnabled(): Boolean = System.getProperty("cwm.guest.session.dialogs", "true").toBoolean()
}
