/*
 * Carries one notification as loaded from the API and shown in the list.
 */
package com.calderen.mywifi.ui.notifications

data class Notification(
    val id: Int,
    val title: String,
    val message: String,
    val isRead: Boolean,
    val createdAt: String
)
