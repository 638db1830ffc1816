/*
 * Checks the app's rules outside the screens: the catalogue filter, the reward link countdown, VIP
 * expiry, profile sync against failing server calls, ad-provider rotation, the checkout page's
 * address handling, and the Room DAOs. Tests that need the view model or repository write a fresh
 * BackendServer's address into the "app_config" preferences. They also clear AppDatabase's
 * INSTANCE field by reflection, so the next database opened is not one an earlier test left. Waits
 * are done by polling with timeouts and idling the Robolectric main looper, where flows and ad
 * callbacks post their work.
 */
package com.example

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.applovin.mediation.ads.MaxAdView
import com.example.backend.BackendServer
import com.example.data.AdsManager
import com.example.data.AppDatabase
import com.example.data.AppSettings
import com.example.data.Drama
import com.example.data.FavoriteDramaEntity
import com.example.data.RewardTaskModel
import com.example.data.SnapReelsRepository
import com.example.data.UnlockedEpisodeEntity
import com.example.data.UserProfileEntity
import com.example.ui.screens.CheckoutResult
import com.example.ui.screens.CheckoutWebViewClient
import com.example.ui.screens.runLinkTimer
import com.example.viewmodel.FilteredDramasFilter
import com.example.viewmodel.SnapReelsViewModel
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import java.lang.reflect.Proxy
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Category first, then the query over title and description, both ignoring case. */
class FilterRulesTest {
    /**
     * Every drama gets the title "Title <id>" and one episode, so only category, year, rating,
     * tags and description vary between them.
     */
    private fun drama(id: String, category: String, year: Int, rating: Float, tags: List<String> = emptyList(), desc: String = "") =
        Drama(id, "Title $id", desc, "", category = category, rating = rating, totalEpisodes = 1, releaseYear = year, isTrending = false, tags = tags)

    /**
     * The values make each ordering distinct: by year b, c, a (2024, 2022, 2020); by rating b, a,
     * c (4.8, 4.1, 3.9).
     */
    private val list = listOf(
        drama("a", "Romance", 2020, 4.1f, desc = "A secret wedding"),
        drama("b", "Revenge", 2024, 4.8f, listOf("Exclusive")),
        drama("c", "romance", 2022, 3.9f, listOf("Studio original")),
    )
    private val filter = FilteredDramasFilter()
    /**
     * Returns the ids in the order the filter gives; the query defaults to empty.
     */
    private fun ids(cat: String, query: String = "") = filter.filterDramas(list, cat, query).map { it.id }

    @Test
    fun categoriesPickOrReorder() {
        // "All" keeps the input order.
        assertEquals(listOf("a", "b", "c"), ids("All"))
        // "New" puts the latest release year first: 2024, 2022, 2020 gives b, c, a.
        assertEquals(listOf("b", "c", "a"), ids("New"))
        // "Rankings" puts the highest rating first: 4.8, 4.1, 3.9 gives b, a, c.
        assertEquals(listOf("b", "a", "c"), ids("Rankings"))
        // Only b and c, the two with tags, count as Originals here.
        assertEquals(listOf("b", "c"), ids("Originals"))
        // The category match ignores case: "ROMANCE" takes both "Romance" and "romance".
        assertEquals(listOf("a", "c"), ids("ROMANCE"))
    }

    @Test
    fun queryNarrowsTheCategoryByTitleOrDescription() {
        // "SECRET" matches a through its description "A secret wedding", not its title.
        assertEquals(listOf("a"), ids("Romance", "SECRET"))
        // "title c" matches c's title regardless of case; a shares the category, but its title is
        // "Title a".
        assertEquals(listOf("c"), ids("Romance", "title c"))
        // A query of spaces acts as empty, leaving New's full order.
        assertEquals(listOf("b", "c", "a"), ids("New", "  "))
    }
}

