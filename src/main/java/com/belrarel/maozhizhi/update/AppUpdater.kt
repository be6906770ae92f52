/*
 * Fetches a release manifest, offers a newer build, then downloads and verifies its APK,
 * publishing each step through one state flow. check reads the manifest at most once per fifteen
 * minutes and publishes a release only if it is newer and not the dismissed version. download
 * needs that published release. It streams the file to a cache part file while hashing it, then
 * checks size, SHA-256, package name, version and signers before publishing the ready file.
 */
package com.belrarel.maozhizhi.update

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppUpdater(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(UpdateState())
    internal val state: StateFlow<UpdateState> = mutable.asStateFlow()
    /**
     * Blocks overlapping checks; reset in finally so a failed check never blocks later ones.
     */
    private var checking = false
    private var download: Job? = null
    /**
     * Version code the user dismissed; check hides only that exact version, so a later one is
     * still offered.
     */
    private var dismissed: Long? = null
    /**
     * Set only after the manifest is fetched and parsed, so a failed check can be retried at once.
     */
    private var lastCheck: Long? = null
    private val app: Application get() = getApplication()

    fun check() {
        // Once a release is offered, no new check runs until dismiss clears the state.
        if (checking || mutable.value.release != null) return
        // Example: lastCheck 1,000,000 ms and a call at 1,800,000 ms gives 800,000 < 900,000, so
        // the call returns.
        lastCheck?.let { if (SystemClock.elapsedRealtime() - it < 15 * 60_000L) return }
        checking = true
        viewModelScope.launch {
            try {
                val release = withContext(Dispatchers.IO) {
                    val connection = connection(ReleaseManifest.ENDPOINT)
                    try {
                        // A manifest body over 64 KiB makes readBytesLimited throw, and the
                        // generic catch drops the check.
                        connection.inputStream.use { ReleaseManifest.parse(readBytesLimited(it, 64 * 1024).toString(Charsets.UTF_8)) }
                    } finally {
                        connection.disconnect()
                    }
                }
                lastCheck = SystemClock.elapsedRealtime()
                val installed = app.packageManager.getPackageInfo(app.packageName, 0)
                if (release.isNewer(installed.code(), Build.VERSION.SDK_INT) && dismissed != release.versionCode) {
                    mutable.value = UpdateState(release = release)
                }
            } catch (error: CancellationException) {
                // Rethrown so cancelling viewModelScope isn't swallowed by the catch below.
                throw error
            } catch (error: Exception) {
                // A failed check is ignored; a later call may try again.
            } finally {
                checking = false
            }
        }
    }

    fun dismiss() {
        // Ignored during a download so the running job's progress state is not replaced.
        if (download?.isActive == true) return
        dismissed = mutable.value.release?.versionCode
        mutable.value = UpdateState()
    }

    fun installFailed() {
        // Keeps release, progress and ready as they are and only sets the failed flag.
        mutable.value = mutable.value.copy(failed = true)
    }

    fun download() {
        val release = mutable.value.release ?: return
        if (download?.isActive == true) return
        // Starts a fresh state, dropping any earlier ready file or failed flag.
        mutable.value = UpdateState(release = release, progress = 0f)
        download = viewModelScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    val directory = File(app.cacheDir, "updates").apply { mkdirs() }
                    val partial = File(directory, "download.part")
                    val file = File(directory, "release.apk")
                    // Removes any earlier verified APK so a stale file can't be published if this
                    // run fails.
                    file.delete()
                    try {
                        val digest = MessageDigest.getInstance("SHA-256")
                        val connection = connection(release.url)
                        var downloaded = 0L
                        try {
                            connection.inputStream.use { input ->
                                partial.outputStream().use { output ->
                                    val buffer = ByteArray(32 * 1024)
                                    while (true) {
                                        // Lets a cancelled job stop between reads; the catch below
                                        // then deletes both files.
                                        ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        downloaded += read
                                        // Aborts as soon as the server sends more than the
                                        // manifest's byte count.
                                        require(downloaded <= release.bytes)
                                        digest.update(buffer, 0, read)
                                        output.write(buffer, 0, read)
                                        // Example: 16 MiB read of a 32 MiB release gives progress
                                        // 0.5.
                                        mutable.value = UpdateState(release = release, progress = downloaded.toFloat() / release.bytes)
                                    }
                                }
                            }
                        } finally {
                            connection.disconnect()
                        }
                        require(downloaded == release.bytes)
                        // Each byte becomes two lowercase hex digits, such as 0x0A to "0a"; the
                        // comparison is case-sensitive.
                        require(digest.digest().joinToString("") { "%02x".format(it) } == release.sha256)
                        // The part file is renamed only after size and hash match, so release.apk
                        // holds only fully hashed data.
                        require(partial.renameTo(file))
                        validateApk(file, release)
                        file
                    } catch (error: Exception) {
                        // Also runs on cancellation, since CancellationException is an Exception,
                        // before it is rethrown.
                        partial.delete()
                        file.delete()
                        throw error
                    }
                }
                mutable.value = UpdateState(release = release, ready = apk)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Keeps the release so download can be called again.
                mutable.value = UpdateState(release = release, failed = true)
            }
        }
    }

    private fun validateApk(file: File, release: ReleaseManifest) {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val installed = app.packageManager.getPackageInfo(app.packageName, flags)
        val downloaded = requireNotNull(app.packageManager.getPackageArchiveInfo(file.absolutePath, flags))
        require(downloaded.packageName == app.packageName)
        require(downloaded.code() == release.versionCode)
        require(downloaded.versionName == release.versionName)
        val expected = installed.signerSet()
        // Requiring a non-empty installed set stops two empty signer sets from counting as a
        // match.
        require(expected.isNotEmpty() && downloaded.signerSet() == expected)
    }

    /**
     * Uses longVersionCode from API 28 on, otherwise the int versionCode widened to Long.
     */
    private fun PackageInfo.code(): Long = if (Build.VERSION.SDK_INT >= 28) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

    private fun PackageInfo.signerSet(): Set<String> {
        val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") signatures
        // Compares signers as their char-string encodings; a null signer array gives an empty set.
        return signers?.map(Signature::toCharsString)?.toSet().orEmpty()
    }

    private fun connection(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        // Redirects aren't followed, so a 3xx reply fails the HTTP_OK check below.
        instanceFollowRedirects = false
        useCaches = false
        setRequestProperty("Cache-Control", "no-cache")
        try {
            // Reading responseCode sends the request; a non-200 reply closes the connection before
            // the error propagates.
            require(responseCode == HttpURLConnection.HTTP_OK)
        } catch (error: Exception) {
            disconnect()
            throw error
        }
    }

    private fun readBytesLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            // Example: a 64 KiB limit with 65,000 bytes stored and a 4,096-byte read throws.
            require(output.size() + read <= limit)
            output.write(buffer, 0, read)
        }
    }
}
