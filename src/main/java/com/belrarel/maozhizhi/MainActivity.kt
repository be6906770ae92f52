/*
 * Hosts the Compose UI and turns incoming view or share intents into imported projects. onCreate
 * chooses a test or normal preference name (test mode only in debuggable builds), builds the
 * ProjectStore from a language-wrapped context, seeds examples, and sets content that re-provides
 * context, resources, configuration and layout direction from that wrapped context. handleIntent
 * reads the shared file off the main thread, decodes it, imports it, and publishes the new project
 * id through pendingImport. AppRoot receives that id and clears it through its callback.
 * onNewIntent recreates the activity when a debuggable launch switches mode, and otherwise passes
 * the intent to handleIntent.
 */
package com.belrarel.maozhizhi

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.lifecycleScope
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.ChartPackage
import com.belrarel.maozhizhi.ui.AppLanguages
import com.belrarel.maozhizhi.ui.AppRoot
import com.belrarel.maozhizhi.ui.readLimited
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {
    private lateinit var store: ProjectStore
    /**
     * Holds the id of the last imported project until AppRoot consumes it, with null meaning
     * nothing is pending; a second import before consumption replaces the first id.
     */
    private val pendingImport = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val shouldResetNavigation = isDebuggable &&
            intent.getBooleanExtra("reset-test-navigation", false)
        // Removing the flag limits the reset to this creation, so a later recreation such as
        // rotation keeps its saved state.
        intent.removeExtra("reset-test-navigation")
        // Passing null drops saved navigation state, so the newly chosen mode starts from a fresh
        // screen.
        super.onCreate(if (shouldResetNavigation) null else savedInstanceState)
        val uiTesting = isDebuggable && intent.getBooleanExtra("ui-testing", false)
        val preferenceName = if (uiTesting) "maozhizhi_test" else "maozhizhi"
        val localizedContext = AppLanguages.wrap(this, preferenceName)
        store = ProjectStore(localizedContext, uiTesting)
        store.seedExamplesOnce()
        setContent {
            val incoming by pendingImport.collectAsState()
            val configuration = LocalConfiguration.current
            // Keyed on configuration, so a locale or layout direction change rebuilds the wrapped
            // context.
            val context = remember(store, configuration) {
                AppLanguages.wrap(this, store.preferenceName)
            }
            CompositionLocalProvider(
                LocalContext provides context,
                LocalResources provides context.resources,
                LocalConfiguration provides context.resources.configuration,
                LocalLayoutDirection provides if (
                    context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
                ) LayoutDirection.Rtl else LayoutDirection.Ltr
            ) {
                AppRoot(store, incoming) { pendingImport.value = null }
            }
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // In debuggable builds, recreate the Activity when an incoming intent
        // switches between testing and normal mode; other intents are handled
        // without recreating.
        if (isDebuggable && (intent.hasExtra("ui-testing") || intent.action == Intent.ACTION_MAIN)) {
            val uiTesting = intent.getBooleanExtra("ui-testing", false)
            // Example: a store built with "maozhizhi" plus an intent carrying ui-testing=true is a
            // mismatch, so the activity recreates with the reset flag; a plain ACTION_MAIN reads
            // false and returns a test-mode store to normal.
            if (uiTesting != (store.preferenceName == "maozhizhi_test")) {
                intent.putExtra("reset-test-navigation", true)
                setIntent(intent)
                recreate()
                return
            }
        }
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // VIEW reads intent.data and SEND reads EXTRA_STREAM; any other action, or a missing Uri,
        // returns before any work starts.
        val data: Uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> null
        } ?: return
        lifecycleScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // A null stream from the resolver becomes the "read" error below.
                    contentResolver.openInputStream(data)?.use { it.readLimited() }
                } ?: error("read")
                // Reading stops past 32,000,000 bytes, and such files are rejected before decoding.
                if (bytes.size > ChartPackage.MAX_BYTES) error("large")
                val pack = withContext(Dispatchers.Default) { ChartPackage.decode(bytes) }
                val project = store.importPackage(pack)
                pendingImport.value = project.id
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, R.string.package_failed, Toast.LENGTH_LONG).show()
            }
        }
    }
}
