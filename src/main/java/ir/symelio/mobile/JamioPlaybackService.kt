/*
 * Keeps playback running in the background as a foreground media service that holds a partial wake
 * lock. Callers use start and stop in the companion object. start stores the shared notification
 * in a static field and sends an intent whose "stop" extra tells onStartCommand whether a session
 * is still playing. While playing, the service holds the wake lock and returns START_STICKY. Once
 * paused, it drops the lock and schedules stopSelf on the main-thread handler after a grace
 * period, which any later playing command cancels.
 */
package ir.symelio.mobile

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

class JamioPlaybackService : Service() {
  private var wakeLock: PowerManager.WakeLock? = null
  private val handler = Handler(Looper.getMainLooper())
  @Volatile private var keepAlive = false
  private val stopRunnable = Runnable { stopSelf() }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // keepAlive is false only when "stop" is true; a null intent, as on a sticky restart, or a
    // missing extra counts as still playing.
    keepAlive = intent?.getBooleanExtra("stop", false) != true
    val safeNotification = notification
    if (safeNotification != null) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // startForeground also runs for paused commands, so the notification stays attached
          // while the grace period runs; on Q and later the overload declares the media playback
          // type.
          startForeground(NOTIFICATION_ID, safeNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
          @Suppress("DEPRECATION")
          startForeground(NOTIFICATION_ID, safeNotification)
        }
        if (keepAlive) {
          // Cancels a stop scheduled by an earlier paused command, so resuming within the grace
          // period keeps the same service alive.
          handler.removeCallbacks(stopRunnable)
          acquireWakeLock()
        } else {
          releaseWakeLock()
          // Stop the service only after a grace period.
          handler.removeCallbacks(stopRunnable)
          // RELEASED_COMMAND_GRACE_MS is 10 × 60 × 1000 = 600000 ms, so a pause leaves the service
          // up for ten minutes before stopSelf runs.
          handler.postDelayed(stopRunnable, RELEASED_COMMAND_GRACE_MS)
        }
      } catch (_: Throwable) {
        // Never let a foreground/media notification problem crash the app process.
      }
    } else if (!keepAlive) {
      // Without a notification the service cannot go foreground, so a paused command ends it at
      // once; stop() clearing the field leads here.
      releaseWakeLock()
      stopSelf()
    }
    return if (keepAlive) START_STICKY else START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // When the user swipes the app away, keep this foreground service alive only
    // while Jamio still has a playback session. Otherwise remove everything.
    if (keepAlive) {
      // Returning before super keeps the service running, and the wake lock is taken again in case
      // its timeout has already lapsed.
      acquireWakeLock()
      return
    }

    releaseWakeLock()
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    // Removing the pending runnable keeps a delayed stopSelf from firing after the service is
    // gone.
    handler.removeCallbacks(stopRunnable)
    releaseWakeLock()
    super.onDestroy()
  }

  private fun acquireWakeLock() {
    try {
      if (wakeLock == null) {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Reference counting is off, so one release frees the lock however many acquires ran.
        wakeLock = powerManager.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "SymeLio::PlaybackWakeLock"
        ).apply { setReferenceCounted(false) }
      }
      // The isHeld check keeps the timeout from restarting; at 60 × 60 × 1000 = 3600000 ms the
      // lock lapses after one hour unless a later playing command or task removal takes it again.
      if (wakeLock?.isHeld != true) {
        // Timed acquire so the lock is never held indefinitely.
        wakeLock?.acquire(WAKE_LOCK_TIMEOUT_MS)
      }
    } catch (_: Throwable) {
      // Wake-lock failures are ignored.
    }
  }

  private fun releaseWakeLock() {
    try {
      if (wakeLock?.isHeld == true) wakeLock?.release()
    } catch (_: Throwable) {
      // Release failures are ignored.
    }
  }

  companion object {
    const val NOTIFICATION_ID = 4701
    private const val WAKE_LOCK_TIMEOUT_MS = 60L * 60L * 1000L
    private const val RELEASED_COMMAND_GRACE_MS = 10L * 60L * 1000L
    @Volatile private var notification: Notification? = null

    fun start(context: Context, notification: Notification, playing: Boolean) {
      // Stored before the intent goes out because onStartCommand reads this static field, not an
      // intent extra.
      JamioPlaybackService.notification = notification
      val intent = Intent(context, JamioPlaybackService::class.java).apply {
        putExtra("stop", !playing)
      }
      try {
        // A paused update goes through startService, which the system can refuse while the app is
        // in the background; that failure is swallowed below.
        if (playing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
      } catch (_: Throwable) {
        // Service start failures are ignored.
      }
    }

    fun stop(context: Context) {
      // Cleared first, so any later command sent without a new start call takes the stop-at-once
      // branch.
      JamioPlaybackService.notification = null
      try {
        context.stopService(Intent(context, JamioPlaybackService::class.java))
      } catch (_: Throwable) {
        // Stop failures are ignored.
      }
    }
  }
}
