/*
 * Holds the app's screen state as StateFlows and turns user actions into calls on
 * SnapReelsRepository and Firebase Auth. On construction it restores any Firebase user who is
 * already signed in, starts a 30-second clock that re-checks VIP expiry, and runs a connection
 * check. When that check succeeds, it loads app settings, initialises ads and refreshes the data.
 * Backing flows are private or internal and are exposed read-only; filteredDramas, siteUrl and
 * isVipActive are derived from them with combine or map plus stateIn. Most account actions read
 * the uid from userProfile.value and skip or fail when it is empty. The email and Google sign-in
 * paths set the repository's current email and sync profile and library before marking the user
 * logged in.
 */
package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AdsManager
import com.example.data.AppSettings
import com.example.data.CoinTransaction
import com.example.data.Drama
import com.example.data.Episode
import com.example.data.FavoriteDramaEntity
import com.example.data.GeminiService
import com.example.data.ShortItem
import com.example.data.SnapReelsRepository
import com.example.data.UserProfileEntity
import com.example.data.WatchHistoryItem
import com.google.firebase.auth.FirebaseAuth
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * As an AndroidViewModel it can pass the Application to the repository and to AdsManager. Every
 * coroutine here runs in viewModelScope and is cancelled when the view model is cleared.
 */
class SnapReelsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Lets refreshData tell whether a refresh is still running, so only one runs at a time.
     */
    private var refreshJob: Job? = null
    /**
     * Internal rather than private, like several backing flows below, so other code in the same
     * module can reach it.
     */
    internal val repository = SnapReelsRepository(application)

    /**
     * Set true by init when Firebase already has a user and by email or Google sign-in; set false
     * by logout and by a successful account deletion.
     */
    internal val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * Holds the latest sign-in or sign-up error message; a successful email or Google sign-in
     * resets it to null.
     */
    internal val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError.asStateFlow()

    /**
     * With WhileSubscribed(5000) the repository flow is only collected while something observes
     * this one, and for 5 seconds after the last observer leaves. Until then value stays null, so
     * the methods below that read userProfile.value treat the user as anonymous.
     */
    val userProfile: StateFlow<UserProfileEntity?> = repository.userProfile
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val claimedTaskIds: StateFlow<Set<String>> = repository.claimedTaskIds
    val watchHistory: StateFlow<List<WatchHistoryItem>> = repository.watchHistory

    // Current time in millis, ticked so the VIP expiry is re-checked
    private val _currentTimeMillis = MutableStateFlow(System.currentTimeMillis())
    /**
     * Active only when the profile has isVip set. A blank vipExpiry, or the literal text "null",
     * counts as no expiry and gives true. Otherwise the expiry is parsed as an ISO-8601 instant
     * and compared with the ticking clock: expiry 1,000 ms against now 999 ms gives true, and
     * against now 1,000 ms gives false.
     */
    val isVipActive: StateFlow<Boolean> = combine(userProfile, _currentTimeMillis) { profile, now ->
        if (profile != null && profile.isVip) {
            val expiryStr = profile.vipExpiry
            if (expiryStr.isNullOrBlank() || expiryStr == "null") {
                true
            } else {
                try {
                    val expiryMillis = Instant.parse(expiryStr).toEpochMilli()
                    expiryMillis > now
                } catch (e: Throwable) {
                    false
                }
            }
        } else {
            false
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Starts in Checking and moves to Connected or Failed only inside checkConnection.
     */
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Checking)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    internal val _dramas = MutableStateFlow<List<Drama>>(emptyList())
    val dramas: StateFlow<List<Drama>> = _dramas.asStateFlow()
    internal val _categories = MutableStateFlow<List<String>>(emptyList())
    val categories: StateFlow<List<String>> = _categories.asStateFlow()
    internal val _appSettings = MutableStateFlow(AppSettings())
    val appSettings: StateFlow<AppSettings> = _appSettings.asStateFlow()
    /**
     * trimEnd removes every trailing slash, so a value ending in "//" loses both. This keeps later
     * path joins from doubling the slash. The value is "" until the flow is observed.
     */
    val siteUrl: StateFlow<String> = _appSettings.map { settings ->
            settings.siteUrl.trimEnd('/')
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Becomes true when the first refreshData run ends, whether it succeeded or threw, and is
     * never reset.
     */
    private val _hasCompletedDataLoad = MutableStateFlow(false)
    val hasCompletedDataLoad: StateFlow<Boolean> = _hasCompletedDataLoad.asStateFlow()

    private val _preloadedShorts = MutableStateFlow<List<ShortItem>>(emptyList())
    val preloadedShorts: StateFlow<List<ShortItem>> = _preloadedShorts.asStateFlow()

    private val _isPreloadingShorts = MutableStateFlow(false)
    val isPreloadingShorts: StateFlow<Boolean> = _isPreloadingShorts.asStateFlow()

    /**
     * Kept so a new preloadShorts call can cancel one that is still running.
     */
    private var preloadShortsJob: Job? = null

    internal val firebaseAuth = FirebaseAuth.getInstance()

    init {
        // Try to load logged account
        val cur = firebaseAuth.currentUser
        // The login flag is set right away, before the profile and library sync in the coroutine
        // below has finished.
        if (cur != null) {
            _isLoggedIn.value = true
            // A Firebase user with no email is stored as an empty email.
            val email = cur.email ?: ""
            repository.setCurrentEmail(email)
            viewModelScope.launch {
                // Runs in order inside one coroutine, so the library sync starts only after
                // syncUserProfile returns.
                repository.syncUserProfile(cur.uid, email, cur.displayName, cur.photoUrl?.toString())
                repository.syncLibrary(cur.uid)
            }
        }

        // Track epoch time tick
        viewModelScope.launch {
            // Loops until viewModelScope is cancelled; delay is the point where that cancellation
            // takes effect.
            while (true) {
                _currentTimeMillis.value = System.currentTimeMillis()
                // A 30000 ms tick means a VIP expiry can take up to 30 seconds to show up in
                // isVipActive.
                delay(30000)
            }
        }
        
        // Check connection & load
        checkConnection()
    }

    /**
     * Starts one child coroutine per drama on the IO dispatcher, each calling collectFirstEpisode
     * with the shared result list. It waits for all of them, shuffles, and publishes. An empty
     * input clears the results at once. Cancelling the previous job first means a cancelled run
     * stops at its join and never publishes over the newer one.
     */
    internal fun preloadShorts(dramasList: List<Drama>) {
        preloadShortsJob?.cancel()
        if (dramasList.isEmpty()) {
            _preloadedShorts.value = emptyList()
            _isPreloadingShorts.value = false
            return
        }
        preloadShortsJob = viewModelScope.launch(Dispatchers.IO) {
            _isPreloadingShorts.value = true
            val shortsList = mutableListOf<ShortItem>()

            // Launched from the parent's scope, so these are children that inherit Dispatchers.IO
            // and are cancelled together with preloadShortsJob.
            val jobs = dramasList.map { drama ->
                launch {
                    collectFirstEpisode(this@SnapReelsViewModel, drama, shortsList)
                }
            }
            // Shuffling only after every child has joined means the published order is random
            // rather than the order in which the children finished.
            jobs.forEach { it.join() }
            shortsList.shuffle()
            // Publishes the same mutable list instance the children filled.
            _preloadedShorts.value = shortsList
            _isPreloadingShorts.value = false
        }
    }

    /**
     * The category starts as "All".
     */
    private val _selectedCategory = MutableStateFlow("All")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Recomputed whenever the drama list, the category or the query changes, with a new
     * FilteredDramasFilter for each emission.
     */
    val filteredDramas: StateFlow<List<Drama>> = combine(dramas, _selectedCategory, searchQuery) { list, cat, query ->
        FilteredDramasFilter().filterDramas(list, cat, query)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _selectedDrama = MutableStateFlow<Drama?>(null)
    val selectedDrama: StateFlow<Drama?> = _selectedDrama.asStateFlow()
    internal val _episodes = MutableStateFlow<List<Episode>>(emptyList())
    val episodes: StateFlow<List<Episode>> = _episodes.asStateFlow()
    private val _currentPlayingEpisode = MutableStateFlow<Episode?>(null)
    val currentPlayingEpisode: StateFlow<Episode?> = _currentPlayingEpisode.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    /**
     * Maps an episode id to true once unlockPremiumEpisode succeeds for it; this view model never
     * removes entries.
     */
    internal val _unlockedStates = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val unlockedStates: StateFlow<Map<String, Boolean>> = _unlockedStates.asStateFlow()

    // Realtime favorites list
    val favoriteDramas = repository.favoritesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList<FavoriteDramaEntity>())

    val likedSeriesIds = repository.likedSeriesIds
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet<String>())

    /**
     * Holds the text returned by performDailyCheckIn until clearCheckInMessage resets it.
     */
    private val _checkInMessage = MutableStateFlow<String?>(null)
    val checkInMessage: StateFlow<String?> = _checkInMessage.asStateFlow()

    // AI states
    private val _aiResult = MutableStateFlow<Map<String, String>?>(null)
    val aiResult: StateFlow<Map<String, String>?> = _aiResult.asStateFlow()
    private val _aiLoading = MutableStateFlow(false)
    val aiLoading: StateFlow<Boolean> = _aiLoading.asStateFlow()
    /**
     * Kept only in this flow, newest first; saveAiConcept is the only writer.
     */
    private val _savedAiCreations = MutableStateFlow<List<Map<String, String>>>(emptyList())
    val savedAiCreations: StateFlow<List<Map<String, String>>> = _savedAiCreations.asStateFlow()

    private val _shouldAutoOpenEpisodes = MutableStateFlow(false)
    val shouldAutoOpenEpisodes: StateFlow<Boolean> = _shouldAutoOpenEpisodes.asStateFlow()

    /**
     * Filled by fetchTransactions; it stays empty while no uid is known.
     */
    internal val _transactions = MutableStateFlow<List<CoinTransaction>>(emptyList())
    val transactions: StateFlow<List<CoinTransaction>> = _transactions.asStateFlow()

    /**
     * Keeps the Checking state visible for at least 1.5 s. A test taking 400 ms waits another
     * 1,100 ms, and one taking 2,000 ms does not wait. On success the settings are loaded and ads
     * initialised before Connected is set, so observers reacting to Connected already see the
     * loaded settings.
     */
    fun checkConnection() {
        viewModelScope.launch {
            _connectionState.value = ConnectionState.Checking
            val startTime = System.currentTimeMillis()
            val success = repository.testServerConnection()
            val duration = System.currentTimeMillis() - startTime
            val minSplashTime = 1500L // stay in the checking state for at least 1.5 seconds
            if (duration < minSplashTime) {
                delay(minSplashTime - duration)
            }
            if (success) {
                val set = repository.getAppSettings()
                _appSettings.value = set
                // Initialize AdsManager with the loaded ad settings
                AdsManager.initSdk(getApplication(), set)
                _connectionState.value = ConnectionState.Connected
                // showLoading is false, so the drama list already on screen is kept during the
                // refresh.
                refreshData(showLoading = false)
            } else {
                // Nothing retries automatically; calling checkConnection again restarts the check.
                _connectionState.value = ConnectionState.Failed
            }
        }
    }

    /**
     * A call made while a refresh is active returns at once and is dropped, not queued.
     * showLoading empties the drama list first. The finally block resets isRefreshing even if
     * refreshAll throws or the job is cancelled. syncLibrary only launches its own coroutine, so
     * the refresh ends without waiting for it.
     */
    fun refreshData(showLoading: Boolean = false) {
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            _isRefreshing.value = true
            if (showLoading) _dramas.value = emptyList()
            try {
                refreshAll()
                syncLibrary()
            } finally {
                _hasCompletedDataLoad.value = true
                _isRefreshing.value = false
            }
        }
    }

    /**
     * Needs both uid and email from the cached profile; if either is missing it does nothing.
     * Otherwise the profile is re-synced before the library.
     */
    fun syncLibrary() {
        val uid = userProfile.value?.uid ?: ""
        val email = userProfile.value?.email ?: ""
        val name = userProfile.value?.username
        val photo = userProfile.value?.photoURL
        if (uid.isNotEmpty() && email.isNotEmpty()) {
            viewModelScope.launch {
                repository.syncUserProfile(uid, email, name, photo)
                repository.syncLibrary(uid)
            }
        }
    }

    // Auth gating helper
    fun requireLogin(onNotLoggedIn: () -> Unit): Boolean {
        // Runs the callback only when logged out, and returns whether the caller may go on.
        return if (_isLoggedIn.value) {
            true
        } else {
            onNotLoggedIn()
            false
        }
    }

    fun setSearchQuery(query: String) { _searchQuery.value = query }
    fun selectCategory(cat: String) { _selectedCategory.value = cat }
    /**
     * Each emission of the episode flow goes to SelectDramaCollector for as long as the flow keeps
     * emitting.
     */
    fun selectDrama(drama: Drama) {
        _selectedDrama.value = drama
        viewModelScope.launch {
            repository.getEpisodesForDrama(drama.id).collect(SelectDramaCollector(this@SnapReelsViewModel))
        }
    }

    /**
     * Same collection as selectDrama, but PlayDramaCollector also receives onReady and the drama.
     */
    fun playDramaDirect(drama: Drama, onReady: () -> Unit) {
        _selectedDrama.value = drama
        viewModelScope.launch {
            repository.getEpisodesForDrama(drama.id).collect(PlayDramaCollector(this@SnapReelsViewModel, onReady, drama))
        }
    }
    /**
     * The series id comes from the selected drama, or from episode.dramaId when none is selected.
     * History is written only when a uid is known.
     */
    fun selectEpisode(episode: Episode) {
        _currentPlayingEpisode.value = episode
        _isPlaying.value = true
        val uid = userProfile.value?.uid ?: ""
        val parentDrama = _selectedDrama.value
        val seriesId = parentDrama?.id ?: episode.dramaId
        if (uid.isNotEmpty()) {
            viewModelScope.launch {
                repository.updateHistory(uid, seriesId, episode)
            }
        }
    }
    /**
     * Unlike selectEpisode, this calls updateHistory even when the uid is empty.
     */
    fun recordWatchHistory(seriesId: String, episode: Episode) {
        val uid = userProfile.value?.uid ?: ""
        viewModelScope.launch {
            repository.updateHistory(uid, seriesId, episode)
        }
    }

    fun togglePlayPause() { _isPlaying.value = !_isPlaying.value }

    /**
     * Changes the local favourite first, then asks the server if a uid is known; anonymous users
     * get the local change only. If the server returns false, the local change is undone. For
     * example, a drama that was not a favourite is added, and then removed again on failure. isFav
     * is read from favoriteDramas.value, which is empty until that flow is observed.
     */
    fun toggleFavorite(dramaId: String) {
        viewModelScope.launch {
            val isFav = favoriteDramas.value.any { it.dramaId == dramaId }
            if (isFav) {
                repository.removeFavorite(dramaId)
            } else {
                repository.addFavorite(dramaId)
            }

            val uid = userProfile.value?.uid ?: ""
            if (uid.isEmpty()) return@launch

            val serverResult = repository.toggleFavoriteForUser(uid, dramaId)
            if (!serverResult) {
                if (isFav) {
                    repository.addFavorite(dramaId)
                } else {
                    repository.removeFavorite(dramaId)
                }
            }
        }
    }

    /**
     * Uses the profile uid, falling back to the Firebase user's uid. On success it calls
     * refreshData, which is skipped if a refresh is already running. onResult runs right after,
     * without waiting for the refresh.
     */
    fun toggleLike(dramaId: String, onResult: (Boolean) -> Unit = {}) {
        val uidToUse = (userProfile.value?.uid ?: "").ifEmpty { firebaseAuth.currentUser?.uid ?: "" }
        if (uidToUse.isEmpty()) {
            onResult(false)
            return
        }
        viewModelScope.launch {
            val success = repository.toggleLike(uidToUse, dramaId)
            if (success) {
                // Refetch dramas to reflect the like counter update
                refreshData(showLoading = false)
            }
            onResult(success)
        }
    }
    
    /**
     * Does nothing without a known uid.
     */
    fun removeHistoryItem(seriesId: String) {
        val uid = userProfile.value?.uid ?: ""
        if (uid.isNotEmpty()) {
            viewModelScope.launch {
                repository.removeHistory(uid, seriesId)
            }
        }
    }

    /**
     * Does nothing without a known uid.
     */
    fun clearAllHistory() {
        val uid = userProfile.value?.uid ?: ""
        if (uid.isNotEmpty()) {
            viewModelScope.launch {
                repository.clearHistory(uid)
            }
        }
    }
    
    /**
     * Episode emissions go to ResumeHistoryCollector with the history entry and onReady.
     */
    fun resumeHistory(drama: Drama, history: WatchHistoryItem, onReady: () -> Unit) {
        _selectedDrama.value = drama
        viewModelScope.launch {
            repository.getEpisodesForDrama(drama.id).collect(ResumeHistoryCollector(this@SnapReelsViewModel, onReady, history))
        }
    }

    /**
     * createUserWithEmailAndPassword returns a Task whose result arrives in the listener. A
     * refusal is reported there, while the catch only sees exceptions thrown while starting the
     * call. On success the email is stored, and syncAfterRegistration is left to call onResult.
     */
    fun registerWithEmail(email: String, password: String, displayName: String, onResult: (Boolean) -> Unit) {
        if (email.isBlank() || password.isBlank()) {
            _authError.value = "Email and password cannot be empty"
            onResult(false)
            return
        }
        viewModelScope.launch {
            try {
                val result = firebaseAuth.createUserWithEmailAndPassword(email, password)
                result.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val firebaseUser = firebaseAuth.currentUser
                        val actualEmail = firebaseUser?.email ?: email
                        val uid = firebaseUser?.uid ?: ""
                        repository.setCurrentEmail(actualEmail)
                        viewModelScope.launch {
                            syncAfterRegistration(this@SnapReelsViewModel, uid, actualEmail, displayName, firebaseUser, onResult)
                        }
                    } else {
                        // Firebase refused the sign-up (such as an email already in use): nobody is signed in
                        _authError.value = task.exception?.localizedMessage ?: "Sign up failed"
                        onResult(false)
                    }
                }
            } catch (e: Exception) {
                _authError.value = e.localizedMessage ?: "Sign up failed"
                onResult(false)
            }
        }
    }

    /**
     * The login flag and onResult(true) come only after both syncUserProfile and syncLibrary have
     * returned. Observers therefore never see a logged-in state before those calls finish.
     */
    fun loginWithEmail(email: String, password: String, onResult: (Boolean) -> Unit) {
        if (email.isBlank() || password.isBlank()) {
            _authError.value = "Email and password cannot be empty"
            onResult(false)
            return
        }
        viewModelScope.launch {
            try {
                val result = firebaseAuth.signInWithEmailAndPassword(email, password)
                result.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val firebaseUser = firebaseAuth.currentUser
                        val actualEmail = firebaseUser?.email ?: email
                        val uid = firebaseUser?.uid ?: ""
                        repository.setCurrentEmail(actualEmail)
                        viewModelScope.launch {
                            repository.syncUserProfile(uid, actualEmail, firebaseUser?.displayName, firebaseUser?.photoUrl?.toString())
                            repository.syncLibrary(uid)
                            _isLoggedIn.value = true
                            _authError.value = null
                            onResult(true)
                        }
                    } else {
                        // Firebase refused the email or password: nobody is signed in
                        _authError.value = task.exception?.localizedMessage ?: "Sign in failed"
                        onResult(false)
                    }
                }
            } catch (e: Exception) {
                _authError.value = e.localizedMessage ?: "Sign in failed"
                onResult(false)
            }
        }
    }

    /**
     * Without a uid, the coins are awarded through the repository and the callback always gets
     * true. With a uid, the backend decides, and on success the profile is re-synced using the
     * repository's current email.
     */
    fun claimReward(taskId: String, coins: Int, callback: (Boolean) -> Unit) {
        val uid = userProfile.value?.uid ?: ""
        if (uid.isEmpty()) {
            viewModelScope.launch {
                repository.awardCoins(coins)
                callback(true)
            }
            return
        }
        viewModelScope.launch {
            val success = repository.claimRewardOnBackend(uid, taskId)
            if (success) {
                val email = repository.currentEmail.value
                repository.syncUserProfile(uid, email, userProfile.value?.username, userProfile.value?.photoURL)
                callback(true)
            } else {
                callback(false)
            }
        }
    }

    /**
     * Exchanges a Google ID token for a backend session and stores the resulting profile.
     * Reports [onResult](false) only when no account identity can be resolved.
     */
    fun signInWithGoogle(idToken: String, fallbackEmail: String, onResult: (Boolean) -> Unit) {
        // Each identity field is taken from the session JSON unless it is missing or empty.
        // optString then yields "", takeIf turns that into null, and the Firebase user's value is
        // used instead. With no session and no Firebase user, both fields stay null and the
        // sign-in fails.
        viewModelScope.launch {
            val sessionJson = repository.verifyAndCreateSession(idToken, fallbackEmail)

            // Prefer the backend session identity, fall back to the Firebase user
            val firebaseUser = firebaseAuth.currentUser
            val email = sessionJson?.optString("email", "")?.takeIf { it.isNotEmpty() }
                ?: firebaseUser?.email
            val uid = sessionJson?.optString("uid", "")?.takeIf { it.isNotEmpty() }
                ?: firebaseUser?.uid

            if (email.isNullOrEmpty() || uid.isNullOrEmpty()) {
                _authError.value = "Could not identify your account. Please try again."
                onResult(false)
                return@launch
            }

            repository.setCurrentEmail(email)

            // When a backend session exists, the profile is built from its JSON; otherwise it is
            // synced from the Firebase user.
            if (sessionJson != null) {
                repository.storeGoogleUserProfile(sessionJson, email, uid)
            } else {
                repository.syncUserProfile(uid, email, firebaseUser?.displayName, firebaseUser?.photoUrl?.toString())
            }

            repository.syncLibrary(uid)
            _isLoggedIn.value = true
            _authError.value = null
            onResult(true)
        }
    }

    /**
     * Resets only the Firebase sign-in, the login flag and the current email.
     */
    fun logout() {
        firebaseAuth.signOut()
        _isLoggedIn.value = false
        repository.setCurrentEmail("")
    }

    /**
     * Permanently deletes the signed-in account. A fresh Firebase ID token is fetched first so
     * the backend can verify ownership; the outcome is reported as (success, errorMessage).
     */
    fun deleteAccount(onResult: (Boolean, String?) -> Unit) {
        val firebaseUser = firebaseAuth.currentUser
        if (firebaseUser == null) {
            onResult(false, "You must be signed in to delete your account.")
            return
        }
        // getIdToken(true) forces a fresh token instead of a cached one. A failed task and a blank
        // token both end with the same message.
        firebaseUser.getIdToken(true).addOnCompleteListener { tokenTask ->
            if (!tokenTask.isSuccessful) {
                onResult(false, "Could not verify your account. Please sign in again.")
                return@addOnCompleteListener
            }
            val token = tokenTask.result?.token
            if (token.isNullOrBlank()) {
                onResult(false, "Could not verify your account. Please sign in again.")
                return@addOnCompleteListener
            }
            viewModelScope.launch {
                // 1. Backend: remove the account data.
                repository.deleteAccount(firebaseUser.uid, token)

                // 2. Client: delete the Firebase Auth identity.
                val task = firebaseUser.delete()
                // Local sign-out happens only after Firebase deletes the identity. The backend
                // call just above has already returned by then.
                task.addOnCompleteListener { completed ->
                    if (completed.isSuccessful) {
                        // 3. Clear local session + caches.
                        viewModelScope.launch {
                            // Any failure in repository.logout is ignored. It runs in its own
                            // coroutine, so the sign-out and callback below do not wait for it.
                            try { repository.logout() } catch (_: Throwable) {}
                        }
                        firebaseAuth.signOut()
                        repository.setCurrentEmail("")
                        _isLoggedIn.value = false
                        _authError.value = null
                        onResult(true, null)
                    } else {
                        // A Firebase message containing "recent login", in any letter case,
                        // becomes a prompt to sign in again; other messages are passed through.
                        val msg = if (completed.exception?.message?.contains("recent login", ignoreCase = true) == true) {
                            "For your security, please sign in again before deleting your account."
                        } else {
                            completed.exception?.message ?: "Failed to delete account. Please try again."
                        }
                        onResult(false, msg)
                    }
                }
            }
        }
    }

    fun earnReward(coins: Int) {
        viewModelScope.launch {
            repository.awardCoins(coins)
        }
    }

    fun checkInToday() {
        viewModelScope.launch {
            val res = repository.performDailyCheckIn()
            _checkInMessage.value = res
        }
    }

    fun clearCheckInMessage() {
        _checkInMessage.value = null
    }

    /**
     * method defaults to "coins". On success the map is copied, the id is set and the copy is
     * reassigned, so the StateFlow sees a new, unequal value and emits it: {} becomes {"e1":
     * true}.
     */
    fun unlockPremiumEpisode(episode: Episode, method: String = "coins", callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            val success = repository.unlockEpisode(episode, method)
            if (success) {
                val curMap = _unlockedStates.value.toMutableMap()
                curMap[episode.id] = true
                _unlockedStates.value = curMap
                callback(true)
            } else {
                callback(false)
            }
        }
    }

    /**
     * The previous result is cleared and the loading flag raised before the call, then the flag is
     * lowered after it returns.
     */
    fun generateDramaConcept(prompt: String) {
        viewModelScope.launch {
            _aiLoading.value = true
            _aiResult.value = null
            val result = GeminiService.generateDramaMetadata(prompt)
            _aiResult.value = result
            _aiLoading.value = false
        }
    }

    /**
     * Prepends, so index 0 is always the latest concept, and clears the pending result.
     */
    fun saveAiConcept(concept: Map<String, String>) {
        val curList = _savedAiCreations.value.toMutableList()
        curList.add(0, concept)
        _savedAiCreations.value = curList
        _aiResult.value = null
    }

    fun setAutoOpenEpisodes(value: Boolean) {
        _shouldAutoOpenEpisodes.value = value
    }

    fun clearAiResult() {
        _aiResult.value = null
    }

    /**
     * At most limit entries, 100 by default, are requested; nothing happens without a uid.
     */
    fun fetchTransactions(limit: Int = 100) {
        val uid = userProfile.value?.uid ?: ""
        if (uid.isNotEmpty()) {
            viewModelScope.launch {
                val history = repository.getUserTransactions(uid, limit)
                _transactions.value = history
            }
        }
    }

    /**
     * The award is recorded with type "purchase". syncLibrary and fetchTransactions each launch
     * their own coroutine, so they start after the award returns but are not awaited.
     */
    fun purchaseCoins(coins: Int, desc: String) {
        viewModelScope.launch {
            repository.awardCoins(coins, desc, "purchase")
            syncLibrary()
            fetchTransactions()
        }
    }

    /**
     * Same order as purchaseCoins, but grants VIP days.
     */
    fun purchaseVip(days: Int, desc: String) {
        viewModelScope.launch {
            repository.awardVip(days, desc, "purchase")
            syncLibrary()
            fetchTransactions()
        }
    }

    /**
     * Returns null without a uid; otherwise it returns whatever the repository returns.
     */
    suspend fun createCheckoutSession(packId: String, gateway: String): String? {
        val uid = userProfile.value?.uid ?: ""
        if (uid.isEmpty()) return null
        return repository.createCheckoutSession(uid, packId, gateway)
    }

    /**
     * On success the refreshes are only launched, and success is returned without waiting for
     * them.
     */
    suspend fun verifyAndAwardPurchase(packId: String, gateway: String, sessionId: String): Boolean {
        val uid = userProfile.value?.uid ?: ""
        if (uid.isEmpty()) return false
        val success = repository.verifyPurchase(uid, packId, gateway, sessionId)
        if (success) {
            syncLibrary()
            fetchTransactions()
        }
        return success
    }

    /**
     * Always verifies with the "gplay" gateway. On success the profile and library are synced in
     * order and awaited, and the transaction fetch is launched before onResult(true).
     */
    fun verifyGooglePlayPurchase(packId: String, sessionId: String, onResult: (Boolean) -> Unit) {
        val uid = userProfile.value?.uid ?: ""
        if (uid.isEmpty()) {
            onResult(false)
            return
        }
        viewModelScope.launch {
            val success = repository.verifyPurchase(uid, packId, "gplay", sessionId)
            if (success) {
                val email = repository.currentEmail.value
                repository.syncUserProfile(uid, email, userProfile.value?.username, userProfile.value?.photoURL)
                repository.syncLibrary(uid)
                fetchTransactions()
                onResult(true)
            } else {
                onResult(false)
            }
        }
    }
}
