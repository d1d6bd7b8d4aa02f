/*
 * A planned task publication: a draft with a notice for one channel, or a blocking error.
 */
package com.fenriza.notify.command

sealed interface WhiteStarTaskPublishPlan {
  data class Publish(
    val channelId: String,
    val draft: WhiteStarTaskDraft,
    val noticeMessage: String,
  ) : WhiteStarTaskPublishPlan

  data class Blocked(
    val errorMessage: String,
  ) : WhiteStarTaskPublishPlan
}
