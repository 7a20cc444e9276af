/* Records what the app sets on its MediaSession, and keeps its callback so a test can play the controller's part. */
package ir.symelio.mobile

import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession

@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
  /**
   * Kept so that a test can call play, pause, seek and the rest as a media controller would.
   */
  var sessionCallback: MediaSession.Callback? = null
  var lastMetadata: MediaMetadata? = null
  var lastState: PlaybackState? = null
  var released = false

  @Implementation
  protected fun setCallback(callback: MediaSession.Callback?) {
    sessionCallback = callback
    // latest is set only here, so a session that never gets a callback is never recorded.
    latest = this
  }

  @Implementation
  protected fun setMetadata(metadata: MediaMetadata?) {
    lastMetadata = metadata
  }

  @Implementation
  protected fun setPlaybackState(state: PlaybackState?) {
    lastState = state
  }

  @Implementation
  protected fun release() {
    // Only records the call and does nothing else.
    released = true
  }

  companion object {
    /**
     * Static, so it keeps the session from an earlier test until another session gets a callback.
     */
    var latest: RecordingMediaSession? = null
  }
}
