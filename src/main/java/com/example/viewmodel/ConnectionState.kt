/*
 * Three states of a connection check: checking, connected or failed.
 */
package com.example.viewmodel

sealed class ConnectionState {

    object Checking : ConnectionState()

    object Connected : ConnectionState()

    object Failed : ConnectionState()
}
