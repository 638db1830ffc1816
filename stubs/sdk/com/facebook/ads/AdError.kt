// Stand-in for Facebook Audience Network's error.
package com.facebook.ads

class AdError(val errorCode: Int, val errorMessage: String)
