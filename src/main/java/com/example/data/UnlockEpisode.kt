/*
 * Asks the server to unlock one episode for a profile and, on success, records the unlock locally
 * and saves the updated profile. The request sends series, episode, episode number, the caller's
 * method string and the episode's coin cost as JSON. The result is true only after a successful
 * response is parsed and all local writes finish. An HTTP error returns false, and any exception
 * is logged and returns false, even if some local writes already happened.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

internal suspend fun SnapReelsRepository.unlockEpisode(
    profile: UserProfileEntity,
    episode: Episode,
    method: String
): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val apiBase = AppConfig.apiUrl.replace(
                "/api/mobile/v1",
                "/api/user",
                ignoreCase = false
            )
            val jsonReq = JSONObject().apply {
                put("seriesId", episode.dramaId)
                put("episodeId", episode.id)
                put("episodeNumber", episode.episodeNumber)
                put("method", method)
                put("cost", episode.coinCost)
            }
            // Sends the request fields as UTF-8 JSON text.
            val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), jsonReq.toString())
            val req = Request.Builder()
                .url("$apiBase/${profile.uid}/unlock")
                .post(body)
                .header("X-API-Key", AppConfig.apiKey)
                .build()
            client.newCall(req).execute().use { res ->
                if (res.isSuccessful) {
                    val bodyStr = res.body?.string() ?: ""
                    // Parsing happens before any local write, so a non-JSON success body throws
                    // and returns false without recording the unlock.
                    val root = JSONObject(bodyStr)

                    // The database key joins series ID and episode number, e.g. series "s1"
                    // episode 3 gives "s1_3", while the in-memory set below stores episode.id
                    // instead.
                    val combinedId = "${episode.dramaId}_${episode.episodeNumber}"
                    unlockedDao.insertUnlock(UnlockedEpisodeEntity(combinedId))

                    // Copy, add, then reassign, so readers of the value get a new set rather than
                    // one mutated in place.
                    val currentList = _unlockedEpisodeIds.value.toMutableSet()
                    currentList.add(episode.id)
                    _unlockedEpisodeIds.value = currentList

                    // update profile coin if coins parameter sent back
                    val updatedCoins = root.optInt("coins", profile.coinBalance)
                    val updatedCount = root.optInt("todayAdCount", profile.todayAdCount)
                    // The copy keeps every other profile field exactly as passed in.
                    profileDao.insertUserProfile(
                        profile.copy(
                            coinBalance = updatedCoins,
                            todayAdCount = updatedCount
                        )
                    )
                    true
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
