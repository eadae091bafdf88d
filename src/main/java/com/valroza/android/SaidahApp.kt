/*
 * Runs once per process before any activity starts: it calls Store.init, creates both sets of
 * notification channels, then calls Guard.start.
 */
package com.valroza.android

import android.app.Application
import com.valroza.android.core.Alerts
import com.valroza.android.core.Guard
import com.valroza.android.core.Store

class SaidahApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        Alerts.createChannels(this)
        Alerts.createMessageChannels(this)
        Guard.start(this)
    }
}
