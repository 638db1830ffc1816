/*
 * Connects the app to its HTTP backend and to the local database, and holds the per-user session
 * state that screens observe. setCurrentEmail picks the user whose profile row userProfile
 * follows. syncUserProfile or storeGoogleUserProfile then fill that row and the claimed-task and
 * unlocked-episode sets, and syncLibrary fills likes, watch history and favorites. Mutating calls
 * either change local state first and then post, or post first and change local state only after
 * success. Network work is blocking OkHttp calls run on the IO dispatcher, and the public methods
 * turn failures into false, null, empty results, fallback messages or default objects instead of
 * throwing.
 */
package com.example.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class SnapReelsRepository(private val context: Context) {

    /**
     * The database handle and its DAOs are taken once, at construction; logout later clears every
     * table of this same handle with clearAllTables.
     */
    internal val db = AppDatabase.getDatabase(context)
    internal val profileDao = db.userProfileDao()
    internal val favoriteDao = db.favoriteDramaDao()
    internal val unlockedDao = db.unlockedEpisodeDao()

    // Local state for the currently signed-in user's email
    internal val _currentEmail = MutableStateFlow("")
    /**
     * An empty string means no user: setCurrentEmail resets the other per-user flows on it, and
     * userProfile maps it to null.
     */
    val currentEmail: StateFlow<String> = _currentEmail.asStateFlow()

    // Claimed task IDs
    internal val _claimedTaskIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Written in two places only: storeUserProfileJson replaces it wholesale from the backend
     * record, and an empty email in setCurrentEmail clears it.
     */
    val claimedTaskIds: StateFlow<Set<String>> = _claimedTaskIds.asStateFlow()

    /**
     * Holds Episode.id values, not the dramaId_episodeNumber keys of the unlocked-episode table;
     * it is filled by the profile sync and by unlockEpisode and read by isEpisodeUnlocked, with no
     * public read-only view.
     */
    internal val _unlockedEpisodeIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * After updateHistory runs, the touched series sits at the front; syncLibrary stores the
     * server's entries in the order received.
     */
    internal val _watchHistory = MutableStateFlow<List<WatchHistoryItem>>(emptyList())
    val watchHistory: StateFlow<List<WatchHistoryItem>> = _watchHistory.asStateFlow()

    /**
     * Replaced by syncLibrary, and flipped one series at a time by toggleLike after the backend
     * accepts the change.
     */
    internal val _likedSeriesIds = MutableStateFlow<Set<String>>(emptySet())
    val likedSeriesIds: StateFlow<Set<String>> = _likedSeriesIds.asStateFlow()

    /**
     * Bridges Firebase's task callback into a suspend function. getIdToken(false) lets Firebase
     * hand back its cached token instead of forcing a refresh. No signed-in user and a failed task
     * both resume with null, and every caller here then builds its request without an
     * Authorization header rather than aborting.
     */
    private suspend fun getFirebaseIdToken(): String? = suspendCancellableCoroutine { continuation ->
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null) {
            firebaseUser.getIdToken(false).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    continuation.resume(task.result?.token)
                } else {
                    continuation.resume(null)
                }
            }
        } else {
            continuation.resume(null)
        }
    }

    /**
     * An empty email is the sign-out signal and clears the claimed tasks, unlocked ids, watch
     * history and likes held in memory. Switching from one non-empty email to another leaves those
     * values in place until the next profile or library sync replaces them.
     */
    fun setCurrentEmail(email: String) {
        _currentEmail.value = email
        if (email.isEmpty()) {
            _claimedTaskIds.value = emptySet()
            _unlockedEpisodeIds.value = emptySet()
            _watchHistory.value = emptyList()
            _likedSeriesIds.value = emptySet()
        }
    }

    /**
     * Runs after the database fields above are built and before client. backendUrl and apiKey are
     * getters, so each request reads AppConfig at call time rather than a value cached here.
     */
    init {
        AppConfig.init(context)
    }

    /**
     * The user endpoints derive their base by swapping the segment /api/mobile/v1 for /api/user,
     * so …/api/mobile/v1 becomes …/api/user. If the configured URL lacks that segment, replace
     * changes nothing and those requests go under the mobile path.
     */
    private val backendUrl: String
        get() = AppConfig.apiUrl

    private val apiKey: String
        get() = AppConfig.apiKey

    /**
     * One client is shared by every request. execute() blocks the calling thread, which is why
     * each caller runs it on the IO dispatcher. A connect or read that exceeds 10 seconds surfaces
     * as an exception, which the callers catch.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Reads the favorites table directly. It lists whatever local inserts and syncLibrary have
     * added, and no per-user filter is applied here.
     */
    val favoritesFlow: Flow<List<FavoriteDramaEntity>> = favoriteDao.getAllFavoritesFlow()

    // Profile of the current user, switching whenever the email changes
    @OptIn(ExperimentalCoroutinesApi::class)
    val userProfile: Flow<UserProfileEntity?> = _currentEmail.flatMapLatest { email ->
        if (email.isEmpty()) {
            // flatMapLatest cancels the previous email's DAO flow on each change, so a sign-out
            // emits null at once instead of continuing to emit the old profile.
            flowOf(null)
        } else {
            profileDao.getUserProfileFlow(email)
        }
    }

    // Check if user with given UID exists in our MongoDB backend
    suspend fun checkUserExistsInMongoDB(uid: String): Boolean = withContext(Dispatchers.IO) {
        // Success means only an HTTP 2xx to a GET on the user's record. A 404, any other status,
        // and a network error all read as false, so a false result does not tell a missing user
        // from an unreachable server.
        try {
            val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")
            val token = getFirebaseIdToken()
            val requestBuilder = Request.Builder()
                .url("$baseUrl/$uid")
                .header("X-API-Key", apiKey)
            if (token != null) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
            val request = requestBuilder.build()
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            false
        }
    }

    // Delete user from MongoDB backend directly
    suspend fun deleteAccount(uid: String, idToken: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Uses the caller's idToken instead of getFirebaseIdToken, and sends the current email in
        // X-User-Email. The result pairs a success flag with a message meant for display.
        try {
            val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")
            val request = Request.Builder()
                .url("$baseUrl/$uid")
                .delete()
                .header("X-API-Key", apiKey)
                .header("Authorization", "Bearer $idToken")
                .header("X-User-Email", _currentEmail.value)
                .build()
            
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Pair(true, "Account deleted from Firebase & MongoDB successfully!")
                } else {
                    val body = response.body?.string() ?: ""
                    val json = try {
                        JSONObject(body)
                    } catch (e: Exception) {
                        null
                    }
                    // On an error response, a JSON body yields its error field, or the fixed
                    // delete message when that field is absent. A body that is not JSON, an empty
                    // one included, yields the status form, for example "Failed with status 500".
                    val errMsg = json?.optString("error", "Failed to delete from MongoDB.") ?: "Failed with status ${response.code}"
                    Pair(false, errMsg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Exceptions from the call or from reading the body land here, so the message carries
            // the exception text, which can be null.
            Pair(false, "Network error: ${e.message}")
        }
    }

    // Mandatory backend synchronization sequence
    suspend fun syncUserProfile(uid: String, email: String, displayName: String?, photoUrl: String?) {
        // Ensures a local profile row exists for email. A backend record is used if one is found,
        // a newly created backend record otherwise, and a local row with 150 coins when neither
        // works and none is stored yet. The fallback paths never overwrite an existing local row;
        // only a successful GET or POST writes over it.
        withContext(Dispatchers.IO) {
            try {
                val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")

                // 1. GET /api/user/uid to see if user exists
                val token = getFirebaseIdToken()
                val getRequestBuilder = Request.Builder()
                    .url("$baseUrl/$uid")
                    .header("X-API-Key", apiKey)
                if (token != null) {
                    getRequestBuilder.header("Authorization", "Bearer $token")
                }
                val getRequest = getRequestBuilder.build()

                // return@withContext works from inside use because use is inline; it skips the
                // create step and still closes the response. A 2xx body that is not valid JSON
                // throws here and drops to the catch block's local fallback.
                client.newCall(getRequest).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string() ?: ""
                        val json = JSONObject(body)
                        storeUserProfileJson(json, email, uid)
                        return@withContext
                    }
                }

                // 2. User lookup was not successful, POST to /api/user/create
                val createUrl = backendUrl.replace("/api/mobile/v1", "/api/user/create")
                val bodyObj = JSONObject().apply {
                    put("uid", uid)
                    put("email", email)
                    // A null displayName falls back to the part of the email before the @, so an
                    // email of the form name@domain gives name. Every local row this method writes
                    // uses the same fallback.
                    put("displayName", displayName ?: email.substringBefore("@"))
                    put("photoURL", photoUrl ?: "")
                }
                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                val requestBody = bodyObj.toString().toRequestBody(mediaType)

                val postRequest = Request.Builder()
                    .url(createUrl)
                    .post(requestBody)
                    .build()

                // A successful create writes a fresh row from the response's coins and publicId,
                // which become 0 and empty when missing. The row lacks the VIP, ad-count and task
                // fields that storeUserProfileJson sets.
                client.newCall(postRequest).execute().use { postResponse ->
                    if (postResponse.isSuccessful) {
                        val postBody = postResponse.body?.string() ?: ""
                        val postJson = JSONObject(postBody)
                        val createdCoins = postJson.optInt("coins", 0)
                        val pId = postJson.optString("publicId", "")

                        // Save created user directly to local Room database
                        profileDao.insertUserProfile(
                            UserProfileEntity(
                                email = email,
                                username = displayName ?: email.substringBefore("@"),
                                coinBalance = createdCoins,
                                uid = uid,
                                publicId = pId
                            )
                        )
                    } else if (profileDao.getUserProfileDirect(email) == null) {
                        // Use default local config 150 coins if syncing failed and no profile is kept here
                        profileDao.insertUserProfile(
                            UserProfileEntity(
                                email = email,
                                username = displayName ?: email.substringBefore("@"),
                                coinBalance = 150,
                                uid = uid,
                                publicId = ""
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception above ends here, including a JSON parse failure on a 2xx body. The
                // row created when none exists omits publicId, so it takes the entity's default.
                e.printStackTrace()
                // Create using default values locally if network call completely fails
                val localProfile = profileDao.getUserProfileDirect(email)
                if (localProfile == null) {
                    profileDao.insertUserProfile(
                        UserProfileEntity(
                            email = email,
                            username = displayName ?: email.substringBefore("@"),
                            coinBalance = 150,
                            uid = uid
                        )
                    )
                }
            }
        }
    }

    // Exchange a Google ID token for a backend session; returns the backend's user record
    suspend fun verifyAndCreateSession(idToken: String, fallbackEmail: String): JSONObject? = withContext(Dispatchers.IO) {
        // The result is non-null only for a 2xx response whose JSON has success true and a user
        // object. That object is what storeGoogleUserProfile takes. fallbackEmail travels in the
        // body next to the token.
        try {
            val bodyObj = JSONObject().apply {
                put("idToken", idToken)
                put("email", fallbackEmail)
            }
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val request = Request.Builder()
                .url("$backendUrl/auth/google")
                .post(bodyObj.toString().toRequestBody(mediaType))
                .header("X-API-Key", apiKey)
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val json = JSONObject(response.body?.string() ?: "")
                    if (json.optBoolean("success", false)) json.optJSONObject("user") else null
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Public entry to storeUserProfileJson for the record returned by verifyAndCreateSession, so
     * this sign-in path and syncUserProfile store profiles the same way.
     */
    suspend fun storeGoogleUserProfile(sessionJson: JSONObject, email: String, uid: String) {
        storeUserProfileJson(sessionJson, email, uid)
    }

    // Stores a backend user record (the shape GET /api/user/{uid} answers) in the local profile
    private suspend fun storeUserProfileJson(json: JSONObject, email: String, uid: String) {
        // Missing fields become 0, empty strings or false, and those defaults overwrite the local
        // coins, publicId, VIP state, expiry and ad count. Only an empty displayName or photoURL
        // keeps the local value.
        val mongoCoins = json.optInt("coins", 0)
        val mongoPublicId = json.optString("publicId", "")
        val mongoDisplayName = json.optString("displayName", "")
        val mongoPhotoUrl = json.optString("photoURL", "")
        val isVipBack = json.optBoolean("isVip", false)
        val vipExpiryBack = json.optString("vipExpiry", "")
        val todayAdCountBack = json.optInt("todayAdCount", 0)

        // Parse claimedTaskIds
        val claimedArray = json.optJSONArray("claimedTaskIds")
        // The claimed and unlocked sets are replaced, not merged, so a record without
        // claimedTaskIds or unlockedEpisodeIds clears them. Both sets are updated before the
        // profile row is written.
        val claimed = mutableSetOf<String>()
        if (claimedArray != null) {
            for (i in 0 until claimedArray.length()) {
                claimed.add(claimedArray.getString(i))
            }
        }
        _claimedTaskIds.value = claimed

        // Parse unlockedEpisodeIds
        val unlockedArray = json.optJSONArray("unlockedEpisodeIds")
        val unlocked = mutableSetOf<String>()
        if (unlockedArray != null) {
            for (i in 0 until unlockedArray.length()) {
                unlocked.add(unlockedArray.getString(i))
            }
        }
        _unlockedEpisodeIds.value = unlocked

        // Update local Room database directly
        val localProfile = profileDao.getUserProfileDirect(email)
        if (localProfile != null) {
            profileDao.insertUserProfile(localProfile.copy(
                coinBalance = mongoCoins,
                publicId = mongoPublicId,
                username = if (mongoDisplayName.isNotEmpty()) mongoDisplayName else localProfile.username,
                photoURL = if (mongoPhotoUrl.isNotEmpty()) mongoPhotoUrl else localProfile.photoURL,
                uid = uid,
                isVip = isVipBack,
                vipExpiry = vipExpiryBack,
                todayAdCount = todayAdCountBack
            ))
        } else {
            profileDao.insertUserProfile(
                UserProfileEntity(
                    email = email,
                    username = if (mongoDisplayName.isNotEmpty()) mongoDisplayName else email.substringBefore("@"),
                    coinBalance = mongoCoins,
                    uid = uid,
                    publicId = mongoPublicId,
                    photoURL = mongoPhotoUrl,
                    isVip = isVipBack,
                    vipExpiry = vipExpiryBack,
                    todayAdCount = todayAdCountBack
                )
            )
        }
    }

    /**
     * Pulls the user's library and applies it in order: favorites, then likes, then history.
     * Favorites are only inserted, so local favorites missing from the response remain; likes and
     * history are replaced. A non-2xx response changes nothing.
     */
    suspend fun syncLibrary(uid: String) {
        withContext(Dispatchers.IO) {
            try {
                val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")
                val token = getFirebaseIdToken()
                val getRequestBuilder = Request.Builder()
                    .url("$baseUrl/$uid/library")
                    .header("X-User-Email", _currentEmail.value)
                    .header("X-API-Key", apiKey)
                if (token != null) {
                    getRequestBuilder.header("Authorization", "Bearer $token")
                }
                val getRequest = getRequestBuilder.build()

                client.newCall(getRequest).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string() ?: ""
                        val json = JSONObject(body)

                        // Update favorites locally
                        val favoriteIdsArray = json.optJSONArray("favoriteSeriesIds")
                        if (favoriteIdsArray != null) {
                            for (i in 0 until favoriteIdsArray.length()) {
                                val id = favoriteIdsArray.getString(i)
                                favoriteDao.insertFavorite(FavoriteDramaEntity(id))
                            }
                        }

                        // Update liked series
                        val likedArray = json.optJSONArray("likedSeriesIds")
                        val liked = mutableSetOf<String>()
                        if (likedArray != null) {
                            for (i in 0 until likedArray.length()) {
                                liked.add(likedArray.getString(i))
                            }
                        }
                        _likedSeriesIds.value = liked

                        // Update watch history
                        val historyArray = json.optJSONArray("watchHistory")
                        val history = mutableListOf<WatchHistoryItem>()
                        if (historyArray != null) {
                            for (i in 0 until historyArray.length()) {
                                // getString throws when an entry lacks seriesId or episodeId. The
                                // catch then leaves the history as it was, although the favorites
                                // and likes from this response are already applied.
                                val item = historyArray.getJSONObject(i)
                                history.add(
                                    WatchHistoryItem(
                                        seriesId = item.getString("seriesId"),
                                        episodeId = item.getString("episodeId"),
                                        episodeInSeason = item.optInt("episodeInSeason", 1),
                                        progress = item.optInt("progress", 0),
                                        watchedAt = item.optString("watchedAt", "")
                                    )
                                )
                            }
                        }
                        _watchHistory.value = history
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shared sender for the library actions: the action name and its fields travel in the JSON
     * payload to one endpoint. It returns true only for a 2xx, and an exception gives false
     * without a stack trace.
     */
    private suspend fun postLibraryAction(uid: String, payload: JSONObject): Boolean = withContext(Dispatchers.IO) {
        try {
            val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val requestBody = payload.toString().toRequestBody(mediaType)

            val token = getFirebaseIdToken()
            val requestBuilder = Request.Builder()
                .url("$baseUrl/$uid/library")
                .post(requestBody)
                .header("X-User-Email", _currentEmail.value)
                .header("X-API-Key", apiKey)
            if (token != null) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
            val request = requestBuilder.build()

            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Sends the absolute balance, not a delta. The transaction fields are added only when given.
     * The response is closed unread and failures are only printed, so the caller cannot tell
     * whether the backend took the new value.
     */
    suspend fun updateCoinsOnBackend(uid: String, email: String, newCoins: Int, txDesc: String? = null, txType: String? = null, txAmount: Int? = null) = withContext(Dispatchers.IO) {
        try {
            val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")
            val bodyObj = JSONObject().apply {
                put("coins", newCoins)
                txDesc?.let { put("transactionDescription", it) }
                txType?.let { put("transactionType", it) }
                txAmount?.let { put("transactionAmount", it) }
            }
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val requestBody = bodyObj.toString().toRequestBody(mediaType)

            val token = getFirebaseIdToken()
            val requestBuilder = Request.Builder()
                .url("$baseUrl/$uid")
                .patch(requestBody)
                .header("X-API-Key", apiKey)
            if (token != null) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
            val request = requestBuilder.build()

            client.newCall(request).execute().use { }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Follows the same pattern as updateCoinsOnBackend, for VIP state. vipExpiry is sent as the
     * formatted string the caller built, and the outcome is not reported back.
     */
    suspend fun updateVipOnBackend(uid: String, email: String, isVip: Boolean, vipExpiry: String, txDesc: String? = null, txType: String? = null, txAmount: Int? = null) = withContext(Dispatchers.IO) {
        try {
            val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")
            val bodyObj = JSONObject().apply {
                put("isVip", isVip)
                put("vipExpiry", vipExpiry)
                txDesc?.let { put("transactionDescription", it) }
                txType?.let { put("transactionType", it) }
                txAmount?.let { put("transactionAmount", it) }
            }
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val requestBody = bodyObj.toString().toRequestBody(mediaType)

            val token = getFirebaseIdToken()
            val requestBuilder = Request.Builder()
                .url("$baseUrl/$uid")
                .patch(requestBody)
                .header("X-API-Key", apiKey)
            if (token != null) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
            val request = requestBuilder.build()

            client.newCall(request).execute().use { }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * limit goes into the query string as given. A non-2xx response, a body without a transactions
     * array, and any error all give an empty list, so an empty result does not by itself mean the
     * user has no transactions.
     */
    suspend fun getUserTransactions(uid: String, limit: Int): List<CoinTransaction> = withContext(Dispatchers.IO) {
        try {
            val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")
            val token = getFirebaseIdToken()
            val requestBuilder = Request.Builder()
                .url("$baseUrl/$uid/transactions?limit=$limit")
                .header("X-API-Key", apiKey)
            if (token != null) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
            val request = requestBuilder.build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    val json = JSONObject(body)
                    val array = json.optJSONArray("transactions")
                    if (array != null) {
                        val list = mutableListOf<CoinTransaction>()
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            // Missing fields default per entry: userId to the requested uid, type
                            // to purchase, and amount to 0.
                            list.add(
                                CoinTransaction(
                                    id = obj.optString("id", ""),
                                    userId = obj.optString("userId", uid),
                                    type = obj.optString("type", "purchase"),
                                    description = obj.optString("description", ""),
                                    amount = obj.optInt("amount", 0),
                                    createdAt = obj.optString("createdAt", "")
                                )
                            )
                        }
                        return@withContext list
                    }
                }
            }
            emptyList<CoinTransaction>()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList<CoinTransaction>()
        }
    }

    /**
     * A Toast has to be shown on the main thread, and the catalog flows call this from IO threads,
     * so the call is posted to the main looper.
     */
    private fun showToastOnMainThread(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Blocking GET that sends the API key only, with no Firebase token. A non-2xx status throws,
     * so the callers' catch blocks handle HTTP errors and network errors alike. A missing body
     * becomes an empty string, which the JSON parsers then reject.
     */
    private fun fetchFromApi(endpoint: String): String {
        val request = Request.Builder()
            .url(endpoint)
            .header("X-API-Key", apiKey)
            .build()

        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Unexpected code $response")
            response.body?.string() ?: ""
        }
    }

    /**
     * Expects a top-level JSON array. id, title, description, coverUrl and category are required:
     * if any entry lacks one of them, the whole parse throws and the caller emits an empty list
     * instead. Other fields take the defaults written inline.
     */
    private fun parseDramasJson(jsonString: String): List<Drama> {
        val list = mutableListOf<Drama>()
        val jsonArray = JSONArray(jsonString)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            
            val tagsList = mutableListOf<String>()
            val tagsArray = obj.optJSONArray("tags")
            if (tagsArray != null) {
                for (t in 0 until tagsArray.length()) {
                    tagsList.add(tagsArray.getString(t))
                }
            }
            
            val genresList = mutableListOf<String>()
            val genresArray = obj.optJSONArray("genres")
            if (genresArray != null) {
                for (g in 0 until genresArray.length()) {
                    genresList.add(genresArray.getString(g))
                }
            }

            // featuredCoverUrl ends up null when the key is absent, holds JSON null, or is an
            // empty string, so screens need to test only for null.
            list.add(
                Drama(
                    id = obj.getString("id"),
                    title = obj.getString("title"),
                    description = obj.getString("description"),
                    coverUrl = obj.getString("coverUrl"),
                    featuredCoverUrl = if (obj.has("featuredCoverUrl") && !obj.isNull("featuredCoverUrl") && obj.getString("featuredCoverUrl").isNotEmpty()) obj.getString("featuredCoverUrl") else null,
                    category = obj.getString("category"),
                    genres = genresList,
                    rating = obj.optDouble("rating", 4.8).toFloat(),
                    totalEpisodes = obj.optInt("totalEpisodes", 10),
                    releaseYear = obj.optInt("releaseYear", 2026),
                    isTrending = obj.optBoolean("isTrending", false),
                    tags = tagsList,
                    slug = obj.optString("slug", ""),
                    views = obj.optLong("views", 0L),
                    likes = obj.optLong("likes", 0L),
                    createdAtMillis = obj.optLong("createdAtMillis", 0L)
                )
            )
        }
        return list
    }

    /**
     * Works like parseDramasJson: id, dramaId, title, episodeNumber and videoUrl are required, and
     * one missing field fails the whole list. An episode counts as free unless isPremium is true,
     * and durationSec defaults to 120.
     */
    private fun parseEpisodesJson(jsonString: String): List<Episode> {
        val list = mutableListOf<Episode>()
        val jsonArray = JSONArray(jsonString)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            list.add(
                Episode(
                    id = obj.getString("id"),
                    dramaId = obj.getString("dramaId"),
                    title = obj.getString("title"),
                    episodeNumber = obj.getInt("episodeNumber"),
                    videoUrl = obj.getString("videoUrl"),
                    isPremium = obj.optBoolean("isPremium", false),
                    coinCost = obj.optInt("coinCost", 0),
                    durationSec = obj.optInt("durationSec", 120)
                )
            )
        }
        return list
    }

    // Get all dramas from backend API
    fun getAllDramas(): Flow<List<Drama>> = flow {
        // A cold flow: each collection makes a new request, emits one list and completes. The
        // language saved in the snapreels_settings preferences, en when unset, selects the catalog
        // language. Any failure shows a toast and emits an empty list, so collectors cannot tell
        // an outage from an empty catalog.
        try {
            val sharedPrefs = context.getSharedPreferences("snapreels_settings", Context.MODE_PRIVATE)
            val language = sharedPrefs.getString("language_code", "en") ?: "en"
            
            val jsonString = fetchFromApi("$backendUrl/series?lang=$language")
            emit(parseDramasJson(jsonString))
        } catch (e: Exception) {
            showToastOnMainThread("Check your internet connection or API keys")
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    // Get episodes for a specific drama from backend API
    fun getEpisodesForDrama(dramaId: String): Flow<List<Episode>> = flow {
        try {
            // Handles failure like getAllDramas: a toast plus an empty list.
            val jsonString = fetchFromApi("$backendUrl/episodes?seriesId=$dramaId")
            emit(parseEpisodesJson(jsonString))
        } catch (e: Exception) {
            showToastOnMainThread("Check your internet connection or API keys")
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    // Get categories from backend API
    fun getHomepageCategories(): Flow<List<String>> = flow {
        // Fails quietly, unlike the two flows above: no toast, just an empty list. Entries are
        // read as strings, in server order.
        try {
            val jsonString = fetchFromApi("$backendUrl/categories")
            val jsonArray = JSONArray(jsonString)
            val list = mutableListOf<String>()
            for (i in 0 until jsonArray.length()) {
                list.add(jsonArray.getString(i))
            }
            emit(list)
        } catch (e: Exception) {
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Probes the settings endpoint and reports only whether it answered with a 2xx; the body is
     * never parsed.
     */
    suspend fun testServerConnection(): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$backendUrl/settings")
                .header("X-API-Key", apiKey)
                .build()
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Parses the settings object section by section. A coin pack missing id, a task missing id or
     * title, or a non-numeric dailyRewards entry throws. The catch then returns a default
     * AppSettings, which drops every other value parsed so far.
     */
    suspend fun getAppSettings(): AppSettings = withContext(Dispatchers.IO) {
        try {
            val jsonString = fetchFromApi("$backendUrl/settings")
            val obj = JSONObject(jsonString)
            
            val coinPacks = mutableListOf<CoinPackModel>()
            val coinPacksArray = obj.optJSONArray("coinPacks")
            if (coinPacksArray != null) {
                for (i in 0 until coinPacksArray.length()) {
                    val packObj = coinPacksArray.getJSONObject(i)
                    coinPacks.add(
                        CoinPackModel(
                            id = packObj.getString("id"),
                            name = packObj.optString("name", ""),
                            description = packObj.optString("description", ""),
                            amount = packObj.optInt("amount", 0),
                            price = packObj.optDouble("price", 0.0),
                            type = packObj.optString("type", "coins"),
                            googleProductId = packObj.optString("googleProductId", ""),
                            appleProductId = packObj.optString("appleProductId", "")
                        )
                    )
                }
            }
            
            val dailyRewards = mutableListOf<Int>()
            val dailyRewardsArray = obj.optJSONArray("dailyRewards")
            if (dailyRewardsArray != null) {
                for (i in 0 until dailyRewardsArray.length()) {
                    dailyRewards.add(dailyRewardsArray.getInt(i))
                }
            }
            
            val rewardTasks = mutableListOf<RewardTaskModel>()
            val rewardTasksArray = obj.optJSONArray("rewardTasks")
            if (rewardTasksArray != null) {
                for (i in 0 until rewardTasksArray.length()) {
                    val taskObj = rewardTasksArray.getJSONObject(i)
                    rewardTasks.add(
                        RewardTaskModel(
                            id = taskObj.getString("id"),
                            title = taskObj.getString("title"),
                            type = taskObj.optString("type", "link"),
                            coins = taskObj.optInt("coins", 0),
                            url = taskObj.optString("url", ""),
                            timerSeconds = taskObj.optInt("timerSeconds", 0),
                            frequency = taskObj.optString("frequency", "daily")
                        )
                    )
                }
            }
            
            val languages = mutableListOf<LanguageModel>()
            val languagesArray = obj.optJSONArray("languages")
            if (languagesArray != null) {
                for (i in 0 until languagesArray.length()) {
                    val language = languagesArray.getJSONObject(i)
                    languages.add(
                        LanguageModel(
                            id = language.optString("id", ""),
                            name = language.optString("name", ""),
                            languageCode = language.optString("languageCode", ""),
                            countryCode = language.optString("countryCode", "")
                        )
                    )
                }
            }
            
            // Every top-level key is optional. Flags default to false, except email and Google
            // login, which default to true. versionCode defaults to 1, adsProvider to admob and
            // admobRewardedLimit to 5.
            AppSettings(
                siteUrl = obj.optString("siteUrl", ""),
                emailLoginEnabled = obj.optBoolean("emailLoginEnabled", true),
                googleLoginEnabled = obj.optBoolean("googleLoginEnabled", true),
                facebookLoginEnabled = obj.optBoolean("facebookLoginEnabled", false),
                appleLoginEnabled = obj.optBoolean("appleLoginEnabled", false),
                stripeEnabled = obj.optBoolean("stripeEnabled", false),
                paypalEnabled = obj.optBoolean("paypalEnabled", false),
                razorpayEnabled = obj.optBoolean("razorpayEnabled", false),
                coinPacks = coinPacks,
                rewardsEnabled = obj.optBoolean("rewardsEnabled", false),
                dailyRewards = dailyRewards,
                rewardTasks = rewardTasks,
                privacyPolicyUrl = obj.optString("privacyPolicyUrl", ""),
                termsOfServiceUrl = obj.optString("termsOfServiceUrl", ""),
                rateUsUrl = obj.optString("rateUsUrl", ""),
                updateUrl = obj.optString("updateUrl", ""),
                versionCode = obj.optInt("versionCode", 1),
                forceUpdateEnabled = obj.optBoolean("forceUpdateEnabled", false),
                languages = languages,
                adsProvider = obj.optString("adsProvider", "admob"),
                admobBannerId = obj.optString("admobBannerId", ""),
                admobBannerEnabled = obj.optBoolean("admobBannerEnabled", false),
                admobInterstitialId = obj.optString("admobInterstitialId", ""),
                admobInterstitialEnabled = obj.optBoolean("admobInterstitialEnabled", false),
                admobRewardedId = obj.optString("admobRewardedId", ""),
                admobRewardedEnabled = obj.optBoolean("admobRewardedEnabled", false),
                admobRewardedLimit = obj.optInt("admobRewardedLimit", 5),
                googlePayEnabled = obj.optBoolean("googlePayEnabled", false),
                applovinSdkKey = obj.optString("applovinSdkKey", ""),
                applovinBannerId = obj.optString("applovinBannerId", ""),
                applovinBannerEnabled = obj.optBoolean("applovinBannerEnabled", false),
                applovinInterstitialId = obj.optString("applovinInterstitialId", ""),
                applovinInterstitialEnabled = obj.optBoolean("applovinInterstitialEnabled", false),
                applovinRewardedId = obj.optString("applovinRewardedId", ""),
                applovinRewardedEnabled = obj.optBoolean("applovinRewardedEnabled", false),
                facebookBannerId = obj.optString("facebookBannerId", ""),
                facebookBannerEnabled = obj.optBoolean("facebookBannerEnabled", false),
                facebookInterstitialId = obj.optString("facebookInterstitialId", ""),
                facebookInterstitialEnabled = obj.optBoolean("facebookInterstitialEnabled", false),
                facebookRewardedId = obj.optString("facebookRewardedId", ""),
                facebookRewardedEnabled = obj.optBoolean("facebookRewardedEnabled", false)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            AppSettings()
        }
    }

    // Favorites management
    // Only inserts into the local cache; removal goes through removeFavorite
    suspend fun toggleFavorite(dramaId: String) {
        // Touches only the local table; toggleFavoriteForUser is the separate backend call.
        val favorite = FavoriteDramaEntity(dramaId)
        favoriteDao.getAllFavoritesFlow()
        favoriteDao.insertFavorite(favorite)
    }

    /**
     * Follows the local table, so it reflects local inserts and removals plus whatever syncLibrary
     * last added.
     */
    fun isFavorite(dramaId: String): Flow<Boolean> {
        return favoriteDao.isFavoriteFlow(dramaId)
    }

    suspend fun removeFavorite(dramaId: String) {
        favoriteDao.deleteFavorite(FavoriteDramaEntity(dramaId))
    }

    suspend fun addFavorite(dramaId: String) {
        favoriteDao.insertFavorite(FavoriteDramaEntity(dramaId))
    }

    /**
     * Only asks the backend to flip its favorite state. The local table and favoritesFlow change
     * only through addFavorite, removeFavorite or syncLibrary.
     */
    suspend fun toggleFavoriteForUser(uid: String, dramaId: String): Boolean {
        val payload = JSONObject().apply {
            put("action", "toggleFavorite")
            put("seriesId", dramaId)
        }
        return postLibraryAction(uid, payload)
    }

    /**
     * The local set is flipped only after the backend accepts, and the flip follows the local set:
     * if dramaId is already in likedSeriesIds it is removed, otherwise it is added. A failed call
     * leaves the set untouched and returns false.
     */
    suspend fun toggleLike(uid: String, dramaId: String): Boolean {
        val payload = JSONObject().apply {
            put("action", "toggleLike")
            put("seriesId", dramaId)
        }
        val success = postLibraryAction(uid, payload)
        if (success) {
            val currentSet = _likedSeriesIds.value.toMutableSet()
            if (currentSet.contains(dramaId)) {
                currentSet.remove(dramaId)
            } else {
                currentSet.add(dramaId)
            }
            _likedSeriesIds.value = currentSet
        }
        return success
    }

    /**
     * Local first: the history changes before the request and stays changed even if the post
     * fails, since that result is ignored. Each series keeps one entry; for example, with history
     * [A, B, C], a new episode of B gives [B, A, C].
     */
    suspend fun updateHistory(uid: String, seriesId: String, episode: Episode) {
        // Add locally
        val newItem = WatchHistoryItem(
            seriesId = seriesId,
            episodeId = episode.id,
            episodeInSeason = episode.episodeNumber,
            watchedAt = Date().time.toString()
        )
        _watchHistory.value = listOf(newItem) + _watchHistory.value.filter { it.seriesId != seriesId }

        // The backend always receives progress 0 from here. The local watchedAt is epoch
        // milliseconds as text, while synced entries carry whatever string the server sends.
        val payload = JSONObject().apply {
            put("action", "updateHistory")
            put("seriesId", seriesId)
            put("episodeId", episode.id)
            put("episodeInSeason", episode.episodeNumber)
            put("progress", 0)
        }
        postLibraryAction(uid, payload)
    }

    /**
     * Unlike updateHistory, the local list changes only after a 2xx, so a failed call leaves the
     * entry in place.
     */
    suspend fun removeHistory(uid: String, seriesId: String) {
        val payload = JSONObject().apply {
            put("action", "removeHistory")
            put("seriesId", seriesId)
        }
        val success = postLibraryAction(uid, payload)
        if (success) {
            _watchHistory.value = _watchHistory.value.filter { it.seriesId != seriesId }
        }
    }

    /**
     * Empties the local history only after the backend accepts the request.
     */
    suspend fun clearHistory(uid: String) {
        val payload = JSONObject().apply {
            put("action", "clearHistory")
        }
        val success = postLibraryAction(uid, payload)
        if (success) {
            _watchHistory.value = emptyList()
        }
    }

    // Sign-out: clears the local tables and the session state
    suspend fun logout() = withContext(Dispatchers.IO) {
        // clearAllTables blocks and may not run on the main thread, hence the IO dispatcher.
        // Resetting the email afterwards makes userProfile emit null and clears the per-user
        // flows.
        db.clearAllTables()
        setCurrentEmail("")
    }

    // User profile / coin updates (Offline-First Room & MongoDB Backend Sync)
    suspend fun awardCoins(amount: Int, txDesc: String? = null, txType: String? = null) {
        // Updates the local balance first, then sends the new absolute balance with the delta as
        // transaction amount. For example, a stored 150 and an amount of 50 write 200 locally and
        // send coins 200 with transactionAmount 50. Without a uid the change stays local; without
        // a profile row, addCoins is called with the delta.
        val localProfile = profileDao.getUserProfileDirect(_currentEmail.value)
        if (localProfile != null) {
            val newBalance = localProfile.coinBalance + amount
            profileDao.updateCoinBalance(_currentEmail.value, newBalance)

            if (localProfile.uid.isNotEmpty()) {
                updateCoinsOnBackend(
                    uid = localProfile.uid,
                    email = _currentEmail.value,
                    newCoins = newBalance,
                    txDesc = txDesc ?: "Coins Purchased",
                    txType = txType ?: "purchase",
                    txAmount = amount
                )
            }
        } else {
            profileDao.addCoins(_currentEmail.value, amount)
        }
    }

    suspend fun awardVip(days: Int, txDesc: String? = null, txType: String? = null) {
        // Requires a stored row; with no profile for the current email, nothing happens.
        val localProfile = profileDao.getUserProfileDirect(_currentEmail.value)
        if (localProfile != null) {
            val calendar = Calendar.getInstance()
            val now = Date()
            var startDate = now

            // An active VIP is extended from its current expiry, and anything else starts from
            // now. For example, an expiry 10 days ahead plus 30 days ends 40 days from now, while
            // an expired one ends 30 days from now. Expiries are parsed and written in UTC with a
            // fixed millisecond pattern, and a value that fails to parse is ignored, so counting
            // starts from now.
            val currentExpiryStr = localProfile.vipExpiry
            if (localProfile.isVip) {
                // The literal text null is treated like a blank expiry.
                if (!currentExpiryStr.isNullOrBlank() && currentExpiryStr != "null") {
                    try {
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                        val existingExpiryDate = sdf.parse(currentExpiryStr)
                        if (existingExpiryDate != null && existingExpiryDate.after(now)) {
                            startDate = existingExpiryDate
                        }
                    } catch (_: Throwable) {}
                }
            }

            calendar.time = startDate
            // Adding to DAY_OF_YEAR rolls over months and years, so 30 days from a late-December
            // date lands in the next year.
            calendar.add(Calendar.DAY_OF_YEAR, days)
            val expiryFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            expiryFormat.timeZone = TimeZone.getTimeZone("UTC")
            val newExpiry = expiryFormat.format(calendar.time)

            // The row is written before the backend call, and the call's outcome is not reported.
            profileDao.insertUserProfile(localProfile.copy(isVip = true, vipExpiry = newExpiry))

            if (localProfile.uid.isNotEmpty()) {
                updateVipOnBackend(
                    uid = localProfile.uid,
                    email = _currentEmail.value,
                    isVip = true,
                    vipExpiry = newExpiry,
                    txDesc = txDesc ?: "VIP Subscription Purchased",
                    txType = txType ?: "purchase",
                    txAmount = 0
                )
            }
        }
    }

    /**
     * Returns a message for display in every case instead of throwing. Local and network failures
     * start with Error:, while server refusals pass on the server's text.
     */
    suspend fun performDailyCheckIn(): String {
        val email = _currentEmail.value
        val localProfile = profileDao.getUserProfileDirect(email)
            ?: return "Error: Profile not found!"

        if (localProfile.uid.isEmpty()) return "Error: User is not logged in!"

        return withContext(Dispatchers.IO) {
            try {
                val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")

                val token = getFirebaseIdToken()
                val requestBuilder = Request.Builder()
                    .url("$baseUrl/${localProfile.uid}/checkin")
                    .post("{}".toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                    .header("X-API-Key", apiKey)
                if (token != null) {
                    requestBuilder.header("Authorization", "Bearer $token")
                }
                val request = requestBuilder.build()

                // The body is read before the status check, so an error response's JSON error
                // field can be shown. On success the server's coins replace the local balance (the
                // stored balance if absent), the streak takes dayNum (1 if absent), and
                // lastCheckInDate is today in the device's time zone, unlike the UTC VIP expiry.
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        val json = JSONObject(body)
                        val reward = json.optInt("reward", 0)
                        val dayNum = json.optInt("dayNum", 1)
                        val updatedBalance = json.optInt("coins", localProfile.coinBalance)

                        // Update local Room directly
                        val todayDate = SimpleDateFormat(
                            "yyyy-MM-dd",
                            Locale.getDefault()
                        ).format(Date())
                        profileDao.insertUserProfile(
                            localProfile.copy(
                                coinBalance = updatedBalance,
                                checkInStreak = dayNum,
                                lastCheckInDate = todayDate
                            )
                        )

                        return@withContext "Day $dayNum Check-In successful! Secured +$reward Coin rewards."
                    } else {
                        // A JSON error body without an error field yields "Check-in failed.", and
                        // a body that is not JSON yields the longer message with the status code.
                        val errMsg = try {
                            JSONObject(body).optString("error", "Check-in failed.")
                        } catch (e: Exception) {
                            "Check-in failed (Server error: ${response.code}). Please ensure your backend code is uploaded and running."
                        }
                        return@withContext errMsg
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext "Error: Network request failed."
            }
        }
    }

    // Unlocking episodes (Offline-First Connection to Backend)
    suspend fun isEpisodeUnlocked(episode: Episode): Boolean {
        // Checks in order: free episodes pass, then episode ids known from the profile sync or
        // from this session's unlocks, then the local unlock table. That table's key joins drama
        // id and episode number, so drama d1, episode 3 becomes d1_3.
        if (!episode.isPremium) return true
        if (_unlockedEpisodeIds.value.contains(episode.id)) {
            return true
        }
        val unlockId = "${episode.dramaId}_${episode.episodeNumber}"
        return unlockedDao.isUnlockedDirect(unlockId)
    }

    /**
     * Needs a local profile with a uid; otherwise it returns false without a request. method is
     * passed through to the backend, and only the coins method lets the returned newBalance
     * replace the local balance.
     */
    suspend fun unlockEpisode(episode: Episode, method: String): Boolean {
        val localProfile = profileDao.getUserProfileDirect(_currentEmail.value) ?: return false
        if (localProfile.uid.isEmpty()) return false

        return withContext(Dispatchers.IO) {
            try {
                val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")
                val bodyObj = JSONObject().apply {
                    put("seriesId", episode.dramaId)
                    put("episodeId", episode.id)
                    put("episodeInSeason", episode.episodeNumber)
                    put("method", method)
                }
                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                val requestBody = bodyObj.toString().toRequestBody(mediaType)

                val token = getFirebaseIdToken()
                val requestBuilder = Request.Builder()
                    .url("$baseUrl/${localProfile.uid}/unlock")
                    .post(requestBody)
                    .header("X-API-Key", apiKey)
                if (token != null) {
                    requestBuilder.header("Authorization", "Bearer $token")
                }
                val request = requestBuilder.build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string() ?: ""
                        val json = JSONObject(body)
                        // has plus isNull treat an absent or JSON-null newBalance as null, which
                        // optInt alone would turn into 0, so in that case the local balance is
                        // left alone.
                        val newBalance = if (json.has("newBalance") && !json.isNull("newBalance")) {
                            json.optInt("newBalance", 0)
                        } else {
                            null
                        }

                        // Save unlocked flag locally
                        unlockedDao.insertUnlock(
                            UnlockedEpisodeEntity(
                                compositeKey = "${episode.dramaId}_${episode.episodeNumber}"
                            )
                        )

                        // Update local mapping state
                        val currentUnlocked = _unlockedEpisodeIds.value.toMutableSet()
                        // Both the table key and the in-memory episode id are recorded, matching
                        // the two lookups isEpisodeUnlocked makes.
                        currentUnlocked.add(episode.id)
                        _unlockedEpisodeIds.value = currentUnlocked

                        // Deduct coins locally
                        if (method == "coins" && newBalance != null) {
                            profileDao.updateCoinBalance(_currentEmail.value, newBalance)
                        }
                        return@withContext true
                    } else {
                        return@withContext false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext false
            }
        }
    }

    // Claim a task reward on the backend
    suspend fun claimRewardOnBackend(uid: String, taskId: String): Boolean = withContext(Dispatchers.IO) {
        // On a 2xx, the response's coins become the current email's local balance, with 0 when the
        // field is missing. The claimed-task set is left as it is until the next profile sync.
        try {
            val baseUrl = backendUrl.replace("/api/mobile/v1", "/api/user")
            val bodyObj = JSONObject().apply {
                put("taskId", taskId)
            }
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val requestBody = bodyObj.toString().toRequestBody(mediaType)

            val token = getFirebaseIdToken()
            val requestBuilder = Request.Builder()
                .url("$baseUrl/$uid/claim")
                .post(requestBody)
                .header("X-API-Key", apiKey)
            if (token != null) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
            val request = requestBuilder.build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    val json = JSONObject(body)
                    val updatedCoins = json.optInt("coins", 0)

                    // Update local coins balance
                    profileDao.updateCoinBalance(_currentEmail.value, updatedCoins)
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

    // Payment checkout endpoint calls
    suspend fun createCheckoutSession(userId: String, packId: String, gateway: String): String? = withContext(Dispatchers.IO) {
        // Returns a checkout URL only when the response is a 2xx, has success true and carries
        // url; otherwise it returns null. No Firebase token is sent, and the user is named by
        // userId in the body.
        try {
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val bodyObj = JSONObject().apply {
                put("userId", userId)
                put("packId", packId)
                put("gateway", gateway)
            }
            val body = bodyObj.toString().toRequestBody(mediaType)
            val request = Request.Builder()
                .url("$backendUrl/checkout")
                .post(body)
                .header("X-API-Key", apiKey)
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val json = JSONObject(bodyStr)
                    if (json.optBoolean("success", false)) {
                        // optString with a null fallback returns null when url is missing.
                        json.optString("url", null)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns true only for a 2xx with success true. Nothing local changes here, so the local
     * balance moves only through another call such as syncUserProfile.
     */
    suspend fun verifyPurchase(userId: String, packId: String, gateway: String, sessionId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val bodyObj = JSONObject().apply {
                put("userId", userId)
                put("packId", packId)
                put("gateway", gateway)
                put("sessionId", sessionId)
            }
            val body = bodyObj.toString().toRequestBody(mediaType)
            val request = Request.Builder()
                .url("$backendUrl/verify-purchase")
                .post(body)
                .header("X-API-Key", apiKey)
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val json = JSONObject(bodyStr)
                    json.optBoolean("success", false)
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
