/*
 * Drives the app end to end under Robolectric. Each test launches the activity and waits for rows.
 * It then clicks or long-clicks rows, types into PIN dialogs or fires back callbacks, and asserts
 * on row texts, the status line, player state and video visibility. The private helpers build on
 * one another: started waits for the first browse rows, open clicks a row by its name and waits
 * for the list to change, status reads the status text only while it is visible, and givePin
 * answers the latest PIN dialog. Some tests call parsePlaylist, the comparators, LogoLoader and
 * ScrollPauseListener directly.
 */
package com.cyvitec.torogoztv

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import java.net.InetSocketAddress
import java.net.ProxySelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Every test starts MainActivity as the launcher does, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2000dp")
class AppTest {
    /**
     * Returns only once launch has filled the list; waitFor fails with "timed out" if rows never
     * appear within its 600 steps.
     */
    private fun started() = launch().also { a -> waitFor { rows(a).isNotEmpty() } }

    private fun open(a: MainActivity, title: String) {
        rowViews(a).first { it.findViewById<TextView>(R.id.name)!!.text == title }.performClick()
        // Rows read "letter number name", so endsWith(title) matches the clicked group row, and
        // waiting until none match means the group's screen has replaced the browse list.
        waitFor { rows(a).none { it.endsWith(title) } }
    }

    /**
     * Gives "" while the status view is hidden, so tests can compare a hidden status with "" and
     * collect every state seen.
     */
    private fun status(a: MainActivity) = a.view<TextView>(R.id.status).let { if (it.isShown) "${it.text}" else "" }

    private fun givePin(pin: String) {
        // Takes the most recent dialog, so it must follow the click that opened the PIN prompt,
        // before any other dialog appears.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-looper work queued by the confirm click, so its effect is visible to the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The parental-control row has an empty number, which is why its text holds two spaces between
     * the lock and the name.
     */
    @Test fun startShowsCountriesThenCategoriesInOrder() {
        assertEquals(listOf(
            "🇸🇻 4 El Salvador", "🇲🇽 3 México", "🇺🇸 2 Estados Unidos", "🌎 1 Internacional",
            "⚽ 2 Deportes", "📰 2 Noticias", "🎭 2 Entretenimiento", "🏛️ 1 Cultura", "🎓 1 Educación",
            "🌦️ 1 Clima", "❓ 1 Otros", "🔒  Control parental"), rows(started()))
    }

    @Test fun unreachablePlaylistShowsStatusAndStaysUp() {
        // setDefault is JVM-wide, so the old selector is restored in finally to keep later tests
        // unaffected.
        val saved = ProxySelector.getDefault()
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", 1)))
        try {
            val a = launch()
            waitFor { status(a) == "No se pudo cargar la lista de canales." }
            // The failed load must leave the activity running rather than finishing it.
            assertFalse(a.isFinishing)
        } finally { ProxySelector.setDefault(saved) }
    }

    @Test fun playlistRules() {
        // The blank line after Radio is skipped, an empty tvg-logo becomes null, a semicolon
        // group-title keeps its first part, a missing group gives Undefined, and the country comes
        // from the tvg-id suffix (mx, sv) or is int when absent.
        val c = parsePlaylist("#EXTM3U\n#EXTINF:-1 tvg-id=\"TUDN.mx@SD\" tvg-logo=\"\" group-title=\"News;General\",TUDN\n" +
            "http://h/1\n#EXTINF:-1,Radio\n\nhttp://h/2\n#EXTINF:-1 tvg-id=\"Doce.SV\",Canal 12\nhttp://h/3\n")
        assertEquals(listOf(1, 2, 3), c.map { it.number })
        assertEquals(listOf("mx", "int", "sv"), c.map { it.countryKey })
        assertEquals(listOf("News", "Undefined", "Undefined"), c.map { it.categoryKey })
        assertEquals(listOf("TUDN", "Radio", "Canal 12"), c.map { it.name })
        assertEquals(listOf(null, null, null), c.map { it.logo })
        assertEquals(listOf(false, false, true), c.map { it.isSV })
        // El Salvador leads even when smaller; categories go by catInfo order before size.
        val groups = c.groupBy { it.countryKey }.entries.toList() + mapOf("mx" to c + c).entries
        assertEquals(listOf("sv", "mx", "mx", "int"), groups.sortedWith(BrowseItemsSizeComparator(BrowseItemsSvComparator())).map { it.key })
        // Undefined has three channels and the others have one, yet Sports and General come first,
        // so category order decides before size.
        val cats = mapOf("Undefined" to c, "General" to c.take(1), "Sports" to c.take(1)).entries
        assertEquals(listOf("Sports", "General", "Undefined"), cats.sortedWith(BrowseItemsSizeComparator(BrowseItemsOrderComparator())).map { it.key })
    }

    @Test fun channelListShowsLogosOrLetters() {
        val a = started()
        open(a, "Estados Unidos")
        assertEquals(listOf("C 8 CNN", "P 9 PBS"), rows(a))
        // The logo loads asynchronously; when it shows, the letter stays hidden, while the second
        // row has no logo and shows its letter.
        waitFor { rowViews(a)[0].findViewById<View>(R.id.logo)!!.isShown }
        assertFalse(rowViews(a)[0].findViewById<View>(R.id.letter)!!.isShown)
        assertFalse(rowViews(a)[1].findViewById<View>(R.id.logo)!!.isShown)
        assertTrue(rowViews(a)[1].findViewById<View>(R.id.letter)!!.isShown)
    }

    @Test fun scrollingParksLogosUntilIdle() {
        val a = started()
        val list = a.view<RecyclerView>(R.id.list)
        val image = ImageView(a)
        val letter = TextView(a)
        // Pausing on one listener instance and resuming on another works, so the paused state is
        // not held per instance.
        ScrollPauseListener().onScrollStateChanged(list, RecyclerView.SCROLL_STATE_DRAGGING)
        LogoLoader.load("http://127.0.0.1:8000/logo2.png?scroll", image, letter)
        var steps = 0
        // waitFor checks before each idle, so this lets 60 steps of 50 ms, three seconds of looper
        // time, pass while loading is parked.
        waitFor { ++steps > 60 }
        assertEquals(View.GONE, image.visibility)
        ScrollPauseListener().onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE)
        waitFor { image.visibility == View.VISIBLE }
        assertEquals(View.GONE, letter.visibility)
    }

