/*
 * Lookup helpers that turn short country codes and raw English category names into Spanish display
 * labels and emoji. Country codes take two separate paths: COUNTRY_NAMES gives the name, while
 * flagFor builds a flag from the code's letters without consulting that map. Category names
 * resolve through CATEGORY_MAP via catInfo, which falls back to a generic entry so every raw name
 * yields a CatInfo. The playlist parser and the activity itself follow them.
 */
package com.cyvitec.torogoztv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.concurrent.thread

/**
 * Keys are lowercase codes, and both "uk" and "gb" map to the same name. "int" has three letters,
 * so flagFor gives it the globe rather than a flag. Codes absent here get no name from this map.
 */
internal val COUNTRY_NAMES = mapOf(
    "sv" to "El Salvador", "mx" to "México", "es" to "España", "ar" to "Argentina",
    "cl" to "Chile", "co" to "Colombia", "pe" to "Perú", "ve" to "Venezuela",
    "ec" to "Ecuador", "bo" to "Bolivia", "cr" to "Costa Rica", "hn" to "Honduras",
    "gt" to "Guatemala", "py" to "Paraguay", "pr" to "Puerto Rico", "pa" to "Panamá",
    "uy" to "Uruguay", "ni" to "Nicaragua", "cu" to "Cuba", "do" to "Rep. Dominicana",
    "gq" to "Guinea Ecuatorial",
    "us" to "Estados Unidos", "uk" to "Reino Unido", "gb" to "Reino Unido",
    "de" to "Alemania", "fr" to "Francia", "it" to "Italia", "pt" to "Portugal",
    "br" to "Brasil", "ca" to "Canadá", "au" to "Australia", "nl" to "Países Bajos",
    "ch" to "Suiza", "at" to "Austria", "be" to "Bélgica", "aw" to "Aruba",
    "cw" to "Curazao", "sx" to "Sint Maarten",
    "cn" to "China", "jp" to "Japón", "kr" to "Corea del Sur", "in" to "India",
    "ru" to "Rusia", "tr" to "Turquía", "il" to "Israel", "ae" to "Emiratos Árabes",
    "eg" to "Egipto", "ma" to "Marruecos", "za" to "Sudáfrica", "ao" to "Angola",
    "mz" to "Mozambique", "cv" to "Cabo Verde", "gw" to "Guinea-Bisáu", "st" to "Santo Tomé",
    "ad" to "Andorra", "bz" to "Belice", "ht" to "Haití",
    "jm" to "Jamaica", "tt" to "Trinidad y Tobago", "sr" to "Surinam", "gy" to "Guyana",
    "bs" to "Bahamas", "dm" to "Dominica", "lc" to "Santa Lucía", "gd" to "Granada", "ag" to "Antigua y Barbuda",
    "is" to "Islandia", "ie" to "Irlanda", "se" to "Suecia", "no" to "Noruega",
    "dk" to "Dinamarca", "fi" to "Finlandia", "lu" to "Luxemburgo",
    "mc" to "Mónaco", "mt" to "Malta", "va" to "Vaticano",
    "pl" to "Polonia", "cz" to "Chequia", "sk" to "Eslovaquia", "hu" to "Hungría",
    "ro" to "Rumania", "bg" to "Bulgaria", "hr" to "Croacia", "rs" to "Serbia",
    "gr" to "Grecia", "ua" to "Ucrania", "al" to "Albania", "ba" to "Bosnia",
    "si" to "Eslovenia", "lt" to "Lituania", "lv" to "Letonia", "ee" to "Estonia",
    "am" to "Armenia", "az" to "Azerbaiyán", "ge" to "Georgia", "kz" to "Kazajistán", "md" to "Moldavia", "cy" to "Chipre",
    "af" to "Afganistán", "bd" to "Bangladés", "id" to "Indonesia", "kh" to "Camboya",
    "mm" to "Myanmar", "my" to "Malasia", "np" to "Nepal", "ph" to "Filipinas",
    "sg" to "Singapur", "th" to "Tailandia", "vn" to "Vietnam", "hk" to "Hong Kong",
    "tw" to "Taiwán", "lk" to "Sri Lanka", "pk" to "Pakistán",
    "ir" to "Irán", "iq" to "Irak", "jo" to "Jordania", "kw" to "Kuwait",
    "lb" to "Líbano", "om" to "Omán", "qa" to "Catar", "sy" to "Siria", "ye" to "Yemen", "ps" to "Palestina",
    "ke" to "Kenia", "ng" to "Nigeria", "et" to "Etiopía", "dz" to "Argelia", "tn" to "Túnez",
    "nz" to "Nueva Zelanda",
    "int" to "Internacional"
)