/** The reward link's countdown: seconds left, then claimable; a removed click stops it. */
class LinkTimerTest {
    private val task = RewardTaskModel("t1", "Visit", "link", 10, "https://example.com", 30, "daily")
    /**
     * All three maps are keyed by task id: clicks holds the click time in milliseconds, timers the
     * seconds left, ready the claimable flag.
     */
    private val clicks = mutableStateMapOf<String, Long>()
    private val timers = mutableStateMapOf<String, Int>()
    private val ready = mutableStateMapOf<String, Boolean>()

    @Test
    fun countsDownThenMarksTheTaskClaimable() = runBlocking {
        clicks["t1"] = System.currentTimeMillis() - 29_400 // 29 whole seconds gone: 1 remains
        // Dispatchers.Default lets the timer's delays pass in real time while the runBlocking
        // thread reads the maps.
        val job = launch(Dispatchers.Default) { runLinkTimer(clicks, task, 30, timers, ready) }
        delay(150)
        // 150 ms in, the timer shows one second left and has not yet marked the task ready.
        assertEquals(1, timers["t1"])
        assertNull(ready["t1"])
        // The last second passes within the 3-second limit. The task is then ready and its seconds
        // entry removed.
        withTimeout(3_000) { job.join() }
        assertEquals(true, ready["t1"])
        assertFalse(timers.containsKey("t1"))
    }

    @Test
    fun removingTheClickStopsTheTimerUnclaimed() = runBlocking {
        clicks["t1"] = System.currentTimeMillis()
        val job = launch(Dispatchers.Default) { runLinkTimer(clicks, task, 30, timers, ready) }
        delay(150)
        // A click made just now shows the full 30 seconds passed to runLinkTimer.
        assertEquals(30, timers["t1"])
        // Removing the click must end the job well before the countdown, and ready is never set.
        clicks.remove("t1")
        withTimeout(3_000) { job.join() }
        assertNull(ready["t1"])
    }
}

/** isVipActive: VIP without expiry is active; a future expiry is, a past or unparsable one is not. */
@RunWith(AndroidJUnit4::class)
class VipExpiryTest {
    private val server = BackendServer()

    @After
    fun stop() = server.stop()

    @Test
    fun expiryDecidesWhetherVipIsActive() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The view model reads its server address from these preferences; commit writes it before
        // the view model is built.
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("api_url", server.start()).commit()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val vm = SnapReelsViewModel(context)
        // A running collector keeps the flow active, so its value follows the stored profile as it
        // changes.
        vm.viewModelScope.launch { vm.isVipActive.collect {} }
        vm.repository.setCurrentEmail("vip@example.com")
        val dao = vm.repository.db.userProfileDao()
        // Each call stores a VIP profile with the given expiry string. It then polls for up to 5
        // seconds, idling the main looper each time, until isVipActive matches.
        fun expect(active: Boolean, expiry: String) {
            runBlocking { dao.insertUserProfile(UserProfileEntity(email = "vip@example.com", isVip = true, vipExpiry = expiry)) }
            val end = System.currentTimeMillis() + 5_000
            while (vm.isVipActive.value != active) {
                assertTrue("VIP expiry \"$expiry\" should give $active", System.currentTimeMillis() < end)
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        expect(true, "")
        expect(false, Instant.now().minusSeconds(60).toString())
        expect(true, Instant.now().plusSeconds(3_600).toString())
        // A string that is not a timestamp counts as inactive.
        expect(false, "next year")
        // Cancelling the scope stops the collector launched above.
        vm.viewModelScope.cancel()
    }
}

/** A profile sync that the server answers with errors keeps the profile stored here. */
@RunWith(AndroidJUnit4::class)
class ProfileSyncTest {
    private val server = BackendServer()

    @After
    fun stop() = server.stop()

