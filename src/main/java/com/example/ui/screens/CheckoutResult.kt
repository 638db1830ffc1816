/*
 * Outcome of a checkout: not finished yet, completed or cancelled.
 */
package com.example.ui.screens

enum class CheckoutResult { NONE, SUCCESS, CANCELLED }
