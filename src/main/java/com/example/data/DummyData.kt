/*
 * Provides fixed in-memory drama samples and builds their episode lists on demand.
 * getEpisodesForDrama looks up a drama in Dramas by id, then generates one Episode per number from
 * 1 to its totalEpisodes. Video URLs, premium flags, coin costs and durations are derived from the
 * drama id and the episode number. Nothing here is stored, so every call rebuilds the same list
 * from the same inputs.
 */
package com.example.data

object DummyData {

    /**
     * Each of these five names is used as the category of exactly one entry in Dramas, though in a
     * different order.
     */
    val Categories = listOf(
        "Romance",
        "Billionaire",
        "Revenge",
        "Suspense",
        "Fantasy"
    )

    /**
     * Each entry has a distinct id, which getEpisodesForDrama matches exactly. Fields not set here
     * (featuredCoverUrl, genres, slug, views, likes, createdAtMillis) keep their defaults.
     */
    val Dramas = listOf(
        Drama(
            id = "billionaires_bride",
            title = "The Billionaire's Secret Bride",
            description = "To save her family, Maya agrees to pretend-marry her sister's runaway fiancé, the mysterious billionaire CEO Christian Vance. But christian has secrets of his own and Maya soon uncovers a dark conspiracy that threatens both their families, while fighting a burning passion that neither of them expected.",
            coverUrl = "https://images.unsplash.com/photo-1517841905240-472988babdf9?w=600&auto=format&fit=crop&q=80",
            category = "Billionaire",
            rating = 4.8f,
            totalEpisodes = 10,
            releaseYear = 2026,
            isTrending = true,
            tags = listOf("CEO", "Contract Marriage", "Secret Identity", "Romance")
        ),
        Drama(
            id = "ceo_maid_revenge",
            title = "Revenge of the CEO's Maid",
            description = "Wrongly accused of a scandal and humiliated, Sophia returns five years later as a quiet maid in the lavish villa of the cold-hearted CEO Adrian Pierce, who destroyed her life. Armed with a disguise and an iron will, Sophia plans her ultimate vengeance, only to realize Adrian isn't the villain she thought.",
            coverUrl = "https://images.unsplash.com/photo-1508214751196-bcfd4ca60f91?w=600&auto=format&fit=crop&q=80",
            category = "Revenge",
            rating = 4.9f,
            totalEpisodes = 8,
            releaseYear = 2026,
            isTrending = true,
            tags = listOf("Revenge", "Drama", "Betrayal", "CEO")
        ),
        Drama(
            id = "dragon_king",
            title = "Return of the Dragon King",
            description = "Abandoned by his family and left for dead in a remote valley, Tyler unearths an ancient mystical power. Ten years later, he returns as the Dragon King, wielding colossal power and astronomical wealth, determined to reclaim his family's lost honor and avenge his mother's death.",
            coverUrl = "https://images.unsplash.com/photo-1544005313-94ddf0286df2?w=600&auto=format&fit=crop&q=80",
            category = "Fantasy",
            rating = 4.7f,
            totalEpisodes = 6,
            releaseYear = 2025,
            isTrending = false,
            tags = listOf("Secret Hero", "Magic", "Unbeatable", "Action")
        ),
        Drama(
            id = "sweet_lies",
            title = "Whispered Lies of Love",
            description = "When rising model Clara starts receiving anonymous, thrilling letters detailing her deepest desires, she thinks she's found her perfect soulmate. Little does she know the sender is her cold boss David, who handles her contract during the day, but is obsessed with her by night.",
            coverUrl = "https://images.unsplash.com/photo-1506794778202-cad84cf45f1d?w=600&auto=format&fit=crop&q=80",
            category = "Romance",
            rating = 4.5f,
            totalEpisodes = 7,
            releaseYear = 2026,
            isTrending = false,
            tags = listOf("Stalker", "Enemies to Lovers", "Romance", "Intrigue")
        ),
        Drama(
            id = "conspiracy_love",
            title = "Chasing the Shadow Lover",
            description = "A hardened female detective, Nora, has one objective: catch the mysterious mastermind 'Shadow' who was framed for a global heist. She joins forces under absolute secrecy with her billionaire partner Leo, only to find the lines between justice and love blurred as they run for their lives.",
            coverUrl = "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=600&auto=format&fit=crop&q=80",
            category = "Suspense",
            rating = 4.6f,
            totalEpisodes = 8,
            releaseYear = 2026,
            isTrending = true,
            tags = listOf("Detective", "Partners-in-Crime", "Suspense", "Action")
        )
    )

    // Sample video streams, assigned to episodes in rotation
    val VideoUrls = listOf(
        "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4",
        "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerEscapes.mp4",
        "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerFun.mp4",
        "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerJoyrides.mp4",
        "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerMeltdowns.mp4"
    )

    /**
     * Returns an empty list for an id not in Dramas, and also for a totalEpisodes of zero or less,
     * since 1..0 is an empty range.
     */
    fun getEpisodesForDrama(dramaId: String): List<Episode> {
        val dramaObj = Dramas.find { it.id == dramaId } ?: return emptyList()
        val totalCount = dramaObj.totalEpisodes
        
        // The URL slot is the drama id's hashCode plus the episode number, modulo the list size.
        // Because hashCode can be negative, or can wrap past Int.MAX_VALUE when added to, the
        // remainder can be negative. For example, -7 % 5 is -2. The abs call in the videoUrl
        // argument turns this into index 2, and the remainder's magnitude is always below the list
        // size. Consecutive episodes step through the URLs in rotation from a starting slot that
        // depends on the drama.
        return (1..totalCount).map { index ->
            val urlIndex = (dramaId.hashCode() + index) % VideoUrls.size
            // First 3 episodes are free, rest are premium coin-locked
            val isPremium = index > 3
            // The ids take the form "dragon_king_ep_1". Episodes 4 and later are premium, cost 12
            // coins and get the premium title. Duration grows 10 seconds per episode, so episode 1
            // runs 90 seconds and episode 10 runs 180 seconds.
            Episode(
                id = "${dramaId}_ep_$index",
                dramaId = dramaId,
                title = "Episode $index: ${if (isPremium) "Unlock Premium Secret" else "Truth Revealed"}",
                episodeNumber = index,
                videoUrl = VideoUrls[kotlin.math.abs(urlIndex)],
                isPremium = isPremium,
                coinCost = if (isPremium) 12 else 0,
                durationSec = 80 + (index * 10)
            )
        }
    }
}
