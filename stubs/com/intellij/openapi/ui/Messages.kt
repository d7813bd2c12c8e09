// Stand-in for the host platform that loads this plug-in; it holds only the members the handler calls.
// A dialog is printed on standard output instead of shown in a window.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String, title: String) {
    println("$title: $message")
  }
}
