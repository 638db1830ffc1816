/*
 * Turns any flow into a flow of strings, converting each upstream value as it is collected.
 */
package com.example.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedFlow(private val upstream: Flow<Any?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each value is emitted within upstream collection, keeping its order; null becomes the
        // text "null".
        upstream.collect { value ->
            collector.emit(value?.toString() ?: "null")
        }
    }
}
