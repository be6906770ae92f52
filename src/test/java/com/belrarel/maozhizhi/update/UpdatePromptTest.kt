/*
 * Drives the whole update flow through the launched MainActivity against a local update server
 * process. On the happy path the app finds the newer release, downloads it, checks it and hands it
 * to the installer; on a hash mismatch it reports failure and cleans up. Each test fakes the
 * package manager from the served APK, then starts the server, then launches the activity. It then
 * waits on Compose text built from the app's own string resources.
 */
package com.belrarel.maozhizhi.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.belrarel.maozhizhi.MainActivity
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.forgetLibraryCaches
import java.io.File
import java.util.jar.JarFile
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the update prompt against stubs/update-server (prepared by build.sh into target/update-stub),
 * which the test JVM reaches as the real update host through its hosts file and trust store.
 */
@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val stub = File("target/update-stub")
    private val served = File(stub, "files/downloads/maozhizhi/android")
    private var server: Process? = null

    private fun serve(root: File) {
        server = ProcessBuilder("python3", "stubs/update-server/server.py", root.path).redirectErrorStream(true).start()
        // Blocks until the server's first output line, so the activity never launches before the
        // server is ready; any other first line fails the test.
        assertEquals("ready", server!!.inputStream.bufferedReader().readLine())
    }

    @Before
    fun forgetCaches() = forgetLibraryCaches()

    @After
    fun stop() { server?.destroy(); server?.waitFor() }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Stands in for Android's package manager, which Robolectric lacks for archives: the installed app
     * is signed by the release key, and the downloaded archive reads as what the served APK holds
     * (package and versions as aapt dumps them, the signer from its JAR signature).
     */
    private fun hostPackageManager(apk: File) {
        val packages = shadowOf(app.packageManager)
        val signer = Signature(JarFile(apk).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml"); jar.getInputStream(entry).readBytes(); entry.codeSigners.single().signerCertPath.certificates[0].encoded
        })
        // Giving the installed app the same signer as the archive lets a signature comparison
        // between them match.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readLine()
        // Pulls a single-quoted value from aapt's first badging line, so versionCode='2' gives 2;
        // the !! fails the test if the field is absent.
        fun field(name: String) = Regex("$name='([^']*)'").find(badging)!!.groupValues[1]
        // The archive info is tied to the path where the app's finished download lands, as the
        // later checks of release.apk show.
        packages.setPackageArchiveInfo(File(app.cacheDir, "updates/release.apk").path, PackageInfo().apply {
            packageName = field("name"); longVersionCode = field("versionCode").toLong(); versionName = field("versionName")
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        })
        packages.setCanRequestPackageInstalls(true)
    }

    @Test
    fun offersDownloadsChecksAndInstallsTheNewerRelease() {
        val manifest = JSONObject(File(served, "latest.json").readText())
        // The APK file is named by the last path segment of the manifest's apkUrl.
        val apk = File(served, manifest.getString("apkUrl").substringAfterLast('/'))
        hostPackageManager(apk)
        serve(stub)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The ten-second wait covers the manifest fetch; the title carries the served
            // versionName.
            rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.update_title, manifest.getString("versionName")))).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(text(R.string.update_download)).performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.update_install))).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(text(R.string.update_install)).performClick()
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            // The installer receives a content URI under the authority packageName.files, not a
            // file path.
            assertEquals("content://${app.packageName}.files/updates/release.apk", installer.data.toString())
            // Reading through that URI must give back the served APK byte for byte.
            assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
            // "Later" hides the offer.
            rule.onNodeWithText(text(R.string.update_later)).performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.update_install))).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aDownloadThatMissesItsHashFailsAndLeavesNoFile() {
        // Old copies are removed first because copyRecursively without overwrite throws on
        // existing files.
        val bad = File("target/update-stub-bad").apply { deleteRecursively() }
        // Editing a copy keeps the shared stub intact for the other test.
        stub.copyRecursively(bad)
        val manifest = File(bad, "files/downloads/maozhizhi/android/latest.json")
        val json = JSONObject(manifest.readText())
        manifest.writeText(json.put("sha256", "0".repeat(64)).toString())
        // The package manager is fed the original APK; only the copied manifest's hash differs.
        hostPackageManager(File(served, json.getString("apkUrl").substringAfterLast('/')))
        serve(bad)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.update_download))).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(text(R.string.update_download)).performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.update_failed))).fetchSemanticsNodes().isNotEmpty() }
            // Neither the finished file nor the partial download may remain.
            assertFalse(File(app.cacheDir, "updates/release.apk").exists() || File(app.cacheDir, "updates/download.part").exists())
            assertEquals(null, shadowOf(app).nextStartedActivity)
        }
    }
}
