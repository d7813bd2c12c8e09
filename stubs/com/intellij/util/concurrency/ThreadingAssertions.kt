// Stand-in for the host platform that loads this plug-in; it holds only the members the handler calls.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
  fun assertEventDispatchThread() {
    check(SwingUtilities.isEventDispatchThread()) { "Must be called on the event dispatch thread, not on " + Thread.currentThread().name }
  }
}
