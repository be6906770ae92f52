/*
 * Holds the knitting projects in memory as a StateFlow and mirrors them to a JSON file under the
 * app's files directory, with chart images stored as separate files in the same folder.
 * Construction loads the file once. If that load fails, every later write is refused so the
 * unreadable file is never overwritten. save and delete change the in-memory list first, then
 * persist it, and restore the previous list if the write fails. seedExamplesOnce installs bundled
 * charts and records each one in shared preferences so it runs once per key.
 */
package com.belrarel.maozhizhi.data

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.ChartBlock
import com.belrarel.maozhizhi.domain.ChartPackage
import com.belrarel.maozhizhi.domain.ChartPackageStore
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.PatternSection
import com.belrarel.maozhizhi.domain.ProjectJson
import com.belrarel.maozhizhi.domain.ReadingRules
import com.belrarel.maozhizhi.domain.Stitch
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProjectStore(private val context: Context, isolatedTest: Boolean = false) : ChartPackageStore {
    /**
     * isolatedTest switches both the directory and the preferences name, keeping the two data sets
     * fully apart.
     */
    val root = File(context.filesDir, if (isolatedTest) "MaoZhiZhiUITest" else "MaoZhiZhi"); private val projectsFile = File(root, "projects.json"); val preferenceName = if (isolatedTest) "maozhizhi_test" else "maozhizhi"
    val preferences: SharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    /**
     * loadFailed is set only in init and never cleared, so once it is true persist rejects every
     * save and delete for the life of this instance.
     */
    private val _projects = MutableStateFlow<List<KnittingProject>>(emptyList()); val projects: StateFlow<List<KnittingProject>> = _projects.asStateFlow(); private val _error = MutableStateFlow<String?>(null); val error: StateFlow<String?> = _error.asStateFlow(); private val assets = context.assets; private var loadFailed = false
    /**
     * A project with a schemaVersion other than 1 makes require throw into the same catch as a
     * decode error, so the whole list stays empty.
     */
    init { root.mkdirs(); try { if (projectsFile.exists()) { val decoded = ProjectJson.decodeList(projectsFile.readText()); decoded.forEach { require(it.schemaVersion == 1) }; _projects.value = decoded } } catch (_: Exception) { loadFailed = true; _error.value = "load" } }
    fun project(id: String): KnittingProject? = _projects.value.firstOrNull { it.id == id }
    /**
     * An existing id is replaced in place, and a new project goes to the front. For example,
     * saving C onto [A, B] gives [C, A, B], while saving a changed A gives [A', B].
     */
    @Synchronized override fun save(project: KnittingProject): Boolean { val previous = _projects.value; val list = previous.toMutableList(); val index = list.indexOfFirst { it.id == project.id }; if (index >= 0) list[index] = project else list.add(0, project); _projects.value = list; return if (persist()) true else { _projects.value = previous; false } }
    /**
     * Success clears the error and failure sets "save". It is synchronized on the same monitor as
     * save and delete, so calls made from them re-enter the lock.
     */
    @Synchronized fun persist(): Boolean { if (loadFailed) { _error.value = "load"; return false }; return try { writeAtomically(projectsFile, ProjectJson.encodeList(_projects.value).toByteArray()); _error.value = null; true } catch (_: Exception) { _error.value = "save"; false } }
    fun delete(id: String) = delete(setOf(id))
    @Synchronized
    fun delete(ids: Set<String>) {
        // If no id matches, the method returns without writing anything.
        val previous = _projects.value; val deleted = previous.filter { it.id in ids }; if (deleted.isEmpty()) return; _projects.value = previous.filterNot { it.id in ids }
        // Images are deleted only after the shorter list is on disk, so a failed write leaves both
        // the list and its files intact.
        if (!persist()) { _projects.value = previous; return }
        // Blocks in different projects can name the same file, so any file a surviving project
        // still references is kept.
        val remainingFiles = _projects.value.flatMap { project -> project.blocks.flatMap { listOfNotNull(it.sourceFile, it.correctedFile) } }.toSet()
        deleted.flatMap(KnittingProject::blocks).flatMap { listOfNotNull(it.sourceFile, it.correctedFile) }.filterNot(remainingFiles::contains).forEach(::deleteImage)
    }
    override fun writeImage(bytes: ByteArray): String { val name = "${UUID.randomUUID()}.png"; writeAtomically(File(root, name), bytes); return name }
    /**
     * Names containing a slash or ".." are rejected, and a missing file also gives null.
     */
    override fun readImage(file: String): ByteArray? = if (file.contains("/") || file.contains("..")) null else File(root, file).takeIf(File::exists)?.readBytes()
    override fun deleteImage(file: String) { if (!file.contains("/") && !file.contains("..")) File(root, file).delete() }
    fun importPackage(chartPackage: ChartPackage): KnittingProject = ChartPackage.importProject(chartPackage, this, ImageProbe::isReadable)
    fun seedExamplesOnce() {
        // A fixed id that already exists, ignoring case, is not added again, but its key is still
        // marked. A false save returns from the whole method, leaving later examples and the debug
        // imports for the next run. An exception sets the "load" error and moves on to the next
        // example.
        listOf("guernsey" to "B45CF2B8-C5E8-4B0A-9B84-EAB93B156384", "yokota" to "719AD014-C881-4843-932C-A9673EA10127", "sophie" to "8444132D-E0B8-43C4-ACBC-F260B4720354").forEach { (kind, id) -> val key = "$kind-default-example-v1-installed"; if (!preferences.getBoolean(key, false)) try { if (projects.value.none { it.id.equals(id, ignoreCase = true) } && !save(makeExample(kind).copy(id = id))) return; preferences.edit().putBoolean(key, true).apply() } catch (_: Exception) { _error.value = "load" } }
        // Debug-only installer for the bundled review charts.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        listOf("guernsey-scarf.maozhizhi.json" to "guernsey-reference-v1-installed", "sophie-scarf.maozhizhi.json" to "sophie-review-v2-installed", "maoer-scarf.maozhizhi.json" to "maoer-review-v3-installed", "yokota-hat.maozhizhi.json" to "yokota-review-v5-20261024-installed").forEach { (asset, key) ->
            if (!preferences.getBoolean(key, false)) try { val chartPackage = ChartPackage.decode(assets.open(asset).use { it.readBytes() }, ImageProbe::isReadable); ChartPackage.importProject(chartPackage, this, ImageProbe::isReadable); preferences.edit().putBoolean(key, true).apply() } catch (_: Exception) { /* left unmarked so a later run tries again */ }
        }
    }
    fun makeDefaultExample(): KnittingProject = makeExample("guernsey")
    private fun makeExample(kind: String): KnittingProject {
        val chartPackage = assets.open("builtin/$kind-example.json").use { ChartPackage.decode(it.readBytes()) }
        // Block names are numbered from 1, unknown stitch codes become Stitch.UNKNOWN, and every
        // cell starts out reviewed.
        val blocks = chartPackage.blocks.mapIndexed { index, block -> ChartBlock(name = context.getString(R.string.example_block, index + 1), cells = block.rows.map { row -> row.map { Cell(Stitch.fromCode(it) ?: Stitch.UNKNOWN, reviewed = true) } }, firstPrintedRow = block.firstPrintedRow) }
        val exampleName = context.getString(if (kind == "sophie") R.string.example_sophie else if (kind == "yokota") R.string.example_yokota else R.string.example_guernsey)
        // Each section's block index is resolved against the blocks built above. check throws if
        // isConfirmed is still false after confirmedRevision is set.
        return KnittingProject(name = exampleName, blocks = blocks, sections = chartPackage.sections.map { PatternSection(blockID = blocks[it.block].id, firstRow = it.firstRow, lastRow = it.lastRow, repeats = it.repeats, restartStitches = it.restartStitches, startNote = it.startNote) }, rules = ReadingRules(chartPackage.rules.frontView, chartPackage.rules.firstRowRightSide, chartPackage.rules.firstRowRightToLeft, true, chartPackage.rules.circular), isSample = true, castOnStitches = chartPackage.castOnStitches, firstRowIsCastOn = chartPackage.firstRowIsCastOn, finishingNote = chartPackage.finishingNote).apply { confirmedRevision = revision; check(isConfirmed) }
    }
    /**
     * The bytes are fsynced to "<name>.tmp" before the rename, so the target never holds a partial
     * write. If the rename fails, the temp file is copied over the target and then removed.
     */
    private fun writeAtomically(target: File, bytes: ByteArray) { val temporary = File(target.parentFile, "${target.name}.tmp"); temporary.outputStream().use { it.write(bytes); it.flush(); it.fd.sync() }; if (!temporary.renameTo(target)) { temporary.copyTo(target, true); temporary.delete() } }
}