    @Test
    fun refusedLookupAndCreateKeepTheLocalProfile() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Under another path every user call, lookup and create alike, answers 404
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("api_url", server.start().replace("/api/", "/down/api/")).commit()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // No Firebase user is signed in during the sync.
        FirebaseAuth.getInstance().signOut()
        val repository = SnapReelsRepository(context)
        val kept = UserProfileEntity(email = "kept@example.com", username = "Kept", coinBalance = 420, uid = "uid-kept", isVip = true)
        repository.profileDao.insertUserProfile(kept)
        // Lookup and create both get 404. The stored profile must come back equal in every field,
        // neither overwritten nor deleted.
        repository.syncUserProfile("uid-kept", "kept@example.com", "Kept", "")
        assertEquals(kept, repository.profileDao.getUserProfileDirect("kept@example.com"))
    }
}

/** AdsManager picks providers in turn (admob, applovin, facebook) among the units that are on. */
@RunWith(AndroidJUnit4::class)
class AdsRotationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun bannersRotateThroughTheEnabledProvidersInOrder() {
        val settings = AppSettings(
            adsProvider = "rotation",
            admobBannerEnabled = true, admobBannerId = "a1",
            applovinBannerEnabled = true, applovinBannerId = "b1",
            facebookBannerEnabled = true, facebookBannerId = "c1",
        )
        val order = listOf(AdView::class, MaxAdView::class, com.facebook.ads.AdView::class)
        // Four banner requests record which provider's view class each returns, as an index into
        // order.
        val picks = List(4) { order.indexOf(AdsManager.getBannerView(context, settings)!!::class) }
        // Each pick must follow the previous one in admob, applovin, facebook order, wrapping from
        // 2 to 0. For example, [1, 2, 0, 1] passes wherever the rotation starts.
        for (i in 1 until picks.size) assertEquals("picks $picks", (picks[i - 1] + 1) % 3, picks[i])
    }

    @Test
    fun rewardedRotationSkipsDisabledUnitsAndUnknownProvidersFail() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val settings = AppSettings(
            adsProvider = "multi",
            admobRewardedEnabled = true, admobRewardedId = "a2",
            applovinRewardedEnabled = false, applovinRewardedId = "b2",
            facebookRewardedEnabled = true, facebookRewardedId = "c2",
        )
        var rewards = 0
        val errors = mutableListOf<String>()
        // With applovin's rewarded unit off, four calls must each reward once with no error.
        // Idling the looper runs the callbacks posted to it.
        repeat(4) {
            AdsManager.loadAndShowRewarded(activity, settings, { rewards++ }, { errors += it })
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf<String>(), errors)
        assertEquals(4, rewards)
        // An unknown provider reaches the error callback with its name, and this is checked
        // without idling the looper.
        AdsManager.loadAndShowRewarded(activity, settings.copy(adsProvider = "unity"), { rewards++ }, { errors += it })
        assertEquals(listOf("Unknown provider: unity"), errors)
    }
}

/** The checkout page ends at a success address (pack, session, gateway) or a cancel address. */
@RunWith(AndroidJUnit4::class)
class CheckoutAddressTest {
    /**
     * result holds the page's outcome; calls records each success or cancel callback in order.
     */
    private val result = mutableStateOf(CheckoutResult.NONE)
    private val calls = mutableListOf<String>()
    private val client = CheckoutWebViewClient(
        mutableStateOf(false), "Secure checkout", mutableStateOf(""),
        { pack, session, gateway -> calls += "success $pack $session $gateway" }, { calls += "cancel" }, result,
    )

    /**
     * Only the request's URL is read here, so a Proxy implements WebResourceRequest, answering
     * getUrl with the parsed address and null for any other method.
     */
    private fun open(url: String) = client.shouldOverrideUrlLoading(null,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(url) else null
        } as WebResourceRequest)

    @Test
    fun successAddressAwardsThePackWithItsGateway() {
        // True means the client handles the address itself instead of loading it.
        assertTrue(open("https://pay.example.com/done?status=success&pack_id=coins_100&session_id=s9"))
        assertEquals(CheckoutResult.SUCCESS, result.value)
        assertTrue(open("https://pay.example.com/done?status=success&pack_id=vip_7&session_id=p3&gateway=paypal"))
        // Without a gateway parameter, the first success is reported as stripe; the second names
        // paypal.
        assertEquals(listOf("success coins_100 s9 stripe", "success vip_7 p3 paypal"), calls)
    }

    @Test
    fun cancelAddressCancelsAndOtherPagesLoad() {
        // Other addresses return false so the WebView loads them, and the result stays NONE.
        assertFalse(open("https://pay.example.com/checkout?session_id=s9"))
        assertEquals(CheckoutResult.NONE, result.value)
        assertTrue(open("https://pay.example.com/done?status=cancel"))
        assertEquals(CheckoutResult.CANCELLED, result.value)
        assertEquals(listOf("cancel"), calls)
    }
}

