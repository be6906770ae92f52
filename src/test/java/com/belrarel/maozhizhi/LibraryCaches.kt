/*
 * Reflection reaches two private static fields: FileProvider's authority cache map is emptied in
 * place, and the factory's singleton is set to null, so each is rebuilt on next use.
 */
package com.belrarel.maozhizhi

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider

/**
 * Clears what libraries keep per process and Robolectric doesn't reset between tests, though every
 * test gets a new Application and new folders (a device has one of each per process): FileProvider's
 * roots per authority and the view-model factory's Application.
 */
fun forgetLibraryCaches() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    // In set(null, null) the first null is the missing receiver of a static field, and the second
    // is the value written.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
