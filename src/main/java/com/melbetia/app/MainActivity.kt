package com.melbetia.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melbetia.app.song.LibrarySync

class MainActivity : ComponentActivity() {

    private val viewModel: CatcherViewModel by viewModels()

    /**
     * Each field holds at most one pending input, and null means nothing is waiting; a new share
     * overwrites one that was not yet consumed.
     */
    private var sharedLink by mutableStateOf<String?>(null)
    private var sharedBody by mutableStateOf<String?>(null)
    private var connectKey by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pick up a share that launched the app. Don't re-read a stored intent
        // on recreation. onNewIntent covers intents that arrive while
        // we're already alive.
        if (savedInstanceState == null) readShare(intent)

        setContent {
            MaterialTheme(
                colorScheme = if (isSystemInDarkTheme()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        dynamicDarkColorScheme(LocalContext.current) else darkColorScheme()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        dynamicLightColorScheme(LocalContext.current) else lightColorScheme()
                },
            ) {
                Surface(Modifier.fillMaxSize()) {
                    MelbetiaApp(
                        vm = viewModel,
                        sharedLink = sharedLink,
                        sharedBody = sharedBody,
                        onClearSharedLink = { sharedLink = null },
                        onClearSharedBody = { sharedBody = null },
                        connectKey = connectKey,
                        onClearConnectKey = { connectKey = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the newest share.
        setIntent(intent)
        readShare(intent)
    }

    private fun readShare(i: Intent?) {
        if (i?.action == Intent.ACTION_VIEW) {
            val d = i.data ?: return
            // The key is kept only if LibrarySync.looksLikeKey accepts the trimmed value; every
            // other VIEW intent is ignored.
            if (d.scheme == "melbetia" && d.host == "connect") {
                val key = d.getQueryParameter("key")?.trim()
                if (LibrarySync.looksLikeKey(key)) connectKey = key
            }
            return
        }
        if (i?.action != Intent.ACTION_SEND || i.type != "text/plain") return
        val text = i.getStringExtra(Intent.EXTRA_TEXT) ?: return

        // Only the first http or https match counts, and replace then removes every occurrence of
        // that exact text.
        val url = Regex("""https?://\S+""").find(text)?.value
        val rest = if (url != null) text.replace(url, "") else text
        val restTrimmed = rest.trim()

        val isLinkShare = url != null && restTrimmed.length < 200 && '\n' !in restTrimmed

        if (isLinkShare) {
            sharedLink = url
            return
        }

        val rows = restTrimmed.lines().count { it.isNotBlank() }
        // Three or more nonblank rows, counted after the URL is removed, are kept as a shared
        // body.
        if (rows >= 3) {
            sharedBody = restTrimmed
        } else {
            // With fewer rows the share falls back to the link, which stays null when the text
            // held no URL.
            sharedLink = url
        }
    }
}
