/*
 * Immutable holder for a channel's display, link and image values, any of which may be null.
 */
package mbc.intent.mu.mbcplay.dataengine.models

data class ChannelModel(
    val icon: String?,
    val link: String?,
    val title: String?,
    val type: String?,
    val playerImage: String?,
    val sponsorAd: String?,
    val remoteIcon: String?
)
