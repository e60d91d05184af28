/*
 * Names the kind of audio source, parsed from its lowercase raw string; an unmatched string such
 * as HLS throws.
 */
package jp.co.quabevan.audioplayer

enum class FileType(val rawValue: String) {
    FILE("file"),
    PROGRESSIVE("progressive"),
    HLS("hls");

    companion object FileTypeFactory {
        @Throws(Exception::class)
        fun fromRawValue(rawValue: String): FileType {
            return values().find { it.rawValue == rawValue } ?: throw Exception("FileType mismatch: $rawValue")
        }
    }
}
