/*
 * A planned signal broadcast: either a message for one channel, or a blocking error.
 */
package com.fenriza.notify.command

sealed interface SignalBroadcastPlan {
  data class Send(
    val channelId: String,
    val title: String,
    val payloadBody: String,
  ) : SignalBroadcastPlan

  data class Blocked(
    val errorMessage: String,
  ) : SignalBroadcastPlan
}
