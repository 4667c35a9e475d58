package com.meta.wearable.acdc.common

object SdkVersionComparator {
  /**
   * Compares two SDK version strings and checks if the current version is greater than or equal to
   * the minimum version required by the application.
   *
   * @param currentVersion The current SDK version string
   * @param minVersion The minimum required SDK version string
   * @return true if currentVersion >= minVersion, false otherwise
   */
  fun isVersionGreaterOrEqual(currentVersion: String, minVersion: String): Boolean {
    if (currentVersion.isEmpty()) return false
    val currentParts = currentVersion.split('.')
    val minParts = minVersion.split('.')

    // Missing or non-numeric parts count as 0
    for (i in 0 until maxOf(currentParts.size, minParts.size)) {
      val currentPart = if (i < currentParts.size) currentParts[i].toIntOrNull() ?: 0 else 0
      val minPart = if (i < minParts.size) minParts[i].toIntOrNull() ?: 0 else 0

      when {
        currentPart > minPart -> return true
        currentPart < minPart -> return false
      }
    }

    return true
  }
}
