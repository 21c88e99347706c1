/*
 * Immutable record of one channel's text and link values, each of which may be null.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

data class ChannelModel(
    val icon: String?,
    val link: String?,
    val title: String?,
    val type: String?,
    val playerImage: String?,
    val sponsorAd: String?
)
