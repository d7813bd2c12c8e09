// Stand-in for the host platform that loads this plug-in; it holds only the members the handler calls.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
