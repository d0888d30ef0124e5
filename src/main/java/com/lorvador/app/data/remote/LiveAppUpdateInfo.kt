/*
 * Carries a release tag, download link and notes; mandatory defaults true.
 */
package com.lorvador.app.data.remote

data class LiveAppUpdateInfo(
    val latestTag: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val mandatory: Boolean = true
)
