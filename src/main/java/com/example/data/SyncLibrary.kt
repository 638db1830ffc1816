/*
 * Fetches a user's library from the server with a blocking HTTP call on the IO dispatcher and
 * mirrors it into local state. Favorites replace the stored favorites table, while watch history
 * and liked series IDs go only into the repository's in-memory state holders. A non-success
 * response leaves all local state untouched. Sections are applied in order (favorites, then
 * history, then likes), so an exception partway through leaves the earlier sections applied. Any
 * exception is printed and swallowed, so callers get no signal that the sync failed.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun SnapReelsRepository.syncLibrary(uid: String) {
    withContext(Dispatchers.IO) {
        try {
            // User endpoints sit beside the mobile API, so the path segment is swapped, e.g.
            // ".../api/mobile/v1" becomes ".../api/user"; if that segment is absent, the URL is
            // used unchanged.
            val apiBase = AppConfig.apiUrl.replace(
                "/api/mobile/v1",
                "/api/user",
                ignoreCase = false
            )
            val req = Request.Builder()
                .url("$apiBase/$uid/library")
                .header("X-API-Key", AppConfig.apiKey)
                .build()
            // execute() blocks, which is why the IO dispatcher wraps this, and use closes the
            // response when done.
            client.newCall(req).execute().use { res ->
                if (res.isSuccessful) {
                    val bodyStr = res.body?.string() ?: ""
                    // A missing body becomes an empty string, which JSONObject rejects with a
                    // JSONException that is caught below.
                    val root = JSONObject(bodyStr)

                    // Sync favorites
                    val favArr = root.optJSONArray("favorites")
                    val favEntities = mutableListOf<FavoriteDramaEntity>()
                    if (favArr != null) {
                        for (i in 0 until favArr.length()) {
                            // A non-object entry makes getJSONObject throw and aborts the rest of
                            // the sync; entries with no seriesId are skipped.
                            val fObj = favArr.getJSONObject(i)
                            val sid = fObj.optString("seriesId", "")
                            if (sid.isNotEmpty()) {
                                favEntities.add(FavoriteDramaEntity(sid))
                            }
                        }
                    }
                    // Clearing runs even when the favorites array is missing or empty, so the
                    // server's list fully replaces the local one.
                    favoriteDao.clearFavorites()
                    if (favEntities.isNotEmpty()) {
                        favoriteDao.insertFavorites(favEntities)
                    }

                    // Sync watch history
                    val histArr = root.optJSONArray("history")
                    val histEntities = mutableListOf<WatchHistoryItem>()
                    if (histArr != null) {
                        for (i in 0 until histArr.length()) {
                            val hObj = histArr.getJSONObject(i)
                            histEntities.add(
                                WatchHistoryItem(
                                    hObj.optString("seriesId", ""),
                                    hObj.optString("episodeId", ""),
                                    hObj.optInt("episodeInSeason", 1),
                                    hObj.optInt("progress", 0),
                                    hObj.optString("watchedAt", "")
                                )
                            )
                        }
                    }
                    // Items are built with defaults (episode 1, progress 0) and only then dropped
                    // if they lack a seriesId.
                    _watchHistory.value = histEntities.filter { it.seriesId.isNotEmpty() }

                    // Sync ALL liked series IDs
                    val likedArr = root.optJSONArray("likedSeriesIds")
                    // A set, so duplicate IDs in the response collapse into one.
                    val likedSet = mutableSetOf<String>()
                    if (likedArr != null) {
                        for (i in 0 until likedArr.length()) {
                            likedSet.add(likedArr.getString(i))
                        }
                    }
                    // The whole set is replaced, so likes absent from the response are dropped
                    // locally.
                    _likedSeriesIds.value = likedSet
                }
            }
        } catch (e: Exception) {
            // Failures are only logged; the function still returns normally.
            e.printStackTrace()
        }
    }
}
