package com.smart.harvestingapp.testing

import androidx.core.content.FileProvider

/**
 * FileProvider keeps the roots it read per process; under Robolectric every test has new data
 * directories, so tests that share files through it forget the previous test's roots first.
 */
object FileProviderRoots {
    fun forget() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        synchronized(cache.get(null)!!) { (cache.get(null) as HashMap<*, *>).clear() }
    }
}
