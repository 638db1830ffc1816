package com.example.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Forwards the stored profile of the given user into this collector
suspend fun FlowCollector<Any?>.emitUserProfileFlow(repository: SnapReelsRepository, uid: String) {
    emitAll(repository.profileDao.getUserProfileFlow(uid))
}
