// Stand-in for Firebase's Kotlin entry point (firebase-common-ktx), which is not served here.
package com.google.firebase.ktx

/** Receiver of the ktx properties `Firebase.analytics` and `Firebase.remoteConfig`. */
object Firebase
