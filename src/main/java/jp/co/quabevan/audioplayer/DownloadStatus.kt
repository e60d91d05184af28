/*
 * Lists the download states of a track, each with a lowercase string and a numeric code.
 */
package jp.co.quabevan.audioplayer

enum class DownloadStatus(val rawValue: String, val code: Long) {
    IDLE("idle", 0L),
    RUNNING("running", 1L),
    SUCCESSFUL("successful", 2L);

    companion object DownloadStatusFactory {
        fun fromRawValue(rawValue: String): DownloadStatus {
            // Exact, case-sensitive match; no match throws.
            return DownloadStatus.values().find { it.rawValue == rawValue } ?: throw Exception("DownloadStatus mismatch: $rawValue")
        }
    }
}
