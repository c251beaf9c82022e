/*
 * Creates the app's shared stores when the process starts and exposes the Application through a
 * static instance, so code without a Context can reach them. It also registers the low-importance
 * notification channel that the foreground recording notification uses.
 */
package com.ixririo.imaquickrecord

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.ixririo.imaquickrecord.data.AppPrefs
import com.ixririo.imaquickrecord.data.RecordingMetaStore
import com.ixririo.imaquickrecord.data.SecurePrefs
import com.ixririo.imaquickrecord.data.UploadHistory

class ImaQuickRecordApp : Application() {
    lateinit var securePrefs: SecurePrefs
        private set
    lateinit var uploadHistory: UploadHistory
        private set
    lateinit var appPrefs: AppPrefs
        private set
    lateinit var recordingMeta: RecordingMetaStore
        private set

    override fun onCreate() {
        super.onCreate()
        // instance is set before the stores are built. Reading instance or any store before
        // onCreate runs throws, because they are lateinit.
        instance = this
        securePrefs = SecurePrefs(this)
        uploadHistory = UploadHistory(this)
        appPrefs = AppPrefs(this)
        recordingMeta = RecordingMetaStore(this)
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "录音服务",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "前台录音通知（小米等机型锁屏录音必需）"
            setShowBadge(false)
        }
        // Creating a channel whose id already exists only updates its name and description, so
        // this can run on every launch.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_ID = "recording_fg"

        lateinit var instance: ImaQuickRecordApp
            private set
    }
}