/** The hand-written DAO implementations on a real (in-memory) Room database. */
@RunWith(AndroidJUnit4::class)
class DaoTest {
    /**
     * A new in-memory database is built for each test instance and closed after the test.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()

    @After
    fun close() = db.close()

    @Test
    fun userProfileRoundTripsAndCoinUpdatesReachTheFlow() = runBlocking {
        val dao = db.userProfileDao()
        val profile = UserProfileEntity("u@example.com", "Ann", 150, 3, "2026-12-01", "uid1", "P-1", "http://p/1.png", true, "2027-01-01T00:00:00Z", 2)
        dao.insertUserProfile(profile)
        assertEquals(profile, dao.getUserProfileDirect("u@example.com"))
        assertNull(dao.getUserProfileDirect("other@example.com"))
        // Inserting the same email again replaces the row, as the changed username shows.
        dao.insertUserProfile(profile.copy(username = "Anna"))
        assertEquals("Anna", dao.getUserProfileDirect("u@example.com")?.username)

        // An unlimited channel means the collector never suspends on send; emissions are received
        // in order.
        val balances = Channel<Int?>(Channel.UNLIMITED)
        val job = launch(Dispatchers.Default) { dao.getUserProfileFlow("u@example.com").collect { balances.send(it?.coinBalance) } }
        assertEquals(150, withTimeout(5_000) { balances.receive() })
        // addCoins adds a signed amount, so 150 + (-12) gives 138, while updateCoinBalance then
        // sets 40 outright.
        dao.addCoins("u@example.com", -12)
        assertEquals(138, withTimeout(5_000) { balances.receive() })
        dao.updateCoinBalance("u@example.com", 40)
        assertEquals(40, withTimeout(5_000) { balances.receive() })
        job.cancel()
        assertNull(dao.getUserProfileFlow("other@example.com").first())
    }

    @Test
    fun favouritesAddRemoveAndClear() = runBlocking {
        val dao = db.favoriteDramaDao()
        dao.insertFavorites(listOf(FavoriteDramaEntity("d1"), FavoriteDramaEntity("d2")))
        // The repeated insert of d1 must not throw.
        dao.insertFavorite(FavoriteDramaEntity("d1"))
        assertEquals(setOf("d1", "d2"), dao.getAllFavoritesFlow().first().map { it.dramaId }.toSet())
        assertTrue(dao.isFavoriteFlow("d1").first())
        dao.deleteFavorite(FavoriteDramaEntity("d1"))
        assertFalse(dao.isFavoriteFlow("d1").first())
        assertEquals(listOf("d2"), dao.getAllFavoritesFlow().first().map { it.dramaId })
        dao.clearFavorites()
        assertEquals(emptyList<FavoriteDramaEntity>(), dao.getAllFavoritesFlow().first())
    }

    @Test
    fun unlocksAreKeptOncePerKey() = runBlocking {
        val dao = db.unlockedEpisodeDao()
        dao.insertUnlock(UnlockedEpisodeEntity("d1_4"))
        // A repeated key keeps a single row, as the flow lists the unlock once.
        dao.insertUnlock(UnlockedEpisodeEntity("d1_4"))
        assertTrue(dao.isUnlockedDirect("d1_4"))
        assertFalse(dao.isUnlockedDirect("d1_5"))
        assertEquals(listOf(UnlockedEpisodeEntity("d1_4")), dao.getAllUnlockedFlow().first())
    }
}
