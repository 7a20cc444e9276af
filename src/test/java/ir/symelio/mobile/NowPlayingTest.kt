/*
 * Checks what updateNowPlaying and the related module calls publish. That covers the playback
 * notification, the media session state and metadata recorded by the RecordingMediaSession shadow,
 * the widget preferences, and the start and stop of the playback service. It also covers the
 * remote commands that reach JS as jamioRemoteCommand events. Each test launches the app first so
 * that the React context and module exist. Cover art arrives after the call returns, so the cover
 * tests poll the posted notification until its large icon appears.
 */
package ir.symelio.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.PlaybackState
import com.facebook.react.ReactApplication
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class])
class NowPlayingTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * The session that most recently got a callback. It is null until the app sets one, so reading
   * it earlier throws.
   */
  private val session get() = RecordingMediaSession.latest!!

  /**
   * The notification posted under the playback service's id, or null once it has been cancelled.
   */
  private fun posted(): Notification? = shadowOf(notifications).getNotification(JamioPlaybackService.NOTIFICATION_ID)

  @Before
  fun start() {
    launchApp()
  }

  @Test
  fun nowPlayingPostsNotificationSessionWidgetTextAndService() {
    jamioModule().updateNowPlaying("Song", "Singer", null, true)
    val n = posted()!!
    assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Singer", n.extras.getString(Notification.EXTRA_TEXT))
    // The event order in remoteCommandsReachJs shows these four actions as prev, toggle, next and
    // like.
    assertEquals(4, n.actions.size)
    // The notification is ongoing while playing. The paused case checks that this flag is cleared.
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertNotNull(n.contentIntent)
    assertNotNull(notifications.getNotificationChannel(n.channelId))
    assertEquals("Song", session.lastMetadata!!.getString(MediaMetadata.METADATA_KEY_TITLE))
    assertEquals(PlaybackState.STATE_PLAYING, session.lastState!!.state)
    val service = shadowOf(app).nextStartedService
    assertEquals(JamioPlaybackService::class.java.name, service.component!!.className)
    // The start intent must carry stop=false, and the default of true makes a missing extra fail.
    assertFalse(service.getBooleanExtra("stop", true))
    // The widget reads now-playing data from the jamio_widget_prefs preferences file.
    val widget = app.getSharedPreferences("jamio_widget_prefs", Context.MODE_PRIVATE)
    assertEquals("Song", widget.getString("title", null))
  }

  @Test
  fun fileCoverArrivesScaledAndNonUrlCoverClearsIt() {
    val cover = File(app.cacheDir, "cover.png")
    // A 1024 by 600 cover must come out as 512 by 300, which halves each side and keeps the aspect
    // ratio.
    ImageIO.write(BufferedImage(1024, 600, BufferedImage.TYPE_INT_RGB), "png", cover)
    jamioModule().updateNowPlaying("Song", "Singer", "file://${cover.path}", true)
    // Polls up to 100 times at 50 ms, about five seconds, for the decoded cover to reach the
    // notification.
    repeat(100) { if (posted()?.getLargeIcon() == null) Thread.sleep(50) }
    assertNotNull(posted()!!.getLargeIcon())
    val art = session.lastMetadata!!.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
    assertEquals(512 to 300, art.width to art.height)

    // A bare file name, not a URL, must clear the cover from both the notification and the session
    // with no wait.
    jamioModule().updateNowPlaying("Song", "Singer", "cover.png", true)
    assertNull(posted()!!.getLargeIcon())
    assertNull(session.lastMetadata!!.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART))
  }

  @Test
  fun coverDecodedAfterPauseKeepsThePausedState() {
    // The latch holds the server's reply until both updates have been sent, so the cover is
    // delivered only after the pause.
    val release = CountDownLatch(1)
    // Port 0 lets the server take a free port, which is then read back from server.address.
    val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    server.createContext("/cover.png") { exchange ->
      release.await()
      exchange.sendResponseHeaders(200, 0)
      exchange.responseBody.use { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", it) }
    }
    server.start()
    try {
      val url = "http://localhost:${server.address.port}/cover.png"
      jamioModule().updateNowPlaying("Song", "Singer", url, true)
      jamioModule().updateNowPlaying("Song", "Singer", url, false)
      release.countDown()
      repeat(100) { if (posted()?.getLargeIcon() == null) Thread.sleep(50) }
      assertNotNull(posted()!!.getLargeIcon())
      // The late cover must not bring back the playing state. The notification has no ongoing
      // flag, the session stays paused and the widget's isPlaying is false.
      assertEquals(0, posted()!!.flags and Notification.FLAG_ONGOING_EVENT)
      assertEquals(PlaybackState.STATE_PAUSED, session.lastState!!.state)
      val widget = app.getSharedPreferences("jamio_widget_prefs", Context.MODE_PRIVATE)
      assertFalse(widget.getBoolean("isPlaying", true))
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun progressSetsPositionAndDuration() {
    jamioModule().updateNowPlaying("Song", "Singer", null, true)
    // Milliseconds given as doubles become the session position and the metadata duration as
    // longs.
    jamioModule().updateProgress(15000.0, 200000.0)
    assertEquals(15000L, session.lastState!!.position)
    assertEquals(200000L, session.lastMetadata!!.getLong(MediaMetadata.METADATA_KEY_DURATION))
  }

  @Test
  fun clearCancelsNotificationStopsServiceAndResetsWidget() {
    jamioModule().updateNowPlaying("Song", "Singer", null, true)
    jamioModule().clearNotification()
    assertNull(posted())
    // clearNotification must stop the service, and nextStoppedService holds that stop intent.
    assertEquals(JamioPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    val widget = app.getSharedPreferences("jamio_widget_prefs", Context.MODE_PRIVATE)
    // The widget title falls back to the default title string.
    assertEquals("جامیو موزیک", widget.getString("title", null))
  }

  @Test
  fun remoteCommandsReachJs() {
    jamioModule().updateNowPlaying("Song", "Singer", null, true)
    // Sends each action's pending intent, and idling the looper delivers them to the module's
    // receiver.
    posted()!!.actions.forEach { it.actionIntent.send() }
    ShadowLooper.idleMainLooper()
    // Plays the media controller's part through the recorded callback. As the expected list shows,
    // onStop arrives as pause.
    session.sessionCallback!!.apply { onPlay(); onPause(); onSkipToNext(); onSkipToPrevious(); onSeekTo(42L); onStop() }
    // Becoming noisy maps to pause, while screen off and on arrive as screenOff and screenOn.
    // setPackage aims each broadcast at this app.
    listOf(AudioManager.ACTION_AUDIO_BECOMING_NOISY, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON)
        .forEach { app.sendBroadcast(Intent(it).setPackage(app.packageName)) }
    ShadowLooper.idleMainLooper()
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The listener comes from the last audio focus request the module made, and each focus change
    // maps to its own command.
    val focus = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener!!
    listOf(
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_GAIN)
        .forEach { focus.onAudioFocusChange(it) }
    // Seventeen events in a fixed order: four notification actions, six session callbacks, three
    // broadcasts and four focus changes.
    assertEquals(
        listOf("prev", "toggle", "next", "like", "play", "pause", "next", "prev", "seek:42", "pause",
            "pause", "screenOff", "screenOn", "focusDuck", "focusLossTransient", "focusLoss", "focusGain"),
        emitted("jamioRemoteCommand"))
  }

  @Test
  fun teardownStopsServiceUnregistersReceiverAndReleasesSession() {
    jamioModule().updateNowPlaying("Song", "Singer", null, true)
    (app as ReactApplication).reactNativeHost.clear()
    assertEquals(JamioPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // The module's receiver is identified by the ACTION_PREV action in its filter.
    assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("ir.symelio.mobile.ACTION_PREV") })
    assertTrue(session.released)
  }
}
