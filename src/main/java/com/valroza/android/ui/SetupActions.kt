package com.valroza.android.ui

/**
 * Actions the setup card can trigger. [switchToMessaging] and [openDefaultAppsSettings] default to
 * no-ops.
 */
class SetupActions(
    val requestCallScreening: () -> Unit,
    val openNotificationListener: () -> Unit,
    val requestContacts: () -> Unit,
    val requestNotifications: () -> Unit,
    val openAppSettings: () -> Unit,
    val switchToMessaging: () -> Unit = {},
    val openDefaultAppsSettings: () -> Unit = {}
)
