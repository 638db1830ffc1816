// Stand-in for Firebase Auth's sign-in result.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
