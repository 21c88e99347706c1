/*
 * Names the two media kinds, each paired with a fixed string value.
 */
package mbc.intent.mu.mbcplay.util

enum class MBCMediaType(val value: String){
    TV("MBC_TV"),
    RADIO("MBC_Radio");
}
