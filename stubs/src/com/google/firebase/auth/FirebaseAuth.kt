// Stand-in for Firebase Auth's entry point, used here only as the owner of an enrollment (outside code).
package com.google.firebase.auth

class FirebaseAuth
