/*
 * Maps each AppSettings emission to its siteUrl and forwards it downstream, suspending until the
 * downstream collector accepts it.
 */
package com.example.viewmodel

import com.example.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector

internal class SiteUrlMapCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(value.siteUrl)
    }
}
