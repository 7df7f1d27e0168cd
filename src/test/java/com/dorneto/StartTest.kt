/*
 * Starts the app through AppRule on a 1280x800 landscape screen and checks that the home screen
 * shows the missing-API-key prompt and the not-configured status.
 */
package com.dorneto

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartTest {
    /**
     * Order 0 makes AppRule the outer rule, applied before the empty compose rule.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun startShowsHomeWithNoKeyText() {
        app.launch()
        compose.onNodeWithText("尚未配置 API Key · 点此进入设置").assertIsDisplayed()
        compose.onNodeWithText("未配置").assertIsDisplayed()
    }
}
