/*
 * One support chat message, sent by the user when isUser is true.
 */
package com.lorvador.app.data.remote

/**
 * The timestamp defaults to the wall-clock time when the message is created.
 */
data class SupportChatMessage(
    val id: String,
    val isUser: Boolean,
    val text: String,
    val timestampMs: Long = System.currentTimeMillis()
)
