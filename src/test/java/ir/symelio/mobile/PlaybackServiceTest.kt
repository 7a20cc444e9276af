/*
 * Checks JamioPlaybackService's lifecycle against the start intents the module sends. Each test
 * builds the service directly and hands it the intent that updateNowPlaying started. Playing and
 * paused commands are then compared by return value, foreground notification, wake lock and
 * self-stop.
 */
package ir.symelio.mobile

import android.app.Service
import android.content.Intent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var service: JamioPlaybackService

  @Before
  fun start() {
    launchApp()
    service = Robolectric.buildService(JamioPlaybackService::class.java).create().get()
  }

  /** The command the module sends when now-playing changes, as the service receives it. */
  private fun command(playing: Boolean): Int {
    jamioModule().updateNowPlaying("Song", "Singer", null, playing)
    val intent: Intent = shadowOf(app).nextStartedService
    // Passes start id 1 and returns the restart mode the service chose.
    return service.onStartCommand(intent, 0, 1)
  }

  /**
   * False when no wake lock was ever created.
   */
  private fun wakeLockHeld() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true

  @Test
  fun playingRunsInForegroundWithWakeLock() {
    assertEquals(Service.START_STICKY, command(playing = true))
    assertNotNull(shadowOf(service).lastForegroundNotification)
    assertEquals(JamioPlaybackService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
    assertTrue(wakeLockHeld())
  }

  @Test
  fun pausedReleasesLockAndStopsAfterGraceUnlessResumed() {
    command(playing = true)
    // A paused command returns START_NOT_STICKY and releases the wake lock.
    assertEquals(Service.START_NOT_STICKY, command(playing = false))
    assertFalse(wakeLockHeld())
    // Nine paused minutes and then a resume, followed by eleven more minutes, must not stop the
    // service, so resuming cancels the pending stop. A new pause stops it after ten minutes.
    shadowOf(app.mainLooper).idleFor(Duration.ofMinutes(9))
    command(playing = true)
    shadowOf(app.mainLooper).idleFor(Duration.ofMinutes(11))
    assertFalse(shadowOf(service).isStoppedBySelf)
    command(playing = false)
    shadowOf(app.mainLooper).idleFor(Duration.ofMinutes(10))
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun stopThenPausedCommandEndsAtOnce() {
    command(playing = true)
    JamioPlaybackService.stop(app)
    // After stop is requested, the intent carrying stop=true ends the service without waiting for
    // the grace period.
    service.onStartCommand(Intent(app, JamioPlaybackService::class.java).putExtra("stop", true), 0, 2)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun taskRemovalKeepsPlayingServiceAndStopsPausedOne() {
    command(playing = true)
    // Removing the task keeps a playing service running but stops a paused one.
    service.onTaskRemoved(null)
    assertFalse(shadowOf(service).isStoppedBySelf)
    command(playing = false)
    service.onTaskRemoved(null)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}
