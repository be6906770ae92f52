/*
 * Applies an app-wide language chosen by the user, or derived from the device locales when no
 * valid choice is saved. wrap reads the saved code and returns a context whose resources and
 * assets come from a configuration built for that locale. select stores a new code under the same
 * key, then recreates the nearest enclosing activity so that wrap runs again. Both calls take a
 * preference file name, and it must match for a choice saved by select to be read by wrap.
 */
package com.belrarel.maozhizhi.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import com.belrarel.maozhizhi.domain.AppLanguagePolicy
import java.util.Locale

object AppLanguages {
    /**
     * wrap and select accept only codes found in this list.
     */
    val codes: List<String> = AppLanguagePolicy.codes

    // Native names, not translated.
    val names: List<String> = listOf(
        "English", "简体中文", "繁體中文", "한국어", "日本語", "Русский",
        "Español", "Português", "ไทย", "हिन्दी", "Français", "العربية", "Deutsch",
    )

    /** Wraps a context with the language choice, falling back to the device locale. */
    fun wrap(context: Context, preferenceName: String = "maozhizhi"): Context {
        val preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        val selected = preferences.getString("app.language", null)
        // A missing stored value, or one not in codes, is ignored, and the code is then resolved
        // from the device's locales.
        val code = selected?.takeIf { it in codes }
            ?: AppLanguagePolicy.resolve(
                // The device's full language list, in preference order.
                context.resources.configuration.locales.let { locales ->
                    (0 until locales.size()).map { index -> locales[index].toLanguageTag() }
                },
            )
        val locale = Locale.forLanguageTag(code)
        val configuration = Configuration().apply {
            setLocale(locale)
            // The layout direction comes from the same locale, so right-to-left languages are
            // mirrored.
            setLayoutDirection(locale)
        }
        val localized = context.createConfigurationContext(configuration)
        // Only resources and assets are redirected; every other call still goes to the original
        // context.
        return object : ContextWrapper(context) {
            override fun getResources(): Resources = localized.resources
            override fun getAssets(): AssetManager = localized.assets
        }
    }

    /**
     * Switches the app language: persist the choice and recreate the activity
     * so the new resources are applied.
     */
    fun select(context: Context, code: String, preferenceName: String = "maozhizhi") {
        if (code !in codes) return
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            .edit().putString("app.language", code).apply()
        // Follows the baseContext chain until it finds an Activity. If there is none, the choice
        // is saved but nothing is recreated.
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) {
                current.recreate()
                return
            }
            current = current.baseContext
        }
    }

}
