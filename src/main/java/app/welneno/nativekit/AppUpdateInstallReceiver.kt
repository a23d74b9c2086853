package app.welneno.nativekit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.welneno.bridge.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives the PackageInstaller session result that AppUpdater's PendingIntent targets.
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast open until the result has been stored.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                AppUpdater.handleInstallResult(context.applicationContext, intent)
            } finally {
                pending.finish()
            }
        }
    }
}
