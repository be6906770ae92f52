package com.belrarel.maozhizhi.domain

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * The transfer code: a project's chart package (ChartPackage.encode, without images), deflated,
 * written as URL-safe base64 and cut into texts of at most SHARD_CHARS data characters, one per QR
 * page. Each text reads `MZC1:<package version>:<index>/<count>:<id>:<checksum>:<data>`: index is
 * 1-based, id is the CRC-32 of the whole deflated package, and checksum the CRC-32 of the text
 * between the prefix and the data with the data itself. Texts can be pasted or scanned in any
 * order and are merged back by index. Example: "MZC1:1:1/1:0c4f1a2e:5d1e09b7:eNp…".
 */
object Mzc1Codec {
    const val PREFIX = "MZC1"
    /** The newest chart package version ChartPackage.decode reads. */
    private const val LATEST_VERSION = 6
    /** About 600 characters keep a page at QR version 20 (97 modules), which a phone camera reads. */
    private const val SHARD_CHARS = 600

    /** reason names what failed; transferErrorMessage turns it into a message. */
    class Mzc1Exception(val reason: String) : Exception(reason)

    /** The code's texts in page order. */
    class Payload(val texts: List<String>) {
        /** Every text on its own line: what is copied and written to the code file. */
        val text: String get() = texts.joinToString("\n")
    }

    /**
     * legacy: the code holds a version 1 package, the first chart format: knit, purl and unknown
     * stitches only, and ChartPackage.importProject gives it no local-review mark. unknown: some
     * stitches are unknown and have to be set in review.
     */
    data class Warnings(val legacy: Boolean, val unknown: Boolean)

    /** One text of a code, already checked against its checksum. */
    class Shard(val version: Int, val index: Int, val count: Int, val id: String, val data: String)

    // export reads images only for named files, and payload hands it a copy that names none.
    private val noImages = object : ChartPackageStore {
        override fun save(project: KnittingProject) = false
        override fun writeImage(bytes: ByteArray): String = throw java.io.IOException("no images")
        override fun readImage(file: String): ByteArray? = null
        override fun deleteImage(file: String) = Unit
    }

    /**
     * The code of a project's chart. Images and the row corners over them are left out; the chart
     * file carries them. A chart that breaks a package limit throws ChartPackageException here.
     */
    fun payload(project: KnittingProject): Payload {
        val chart = project.copy(blocks = project.blocks.map { it.copy(sourceFile = null, correctedFile = null, sourceRowCorners = null) })
        val chartPackage = ChartPackage.export(chart, noImages)
        val bytes = deflate(ChartPackage.encode(chartPackage).also { ChartPackage.decode(it) })
        val data = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val id = crc(bytes)
        val pieces = data.chunked(SHARD_CHARS)
        return Payload(pieces.mapIndexed { index, piece ->
            val body = "${chartPackage.version}:${index + 1}/${pieces.size}:$id"
            "$PREFIX:$body:${crc("$body:$piece".toByteArray())}:$piece"
        })
    }

    /**
     * Reads one text. Another MZC number is a later layout of the code, and a package version
     * above LATEST_VERSION needs a newer stitch registry: both ask for an app update.
     */
    fun shard(text: String): Shard {
        val parts = text.trim().split(':')
        if (parts[0] != PREFIX) {
            throw Mzc1Exception(if ((parts[0].removePrefix("MZC").toIntOrNull() ?: 0) > 1) "format-version" else "prefix")
        }
        if (parts.size != 6) throw Mzc1Exception("shard")
        val pages = parts[2].split('/')
        val version = parts[1].toIntOrNull()
        val index = pages[0].toIntOrNull()
        val count = pages.getOrNull(1)?.toIntOrNull()
        if (version == null || index == null || count == null || pages.size != 2 || index !in 1..count) throw Mzc1Exception("shard")
        if (crc("${parts[1]}:${parts[2]}:${parts[3]}:${parts[5]}".toByteArray()) != parts[4]) throw Mzc1Exception("checksum")
        if (version > LATEST_VERSION) throw Mzc1Exception("registry-version")
        if (version < 1) throw Mzc1Exception("shard")
        return Shard(version, index, count, parts[3], parts[5])
    }

    /**
     * Merges the texts of one code, in any order, back into its chart package. The same page may
     * come twice; two different texts for one page, or pages of different codes, fail.
     */
    fun merge(shards: List<Shard>): ChartPackage {
        val first = shards.firstOrNull() ?: throw Mzc1Exception("shard")
        if (shards.any { it.id != first.id || it.count != first.count || it.version != first.version }) throw Mzc1Exception("shard-merge")
        val pages = shards.groupBy { it.index }
        if (pages.values.any { page -> page.any { it.data != page[0].data } }) throw Mzc1Exception("shard-merge")
        if (pages.size != first.count) throw Mzc1Exception("shard")
        val bytes = try {
            Base64.getUrlDecoder().decode((1..first.count).joinToString("") { pages.getValue(it)[0].data })
        } catch (_: IllegalArgumentException) { throw Mzc1Exception("length") }
        if (crc(bytes) != first.id) throw Mzc1Exception("checksum")
        val chartPackage = ChartPackage.decode(inflate(bytes))
        // Codes carry no images; a code that has them was written by an older layout.
        if (chartPackage.sourceImageBase64 != null || chartPackage.blocks.any { it.sourceImageBase64 != null || it.correctedImageBase64 != null })
            throw Mzc1Exception("legacy-images")
        return chartPackage
    }

    /** Pasted text or a code file: the texts are separated by white space. */
    fun decode(text: String): ChartPackage {
        val texts = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (texts.isEmpty()) throw Mzc1Exception("empty")
        return merge(texts.map(::shard))
    }

    fun warnings(chartPackage: ChartPackage) = Warnings(
        legacy = chartPackage.version == 1,
        // Technique cells win over plain rows on import, as in ChartPackage.importProject.
        unknown = chartPackage.blocks.any { block ->
            block.techniqueCells?.any { row -> row.any { it.unresolved } }
                ?: block.rows.any { row -> row.any { (Stitch.fromCode(it) ?: Stitch.UNKNOWN) == Stitch.UNKNOWN } }
        },
    )

    private fun crc(bytes: ByteArray): String = "%08x".format(CRC32().apply { update(bytes) }.value)

    private fun deflate(bytes: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_COMPRESSION).apply { setInput(bytes); finish() }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()
        return out.toByteArray()
    }

    /** Stops past ChartPackage.MAX_BYTES, the largest package decode takes. */
    private fun inflate(bytes: ByteArray): ByteArray {
        val inflater = Inflater().apply { setInput(bytes) }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        try {
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw Mzc1Exception("length")
                out.write(buffer, 0, count)
                if (out.size() > ChartPackage.MAX_BYTES) throw Mzc1Exception("size")
            }
        } catch (_: DataFormatException) {
            throw Mzc1Exception("length")
        } finally {
            inflater.end()
        }
        return out.toByteArray()
    }
}
