/*
 * Builds the home screen from the project list held by ProjectStore: a header row with an import
 * menu, help and settings, then a scrolling body that shows either a sample-chart card (no
 * projects yet) or the project library. Imports go through a system document picker and run
 * importChartPackage in a coroutine, which reports failures into importError and so raises an
 * alert dialog. Screen bounds of the import button, settings icon and library are recorded into a
 * shared map, and the help overlay reads that map to point at them. Store save errors show a
 * banner whose retry calls store.persist().
 */
package com.belrarel.maozhizhi.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.KnittingProject
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    store: ProjectStore,
    onOpenSettings: () -> Unit,
    onOpen: (String) -> Unit,
    onImportCode: () -> Unit,
    onShare: (String) -> Unit,
    onTechniques: () -> Unit,
) {
    val theme = LocalYarnTheme.current
    // The screen recomposes whenever the store publishes a new list, which also switches the body
    // between the sample card and the library.
    val projects by store.projects.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Keys used here are "import", "settings" and "projects", each holding root-relative bounds
    // that onGloballyPositioned rewrites on every layout pass. Entries are never removed, so the
    // overlay also gets hasProjects rather than relying on the "projects" key alone.
    val anchors = remember { mutableStateMapOf<String, Rect>() }
    var showHelp by remember { mutableStateOf(false) }
    var showImportMenu by remember { mutableStateOf(false) }
    // A non-null value is what shows the import failure dialog at the end of this function;
    // clearing it hides the dialog.
    var importError by remember { mutableStateOf<Throwable?>(null) }

    // The uri is null when the picker is closed without a choice, so nothing is launched then. The
    // import runs in the composition's coroutine scope, and its error callback stores the
    // throwable in importError.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch { importChartPackage(store, onOpen, context, uri) { importError = it } }
    }

    Box(
        Modifier
            .fillMaxSize(),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(theme.paper)
                .safeDrawingPadding(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    // The bounds are recorded before clickable and padding are applied, so the
                    // help overlay targets the whole padded tap area.
                    Row(
                        Modifier
                            .onGloballyPositioned { anchors["import"] = it.boundsInRoot() }
                            .clickable { showImportMenu = true }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Add, stringResource(R.string.home_add), tint = theme.accent)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.app_name), color = theme.ink, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // The menu lives in the same Box as the header row, so it opens anchored to
                    // that row.
                    DropdownMenu(showImportMenu, { showImportMenu = false }) {
                        DropdownMenuItem({ Text(stringResource(R.string.home_importCode)) }, {
                            // The menu is closed before the callback runs, so it is not still
                            // showing if this screen stays on display.
                            showImportMenu = false; onImportCode()
                        })
                        DropdownMenuItem({ Text(stringResource(R.string.home_pickDownloadItem)) }, {
                            showImportMenu = false; launcher.launch(arrayOf("*/*"))
                        })
                        HorizontalDivider()
                        DropdownMenuItem({ Text(stringResource(R.string.home_importHelp)) }, {
                            showImportMenu = false
                            uriHandler.openUri("https://help.example")
                        })
                    }
                }
                // The weighted spacer takes all leftover width, pushing the help and settings
                // icons to the right edge.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { showHelp = true }) {
                    Icon(Icons.Outlined.HelpOutline, stringResource(R.string.settings_help), tint = theme.accent)
                }
                // The 40dp size with 9dp inner padding gives a 22dp glyph (40 − 2 × 9) inside a
                // 40dp tap target.
                Icon(
                    Icons.Outlined.Settings,
                    stringResource(R.string.settings_title),
                    modifier = Modifier
                        .size(40.dp)
                        .onGloballyPositioned { anchors["settings"] = it.boundsInRoot() }
                        .clickable { onOpenSettings() }
                        .padding(9.dp),
                    tint = theme.accent,
                )
            }

            // weight(1f) gives this column only the height left over, so the error banner below
            // stays on screen instead of scrolling away. Because padding comes after
            // verticalScroll, it scrolls along with the content.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
                    .padding(top = 8.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (projects.isEmpty()) {
                    SectionCard {
                        ChartOverview(
                            KnittingProject.sample(""),
                            12,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            stringResource(R.string.home_sampleIntro),
                            color = theme.ink,
                            fontSize = 15.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The example is opened only if save reports success; on
                                    // failure the user stays on this screen.
                                    val example = store.makeDefaultExample()
                                    if (store.save(example)) onOpen(example.id)
                                }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                stringResource(R.string.home_trySample),
                                color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.weight(1f))
                            Icon(Icons.Outlined.ChevronRight, null, tint = theme.ink)
                        }
                    }
                } else {
                    // The wrapper exists only to record the library's bounds for the help overlay.
                    Box(
                        Modifier.onGloballyPositioned { anchors["projects"] = it.boundsInRoot() }
                    ) {
                        ProjectLibrary(
                            store = store,
                            projects = projects,
                            onOpen = onOpen,
                            onShare = onShare,
                        )
                    }
                }

                TextButton(
                    onClick = onTechniques,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("钩针基础与案例", color = theme.ink, fontWeight = FontWeight.SemiBold)
                }

                Text(
                    stringResource(R.string.local_only),
                    modifier = Modifier.fillMaxWidth(),
                    color = theme.ink.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // The store's error flow is collected inline, so the banner appears and disappears as
            // that value changes. Retry asks the store to persist again.
            if (store.error.collectAsState().value != null) {
                ErrorBanner(stringResource(R.string.save_failed), {
                    store.persist()
                })
            }
        }

        // Placed after the Column inside the outer Box, the overlay is drawn on top of all home
        // content.
        if (showHelp) {
            // hasProjects tells the overlay whether the library, and not the sample card, is on
            // screen.
            HomeHelpOverlay(anchors, hasProjects = projects.isNotEmpty(), onDismiss = { showHelp = false })
        }
    }

    // Both dismissing and pressing the button clear importError, which is the only way this dialog
    // closes. transferErrorMessage turns the throwable into the text shown.
    importError?.let { error ->
        AlertDialog(
            onDismissRequest = { importError = null },
            confirmButton = {
                TextButton(onClick = { importError = null }) {
                    Text(stringResource(R.string.done), color = theme.accent)
                }
            },
            title = { Text(stringResource(R.string.package_failed), color = theme.ink) },
            text = { Text(transferErrorMessage(context, error), color = theme.ink) },
            containerColor = theme.paper,
        )
    }
}

/** Rounded, tinted action tile with a leading icon and a label. */
@Composable
private fun SecondaryAction(text: String, icon: @Composable () -> Unit, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val theme = LocalYarnTheme.current
    // Background is applied before clickable so the press ripple is confined to the tinted rounded
    // tile, and padding comes last so the whole padded area responds to taps.
    Row(
        modifier
            .background(theme.companion.copy(alpha = 0.42f), RoundedCornerShape(16.dp))
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(6.dp))
        Text(text, color = theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
