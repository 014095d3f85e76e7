/*
 * Reads the primary locale, the locale priority list, the default time zone and selected
 * Configuration fields, and turns each into one FieldResult in a fixed order. collect builds a new
 * list on each call and routes every value through collectOk, which sets the status from nullness
 * alone. Nothing here catches exceptions, so a failure in any resources or TimeZone call reaches
 * the caller and no partial list is returned.
 */
package com.elrilor.collector

import android.content.Context
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus
import java.util.Locale
import java.util.TimeZone

class LocaleCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        // Index 0 of the configuration's LocaleList is the user's highest-priority locale; the
        // fields below describe only that entry.
        val locale = context.resources.configuration.locales[0]
        results.collectOk("locale_language", locale.language, "Locale.getLanguage()")
        results.collectOk("locale_country", locale.country, "Locale.getCountry()")
        results.collectOk("locale_variant", locale.variant, "Locale.getVariant()")
        results.collectOk("locale_display_name", locale.displayName, "Locale.getDisplayName()")
        results.collectOk("locale_tostring", locale.toString(), "Locale.toString()")
        results.collectOk("locale_script", locale.script, "Locale.getScript()")

        val localeList = context.resources.configuration.locales
        // Converts every entry to its toString form in priority order, so the whole list is
        // reported and not just the primary locale; an empty LocaleList still yields an empty,
        // non-null list with status OK.
        val localeListStr = (0 until localeList.size()).map { localeList[it].toString() }
        results.collectOk("locale_list", localeListStr, "Configuration.getLocales()")

        val tz = TimeZone.getDefault()
        results.collectOk("timezone_id", tz.id, "TimeZone.getDefault().getID()")
        results.collectOk("timezone_display_name", tz.displayName, "TimeZone.getDefault().getDisplayName()")
        // The raw offset ignores daylight saving, while the current offset below includes it; for
        // example, a UTC+1 zone in summer time reports 3600000 here and 7200000 there.
        results.collectOk("timezone_offset_ms", tz.rawOffset, "TimeZone.getDefault().getRawOffset()")
        results.collectOk("timezone_uses_dst", tz.useDaylightTime(), "TimeZone.getDefault().useDaylightTime()")
        results.collectOk(
            "timezone_current_offset_ms",
            tz.getOffset(System.currentTimeMillis()),
            "TimeZone.getOffset(currentTime)"
        )

        val config = context.resources.configuration
        results.collectOk("config_font_scale", config.fontScale, "Configuration.fontScale")
        results.collectOk("config_density_dpi", config.densityDpi, "Configuration.densityDpi")
        // The mcc and mnc fields are 0 when they are undefined, and because an Int is never null
        // that 0 is still reported with status OK.
        results.collectOk("config_mcc", config.mcc, "Configuration.mcc")
        results.collectOk("config_mnc", config.mnc, "Configuration.mnc")
        results.collectOk("config_orientation", config.orientation, "Configuration.orientation")
        results.collectOk("config_screen_layout", config.screenLayout, "Configuration.screenLayout")
        results.collectOk("config_ui_mode", config.uiMode, "Configuration.uiMode")
        results.collectOk("config_touchscreen", config.touchscreen, "Configuration.touchscreen")
        results.collectOk("config_keyboard", config.keyboard, "Configuration.keyboard")
        results.collectOk("config_keyboard_hidden", config.keyboardHidden, "Configuration.keyboardHidden")
        results.collectOk("config_navigation", config.navigation, "Configuration.navigation")
        results.collectOk("config_color_mode", config.colorMode, "Configuration.colorMode")

        // Only the size of the array is recorded, not the locales themselves.
        val availableLocales = Locale.getAvailableLocales()
        results.collectOk("available_locales_count", availableLocales.size, "Locale.getAvailableLocales().size")

        return results
    }

    private fun MutableList<FieldResult>.collectOk(
        key: String,
        value: Any?,
        source: String,
        notes: String = ""
    ) {
        // Status depends only on null, so an empty string such as a blank variant or script still
        // counts as OK.
        add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }
}
