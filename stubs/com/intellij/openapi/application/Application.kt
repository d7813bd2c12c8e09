// Stand-in for the host platform that loads this plug-in; it holds only the members the handler calls.
package com.intellij.openapi.application

import com.intellij.openapi.client.ClientId
import com.intellij.openapi.client.ClientSession
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class Application internal constructor() {
  internal val currentSession = ClientSession(ClientId(System.getProperty("guest.client.id", "guest")))
}

/**
 * Swing's dispatcher alone is used here; the platform's EDT dispatcher also respects the
 * ModalityState in context.
 */
val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing

class ModalityState private constructor() : AbstractCoroutineContextElement(ModalityState) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY
  }
}

fun ModalityState.asContextElement(): CoroutineContext.Element = this
