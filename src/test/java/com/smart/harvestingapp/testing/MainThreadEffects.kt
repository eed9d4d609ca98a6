package com.smart.harvestingapp.testing

import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.shadows.ShadowLooper

/**
 * For a Compose rule whose effects run on Dispatchers.Main: its recomposer ends on the main thread
 * after the test, so the main looper runs once more; else later tests wait on it for ever.
 */
fun TestRule.endingOnMainThread(): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun after() = ShadowLooper.idleMainLooper()
}).around(this)
