/*
 * Bridges a React Native app to Android playback, device and system services: the now-playing
 * notification and MediaSession, audio output route, network type, audio effects, voice search,
 * screen-on, audio focus, app version and APK install. JS calls updateNowPlaying first; it lazily
 * runs ensureInitialized, which creates the notification channel, the MediaSession, the device and
 * network callbacks and the broadcast receiver. Cover art is decoded on a single background
 * thread, and a generation counter drops stale results. postNotification then pushes state,
 * metadata and a MediaStyle notification. Inbound signals (session callbacks, notification
 * buttons, headphone unplug, screen on/off and focus changes) all funnel through emitCommand as
 * strings on one JS event. The last* fields are shared between the JS thread and the decode
 * thread, and invalidate tears everything down.
 */
package ir.symelio.mobile

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.util.Log
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Native Android bridge:
 *
 *  - **MediaSession + MediaStyle notification** — کنترل پخش از لاک‌اسکرین و نوتیفیکیشن.
 *    کاور آهنگ روی نوتیفیکیشن و لاک‌اسکرین.
 *  - **AudioRouter** — تشخیص مسیر پخش (اسپیکر / هدفون / بلوتوث / خودرو).
 *  - **Network type** — سیم‌کارت / وای‌فای با رویداد تغییر.
 *  - **Like action** — یک اکشن «علاقه‌مندی» روی نوتیفیکیشن.
 *  - **Audio focus + noisy** — فرمان‌های فوکوس صدا و توقف به‌هنگام جداشدن هندزفری.
 *  - علاوه بر prev/toggle/next، فرمان‌های **seek / focus / route / connection** هم
 *    به جاوااسکریپت فرستاده می‌شوند.
 */
