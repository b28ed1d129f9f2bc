package capability

/** One capability check's answer: whether the target quality works, the highest resolution, and how sure the check is. */
data class CapabilityResult(val supported: Boolean, val maxResolution: Int, val confidence: Float)
