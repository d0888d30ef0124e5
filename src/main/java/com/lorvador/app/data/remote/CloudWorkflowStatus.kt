/*
 * Plain holder of four strings: workflow name, status, conclusion and ISO-format update time.
 */
package com.lorvador.app.data.remote

data class CloudWorkflowStatus(
    val workflowName: String,
    val status: String,
    val conclusion: String,
    val updatedAtIso: String
)
