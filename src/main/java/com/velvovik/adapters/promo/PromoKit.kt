/*
 * Describes one promoted entry as parsed from JSON settings with Gson under single-letter field
 * names, and is Java-serializable. It maps numeric asset types to URLs and turns an HTML title
 * into plain text. parseKit returns a shared default when the settings are empty. Otherwise it
 * requires an alias and a title and rejects kits whose language list leaves out the device
 * language.
 */
package com.velvovik.adapters.promo

import android.os.Build
import android.text.Html
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.RequiredFieldException
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Locale

open class PromoKit(

    @SerializedName("b")
    var alias: String = "",

    @SerializedName("c")
    var suffix: String = "",

    @SerializedName("d")
    var iconUrl: String? = null,

    @SerializedName("f")
    var title: String? = null,

    @SerializedName("g")
    var textureUrl: String? = null,

    @SerializedName("h")
    var videoUrl: String? = null,

    @SerializedName("i")
    var previewUrl: String? = null,

    @SerializedName("j")
    var ttlMinutes: Int = 1440,

    @SerializedName("k")
    var priority: Short = 1,

    @SerializedName("l")
    var languages: Array<String>? = null,

    @SerializedName("m")
    var landingUrl: String? = null,

    @SerializedName("n")
    var buttonText: String? = null,

    @SerializedName("o")
    var storeUrl: String? = null,

    @SerializedName("p")
    var frequency: Int = 0

) : Serializable {

    /**
     * These type codes match the target types used by FileCacheLoader and PromoCache.
     */
    fun getAssetUrl(assetType: Int): String? {
        return when (assetType) {
            1 -> iconUrl
            2 -> textureUrl
            4 -> videoUrl
            8 -> previewUrl
            else -> null
        }
    }

    fun getPlainTitle(): String {
        val title = title
        if (title.isNullOrEmpty()) return ""
        // Tags are stripped and entities decoded; API 24 and later use the legacy-mode overload,
        // and older versions use the one-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(title)
        }.toString()
    }

    companion object KitFactory {

        /**
         * One shared instance with alias "any", so every caller of getDefault gets the same object
         * and sees any change made to it.
         */
        private val DEFAULT = PromoKit("any")

        fun getDefault(): PromoKit = DEFAULT

        fun parseKit(info: MediationInfo): PromoKit {
            if (info.settings.isEmpty()) return getDefault()

            val kit = Gson().fromJson(info.settings, PromoKit::class.java)
            if (kit.alias.isEmpty()) throw RequiredFieldException("App alias")
            // isEmpty() != false is true for both a null and an empty title.
            if (kit.title?.isEmpty() != false) throw RequiredFieldException("Title")
            val languages = kit.languages
            if (languages != null) {
                if (languages.isNotEmpty()) {
                    // The device language is lowercased under the English locale, for example
                    // "en", and must appear exactly in the list.
                    val curLang = Locale.getDefault().language.lowercase(Locale.ENGLISH)
                    if (!languages.contains(curLang)) {
                        throw Exception("Creative doesn't support $curLang language")
                    }
                }
                // Languages are set to null once the check passes, and also when the list is
                // empty.
                kit.languages = null
            }
            return kit
        }
    }
}
