/*
 * Maps Material Design Icons names to codepoints in the bundled icon font, so icons can be drawn
 * as ordinary text. A caller passes an `mdi-` name, usually one of the string constants, to
 * glyph(). glyph() looks the name up first in codePoints, then in chrome, and otherwise uses
 * FALLBACK. MdiIcon renders the resulting string with fontFamily. Because codePoints is a
 * LinkedHashMap, allNames lists its keys in declaration order, while names found only in chrome
 * still resolve but are left out of allNames. Property initializers run top to bottom, so allNames
 * must stay below codePoints.
 */
package com.example.priority4go.ui.components

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.priority4go.R

/**
 * Material Design Icons rendered as text from the bundled webfont (`R.font.mdi`).
 *
 * Each constant is an `mdi-…` icon name; [glyph] maps it to its codepoint in the font, and the
 * [MdiIcon] composable draws it.
 */
object Mdi {
    // ── Rendering primitives ──
    private const val FALLBACK = 0xF0765
    /**
     * Built once, when the object is first initialized. MdiIcon passes it as the Text font, and
     * the codepoints returned by glyph() only draw as icons in this family.
     */
    val fontFamily = FontFamily(Font(R.font.mdi))

    /** Unicode scalar for an `mdi-` name, falling back to a placeholder glyph for unknown names. */
    fun glyph(name: String): String {
        // The lookup order decides which value wins if a name ever appears in both maps:
        // codePoints is checked first. For example, "mdi-plus" is not in codePoints, so it
        // resolves through chrome to 0xF0415. An unlisted name such as "mdi-foo" misses both maps
        // and gets FALLBACK, so an unknown name never throws.
        val codePoint = codePoints[name] ?: chrome[name] ?: FALLBACK
        // Every codepoint in both maps is above 0xFFFF, so Character.toChars returns a surrogate
        // pair. The returned String therefore has length 2, not 1; for example, 0xF0415 becomes
        // two UTF-16 chars.
        return String(Character.toChars(codePoint))
    }

    // ── Chrome / navigation ──
    const val PLUS = "mdi-plus"
    /**
     * These names resolve through the chrome map, so glyph() draws them but allNames does not
     * include them.
     */
    const val BELL_OFF = "mdi-bell-off"
    const val WIFI_OFF = "mdi-wifi-off"
    const val CHEVRON_RIGHT = "mdi-chevron-right"
    const val CHECK_CIRCLE = "mdi-check-circle"
    /**
     * The constant name and the icon name differ here: glyph() looks up "mdi-arrow-up-circle",
     * which is a chrome entry.
     */
    const val SEND_CIRCLE = "mdi-arrow-up-circle"

    /**
     * This group mixes both maps. HOME_CITY, FIRE_TRUCK, WATER, FIRE, BELL_RING, ALERT,
     * CLOSE_CIRCLE and CAR are keys of codePoints, while LOGOUT, CIRCLE_OUTLINE, ACCOUNT_GROUP,
     * FILE_DOCUMENT and ALARM_LIGHT are keys of chrome.
     */
    const val HOME_CITY = "mdi-home-city"
    const val LOGOUT = "mdi-logout"
    const val CIRCLE_OUTLINE = "mdi-checkbox-blank-circle-outline"
    const val FIRE_TRUCK = "mdi-fire-truck"
    const val ACCOUNT_GROUP = "mdi-account-group"
    /**
     * codePoints spells this key as the literal "mdi-water" instead of using WATER. If this value
     * changes without the map being updated, glyph(WATER) falls back to FALLBACK.
     */
    const val WATER = "mdi-water"
    const val FIRE = "mdi-fire"
    const val BELL_RING = "mdi-bell-ring"
    const val FILE_DOCUMENT = "mdi-file-document"
    const val ALERT = "mdi-alert"
    const val CLOSE_CIRCLE = "mdi-close-circle"
    const val CAR = "mdi-car"
    const val ALARM_LIGHT = "mdi-alarm-light"

    /**
     * RUN, MAP_MARKER, SHIELD, COG and EYE_OFF are used directly as codePoints keys, so they
     * appear in allNames. The others in this group resolve only through chrome.
     */
    const val RUN = "mdi-run"
    const val HEART = "mdi-heart"
    const val FIRE_HYDRANT = "mdi-fire-hydrant"
    const val FIRE_HYDRANT_OFF = "mdi-fire-hydrant-off"
    const val MAP_MARKER = "mdi-map-marker"
    const val SHIELD = "mdi-shield"
    const val COG = "mdi-cog"
    const val BINOCULARS = "mdi-binoculars"
    const val FILE_SEARCH = "mdi-file-search"
    const val FILE_PDF_BOX = "mdi-file-pdf-box"
    const val MAP_OUTLINE = "mdi-map-outline"
    const val EYE_OFF = "mdi-eye-off"
    const val ACCOUNT_MULTIPLE = "mdi-account-multiple"
    const val PLUS_CIRCLE = "mdi-plus-circle"
    const val PENCIL = "mdi-pencil"