/**
 * Builds a flag emoji from any two-letter lowercase code, listed or not. For "sv", 'S' is 18 past
 * 'A' and 'V' is 21, giving U+1F1F8 and U+1F1FB, which render together as one flag.
 */
internal fun flagFor(code: String): String {
    // The regional-indicator pair for the United Kingdom is GB, so "uk" is rewritten first; U and
    // K together would not form a standard flag.
    val cc = if (code == "uk") "gb" else code
    // Empty codes, longer codes such as "int", uppercase letters or any non-letter fall back to
    // the globe. This also keeps (it - 'A') within the 26 regional indicators.
    if (cc.length != 2 || !cc.all { it in 'a'..'z' }) return "🌎"
    // Each letter maps to its regional indicator symbol
    val codePoints = cc.uppercase().map { 0x1F1E6 + (it - 'A') }.toIntArray()
    // The String(int[], offset, count) constructor encodes these supplementary code points as
    // surrogate pairs.
    return String(codePoints, 0, codePoints.size)
}

/**
 * Keys are exact, case-sensitive English names. Each entry holds an emoji, a Spanish label and a
 * distinct number from 1 to 30.
 */
private val CATEGORY_MAP = mapOf(
    "Sports" to CatInfo("⚽", "Deportes", 1),
    "News" to CatInfo("📰", "Noticias", 2),
    "Movies" to CatInfo("🎬", "Películas", 3),
    "Series" to CatInfo("📺", "Series", 4),
    "Entertainment" to CatInfo("🎭", "Entretenimiento", 5),
    "Music" to CatInfo("🎵", "Música", 6),
    "Kids" to CatInfo("🧒", "Infantiles", 7),
    "Animation" to CatInfo("🎨", "Animación", 8),
    "Religious" to CatInfo("⛪", "Religiosos", 9),
    "Culture" to CatInfo("🏛️", "Cultura", 10),
    "Education" to CatInfo("🎓", "Educación", 11),
    "Documentary" to CatInfo("🎥", "Documentales", 12),
    "Comedy" to CatInfo("😂", "Comedia", 13),
    "Family" to CatInfo("👨‍👩‍👧", "Familia", 14),
    "Lifestyle" to CatInfo("🌟", "Estilo de vida", 15),
    "Cooking" to CatInfo("🍳", "Cocina", 16),
    "Travel" to CatInfo("✈️", "Viajes", 17),
    "Business" to CatInfo("💼", "Negocios", 18),
    "Science" to CatInfo("🔬", "Ciencia", 19),
    "Outdoor" to CatInfo("🌲", "Aire libre", 20),
    "Auto" to CatInfo("🚗", "Autos", 21),
    "Classic" to CatInfo("🕰️", "Clásicos", 22),
    "Legislative" to CatInfo("⚖️", "Legislativos", 23),
    "Public" to CatInfo("🏢", "Públicos", 24),
    "Shop" to CatInfo("🛒", "Compras", 25),
    "Weather" to CatInfo("🌦️", "Clima", 26),
    "Relax" to CatInfo("😌", "Relax", 27),
    "General" to CatInfo("📡", "General", 28),
    "Undefined" to CatInfo("❓", "Otros", 29),
    "English" to CatInfo("🇺🇸", "USA · English", 30),
)

/**
 * Unknown names keep their raw text as the label, get a tag emoji and reuse 28, the same number
 * "General" has, so lookup never fails.
 */
internal fun catInfo(raw: String): CatInfo =
    CATEGORY_MAP[raw] ?: CatInfo("🏷️", raw, 28)

private fun m3uAttr(info: String, key: String) =
    Regex("$key=\"([^\"]*)\"").find(info)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }

/**
 * Reads an M3U playlist: each #EXTINF line describes the URL line after it. The country key is the
 * lowercased part of tvg-id after its last '.' (before any '@'), else "int"; the category key is
 * the first ';'-part of group-title, else "Undefined"; numbers follow the playlist order from 1.
 */
