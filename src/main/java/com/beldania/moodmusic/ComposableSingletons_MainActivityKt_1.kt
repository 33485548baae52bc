package com.beldania.moodmusic

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One shared lambda draws the white 28dp skip-next icon; as an object property it is built once
 * and reused.
 */
internal object ComposableSingletons_MainActivityKt_1 {

    // 다음 채널 아이콘
    val lambda1: @Composable () -> Unit = {
        Icon(
            Icons.Filled.SkipNext,
            contentDescription = "다음 채널",
            modifier = Modifier.size(28.dp),
            tint = Color.White,
        )
    }
}