    /**
     * Each constant in this file was checked against the two maps, and each one resolves in one of
     * them, so none reaches FALLBACK. Any new constant needs a matching map entry, or it will
     * silently draw the placeholder.
     */
    const val CLOSE = "mdi-close"
    const val MAGNIFY = "mdi-magnify"
    /**
     * codePoints holds this key as the literal "mdi-star", while STAR_OUTLINE resolves through
     * chrome, so only the filled star appears in allNames.
     */
    const val STAR = "mdi-star"
    const val STAR_OUTLINE = "mdi-star-outline"
    const val ARROW_LEFT = "mdi-arrow-left"
    const val ARROW_RIGHT = "mdi-arrow-right"
    const val ARROW_UP = "mdi-arrow-up"
    const val ARROW_DOWN = "mdi-arrow-down"
    const val ACCOUNT_PLUS = "mdi-account-plus"
    const val ACCOUNT_EDIT = "mdi-account-edit"
    const val ACCOUNT_COG = "mdi-account-cog"
    const val KEY_VARIANT = "mdi-key-variant"
    const val ACCESS_POINT = "mdi-access-point"
    const val CALENDAR_CLOCK = "mdi-calendar-clock"
    const val CONTENT_COPY = "mdi-content-copy"
    const val SHARE_VARIANT = "mdi-share-variant"
    const val BULLHORN = "mdi-bullhorn"
    const val MAP_MARKER_RADIUS = "mdi-map-marker-radius"
    const val SHIELD_LOCK = "mdi-shield-lock"
    const val IMAGE_MULTIPLE = "mdi-image-multiple"
    const val ARROW_EXPAND = "mdi-arrow-expand"
    const val DOWNLOAD = "mdi-download"
    const val HARDDISK = "mdi-harddisk"
    const val DELETE = "mdi-delete"
    const val REFRESH = "mdi-refresh"
    const val SUN_THERMOMETER = "mdi-sun-thermometer"
    const val CLOCK_CHECK = "mdi-clock-check"
    /**
     * The constant is named COMMENT, but its value is the "mdi-message-text" entry of codePoints,
     * which codePoints also writes as a literal string.
     */
    const val COMMENT = "mdi-message-text"
    /**
     * codePoints lists this key as a literal as well, so MESSAGE_ALERT and COMMENT both appear in
     * allNames.
     */
    const val MESSAGE_ALERT = "mdi-message-alert"

