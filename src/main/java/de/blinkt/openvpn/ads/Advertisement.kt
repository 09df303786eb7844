/*
 * Immutable record of one advertisement's text, image and click URLs, size, display duration and
 * expiry time.
 */
package de.blinkt.openvpn.ads

data class Advertisement(val title: String, val description: String,
                         val imageUrl: String, val clickUrl: String,
                         val width: Int, val height: Int,
                         val displayDurationSeconds: Int, val expireTimeEpochSeconds: Long)
