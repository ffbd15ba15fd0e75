/*
 * The host's part for the README's start command: Robolectric, standing in for Android, launches
 * MainActivity through the manifest's launcher intent and this prints what the browse screen shows.
 * The helpers below are shared with the tests.
 */
package com.cyvitec.torogoztv

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2000dp")
class Launch {
    @Test fun start() {
        val activity = launch()
        waitFor { rows(activity).isNotEmpty() || activity.view<View>(R.id.status).isShown }
        activity.view<TextView>(R.id.status).let { if (it.isShown) println(it.text) }
        rows(activity).forEach(::println)
    }
}

fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent)
        .setup().get()
}

/** Lets the main looper and its clock run, in steps, until done() holds. */
fun waitFor(stepMs: Long = 50, done: () -> Boolean) {
    repeat(600) {
        if (done()) return
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
    }
    assertTrue("timed out", done())
}

fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!

fun rowViews(activity: MainActivity): List<View> {
    val list = activity.view<RecyclerView>(R.id.list)
    list.measure(0, 0); list.layout(0, 0, 960, 2000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** Each shown row as "letter number name". */
fun rows(activity: MainActivity) = rowViews(activity).map { v ->
    listOf(R.id.letter, R.id.number, R.id.name).joinToString(" ") { v.findViewById<TextView>(it)!!.text }
}
