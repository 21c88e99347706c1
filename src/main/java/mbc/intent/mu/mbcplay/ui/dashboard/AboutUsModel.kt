/*
 * Holds one about-us row: a map key as title, its value as description.
 */
package mbc.intent.mu.mbcplay.ui.dashboard

class AboutUsModel(val title: String?, val description: String?)
