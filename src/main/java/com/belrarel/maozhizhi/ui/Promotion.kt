/*
 * Renders a promotional app catalog from JSON and image files bundled under the "promotion" assets
 * folder. Both public composables first call promotionData, which reads catalog.json and
 * interface.json once per locale tag and pairs them with the resolved language. Interface strings
 * then come from text, and category or app strings come from localized. PromotionEntry shows a
 * compact tappable card, while PromotionContents lists developer contact buttons and apps grouped
 * by category, handing links to open and a copyable value to copy.
 */
package com.belrarel.maozhizhi.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.belrarel.maozhizhi.domain.AppLanguagePolicy
import java.util.Calendar
import org.json.JSONObject

/**
 * Loads and caches the promotion JSON for the current locale; the block reruns only when the tag
 * changes, so assets are not reread on every recomposition.
 */
@Composable
private fun promotionData(): PromotionData {
    val context = LocalContext.current
    // Only the first locale in the configuration's list is used, so other preferred locales never
    // affect the language.
    val tag = LocalResources.current.configuration.locales[0].toLanguageTag()
    return remember(tag) {
        val language = AppLanguagePolicy.resolve(listOf(tag))
        fun read(path: String): JSONObject {
            // Reads the whole asset as text and closes the stream via use; a missing file or
            // malformed JSON throws here, during composition.
            val text = context.assets.open("promotion/$path").bufferedReader().use { it.readText() }
            return JSONObject(text)
        }
        PromotionData(read("catalog.json"), read("interface.json"), language)
    }
}

@Composable
private fun PromotionImage(path: String, modifier: Modifier) {
    // Decodes the asset once per path and keeps the bitmap across recompositions.
    val context = LocalContext.current; val image = remember(path) { context.assets.open("promotion/$path").use { BitmapFactory.decodeStream(it).asImageBitmap() } }
    Image(image, null, modifier)
}

/**
 * The whole card calls onOpen when tapped, and its icon row scrolls sideways when it overflows.
 */
@Composable
fun PromotionEntry(onOpen: () -> Unit) {
    val data = promotionData()
    SectionCard(Modifier.clickable(onClick = onOpen).testTag("promotion.entry")) { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(data.text("brand.title"), style = MaterialTheme.typography.titleMedium)
        // Only the first eight apps get an icon here; each path is built from the app's id, so id
        // 123 loads Icons/123.png.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { data.apps.take(8).forEach { app -> PromotionImage("Icons/${app.getString("id")}.png", Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))) } }
        Text(data.text("entry.hint"), style = MaterialTheme.typography.bodySmall)
    } }
}

@Composable
fun PromotionContents(open: (String) -> Unit, copy: (String) -> Unit) {
    val data = promotionData(); val colors = LocalYarnTheme.current
    Column(Modifier.fillMaxWidth().testTag("promotion.catalog"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(data.text("brand.title"), style = MaterialTheme.typography.titleLarge)
        PromotionImage("developer-avatar.jpeg", Modifier.size(80.dp).clip(CircleShape))
        Text(data.text("developer.title"), style = MaterialTheme.typography.titleMedium)
        // The biography template receives the number of years since 2011.
        Text(data.text("developer.biography").format(Calendar.getInstance().get(Calendar.YEAR) - 2011))
        // Chinese locales list WeChat; others list X instead.
        val channels = if (data.language.startsWith("zh")) listOf("wechat", "email", "website") else listOf("email", "website", "x")
        // Each channel maps to a fixed value: wechat is handed to copy, email is opened as a
        // mailto: URI, and website and x are opened unchanged.
        channels.forEach { channel -> val value = when (channel) { "wechat" -> "examplecreator"; "email" -> "contact@studio.example"; "website" -> "https://studio.example"; else -> "https://x.com/examplecreator" }; TextButton(onClick = { if (channel == "wechat") copy(value) else open(if (channel == "email") "mailto:$value" else value) }) { Text("${data.text("developer.$channel")} · $value") } }
        val categories = data.catalog.getJSONArray("categories")
        // Categories keep the catalog's array order; an app belongs to a category when its
        // categoryID equals the category's id, and a category with no apps gets no heading.
        for (index in 0 until categories.length()) { val category = categories.getJSONObject(index); val apps = data.apps.filter { it.getString("categoryID") == category.getString("id") }; if (apps.isEmpty()) continue
            Text(data.localized(category, "names"), color = colors.accent, style = MaterialTheme.typography.titleMedium)
            // Platforms are joined with " / ", so ["iOS","macOS"] shows as "iOS / macOS"; the
            // store button opens an App Store URL built from the same id used for the icon.
            apps.forEach { app -> val platforms = app.getJSONArray("platforms"); SectionCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { PromotionImage("Icons/${app.getString("id")}.png", Modifier.size(52.dp).clip(RoundedCornerShape(12.dp))); Column(Modifier.weight(1f)) { Text(data.localized(app, "names"), style = MaterialTheme.typography.titleSmall); Text((0 until platforms.length()).joinToString(" / ") { platforms.getString(it) }, style = MaterialTheme.typography.labelSmall) } }; Text(data.localized(app, "descriptions")); TextButton(onClick = { open("https://apps.apple.com/app/id${app.getString("id")}") }) { Text(data.text("store.external")) } } } }
        }
    }
}
