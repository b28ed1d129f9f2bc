// Stand-in for Firebase Auth's TotpSecret, the secret a TOTP enrollment starts with (outside code).
package auth

import com.google.firebase.auth.FirebaseAuth

class TotpEnrollmentSecret(
    val sharedSecretKey: String?,
    val hashAlgorithm: String?,
    val codeLength: Int,
    val codeIntervalSeconds: Int,
    val enrollmentCompletionDeadline: Long,
    val sessionInfo: String?,
    val auth: FirebaseAuth,
)
