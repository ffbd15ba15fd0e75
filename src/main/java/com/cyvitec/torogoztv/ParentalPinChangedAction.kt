/*
 * A no-argument function object bound to one activity. It refreshes the parental settings before
 * it sets the status text.
 */
package com.cyvitec.torogoztv

// Tras cambiar el PIN: refresca los ajustes parentales y confirma el cambio.
class ParentalPinChangedAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshParentalSettings()
        activity.pcSettingsStatus.text = "PIN cambiado correctamente."
    }
}
