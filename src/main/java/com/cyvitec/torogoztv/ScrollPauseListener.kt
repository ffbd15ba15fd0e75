/*
 * A scroll listener that pauses LogoLoader through setScrolling: true while the list is dragging
 * or settling, false once it is idle.
 */
package com.cyvitec.torogoztv

import androidx.recyclerview.widget.RecyclerView

// Pausa la carga de logos mientras la lista está en movimiento.
class ScrollPauseListener : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
        LogoLoader.setScrolling(state != RecyclerView.SCROLL_STATE_IDLE)
    }
}
