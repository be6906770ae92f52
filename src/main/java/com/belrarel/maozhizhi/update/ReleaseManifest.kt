/*
 * Turns the update manifest JSON into an immutable record, or rejects it. Every check uses
 * require, so a bad value throws IllegalArgumentException. A missing key makes JSONObject throw
 * JSONException. isNewer then compares the parsed record with the installed version and the device
 * SDK.
 */
package com.belrarel.maozhizhi.update

import java.net.URI
import org.json.JSONObject

internal data class ReleaseManifest(val versionCode: Long, val versionName: String, val url: String, val sha256: String, val bytes: Long, val minSdk: Int) {
    /**
     * Both conditions must hold. For example, code 12 against installed 12 gives false, and minSdk
     * 29 on SDK 28 gives false.
     */
    fun isNewer(installed: Long, sdk: Int): Boolean = versionCode > installed && sdk >= minSdk
    companion object {
        const val ENDPOINT = "https://updates.example/downloads/maozhizhi/android/latest.json"
        fun parse(text: String): ReleaseManifest {
            val j = JSONObject(text)
            // Schema, package name and channel must match exactly, and the match is
            // case-sensitive.
            require(j.getInt("schemaVersion") == 1 && j.getString("packageName") == "com.belrarel.MaoZhiZhi" && j.getString("channel") == "website-free")
            // Only accept plain https APK links on the download host, without port, credentials, query or fragment
            val url = j.getString("apkUrl"); val u = URI(url)
            require(u.scheme == "https" && u.host == "updates.example" && u.port == -1 && u.userInfo == null && u.rawPath.startsWith("/downloads/maozhizhi/android/") && u.rawPath.endsWith(".apk") && u.query == null && u.fragment == null)
            // The digest must be exactly 64 lowercase hex characters, so an uppercase digest is
            // rejected.
            val sha = j.getString("sha256"); require(Regex("[a-f0-9]{64}").matches(sha))
            val code = j.getLong("versionCode"); val bytes = j.getLong("bytes"); val name = j.getString("versionName"); val minSdk = j.getInt("minSdk")
            // The ranges are inclusive, so a size of 0 or a minSdk of 25 fails.
            require(code in 1..2_100_000_000 && bytes in 1..150_000_000 && minSdk >= 26 && name.length in 1..50)
            return ReleaseManifest(code, name, url, sha, bytes, minSdk)
        }
    }
}
