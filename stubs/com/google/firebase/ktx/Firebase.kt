/* Stand-in for Firebase's Kotlin entry point (Firebase's servers can't be reached here). */
package com.google.firebase.ktx

object Firebase
