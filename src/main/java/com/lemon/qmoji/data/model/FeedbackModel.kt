/*
 * Carries a feedback submission's contact and content as JSON fields, kept private and reached
 * only through the getters and setters below.
 */
package com.lemon.qmoji.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FeedbackModel {

  @SerializedName("contact")
  @Expose
  private var contact: String? = null

  @SerializedName("content")
  @Expose
  private var content: String? = null

  fun getContent(): String? = content

  /**
   * The setters take non-null strings, so a field cannot be reset to null through them, though the
   * getters return null until each is set.
   */
  fun setContent(content: String) {
    this.content = content
  }

  fun getContact(): String? = contact

  fun setContact(contact: String) {
    this.contact = contact
  }

}
