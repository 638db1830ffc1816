/*
 * Draws one episode row inside a column: a square status icon, then the episode number and title,
 * then a trailing badge on the right. The isUnlocked flag drives every colour and icon choice on
 * the left. The trailing badge comes from isUnlocked together with episode.isPremium, so there are
 * three possible outcomes. The VIP state is passed on to the VIP badge as a State object rather
 * than being read here.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.data.Episode
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.MetallicGold

/**
 * The caller must pass isUnlocked; it is not worked out from the episode or from VIP status inside
 * this function.
 */
@Composable
fun ColumnScope.EpisodeCardContent(
    isUnlocked: Boolean,
    episode: Episode,
    isVipActive: State<Boolean>
) {
    // With SpaceBetween, the left group sits at the start and the badge is pushed to the far end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) lets this group take all the width the badge does not need, so a long title
        // gets cut short instead of pushing the badge off the row.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Unlocked episodes get a solid red tile; locked ones get a nearly clear white tile at
            // 8% opacity.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        if (isUnlocked) CrimsonRed
                        else Color.White.copy(alpha = 0.08f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Shows a play icon in white when unlocked and a lock in gray when locked.
                Icon(
                    imageVector = if (isUnlocked) Icons.Filled.PlayArrow else Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (isUnlocked) Color.White else Color.Gray
                )
            }

            Spacer(modifier = Modifier.width(14.dp))

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The episode number is placed into a formatted string resource, and this text
                // turns gray when the episode is locked.
                Text(
                    text = stringResource(R.string.episode_number_label, episode.episodeNumber),
                    color = if (isUnlocked) Color.White else Color.Gray,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // The title is always gray and kept to one line, ending with an ellipsis if it is
                // too long.
                Text(
                    text = episode.title,
                    color = Color.Gray,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }

        // A locked episode always shows the gold lock badge, whether or not it is premium.
        if (!isUnlocked) {
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = MetallicGold.copy(alpha = 0.15f)
            ) {
                EpisodeLockedBadge(episode)
            }
        } else {
            // Unlocked premium episodes show the VIP badge on a faint green background.
            if (episode.isPremium) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color.Green.copy(alpha = 0.12f)
                ) {
                    EpisodeVipBadge(isVipActive)
                }
            } else {
                // Unlocked free episodes show plain red text with no surface behind it.
                Text(
                    text = stringResource(R.string.free),
                    color = CrimsonRed,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}
