/*
 * Maps an integer exit code to its enum entry; an unknown code throws NoSuchElementException.
 */
package com.intellij.cwm.guest.session

import com.jetbrains.thinclient.connection.ConnectionExitCode

fun connectionCodeOf(exitCode: Int): ConnectionExitCode = ConnectionExitCode.entries.first { it.exitCode() == exitCode }
