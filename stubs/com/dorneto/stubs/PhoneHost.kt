// Stand-in for the kiosk tablet: the start of the app here. Robolectric is the host; this runs
// MainActivity in it on a 1280x800 landscape screen, with the Keystore stand-in registered and
// the balance stand-in serving one account whose key is already saved, as a configured tablet
// would have it. When the first refresh has landed it writes target/start.png (the screen)
// and target/start.txt (its text). Run: mvn -B test -Dtest=PhoneHost -Dsurefire.failIfNoSpecifiedTests=false
package com.dorneto.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorneto.MainActivity
import com.dorneto.data.SecureStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class PhoneHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val balance = BalanceStandIn()
        val key = "sk-start-0123456789"
        balance.setAccount(key, "CNY", grantedCents = 1_000, toppedCents = 10_000)
        System.setProperty("tokenflow.api.base", balance.baseUrl)
        SecureStore(ApplicationProvider.getApplicationContext()).saveApiKey(key)

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(20_000) { compose.onAllNodesWithText("已连接").fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()

        val out = File("target").apply { mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        File(out, "start.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("TokenFlow started; screen in target/start.png, its text in target/start.txt:\n" + texts.joinToString(" | "))
        balance.close()
    }
}