    @Test fun goodStreamGetsReadyAndHidesStatus() {
        val a = started()
        open(a, "El Salvador")
        rowViews(a)[0].performClick()
        // player may be null until a channel starts, hence the safe call.
        waitFor { a.player?.playbackState == Player.STATE_READY }
        assertTrue(a.view<View>(R.id.video).isShown)
        assertEquals("", status(a))
    }

    @Test fun missingStreamRetriesDiesAndZapsOn() {
        val a = started()
        open(a, "El Salvador")
        rowViews(a)[2].performClick()
        val seen = HashSet<String>()
        // Status is sampled every step because each retry message shows only briefly; after three
        // failed retries on index 2, playback moves to index 3, whose URL carries c=4.
        waitFor { seen += status(a); a.currentIndex == 3 }
        assertTrue(seen.containsAll((1..3).map { "Reconectando… intento $it de 3" }))
        assertEquals("http://127.0.0.1:8000/stream1.wav?c=4", a.playingUrl)
        // A fresh launch counts El Salvador as 3 rather than 4, so the dead channel is left out
        // afterwards.
        assertEquals("🇸🇻 3 El Salvador", rows(started())[0])
    }

    @Test fun errorCanalWhenEveryChannelFails() {
        val a = started()
        open(a, "Clima")
        rowViews(a)[0].performClick()
        // Clima has a single channel, so when it fails the channel error is what remains shown.
        waitFor { status(a) == a.getString(R.string.error_canal) }
    }

    @Test fun parentalPinAndBlockedChannels() {
        val a = started()
        open(a, "Control parental")
        val save = a.view<View>(R.id.pinSave)
        val pcStatus = a.view<TextView>(R.id.pcSettingsStatus)
        // An empty new PIN is rejected; the first PIN is set without a current one, but later
        // changes need the correct current PIN.
        save.performClick()
        assertEquals("Escriba el PIN nuevo.", "${pcStatus.text}")
        a.view<EditText>(R.id.pinNew).setText("1234"); save.performClick()
        assertEquals("PIN cambiado correctamente.", "${pcStatus.text}")
        a.view<EditText>(R.id.pinCurrent).setText("9999"); a.view<EditText>(R.id.pinNew).setText("5678"); save.performClick()
        assertEquals("El PIN actual no es correcto.", "${pcStatus.text}")
        a.view<EditText>(R.id.pinCurrent).setText("1234"); a.view<EditText>(R.id.pinNew).setText("5678"); save.performClick()
        assertEquals("PIN cambiado correctamente.", "${pcStatus.text}")

        a.onBackPressed()
        waitFor { rows(a).isNotEmpty() }
        open(a, "El Salvador")
        // Long-clicking rows 3 and 0 blocks each after the PIN; a click on a blocked row then asks
        // for the PIN, and a wrong one keeps the video hidden.
        for (i in listOf(3, 0)) { rowViews(a)[i].performLongClick(); givePin("5678") }
        rowViews(a)[0].performClick()
        givePin("0000")
        assertFalse(a.view<View>(R.id.video).isShown)
        rowViews(a)[0].performClick()
        givePin("5678")
        assertTrue(a.view<View>(R.id.video).isShown)

        // Blocks persist into a new launch, where the parental screen lists both channels by
        // number.
        val again = started()
        open(again, "Control parental")
        assertEquals(listOf("C 1 Canal 12", "C 4 Canal 21"), rows(again))
    }

    @Test fun backGoesPlayerListBrowseThenLeaves() {
        val a = started()
        // The top callback is taken once before navigating, so this one callback must handle all
        // three levels: player, channel list, browse.
        val back = a.window.decorView.viewRootImpl!!.onBackInvokedDispatcher.topCallback!!
        open(a, "Deportes")
        rowViews(a)[0].performClick()
        back.onBackInvoked()
        assertFalse(a.view<View>(R.id.video).isShown)
        assertEquals(listOf("C 2 Canal 4", "T 6 TUDN"), rows(a))
        back.onBackInvoked()
        // Twelve rows is the full browse screen from the first test.
        waitFor { rows(a).size == 12 }
        back.onBackInvoked()
        assertTrue(a.isFinishing)
    }
}
