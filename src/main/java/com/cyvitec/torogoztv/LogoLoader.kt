/*
 * Loads channel logos into ImageViews, showing a fallback letter TextView until a bitmap is ready.
 * load checks an in-memory LRU cache, parks requests while scrolling, and merges concurrent
 * requests for one URL into a single download on a four-thread pool. Results are cached, then
 * applied on the main thread only to views whose tag still equals the URL, so recycled views never
 * show a stale logo. The pending and inFlight maps are shared across threads and guarded by lock.
 */
package com.cyvitec.torogoztv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object LogoLoader {

    // Caché LRU de logos decodificados, con tope DINÁMICO según la RAM real del
    // dispositivo: cuanto más RAM tenga, más logos guarda y más los reutiliza.
    private val cache = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()).coerceIn(8 * 1024, 24 * 1024) // KB
    ) {
        // Sizes are in KB to match the capacity, which is heap/8 clamped to 8–24 MB (256 MB heap
        // gives 32 MB, clamped to 24 MB); the minimum of 1 keeps tiny bitmaps counted.
        override fun sizeOf(key: String, value: Bitmap) = (value.byteCount / 1024).coerceAtLeast(1)
    }

    private val pool: ExecutorService = Executors.newFixedThreadPool(4)
    /**
     * View updates are posted here because worker threads must not touch views.
     */
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Maps a URL to every image/letter pair waiting on its download; only the first requester
     * starts it.
     */
    private val inFlight = HashMap<String, MutableList<Pair<ImageView, TextView>>>()
    /**
     * Keyed by view, so a recycled row overwrites its earlier parked URL; insertion order is kept
     * for flushing.
     */
    private val pending = LinkedHashMap<ImageView, Pair<String?, TextView>>()
    @Volatile private var scrolling = false

    /** Durante el scroll solo se guardan las vistas en espera: cero descargas ni
     *  decodificaciones. Al llamar setScrolling(false) se atienden todas a la vez. */
    fun setScrolling(active: Boolean) {
        // Only a change of state acts, so a flush happens once per scroll end.
        if (scrolling == active) return
        scrolling = active
        // scrolling is already false here, so loads from the flush download instead of parking
        // again.
        if (!active) flushPending()
    }

    fun clearPending() {
        synchronized(lock) { pending.clear() }
    }

    private fun flushPending() {
        // The map is copied and emptied in one locked step; loading then runs outside the lock.
        val batch = synchronized(lock) {
            val b = pending.map { Triple(it.value.first, it.key, it.value.second) }
            pending.clear(); b
        }
        // Skips views rebound to another URL after being parked.
        batch.forEach { (url, img, letter) -> if (img.tag == url) load(url, img, letter) }
    }

    fun load(url: String?, image: ImageView, letter: TextView) {
        // This tag is the URL the view currently wants; every later completion compares against
        // it.
        image.tag = url
        if (url.isNullOrBlank()) {
            image.visibility = View.GONE
            letter.visibility = View.VISIBLE
            return
        }
        // Hit de caché: logo ya listo en memoria (incluye canales repetidos entre países).
        cache.get(url)?.let {
            image.setImageBitmap(it)
            image.visibility = View.VISIBLE
            letter.visibility = View.GONE
            return
        }
        // A recycled view may still be showing an old logo, so the letter is shown until the
        // download lands.
        image.visibility = View.GONE
        letter.visibility = View.VISIBLE
        if (scrolling) {
            // Durante el scroll la vista queda en espera hasta que termine.
            synchronized(lock) { pending[image] = Pair(url, letter) }
            return
        }
        // Consolida peticiones repetidas para el mismo logo.
        val first = synchronized(lock) {
            // Three rows asking for one URL yield one download and a list of three pairs.
            val w = inFlight[url]
            if (w != null) { w.add(image to letter); false }
            else { inFlight[url] = mutableListOf(image to letter); true }
        }
        if (!first) return
        pool.execute {
            val bmp = download(url)
            // Caching before removing from inFlight means any later request either joins the list
            // or hits the cache, never starting a second download.
            if (bmp != null) cache.put(url, bmp)
            // On failure the waiters are dropped with their letters showing; a later load retries.
            val targets = synchronized(lock) { inFlight.remove(url) ?: emptyList() }
            if (bmp != null) {
                main.post {
                    // Rows recycled meanwhile fail the tag check and are left untouched.
                    targets.forEach { (img, lt) ->
                        if (img.tag == url) {
                            img.setImageBitmap(bmp)
                            img.visibility = View.VISIBLE
                            lt.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    // Imágenes por encima de este tope se rechazan.
    private const val MAX_DOWNLOAD_BYTES = 2_000_000

    /**
     * Returns null on any failure, oversize body or undecodable image.
     */
    private fun download(urlStr: String): Bitmap? {
        return try {
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0 (TorogozTV)")
            }
            val bytes = conn.inputStream.use { input ->
                // Descarga a trozos de 32 KB con tope de tamaño.
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(32 * 1024)
                var total = 0
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    total += n
                    // Non-local return aborts once over 2,000,000 bytes; use still closes the
                    // stream.
                    if (total > MAX_DOWNLOAD_BYTES) { return null } // demasiado grande: se rechaza
                    out.write(chunk, 0, n)
                }
                out.toByteArray()
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Reads only dimensions; no pixels are allocated.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            // Se reduce a la mitad mientras ambos lados sigan en 320 px o más,
            // o mientras alguno pase de 1024 px.
            var sample = 1
            // For 1000x800, halving gives 500x400 (both at least 320), so sample becomes 2;
            // 250x200 fails, so decoding is at 500x400.
            while (((bounds.outWidth / (sample * 2)) >= 320 && (bounds.outHeight / (sample * 2)) >= 320) ||
                (bounds.outWidth / (sample * 2)) > 1024 || (bounds.outHeight / (sample * 2)) > 1024) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        } catch (_: OutOfMemoryError) {
            // Clearing the whole cache frees memory for later decodes.
            cache.evictAll(); null
        } catch (_: Exception) {
            null
        }
    }
}
