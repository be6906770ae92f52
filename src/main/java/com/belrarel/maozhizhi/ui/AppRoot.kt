/*
 * Root composable that hosts the app's navigation graph, its theme and its app-wide dialogs. The
 * project list is collected from the store, and each id-based route looks its id up in that list.
 * A missing project makes "open/{id}" pop back, makes "preview/{id}" and "work/{id}" draw nothing,
 * and clears a pending transfer. The transfer id is shared state: while it is set, its dialog
 * shows and workbench screens get blocked = true. The theme index lives both in Compose state and
 * in preferences under "theme", kept in step by setTheme.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.ChartPackage
import com.belrarel.maozhizhi.update.UpdatePrompt

@Composable
fun AppRoot(store: ProjectStore, importedProjectId: String?, onImportConsumed: () -> Unit) {
    val context = LocalContext.current
    val language = LocalResources.current.configuration.locales[0].language
    val preferences = remember { store.preferences }
    var themeId by remember {
        // A missing key gives theme 3, and a stored value outside 0..4 is clamped, so a saved 7
        // loads as 4 and a saved -1 loads as 0.
        mutableIntStateOf(preferences.getInt("theme", 3).coerceIn(0, 4))
    }
    val projects by store.projects.collectAsState()
    val navController = rememberNavController()
    var transfer: String? by remember { mutableStateOf(null) }
    var settingsOpen: Boolean by rememberSaveable { mutableStateOf(false) }
    var themePickerOpen: Boolean by remember { mutableStateOf(false) }
    var techniqueOpen: Boolean by remember { mutableStateOf(false) }
    var saveFailed: Boolean by remember { mutableStateOf(false) }

    // The state is set first, so the UI recomposes at once, while apply() writes the preference
    // asynchronously; no range check happens here.
    fun setTheme(id: Int) {
        themeId = id
        preferences.edit().putInt("theme", id).apply()
    }

    // The effect restarts when the incoming id or the project count changes, and it navigates
    // again each time while importedProjectId is non-null, until the caller clears it through
    // onImportConsumed.
    LaunchedEffect(importedProjectId, projects.size) {
        importedProjectId?.let {
            navController.navigate("open/$it")
            onImportConsumed()
        }
    }

    // The index is clamped again on use, because setTheme stores whatever it is given.
    MaoZhiZhiTheme(YarnTheme.all[themeId.coerceIn(0, 4)]) {
        // The update prompt stays off for the test preferences store
        UpdatePrompt(store.preferenceName != "maozhizhi_test")
        NavHost(navController, startDestination = "home") {
            composable("home") {
                HomeScreen(
                    store = store,
                    onOpenSettings = { settingsOpen = true },
                    onOpen = { id -> navController.navigate("open/$id") },
                    onImportCode = { navController.navigate("receive") },
                    onShare = { id -> transfer = id },
                    onTechniques = { techniqueOpen = true }
                )
            }
            // After a successful import, popUpTo("home") clears the receive screen from the back
            // stack, so Back from review lands on home rather than on the code entry.
            composable("receive") {
                ReceiveScreen(
                    store = store,
                    onCancel = { navController.popBackStack() },
                    onImported = { id ->
                        navController.navigate("review/$id") { popUpTo("home") }
                    }
                )
            }
            // The project's state picks the screen: no match pops back, a confirmed project opens
            // the workbench, an unconfirmed one with an import note shows the package preview, and
            // anything else goes to review.
            composable("open/{id}") { entry ->
                val id = entry.arguments?.getString("id")
                val project = projects.firstOrNull { it.id == id }
                when {
                    // Popping runs inside an effect keyed on the id, so it happens once as a side
                    // effect and not on every recomposition.
                    project == null -> LaunchedEffect(id) { navController.popBackStack() }
                    project.isConfirmed -> WorkbenchRoute(
                        store = store,
                        id = project.id,
                        themeId = themeId,
                        onThemeChange = ::setTheme,
                        nav = navController,
                        blocked = transfer != null,
                        onShare = { transfer = project.id }
                    )
                    project.importNote != null -> PackagePreviewScreen(
                        store = store,
                        projectId = project.id,
                        onBack = { navController.popBackStack() },
                        onEdit = { navController.navigate("review/${project.id}") },
                        onStart = { navController.navigate("work/${project.id}") }
                    )
                    else -> ReviewRoute(store, project.id, navController)
                }
            }
            composable("review/{id}") { entry ->
                entry.arguments?.getString("id")?.let { id ->
                    ReviewRoute(store, id, navController)
                }
            }
            // Only a project present in the current list is shown; an unknown id leaves the
            // destination empty.
            composable("preview/{id}") { entry ->
                projects.firstOrNull { it.id == entry.arguments?.getString("id") }?.let { project ->
                    FullChartDialog(project = project, onClose = { navController.popBackStack() })
                }
            }
            // The workbench is composed only while the id is in the collected list, so it
            // disappears if the project is removed while this entry is shown.
            composable("work/{id}") { entry ->
                entry.arguments?.getString("id")?.let { id ->
                    if (projects.any { it.id == id }) {
                        WorkbenchRoute(
                            store = store,
                            id = id,
                            themeId = themeId,
                            onThemeChange = ::setTheme,
                            nav = navController,
                            blocked = transfer != null,
                            onShare = { transfer = id }
                        )
                    }
                }
            }
        }

        // Only this flag uses rememberSaveable, so the settings dialog survives configuration
        // changes and process recreation, while the other dialogs reset to closed.
        if (settingsOpen) {
            SettingsDialog(
                store = store,
                onTheme = { themePickerOpen = true },
                onTechniques = { techniqueOpen = true },
                onDismiss = { settingsOpen = false }
            )
        }
        if (techniqueOpen) {
            TechniquePicker(
                onExample = { example ->
                    try {
                        // Only a "zh" language code picks the Chinese title; "en", "fr" or any
                        // other code falls back to example.en.
                        val localized = if (language == "zh") example.zh else example.en
                        // The copy takes its title from the device language and gets a fixed note.
                        val examplePackage = example.chartPackage.copy(
                            name = localized,
                            note = context.getString(R.string.technique_exampleNote)
                        )
                        // Any exception from the import or from navigating shows the save-failed
                        // dialog, and settings closes only when both succeed.
                        val imported = ChartPackage.importProject(examplePackage, store)
                        navController.navigate("open/${imported.id}")
                        settingsOpen = false
                    } catch (_: Exception) {
                        saveFailed = true
                    }
                },
                onDismiss = { techniqueOpen = false }
            )
        }
        if (saveFailed) {
            AlertDialog(
                onDismissRequest = { saveFailed = false },
                confirmButton = {
                    TextButton(onClick = { saveFailed = false }) {
                        Text(context.getString(R.string.done))
                    }
                },
                title = { Text(context.getString(R.string.save_failed)) }
            )
        }
        if (themePickerOpen) {
            ThemePickerDialog(
                selected = themeId,
                onSelect = {
                    setTheme(it)
                    themePickerOpen = false
                },
                onDismiss = { themePickerOpen = false }
            )
        }
        // A transfer whose project is no longer in the list is reset to null, which removes the
        // dialog on the next recomposition and unblocks the workbench.
        transfer?.let { id ->
            val project = projects.firstOrNull { it.id == id }
            if (project == null) transfer = null
            else TransferDialog(project, store) { transfer = null }
        }
    }
}

/**
 * Binds the review screen's callbacks to the preview and work routes for the same project id.
 */
@Composable
private fun ReviewRoute(store: ProjectStore, id: String, nav: NavHostController) {
    ReviewScreen(
        store = store,
        projectId = id,
        onBack = { nav.popBackStack() },
        onPreview = { nav.navigate("preview/$id") },
        onStart = { nav.navigate("work/$id") }
    )
}

/**
 * Adapts the workbench for both the "open" and "work" routes; a revision navigates to review of
 * the returned draft id and pops up to home (not inclusive), so Back from that review returns to
 * home rather than to the workbench.
 */
@Composable
private fun WorkbenchRoute(
    store: ProjectStore,
    id: String,
    themeId: Int,
    onThemeChange: (Int) -> Unit,
    nav: NavHostController,
    blocked: Boolean,
    onShare: () -> Unit
) {
    WorkbenchScreen(
        store = store,
        projectId = id,
        themeId = themeId,
        onThemeChange = onThemeChange,
        onBack = { nav.popBackStack() },
        onShare = onShare,
        onRevise = { draftId ->
            nav.navigate("review/$draftId") { popUpTo("home") }
        },
        externallyBlocked = blocked
    )
}
