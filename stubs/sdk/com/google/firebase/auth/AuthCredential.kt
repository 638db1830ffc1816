// Stand-in for Firebase Auth's credential: the Google ID token it was made from.
package com.google.firebase.auth

class AuthCredential internal constructor(internal val idToken: String)
