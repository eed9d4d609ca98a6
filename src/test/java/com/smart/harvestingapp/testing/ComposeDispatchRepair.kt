package com.smart.harvestingapp.testing

import android.app.Application
import android.os.Handler
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.TestLifecycleApplication

/**
 * The application of every test (robolectric.properties). Robolectric empties the main looper after
 * each test; a Compose main-thread dispatch posted just then (a screen's state written from a
 * background thread as its test ends) is lost, while Compose's dispatcher still counts it as
 * scheduled and never posts again, so every later Compose test waits for ever. Before each test its
 * dispatch is posted once more.
 */
class ComposeDispatchRepair : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        if (field("scheduledTrampolineDispatch").getBoolean(dispatcher)) {
            (field("handler").get(dispatcher) as Handler).post(field("dispatchCallback").get(dispatcher) as Runnable)
        }
    }

    override fun afterTest(method: Method) {}
}