    // ── Icons listed in allNames, in insertion order ──
    private val codePoints: Map<String, Int> = linkedMapOf(
        "mdi-check-circle" to 0xF05E0,
        "mdi-checkbox-marked-circle-outline" to 0xF0134,
        CLOSE_CIRCLE to 0xF0159,
        "mdi-close-octagon" to 0xF015C,
        "mdi-clock-outline" to 0xF0150,
        "mdi-clock-fast" to 0xF0152,
        "mdi-timer-sand" to 0xF051F,
        "mdi-account-check" to 0xF0008,
        "mdi-account-cancel" to 0xF12DF,
        "mdi-account-clock" to 0xF0B56,
        "mdi-account-alert" to 0xF0005,
        "mdi-account-question" to 0xF0B59,
        FIRE_TRUCK to 0xF08AB,
        "mdi-truck" to 0xF053D,
        "mdi-truck-fast" to 0xF0788,
        "mdi-ambulance" to 0xF002F,
        CAR to 0xF010B,
        "mdi-car-emergency" to 0xF160F,
        "mdi-walk" to 0xF0583,
        RUN to 0xF070E,
        "mdi-run-fast" to 0xF046E,
        "mdi-bicycle" to 0xF109C,
        "mdi-arrow-right-bold" to 0xF0734,
        "mdi-rocket-launch" to 0xF14DE,
        "mdi-home" to 0xF02DC,
        HOME_CITY to 0xF0D15,
        "mdi-home-outline" to 0xF06A1,
        MAP_MARKER to 0xF034E,
        MAP_MARKER_RADIUS to 0xF0352,
        "mdi-navigation" to 0xF0390,
        "mdi-garage" to 0xF06D9,
        "mdi-warehouse" to 0xF0F81,
        "mdi-fire-station" to 0xF1CC3,
        FIRE to 0xF0238,
        "mdi-fire-alert" to 0xF15D7,
        "mdi-fire-extinguisher" to 0xF0EF2,
        "mdi-water" to 0xF058C,
        "mdi-water-pump" to 0xF058F,
        "mdi-hydraulic-oil-level" to 0xF1324,
        SHIELD to 0xF0498,
        "mdi-shield-check" to 0xF0565,
        "mdi-shield-alert" to 0xF0ECC,
        ALERT to 0xF0026,
        "mdi-alert-octagon" to 0xF0029,
        BELL_RING to 0xF009E,
        "mdi-medical-bag" to 0xF06EF,
        "mdi-hospital-box" to 0xF02E0,
        "mdi-stethoscope" to 0xF04D9,
        "mdi-bandage" to 0xF0DAF,
        "mdi-pill" to 0xF0402,
        "mdi-heart-pulse" to 0xF05F6,
        "mdi-phone" to 0xF03F2,
        "mdi-phone-in-talk" to 0xF03F6,
        "mdi-radio-handheld" to 0xF043A,
        "mdi-message-alert" to 0xF0362,
        "mdi-message-text" to 0xF0369,
        "mdi-thumb-up" to 0xF0513,
        "mdi-thumb-down" to 0xF0511,
        "mdi-hand-back-right" to 0xF0E47,
        "mdi-tools" to 0xF1064,
        "mdi-wrench" to 0xF05B7,
        COG to 0xF0493,
        "mdi-eye" to 0xF0208,
        EYE_OFF to 0xF0209,
        MAGNIFY to 0xF0349,
        "mdi-flag" to 0xF023B,
        "mdi-star" to 0xF04CE,
        "mdi-bookmark" to 0xF00C0,
    )

    // ── Additional glyphs resolved by glyph() but not listed in allNames ──
    private val chrome: Map<String, Int> = mapOf(
        "mdi-plus" to 0xF0415,
        "mdi-bell-off" to 0xF009B,
        "mdi-wifi-off" to 0xF05AA,
        "mdi-chevron-right" to 0xF0142,
        "mdi-account-group" to 0xF0849,
        "mdi-clock-check" to 0xF0FA8,
        "mdi-fire-hydrant" to 0xF1137,
        "mdi-fire-hydrant-off" to 0xF1139,
        "mdi-binoculars" to 0xF00A5,
        "mdi-file-document" to 0xF0219,
        "mdi-map-outline" to 0xF0982,
        "mdi-delete" to 0xF01B4,
        "mdi-calendar-clock" to 0xF00F0,
        "mdi-close" to 0xF0156,
        "mdi-harddisk" to 0xF02CA,
        "mdi-shield-lock" to 0xF099D,
        "mdi-alarm-light" to 0xF078F,
        "mdi-heart" to 0xF02D1,
        "mdi-file-search" to 0xF0C7C,
        "mdi-file-pdf-box" to 0xF0226,
        "mdi-image-multiple" to 0xF02F9,
        "mdi-download" to 0xF01DA,
        "mdi-arrow-up" to 0xF005D,
        "mdi-arrow-down" to 0xF0045,
        "mdi-arrow-left" to 0xF004D,
        "mdi-arrow-right" to 0xF0054,
        "mdi-logout" to 0xF0343,
        "mdi-bullhorn" to 0xF00E6,
        "mdi-star-outline" to 0xF04D2,
        "mdi-account-multiple" to 0xF000E,
        "mdi-arrow-up-circle" to 0xF0CE1,
        "mdi-plus-circle" to 0xF0417,
        "mdi-checkbox-blank-circle-outline" to 0xF0130,
        "mdi-arrow-expand" to 0xF0616,
        "mdi-sun-thermometer" to 0xF18D6,
        "mdi-access-point" to 0xF0003,
        "mdi-pencil" to 0xF03EB,
        "mdi-account-edit" to 0xF06BC,
        "mdi-account-cog" to 0xF1370,
        "mdi-account-plus" to 0xF0014,
        "mdi-key-variant" to 0xF030B,
        "mdi-refresh" to 0xF0450,
        "mdi-content-copy" to 0xF018F,
        "mdi-share-variant" to 0xF0497,
    )

    /** The icon names in [codePoints], in their insertion order. */
    val allNames: List<String> = codePoints.keys.toList()
}
