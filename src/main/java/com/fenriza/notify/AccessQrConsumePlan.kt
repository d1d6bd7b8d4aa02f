/*
 * Two outcomes: restart with an imported auth token and notice, or fail with a message.
 */
package com.fenriza.notify

sealed interface AccessQrConsumePlan {
    data class RestartWithImportedKey(
        val authToken: String,
        val noticeMessage: String,
    ) : AccessQrConsumePlan

    data class Failed(
        val errorMessage: String,
    ) : AccessQrConsumePlan
}
