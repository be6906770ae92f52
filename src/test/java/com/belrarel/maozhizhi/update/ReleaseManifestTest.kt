/*
 * Checks release-manifest parsing. A well-formed JSON manifest must parse to the expected value
 * and compare correctly against installed version codes and device SDK levels. Any single broken
 * rule must make parsing throw. Every case starts from the same good manifest and changes one
 * field.
 */
package com.belrarel.maozhizhi.update

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReleaseManifestTest {
    /**
     * Builds a fresh object on each call, so one case's edit never carries into the next.
     */
    private fun good() = JSONObject().put("schemaVersion", 1).put("packageName", "com.belrarel.MaoZhiZhi")
        .put("channel", "website-free").put("apkUrl", "https://updates.example/downloads/maozhizhi/android/app-2.apk")
        .put("sha256", "a".repeat(64)).put("versionCode", 2).put("versionName", "1.1").put("bytes", 1000).put("minSdk", 26)

    @Test
    fun parsesAGoodManifestAndComparesVersions() {
        val release = ReleaseManifest.parse(good().toString())
        // Only six fields are kept after parsing; schemaVersion, packageName and channel are
        // enforced by the refusal cases but do not appear in the result.
        assertEquals(ReleaseManifest(2, "1.1", "https://updates.example/downloads/maozhizhi/android/app-2.apk", "a".repeat(64), 1000, 26), release)
        // Installed 1 on SDK 26 gives true; installed 2 is not older than 2, and SDK 25 is below
        // minSdk 26.
        assertTrue(release.isNewer(1, 26))
        assertFalse(release.isNewer(2, 35))
        assertFalse(release.isNewer(1, 25))
    }

    @Test
    fun refusesEachBrokenRule() {
        val broken = listOf<(JSONObject) -> Unit>(
            { it.put("schemaVersion", 2) }, { it.put("packageName", "other") }, { it.put("channel", "store") },
            { it.put("apkUrl", "http://updates.example/downloads/maozhizhi/android/a.apk") },
            { it.put("apkUrl", "https://other.example/downloads/maozhizhi/android/a.apk") },
            { it.put("apkUrl", "https://updates.example:8443/downloads/maozhizhi/android/a.apk") },
            { it.put("apkUrl", "https://updates.example/downloads/other/a.apk") },
            { it.put("apkUrl", "https://updates.example/downloads/maozhizhi/android/a.zip") },
            { it.put("apkUrl", "https://updates.example/downloads/maozhizhi/android/a.apk?x=1") },
            { it.put("sha256", "A".repeat(64)) }, { it.put("sha256", "a".repeat(63)) },
            { it.put("versionCode", 0) }, { it.put("bytes", 150_000_001) }, { it.put("minSdk", 25) },
            { it.put("versionName", "") }, { it.remove("bytes") },
        )
        broken.forEachIndexed { index, breakIt ->
            try { ReleaseManifest.parse(good().also(breakIt).toString()); fail("case $index accepted") } catch (_: Exception) { }
        }
    }
}