internal fun parsePlaylist(text: String): List<Channel> {
    val channels = ArrayList<Channel>()
    var info: String? = null
    for (line in text.lines().map { it.trim() }) {
        if (line.startsWith("#EXTINF")) info = line
        else if (info != null && line.isNotEmpty() && !line.startsWith("#")) {
            val country = m3uAttr(info, "tvg-id")?.substringBefore('@')?.substringAfterLast('.', "")
                ?.lowercase()?.ifEmpty { null } ?: "int"
            val category = m3uAttr(info, "group-title")?.substringBefore(';')?.trim()?.ifEmpty { null } ?: "Undefined"
            channels += Channel(
                channels.size + 1, info.substringAfterLast('"').substringAfter(',').trim(), line, country,
                COUNTRY_NAMES[country] ?: country, flagFor(country), category, catInfo(category).label,
                m3uAttr(info, "tvg-logo"), country == "sv"
            )
            info = null
        }
    }
    return channels
}

private const val PARENTAL_ROW = "Control parental"
private const val STALL_TIMEOUT_MS = 8000L
private const val ZAP_TIMEOUT_MS = 15000L

class MainActivity : Activity() {
    val handler = Handler(Looper.getMainLooper())
    /** The whole playlist; dead channels stay here and are left out of what is shown. */
    var channels: List<Channel> = emptyList()
    var currentIndex = -1
    var playingUrl: String? = null
    var playingReady = false
    var playGeneration = 0
    var consecutiveErrors = 0
    var errorRetries = 0
    var retryRunnable: Runnable? = null
    var player: ExoPlayer? = null
    lateinit var loadingBar: View
    lateinit var pcSettingsStatus: TextView
    private lateinit var status: TextView
    private lateinit var video: SurfaceView
    private lateinit var parentalPanel: View
    private lateinit var pinCurrent: EditText
    private lateinit var pinNew: EditText
    private lateinit var pinSave: Button
    private val adapter = RowAdapter()
    private val prefs by lazy { getSharedPreferences("torogoz", MODE_PRIVATE) }
    private val dead = HashSet<String>()
    private val failures = HashMap<String, Int>()
    private val rules = HashMap<String, MutableSet<String>>()
    /** The browse row whose channels are listed; null on the browse screen and parental panel. */
    private var group: BrowseItem? = null
    private var stallWatchdog: Runnable? = null
    private var zapWatchdog: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        loadingBar = find(R.id.loadingBar)
        pcSettingsStatus = find(R.id.pcSettingsStatus)
        status = find(R.id.status)
        video = find(R.id.video)
        parentalPanel = find(R.id.parentalPanel)
        pinCurrent = find(R.id.pinCurrent)
        pinNew = find(R.id.pinNew)
        pinSave = find(R.id.pinSave)
        pinSave.setOnClickListener { changePin() }
        find<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = this@MainActivity.adapter
            addOnScrollListener(ScrollPauseListener())
        }
        dead += prefs.getStringSet("dead", emptySet())!!
        for (line in prefs.getString("rules", "")!!.lines().filter { '\t' in it })
            rules[line.substringBefore('\t')] = line.substringAfter('\t').split(',').filter { it.isNotEmpty() }.toMutableSet()
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, PredictiveBackCallback(::goBack))
        showStatus("Cargando canales…", false)
        val url = getString(R.string.playlist_url)
        thread {
            val loaded = try { parsePlaylist(URL(url).readText()) } catch (_: Exception) { null }
            runOnUiThread {
                if (loaded == null) showStatus("No se pudo cargar la lista de canales.", true)
                else { channels = loaded; hideStatus(); showBrowse() }
            }
        }
    }

    /** android-all marks findViewById @Nullable; every id looked up here is in the layout. */
    private fun <T : View> find(id: Int): T = findViewById<T>(id)!!

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
        super.onDestroy()
    }

    @Deprecated("Below SDK 33 the back key lands here; from 33 on PredictiveBackCallback does.")
    override fun onBackPressed() = goBack()

    private fun goBack() {
        when {
            video.visibility == View.VISIBLE -> stopPlayback()
            group != null || parentalPanel.visibility == View.VISIBLE -> showBrowse()
            else -> finish()
        }
    }

    private fun showBrowse() {
        LogoLoader.clearPending()
        group = null
        parentalPanel.visibility = View.GONE
        val live = channels.filter { it.url !in dead }
        val countries = live.groupBy { it.countryKey }.entries
            .sortedWith(BrowseItemsSizeComparator(BrowseItemsSvComparator()))
            .map { BrowseItem(true, it.key, flagFor(it.key), COUNTRY_NAMES[it.key] ?: it.key, it.value.size) }
        val categories = live.groupBy { it.categoryKey }.entries
            .sortedWith(BrowseItemsSizeComparator(BrowseItemsOrderComparator()))
            .map { val c = catInfo(it.key); BrowseItem(false, it.key, c.icon, c.label, it.value.size) }
        adapter.show(countries + categories + PARENTAL_ROW)
    }

    private fun inGroup(c: Channel, g: BrowseItem) = if (g.isCountry) c.countryKey == g.key else c.categoryKey == g.key

    private fun openGroup(g: BrowseItem) {
        group = g
        adapter.show(channels.filter { it.url !in dead && inGroup(it, g) })
    }

    private fun onRowClick(row: Any) {
        when {
            row is BrowseItem -> openGroup(row)
            row !is Channel -> { parentalPanel.visibility = View.VISIBLE; refreshParentalSettings() }
            parentalPanel.visibility == View.VISIBLE -> askPin { setBlocked(row, false); refreshParentalSettings() }
            row.url in blocked() -> askPin { choose(row) }
            else -> choose(row)
        }
    }

    private fun choose(c: Channel) {
        consecutiveErrors = 0
        errorRetries = 0
        playChannel(channels.indexOf(c))
    }

    fun playChannel(index: Int) {
        val ch = channels[index]
        playGeneration++
        currentIndex = index
        playingUrl = ch.url
        playingReady = false
        cancelStallWatchdog()
        cancelZapWatchdog()
        val exo = player ?: ExoPlayer.Builder(this).build().also {
            it.addListener(StartAppPlayerListener(it, this))
            it.setVideoSurfaceView(video)
            player = it
        }
        video.visibility = View.VISIBLE
        exo.setMediaItem(MediaItem.fromUri(ch.url))
        exo.prepare()
        exo.play()
        val gen = playGeneration
        zapWatchdog = Runnable {
            if (playGeneration == gen && !playingReady) nextInZapList(1).let { if (it >= 0) playChannel(it) }
        }.also { handler.postDelayed(it, ZAP_TIMEOUT_MS) }
    }

    private fun stopPlayback() {
        playGeneration++
        playingUrl = null
        cancelStallWatchdog()
        cancelZapWatchdog()
        player?.stop()
        video.visibility = View.GONE
        loadingBar.visibility = View.GONE
        hideStatus()
    }

    fun showStatus(text: String, error: Boolean) {
        status.text = text
        status.setTextColor(if (error) Color.rgb(255, 128, 128) else Color.WHITE)
        status.visibility = View.VISIBLE
    }

    fun hideStatus() {
        status.visibility = View.GONE
    }

    fun applyHighestQuality(tracks: Tracks) {
        val exo = player ?: return
        val best = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { g -> (0 until g.length).filter { g.isTrackSupported(it) }.map { g to it } }
            .maxWithOrNull(compareBy({ it.first.getTrackFormat(it.second).height }, { it.first.getTrackFormat(it.second).bitrate }))
            ?: return
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(best.first.mediaTrackGroup, best.second)).build()
    }

    /** Still buffering on url after STALL_TIMEOUT_MS counts as a soft failure and zaps on. */
    fun armStallWatchdog(url: String) {
        cancelStallWatchdog()
        stallWatchdog = Runnable {
            if (playingUrl != url || player?.playbackState != Player.STATE_BUFFERING) return@Runnable
            if (recordFailure(url, false)) applyDeadChanges()
            nextInZapList(1).let { if (it >= 0) playChannel(it) }
        }.also { handler.postDelayed(it, STALL_TIMEOUT_MS) }
    }

    fun cancelStallWatchdog() {
        stallWatchdog?.let { handler.removeCallbacks(it) }
        stallWatchdog = null
    }

    fun cancelZapWatchdog() {
        zapWatchdog?.let { handler.removeCallbacks(it) }
        zapWatchdog = null
    }

    /** A hard failure marks url dead at once, a soft one on the third; true when it newly died. */
    fun recordFailure(url: String, hard: Boolean): Boolean {
        val n = (failures[url] ?: 0) + 1
        failures[url] = n
        if (url in dead || (!hard && n < 3)) return false
        dead += url
        return true
    }

    fun applyDeadChanges() {
        prefs.edit().putStringSet("dead", HashSet(dead)).apply()
        val g = group
        if (g != null) openGroup(g) else if (parentalPanel.visibility != View.VISIBLE) showBrowse()
    }

    /** Index in channels of the next live channel of the open group after the current one, or -1. */
    fun nextInZapList(step: Int): Int {
        val g = group ?: return -1
        val members = channels.indices.filter { inGroup(channels[it], g) }
        val pos = members.indexOf(currentIndex)
        for (i in 1..members.size) {
            val idx = members[Math.floorMod(pos + i * step, members.size)]
            if (idx != currentIndex && channels[idx].url !in dead) return idx
        }
        return -1
    }

    private fun blocked() = rules.getOrPut("channels") { HashSet() }

    private fun setBlocked(c: Channel, on: Boolean) {
        if (on) blocked() += c.url else blocked() -= c.url
        prefs.edit().putString("rules", rules.entries.joinToString("\n", transform = PersistRuleLineFormatter)).apply()
    }

    fun refreshParentalSettings() {
        val hasPin = prefs.contains("pin_hash")
        pinCurrent.visibility = if (hasPin) View.VISIBLE else View.GONE
        pinCurrent.text.clear()
        pinNew.text.clear()
        pinSave.text = if (hasPin) "Cambiar PIN" else "Establecer PIN"
        pcSettingsStatus.text = ""
        val byUrl = channels.associateBy { it.url }
        adapter.show(blocked().sortedWith(BlockedChannelNumberComparator(byUrl)).mapNotNull { byUrl[it] })
    }

    private fun pinHash(salt: String, pin: String) = MessageDigest.getInstance("SHA-256")
        .digest((salt + pin).toByteArray()).joinToString("", transform = Sha256ByteFormatter)

    private fun pinMatches(pin: String) =
        prefs.getString("pin_salt", null)?.let { pinHash(it, pin) == prefs.getString("pin_hash", null) } == true

    private fun changePin() {
        val newPin = pinNew.text.toString()
        when {
            newPin.isEmpty() -> pcSettingsStatus.text = "Escriba el PIN nuevo."
            prefs.contains("pin_hash") && !pinMatches(pinCurrent.text.toString()) ->
                pcSettingsStatus.text = "El PIN actual no es correcto."
            else -> {
                val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
                    .joinToString("", transform = ParentalSaltByteFormatter)
                prefs.edit().putString("pin_salt", salt).putString("pin_hash", pinHash(salt, newPin)).apply()
                ParentalPinChangedAction(this)()
            }
        }
    }

    /** Runs action once the parental PIN is given; with no PIN set there is nothing to ask. */
    private fun askPin(action: () -> Unit) {
        if (!prefs.contains("pin_hash")) return action()
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        AlertDialog.Builder(this).setTitle("PIN parental").setView(input)
            .setPositiveButton("Aceptar") { _, _ ->
                if (pinMatches(input.text.toString())) action()
                else { showStatus("PIN incorrecto.", true); handler.postDelayed({ hideStatus() }, 3000) }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /** One row layout for browse rows, channels, blocked channels and the parental row. */
    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var rows: List<Any> = emptyList()

        fun show(items: List<Any>) {
            rows = items
            notifyDataSetChanged()
        }

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.row, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            val v = holder.itemView
            val letter = v.findViewById<TextView>(R.id.letter)!!
            val (icon, number, name) = when (row) {
                is Channel -> Triple(row.name.take(1), "${row.number}", row.name)
                is BrowseItem -> Triple(row.icon, "${row.count}", row.title)
                else -> Triple("🔒", "", "$row")
            }
            letter.text = icon
            v.findViewById<TextView>(R.id.number)!!.text = number
            v.findViewById<TextView>(R.id.name)!!.text = name
            LogoLoader.load((row as? Channel)?.logo, v.findViewById<ImageView>(R.id.logo)!!, letter)
            v.setOnClickListener { onRowClick(row) }
            v.setOnLongClickListener {
                if (row is Channel && group != null) askPin { setBlocked(row, true) }
                true
            }
        }
    }
}
