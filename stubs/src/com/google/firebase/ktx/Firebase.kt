// Stands in for Firebase's KTX entry point (com.google.firebase:firebase-common-ktx), which is
// not on Maven Central: only what the app calls.
package com.google.firebase.ktx

/**
 * Receiver of the Firebase extension properties (Firebase.remoteConfig).
 */
object Firebase
