/*
 * Gathers three independent groups of text-rendering facts into one map: the ICU and Unicode
 * versions, the default locale with the full system locale list, and font metrics for the four
 * generic typefaces. Each group runs in its own try block. A failure stores a message under that
 * group's error key (icu_error, locale_error or font_error), and the other groups are still
 * collected. The metrics step reuses one Paint, and getMetricsFor changes its typeface on every
 * call, so the paint ends on whichever typeface was measured last.
 */
package com.elrilor.collector

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.icu.lang.UCharacter
import android.icu.util.VersionInfo
import android.os.Build
import android.os.LocaleList
import java.util.Locale

class IcuAndFontTypographyCollector(private val context: Context) {

    /**
     * Values are nested maps for groups that succeeded, or plain strings under the matching error
     * key for groups that threw. Callers should look for both keys of each group.
     */
    fun collect(): Map<String, Any> {
        val results = mutableMapOf<String, Any>()

        // 1. ICU & Unicode Engine Fingerprint
        try {
            val icuDetails = mutableMapOf<String, Any>()
            icuDetails["icu_version"] = VersionInfo.ICU_VERSION.toString()
            
            // UCharacter is android.icu.lang.UCharacter
            val unicodeVersion = try {
                UCharacter.getUnicodeVersion().toString()
            } catch (_: Throwable) {
                ""
            }
            icuDetails["unicode_version"] = unicodeVersion
            
            results["icu_and_unicode_engine"] = icuDetails
        } catch (t: Throwable) {
            results["icu_error"] = t.message ?: "Failed to query ICU VersionInfo"
        }

        // 2. System Locale Matrix
        try {
            val localeDetails = mutableMapOf<String, Any>()
            val primary = Locale.getDefault()
            localeDetails["primary_language"] = primary.language
            localeDetails["primary_country"] = primary.country
            localeDetails["primary_script"] = primary.script
            localeDetails["primary_display_name"] = primary.displayName
            // Three-letter codes can throw when no ISO 3 code exists for the locale. Guarding each
            // one separately stores an empty string, so the rest of the locale group is still
            // reported.
            localeDetails["primary_iso3_language"] = try { primary.isO3Language } catch (_: Throwable) { "" }
            localeDetails["primary_iso3_country"] = try { primary.isO3Country } catch (_: Throwable) { "" }
            localeDetails["primary_tag"] = primary.toLanguageTag()

            // Tags are read by index, so system_locales_tags keeps the LocaleList priority order,
            // with the user's first choice at index 0.
            val locales = LocaleList.getDefault()
            val localeTags = mutableListOf<String>()
            for (i in 0 until locales.size()) {
                localeTags.add(locales.get(i).toLanguageTag())
            }
            localeDetails["system_locales_count"] = locales.size()
            localeDetails["system_locales_tags"] = localeTags

            results["system_locale_matrix"] = localeDetails
        } catch (t: Throwable) {
            results["locale_error"] = t.message ?: "Failed to query system locales"
        }

        // 3. Default Typography Metrics
        try {
            val fontDetails = mutableMapOf<String, Any>()
            // A single Paint is reused for all four measurements, and getMetricsFor overwrites its
            // typeface each time. After the calls below it holds Typeface.SANS_SERIF.
            val paint = Paint()
            
            // Collect standard generic font family text metrics
            // (Default, Serif, Monospace, SansSerif)
            fontDetails["metrics_default"] = getMetricsFor(paint, Typeface.DEFAULT)
            fontDetails["metrics_serif"] = getMetricsFor(paint, Typeface.SERIF)
            fontDetails["metrics_monospace"] = getMetricsFor(paint, Typeface.MONOSPACE)
            fontDetails["metrics_sans_serif"] = getMetricsFor(paint, Typeface.SANS_SERIF)

            // Only reported on API 29+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // This flag belongs to the Paint, not to any typeface. It is read after the four
                // typeface switches, and those switches do not affect it.
                fontDetails["is_elegant_text_height"] = paint.isElegantTextHeight
            }

            results["typography_and_font_metrics"] = fontDetails
        } catch (t: Throwable) {
            results["font_error"] = t.message ?: "Failed to query font metrics"
        }

        return results
    }

    /**
     * Assigns the typeface to the caller's paint, then reads Paint.FontMetrics for it. Following
     * Android's baseline convention, ascent and top are normally negative and descent and bottom
     * positive. The paint is left with this typeface.
     */
    private fun getMetricsFor(paint: Paint, tf: Typeface): Map<String, Float> {
        paint.typeface = tf
        val fm = paint.fontMetrics
        return mapOf(
            "ascent" to fm.ascent,
            "descent" to fm.descent,
            "leading" to fm.leading,
            "top" to fm.top,
            "bottom" to fm.bottom
        )
    }
}
