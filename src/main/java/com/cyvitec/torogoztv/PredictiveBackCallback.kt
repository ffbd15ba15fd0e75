/*
 * Forwards each back-invoked event to the supplied lambda unchanged.
 */
package com.cyvitec.torogoztv

import android.window.OnBackInvokedCallback

class PredictiveBackCallback(private val action: () -> Unit) : OnBackInvokedCallback {
    override fun onBackInvoked() {
        action()
    }
}
