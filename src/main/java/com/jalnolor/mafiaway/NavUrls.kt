package com.jalnolor.mafiaway

/**
 * The five bottom navigation URLs, as served by bottom.json or kept in AppPrefs.
 */
data class NavUrls(
    val home: String,
    val news: String,
    val shop: String,
    val about: String,
    val contact: String
)
