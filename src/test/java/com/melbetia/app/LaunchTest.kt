/*
 * Job 1: the app opens on Songs, with the Songs, Sets and Catch tabs.
 */
package com.melbetia.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs MainActivity on the JVM, and createEmptyComposeRule starts no activity of its
 * own, so the test must call launch() before it looks up any node.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensOnSongsWithThreeTabs() {
        launch()
        // Matching text and isSelectable together keeps each lookup to the tab itself, because
        // onNode fails when another node with the same text also matches.
        val tab = { name: String -> compose.onNode(hasText(name) and isSelectable()) }
        tab("Songs").assertIsSelected()
        // This checks that the Songs screen's content is showing, not only that its tab is
        // selected.
        compose.onNodeWithText("Add song").assertExists()
        tab("Sets").performClick()
        tab("Sets").assertIsSelected()
        tab("Catch").performClick()
        tab("Catch").assertIsSelected()
    }
}