class JamioMediaModule(private val reactCtx: ReactApplicationContext)
  : ReactContextBaseJavaModule(reactCtx) {

  /**
   * activeInstance is the most recently constructed module, so code holding no module reference
   * can still reach JS through sendCommand.
   */
  companion object {
    @Volatile private var activeInstance: JamioMediaModule? = null

    /**
     * Silently does nothing when no instance is active, for example after that instance's
     * invalidate.
     */
    fun sendCommand(cmd: String) {
      activeInstance?.emitCommand(cmd)
    }

    /**
     * These action strings are broadcast by the notification buttons built in actionIntent and
     * matched in actionReceiver, so both sides must use the same constants.
     */
    private const val ACTION_PREV   = "ir.symelio.mobile.ACTION_PREV"
    private const val ACTION_TOGGLE = "ir.symelio.mobile.ACTION_TOGGLE"
    private const val ACTION_NEXT   = "ir.symelio.mobile.ACTION_NEXT"
    /**
     * Shares the playback service's id, so mgr.notify and mgr.cancel here address the same
     * notification id the service uses.
     */
    private const val NOTIF_ID      = JamioPlaybackService.NOTIFICATION_ID
    private const val CHANNEL_ID    = "jamio_playback"
    /**
     * Lets onActivityResult tell the speech recognizer's result apart from other activity results.
     */
    private const val VOICE_REQ_CODE = 4709
  }

  /**
   * Single thread, so cover decodes run one at a time in submission order, off the JS thread; it
   * is shut down in invalidate.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Bumped on every cover change or clear, and a decode task publishes only if the value is still
   * the one it captured. Example: cover A takes gen 1, then cover B takes gen 2; A's task finishes
   * late, sees 2 != 1 and discards its bitmap.
   */
  private val coverGen = AtomicLong(0L)
  /**
   * The volatile fields are written on the JS thread and read on the executor thread inside the
   * decode task.
   */
  @Volatile private var lastCoverUrl: String? = null
  @Volatile private var lastBitmap: Bitmap? = null
  @Volatile private var lastPlayingState: Boolean = false
  private var receiverRegistered = false
  /**
   * -1 means no progress has been reported yet; updateProgress stores values clamped to zero or
   * more.
   */
  private var lastPositionMs: Long = -1L
  private var lastDurationMs: Long = 0L
  /**
   * The duration last written into metadata, so updateProgress rebuilds metadata only when the
   * duration actually changes.
   */
  private var lastMetaDurationMs: Long = 0L
  @Volatile private var lastTitle: String = ""
  @Volatile private var lastArtist: String = ""
  private var mediaSession: MediaSession? = null
  private var audioDeviceCallback: AudioDeviceCallback? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  private var focusRequest: AudioFocusRequest? = null
  /**
   * Makes the POST_NOTIFICATIONS prompt happen at most once per module instance, whether the user
   * grants it or not.
   */
  private var askedNotifPermission = false

  // Audio-effects sessions — `audioSessionId = 0` attaches to the global output mix.
  private var equalizer: Equalizer? = null
  private var bassBoost: BassBoost? = null
  private var presetReverb: PresetReverb? = null

  // Voice-search pending promise (resolved from onActivityResult)
  private var voicePromise: Promise? = null

  init {
    activeInstance = this
    // افزودن شنونده‌ی رویداد سیستمی برای نتیجه‌ی جست‌وجوی صوتی
    reactCtx.addActivityEventListener(object : BaseActivityEventListener() {
      // Ignores other request codes. It takes and clears the pending promise before resolving, so
      // one result can settle it only once, and it resolves with the first transcript, or "" when
      // the user cancels or no results come back.
      override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != VOICE_REQ_CODE) return
        val p = voicePromise
        voicePromise = null
        if (p == null) return
        val text = if (resultCode == Activity.RESULT_OK && intent != null) {
          val results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
          results?.firstOrNull() ?: ""
        } else {
          ""
        }
        p.resolve(text)
      }
    })
  }

  /**
   * JS reaches this module under this name.
   */
  override fun getName(): String = "JamioMedia"

  // ───────────────────────────── Now Playing + Notification ─────────────────────────────
  @ReactMethod
  fun updateNowPlaying(title: String, artist: String, coverUrl: String?, isPlaying: Boolean) {
    // Must run first, because postNotification and updateProgress return early while mediaSession
    // is null.
    ensureInitialized()
    // Focus is requested only when playback starts, not on pause updates.
    if (isPlaying) requestFocus()
    lastTitle = title; lastArtist = artist; lastPlayingState = isPlaying

    // Feed the home-screen widget immediately with the text; the cover bitmap is
    // attached later once decoded.
    JamioWidgetProvider.updateNowPlaying(reactCtx, title, artist, isPlaying)

    // Only these four schemes are accepted; null, blank or any other value counts as "no cover".
    val cleanUrl = coverUrl?.trim()?.takeIf {
      it.startsWith("http://") || it.startsWith("https://") ||
        it.startsWith("file://") || it.startsWith("content://")
    }
    // Bumping the generation makes any in-flight decode discard its result, so an old cover cannot
    // reappear after a clear.
    if (cleanUrl == null) {
      coverGen.incrementAndGet()
      lastCoverUrl = null
      lastBitmap = null
    } else if (cleanUrl != lastCoverUrl) {
      lastCoverUrl = cleanUrl
      // Cleared so the immediate postNotification below shows no art from the previous cover while
      // the new one decodes.
      lastBitmap = null
      val gen = coverGen.incrementAndGet()
      executor.execute {
        val bmp = decodeCoverBitmap(cleanUrl)
        // Both checks are needed: the generation catches a newer request, and the URL catches a
        // clear or change that happened after capture.
        if (coverGen.get() != gen || cleanUrl != lastCoverUrl) return@execute
        lastBitmap = bmp
        // Re-push the widget and system notification now that the cover is decoded, with the
        // latest state: a pause or a track with the same cover may have come since.
        JamioWidgetProvider.updateNowPlaying(reactCtx, lastTitle, lastArtist, lastPlayingState, bmp)
        // Reads the latest shared fields rather than this call's arguments, so a pause or title
        // change made during decoding is not undone.
        postNotification(lastTitle, lastArtist, lastPlayingState, bmp)
      }
    }
    // Posts right away with whatever bitmap is known: the cached one for an unchanged URL, or null
    // for a new or missing cover.
    postNotification(title, artist, isPlaying, lastBitmap)
  }

  /**
   * Runs on the executor. Any exception, including network or decode errors, yields null, and so
   * does a stream BitmapFactory cannot decode.
   */
  private fun decodeCoverBitmap(rawUrl: String): Bitmap? {
    val bmp: Bitmap? = try {
      when {
        rawUrl.startsWith("file://") -> {
          val path = Uri.parse(rawUrl).path
          if (path != null) BitmapFactory.decodeFile(path) else null
        }
        rawUrl.startsWith("content://") -> {
          // The stream is closed by use even if decoding throws.
          reactCtx.contentResolver.openInputStream(Uri.parse(rawUrl))?.use { stream ->
            BitmapFactory.decodeStream(stream)
          }
        }
        rawUrl.startsWith("http://") || rawUrl.startsWith("https://") -> {
          // A 5-second limit for both connecting and reading bounds how long one bad URL can hold
          // the single decode thread.
          val conn = URL(rawUrl).openConnection()
          conn.connectTimeout = 5000
          conn.readTimeout = 5000
          conn.getInputStream().use { BitmapFactory.decodeStream(it) }
        }
        else -> null
      }
    } catch (t: Throwable) {
      null
    }
    // Downscale large covers to at most 512px on the longer side.
    if (bmp == null) return null
    val w = bmp.width
    val h = bmp.height
    val maxDim = 512
    // Scales proportionally so the longer side becomes 512. Example: 1200x800 gives ratio 512/1200
    // ≈ 0.4267, so 512x341. coerceAtLeast(1) keeps very thin images valid: 5000x5 would give a
    // height of 0, raised to 1.
    return if (w > maxDim || h > maxDim) {
      val ratio = maxDim.toFloat() / maxOf(w, h)
      val tw = (w * ratio).toInt().coerceAtLeast(1)
      val th = (h * ratio).toInt().coerceAtLeast(1)
      Bitmap.createScaledBitmap(bmp, tw, th, true)
    } else bmp
  }

  /**
   * Does nothing until the first updateNowPlaying creates the session. Position and duration are
   * clamped to zero or more, and negative inputs become 0.
   */
  @ReactMethod
  fun updateProgress(positionMs: Double, durationMs: Double) {
    val session = mediaSession ?: return
    lastPositionMs = positionMs.toLong().coerceAtLeast(0L)
    lastDurationMs = durationMs.toLong().coerceAtLeast(0L)
    // Metadata is rebuilt only for a new, positive duration with a known title. Example: repeated
    // calls with duration 180000 rebuild once; a later 200000 rebuilds again.
    if (lastDurationMs > 0 && lastDurationMs != lastMetaDurationMs && lastTitle.isNotEmpty()) {
      // به‌روزرسانی metadata با مدت‌زمان جدید — کاور اگر آماده باشد همراه می‌رود
      lastMetaDurationMs = lastDurationMs
      val metaBuilder = MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, lastTitle)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, lastArtist)
        .putLong(MediaMetadata.METADATA_KEY_DURATION, lastDurationMs)
      lastBitmap?.let { metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
      session.setMetadata(metaBuilder.build())
    }
    // Play state comes from the last updateNowPlaying; speed 1 or 0 lets the system extrapolate
    // the position between calls only while playing.
    session.setPlaybackState(
      PlaybackState.Builder()
        .setActions(
          PlaybackState.ACTION_PLAY or
          PlaybackState.ACTION_PAUSE or
          PlaybackState.ACTION_PLAY_PAUSE or
          PlaybackState.ACTION_SKIP_TO_NEXT or
          PlaybackState.ACTION_SKIP_TO_PREVIOUS or
          PlaybackState.ACTION_SEEK_TO
        )
        .setState(
          if (lastPlayingState) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
          lastPositionMs,
          if (lastPlayingState) 1.0f else 0.0f
        ).build()
    )
  }

  /**
   * Resets the widget, stops the service and cancels the notification; the MediaSession stays
   * alive, so a later updateNowPlaying reuses it.
   */
  @ReactMethod
  fun clearNotification() {
    // Reset the home-screen widget to its placeholder text as well.
    JamioWidgetProvider.updateNowPlaying(reactCtx, "جامیو موزیک", "برای پخش لمس کنید", false)
    JamioPlaybackService.stop(reactCtx)
    val mgr = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    mgr.cancel(NOTIF_ID)
  }

  /**
   * Called from both the JS thread and the decode thread. It records the shown state in the shared
   * fields, then pushes the playback state, metadata and notification in that order.
   */
  private fun postNotification(title: String, artist: String, isPlaying: Boolean, art: Bitmap?) {
    val session = mediaSession ?: return
    lastTitle = title
    lastArtist = artist
    lastPlayingState = isPlaying

    session.setPlaybackState(
      PlaybackState.Builder()
        .setActions(
          PlaybackState.ACTION_PLAY or
          PlaybackState.ACTION_PAUSE or
          PlaybackState.ACTION_PLAY_PAUSE or
          PlaybackState.ACTION_SKIP_TO_NEXT or
          PlaybackState.ACTION_SKIP_TO_PREVIOUS or
          PlaybackState.ACTION_SEEK_TO
        )
        .setState(
          if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
          lastPositionMs,
          if (isPlaying) 1.0f else 0.0f
        ).build()
    )

    val mb = MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
    // Includes the duration when known and records it, so the next updateProgress with the same
    // duration skips a redundant metadata rebuild.
    if (lastDurationMs > 0) {
      lastMetaDurationMs = lastDurationMs
      mb.putLong(MediaMetadata.METADATA_KEY_DURATION, lastDurationMs)
    }
    art?.let { mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
    session.setMetadata(mb.build())

    // Tapping the notification opens the app's launch activity; with no launch intent, the
    // notification has no content intent.
    val openIntent: PendingIntent? = reactCtx.packageManager
      .getLaunchIntentForPackage(reactCtx.packageName)
      ?.let {
        PendingIntent.getActivity(reactCtx, 0, it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      }

    // From Android O, notifications must name a channel; ensureInitialized creates CHANNEL_ID
    // before this runs.
    val builder: Notification.Builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(reactCtx, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION") Notification.Builder(reactCtx)
      }

    builder
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(title)
      .setContentText(artist)
      .setOngoing(isPlaying)
      .setOnlyAlertOnce(true)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setStyle(
        Notification.MediaStyle()
          .setMediaSession(session.sessionToken)
          .setShowActionsInCompactView(0, 1, 2)
      )
      .addAction(
        Notification.Action.Builder(
          android.R.drawable.ic_media_previous, "قبلی",
          actionIntent(ACTION_PREV, 1)
        ).build()
      )
      .addAction(
        Notification.Action.Builder(
          if (isPlaying) android.R.drawable.ic_media_pause
          else android.R.drawable.ic_media_play,
          if (isPlaying) "توقف" else "پخش",
          actionIntent(ACTION_TOGGLE, 2)
        ).build()
      )
      .addAction(
        Notification.Action.Builder(
          android.R.drawable.ic_media_next, "بعدی",
          actionIntent(ACTION_NEXT, 3)
        ).build()
      )
      .addAction(
        Notification.Action.Builder(
          android.R.drawable.btn_star_big_on, "علاقه‌مندی",
          actionIntent("ir.symelio.mobile.LIKE", 4)
        ).build()
      )

    if (art != null) builder.setLargeIcon(art)
    if (openIntent != null) builder.setContentIntent(openIntent)

    val notif = builder.build()
    // Hand the notification to the playback service, then post it directly as well.
    JamioPlaybackService.start(reactCtx, notif, isPlaying)
    val mgr = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    mgr.notify(NOTIF_ID, notif)
  }

  /**
   * setPackage keeps the broadcast inside this app, so the not-exported receiver still gets it.
   * Each button passes its own request code.
   */
  private fun actionIntent(action: String, reqCode: Int): PendingIntent {
    val intent = Intent(action).setPackage(reactCtx.packageName)
    return PendingIntent.getBroadcast(reactCtx, reqCode, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  // ───────────────────────────── Setup + broadcast receiver bridge ─────────────────────────────
  private fun ensureInitialized() {
    // From Android 13 it asks for notification permission once, only if an activity is current,
    // and does not wait for the answer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !askedNotifPermission) {
      askedNotifPermission = true
      if (reactCtx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        val act = currentActivity
        act?.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4710)
      }
    }

    // The channel is created once; IMPORTANCE_LOW keeps playback updates silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val mgr = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
        val ch = NotificationChannel(CHANNEL_ID, "پخش موسیقی جامیو",
          NotificationManager.IMPORTANCE_LOW).apply {
          setShowBadge(false)
        }
        mgr.createNotificationChannel(ch)
      }
    }

    // Session callbacks become command strings, and a seek carries the target in ms, e.g.
    // "seek:90000"; stop is sent as "pause".
    if (mediaSession == null) {
      mediaSession = MediaSession(reactCtx, "SymeLioSession").apply {
        setCallback(object : MediaSession.Callback() {
          override fun onPlay() { emitCommand("play") }
          override fun onPause() { emitCommand("pause") }
          override fun onSkipToNext() { emitCommand("next") }
          override fun onSkipToPrevious() { emitCommand("prev") }
          override fun onSeekTo(pos: Long) { emitCommand("seek:" + pos) }
          override fun onStop() { emitCommand("pause") }
        })
        isActive = true
      }
    }

    // Callbacks run on the main looper, and any add or remove re-emits the full route from
    // scratch.
    if (audioDeviceCallback == null) {
      val am = reactCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      val cb = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) { emitAudioRoute() }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) { emitAudioRoute() }
      }
      audioDeviceCallback = cb
      am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
    }

    // networkCallback is set only after registration succeeds, so a failure leaves it null and the
    // next call retries.
    if (networkCallback == null) {
      try {
        val cm = reactCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
          override fun onAvailable(network: Network) { emitConnection() }
          override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) { emitConnection() }
          override fun onLost(network: Network) { emitConnection() }
        }
        cm.registerNetworkCallback(NetworkRequest.Builder().build(), cb)
        networkCallback = cb
      } catch (_: Throwable) {}
    }

    // Registered once per instance; from Android 13 the receiver is flagged not exported, and the
    // app's own broadcasts still reach it through setPackage.
    if (!receiverRegistered) {
      val filter = IntentFilter().apply {
        addAction(ACTION_PREV)
        addAction(ACTION_TOGGLE)
        addAction(ACTION_NEXT)
        addAction("ir.symelio.mobile.LIKE")
        addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        addAction(Intent.ACTION_SCREEN_OFF)
        addAction(Intent.ACTION_SCREEN_ON)
        addAction(Intent.ACTION_HEADSET_PLUG)
        addAction(android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reactCtx.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        reactCtx.registerReceiver(actionReceiver, filter)
      }
      receiverRegistered = true
    }
  }

  /**
   * Maps broadcasts to command strings; actions not listed in the when branch are ignored.
   */
  private val actionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      val action = intent?.action ?: return
      when (action) {
        ACTION_PREV   -> emitCommand("prev")
        ACTION_TOGGLE -> emitCommand("toggle")
        ACTION_NEXT   -> emitCommand("next")
        "ir.symelio.mobile.LIKE" -> emitCommand("like")
        AudioManager.ACTION_AUDIO_BECOMING_NOISY -> emitCommand("pause")
        Intent.ACTION_SCREEN_OFF -> emitCommand("screenOff")
        Intent.ACTION_SCREEN_ON  -> emitCommand("screenOn")
      }
    }
  }

  /**
   * Every remote command reaches JS as a string on the single "jamioRemoteCommand" event, whatever
   * thread it came from.
   */
  private fun emitCommand(cmd: String) {
    // Failures are logged instead of propagating to the calling thread.
    val doEmit = Runnable {
      try {
        // With no active React instance the command is logged and dropped, not queued.
        if (!reactCtx.hasActiveReactInstance()) {
          Log.w("JamioMedia", "remote ${cmd} dropped: no active React instance")
          return@Runnable
        }
        reactCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("jamioRemoteCommand", cmd)
        Log.d("JamioMedia", "remote ${cmd} → JS")
      } catch (t: Throwable) {
        Log.w("JamioMedia", "remote ${cmd} failed: ${t.message}")
      }
    }
    // Emit on the native modules queue thread; fall back to emitting inline if
    // queueing fails.
    try {
      reactCtx.runOnNativeModulesQueueThread(doEmit)
    } catch (t: Throwable) {
      Log.w("JamioMedia", "remote ${cmd} queue failed, emitting inline: ${t.message}")
      doEmit.run()
    }
  }

  // ───────────────────────────── Audio route ─────────────────────────────
  @ReactMethod
  fun getAudioRoute(promise: Promise) {
    try {
      promise.resolve(detectAudioRouteMap())
    } catch (t: Throwable) {
      promise.resolve(null)
    }
  }

  /**
   * The route starts as speaker. A wired device sets it but scanning continues, so a Bluetooth
   * output later in the list overrides it, while the first Bluetooth output stops the scan.
   * Example: [wired, A2DP] gives bluetooth, and so does [A2DP, wired].
   */
  private fun detectAudioRouteMap(): WritableMap {
    val m = Arguments.createMap()
    var route = "speaker"
    var name = "اسپیکر گوشی"
    var isCarLikely = false
    val am = reactCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

    for (d in devices) {
      when (d.type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_AUX_LINE,
        AudioDeviceInfo.TYPE_USB_HEADSET -> {
          route = "wired"; name = "کابل AUX / هدفون"
        }
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> {
          name = (d.productName?.toString()?.trim()).orEmpty()
            .ifEmpty { "بلوتوث" }
          val low = name.lowercase()
          // Substring check on the lowercased product name. Example: "My Car Kit" contains "car",
          // so isCarLikely is true.
          if (low.contains("car") || low.contains("auto") || low.contains("sync")
            || low.contains("uconnect") || low.contains("mbux") || low.contains("bmw")
            || low.contains("audi") || low.contains("kia") || low.contains("hyundai")
            || low.contains("toyota") || low.contains("mazda") || low.contains("handsfree")
            || low.contains("bt-")) {
            isCarLikely = true
          }
          route = "bluetooth"
          // The first Bluetooth output ends the scan.
          break
        }
      }
    }
    m.putString("route", route)
    m.putString("name", name)
    m.putBoolean("isCarLikely", isCarLikely)
    return m
  }

  /**
   * Invoked from the device callback on the main thread and skipped when React has no active
   * instance.
   */
  private fun emitAudioRoute() {
    if (!reactCtx.hasActiveReactInstance()) return
    reactCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("jamioAudioRoute", detectAudioRouteMap())
  }

  // ───────────────────────────── Network type ─────────────────────────────
  @ReactMethod
  fun getConnectionType(promise: Promise) {
    try {
      promise.resolve(detectConnectionType())
    } catch (t: Throwable) {
      promise.resolve("other")
    }
  }

  /**
   * Returns "none" without an active network and "other" when its capabilities are unavailable.
   * Wi-Fi is checked before cellular, so a network reporting both counts as wifi.
   */
  private fun detectConnectionType(): String {
    return try {
      val cm = reactCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val net = cm.activeNetwork ?: return "none"
      val caps = cm.getNetworkCapabilities(net) ?: return "other"
      when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)      -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)  -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)  -> "ethernet"
        else                                                       -> "other"
      }
    } catch (t: Throwable) {
      "other"
    }
  }

  private fun emitConnection() {
    if (!reactCtx.hasActiveReactInstance()) return
    val m = Arguments.createMap().apply { putString("type", detectConnectionType()) }
    reactCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("jamioConnection", m)
  }

  // ───────────────────────────── Audio effects (EQ / BassBoost / Reverb) ─────────────────────────────

  @ReactMethod
  fun setEqualizerPreset(preset: String) {
    try {
      // Created lazily on the first call and reused afterwards.
      val eq = equalizer ?: Equalizer(0, 0).also { equalizer = it }
      // Enabled for every preset except "flat"; unknown names get the all-zero curve but stay
      // enabled.
      eq.enabled = preset != "flat"
      val bands = eq.numberOfBands.toInt()
      if (bands <= 0) return
      val range = eq.bandLevelRange
      val minL = range[0].toInt()
      val maxL = range[1].toInt()
      // Band offsets as a fraction of the hardware's band-level range, values in [-1.0, 1.0].
      val curve = when (preset) {
        "pop"     -> floatArrayOf(-0.15f, 0.35f, 0.55f, 0.40f,-0.10f)
        "bass"    -> floatArrayOf( 0.85f, 0.55f, 0.0f, -0.15f, 0.10f)
        "vocal"   -> floatArrayOf(-0.30f,-0.10f, 0.65f, 0.55f, 0.20f)
        "classic" -> floatArrayOf( 0.45f, 0.25f,-0.10f, 0.30f, 0.50f)
        else      -> floatArrayOf( 0.0f,  0.0f,  0.0f,  0.0f,  0.0f)
      }
      // The curve has five entries, and bands beyond five reuse the last. Positive values scale
      // maxL and negative ones scale minL. Example: range [-1500, 1500], "bass" band 0 at 0.85
      // gives 1275; "pop" band 0 at -0.15 gives -225.
      for (i in 0 until bands) {
        val f = curve[i.coerceAtMost(curve.lastIndex)]
        val mag = kotlin.math.abs(f)
        val target = if (f >= 0f) (maxL * mag).toInt() else (minL * mag).toInt()
        val clamped = target.coerceIn(minL, maxL).toShort()
        eq.setBandLevel(i.toShort(), clamped)
      }
    } catch (t: Throwable) {
      // Effect creation or configuration can fail; ignore.
    }
  }

  /**
   * Apply a custom equalizer curve. `bandsArray` is a plain JS array of floats in the
   * range `[-1.0, 1.0]`; `0` means flat (no boost/cut at that band). Bands without an
   * entry are set flat; entries beyond the hardware's band count are ignored.
   */
  @ReactMethod
  fun setEqualizerBands(bandsArray: ReadableArray) {
    // Shares the same lazily created Equalizer as setEqualizerPreset, so the later call wins.
    try {
      val eq = equalizer ?: Equalizer(0, 0).also { equalizer = it }
      val bands = eq.numberOfBands.toInt()
      if (bands <= 0) return
      val range = eq.bandLevelRange
      val minL = range[0].toInt()
      val maxL = range[1].toInt()
      val uiCount = bandsArray.size()
      var anyBoost = false
      for (i in 0 until bands) {
        val raw =
          if (i < uiCount) bandsArray.getDouble(i).toFloat().coerceIn(-1f, 1f)
          else 0f
        if (kotlin.math.abs(raw) > 0.01f) anyBoost = true
        // A negative value scales the magnitude of minL and keeps its sign. Example: raw -0.5 with
        // minL -1500 gives -0.5 * -1 * -1500 = -750.
        val target =
          if (raw >= 0f) (raw * maxL.toFloat()).toInt()
          else (raw * -1f * minL.toFloat()).toInt()
        eq.setBandLevel(i.toShort(), target.coerceIn(minL, maxL).toShort())
      }
      // Only enable the hardware EQ when some band differs from flat.
      eq.enabled = anyBoost
    } catch (t: Throwable) {
    }
  }

  @ReactMethod
  fun setBassBoost(strength: Int) {
    try {
      val bb = bassBoost ?: BassBoost(0, 0).also { bassBoost = it }
      // Strength is clamped to 0..1000, and zero disables the effect. The level is applied only
      // when the device reports strength support.
      val s = strength.coerceIn(0, 1000)
      bb.enabled = s > 0
      if (bb.strengthSupported) bb.setStrength(s.toShort())
    } catch (t: Throwable) {
    }
  }

  @ReactMethod
  fun setReverbPreset(preset: String) {
    try {
      // Unknown preset names map to PRESET_NONE, which also disables the effect.
      val rv = presetReverb ?: PresetReverb(0, 0).also { presetReverb = it }
      val code = when (preset) {
        "smallroom" -> PresetReverb.PRESET_SMALLROOM
        "mediumhall"-> PresetReverb.PRESET_MEDIUMHALL
        "largehall" -> PresetReverb.PRESET_LARGEHALL
        "plate"     -> PresetReverb.PRESET_PLATE
        else        -> PresetReverb.PRESET_NONE
      }
      rv.preset = code
      rv.enabled = code != PresetReverb.PRESET_NONE
    } catch (t: Throwable) {
    }
  }

  // ───────────────────────────── Voice search ─────────────────────────────
  /** Opens the system speech recognizer. Resolves with the top transcript, or '' if cancelled. */
  @ReactMethod
  fun startVoiceSearch(lang: String, promise: Promise) {
    // Without a current activity it resolves "" immediately instead of failing.
    val act = currentActivity ?: run {
      promise.resolve("")
      return
    }
    try {
      // Cancel any stale pending promise so JS doesn't hang forever.
      voicePromise?.resolve("")
      voicePromise = promise
      val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // "fa" selects fa-IR; any other value falls back to en-US.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (lang == "fa") "fa-IR" else "en-US")
        putExtra(
          RecognizerIntent.EXTRA_PROMPT,
          if (lang == "fa") "نام آهنگ یا خواننده را بگویید..." else "Say a song or artist..."
        )
      }
      act.startActivityForResult(intent, VOICE_REQ_CODE)
    } catch (t: Throwable) {
      // Cleared so onActivityResult ignores any late result for a launch that failed.
      voicePromise = null
      promise.resolve("")
    }
  }

  /** Toggles FLAG_KEEP_SCREEN_ON on the current activity's window. */
  @ReactMethod
  fun setKeepScreenOn(enabled: Boolean) {
    val act = currentActivity ?: return
    // Window flags must be changed on the UI thread, so the change is posted there.
    act.runOnUiThread {
      try {
        if (enabled) {
          act.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
          act.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
      } catch (t: Throwable) {
      }
    }
  }

  // ───────────────────────────── Audio focus ─────────────────────────────
  /** Requests media audio focus and forwards focus changes to JS as commands. */
  private fun requestFocus() {
    // From Android O, one AudioFocusRequest is built and reused across calls; before O, a new
    // listener is passed each time. The grant result is not checked, and any exception is
    // swallowed.
    try {
      val am = reactCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val req = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build()
          )
          .setOnAudioFocusChangeListener { change ->
            when (change) {
              AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> emitCommand("focusDuck")
              AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> emitCommand("focusLossTransient")
              AudioManager.AUDIOFOCUS_LOSS -> emitCommand("focusLoss")
              AudioManager.AUDIOFOCUS_GAIN -> emitCommand("focusGain")
            }
          }
          .build()
          .also { focusRequest = it }
        am.requestAudioFocus(req)
      } else {
        @Suppress("DEPRECATION")
        am.requestAudioFocus(AudioManager.OnAudioFocusChangeListener { change ->
          when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> emitCommand("focusDuck")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> emitCommand("focusLossTransient")
            AudioManager.AUDIOFOCUS_LOSS -> emitCommand("focusLoss")
            AudioManager.AUDIOFOCUS_GAIN -> emitCommand("focusGain")
          }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
      }
    } catch (_: Throwable) {}
  }

  /**
   * activeInstance is cleared only if it still points here, so a newer module is not disconnected.
   * The service stops before the session is released, and shutdownNow stops the decode thread.
   */
  override fun invalidate() {
    super.invalidate()
    if (activeInstance === this) activeInstance = null
    // Stop the playback service before releasing the MediaSession.
    JamioPlaybackService.stop(reactCtx)
    executor.shutdownNow()
    if (receiverRegistered) {
      try { reactCtx.unregisterReceiver(actionReceiver) } catch (_: Throwable) {}
      receiverRegistered = false
    }
    try { equalizer?.release() } catch (_: Throwable) {}
    equalizer = null
    try { bassBoost?.release() } catch (_: Throwable) {}
    bassBoost = null
    try { presetReverb?.release() } catch (_: Throwable) {}
    presetReverb = null
    val deviceCb = audioDeviceCallback
    if (deviceCb != null) {
      try {
        val am = reactCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.unregisterAudioDeviceCallback(deviceCb)
      } catch (_: Throwable) {}
    }
    audioDeviceCallback = null
    val netCb = networkCallback
    if (netCb != null) {
      try {
        val cm = reactCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(netCb)
      } catch (_: Throwable) {}
    }
    networkCallback = null
    mediaSession?.release()
    mediaSession = null
  }

  // ───────────────────────────── App version / updates ─────────────────────────────

  /** Returns the numeric versionCode of the installed APK, or `0` on any failure. */
  @ReactMethod
  fun getAppVersionCode(promise: Promise) {
    try {
      val pm = reactCtx.packageManager
      val info = pm.getPackageInfo(reactCtx.packageName, 0)
      // toInt keeps only the low 32 bits of longVersionCode, which hold versionCode; any major
      // part in the upper bits is dropped.
      val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode.toInt()
      } else {
        @Suppress("DEPRECATION") info.versionCode
      }
      promise.resolve(code)
    } catch (_: Throwable) {
      promise.resolve(0)
    }
  }

  /** Logs a message under the `JamioDebug` tag. */
  @ReactMethod
  fun debugLog(message: String) {
    Log.i("JamioDebug", message)
  }

  /**
   * Hands a downloaded APK (a `file://` URI or absolute path) to Android's package
   * installer via a FileProvider content URI.
   */
  @ReactMethod
  fun installApk(fileUriOrPath: String, promise: Promise) {
    try {
      val cleanPath = fileUriOrPath.removePrefix("file://")
      val apkFile = File(cleanPath)
      if (!apkFile.exists()) {
        promise.reject("ENOENT", "APK file not found")
        return
      }
      // The authority is the package name plus ".fileprovider"; getUriForFile throws if no such
      // provider covers this file, and that ends in the EINSTALL rejection.
      val apkUri = FileProvider.getUriForFile(
        reactCtx,
        "${reactCtx.packageName}.fileprovider",
        apkFile,
      )
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is required because the activity is started from the application context, not
        // an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactCtx.startActivity(intent)
      // Resolves true once the installer screen is launched, not when installation completes.
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("EINSTALL", t.message ?: "Failed to launch APK installer", t)
    }
  }
}
