/*
 * Lookup helpers that turn short country codes and raw English category names into Spanish display
 * labels and emoji. Country codes take two separate paths: COUNTRY_NAMES gives the name, while
 * flagFor builds a flag from the code's letters without consulting that map. Category names
 * resolve through CATEGORY_MAP via catInfo, which falls back to a generic entry so every raw name
 * yields a CatInfo.
 */
package com.cyvitec.torogoztv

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
