/*
 * Drives JamioMediaModule's device-facing calls against Robolectric shadows: audio output route,
 * network type, equalizer, bass boost and reverb, voice search, the screen-on flag, version code,
 * debug log and APK install. Each test launches the app first so that the React context and its
 * module exist. It then changes a shadowed system service and reads the outcome from a
 * RecordingPromise or from the events recorded on the context. Before an event is checked, the
 * test calls updateNowPlaying and only then triggers the change.
 */
package ir.symelio.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.RecognizerIntent
import android.view.WindowManager
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ModuleFeaturesTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Runs a promise-taking module method with a fresh RecordingPromise and returns it. Reading the
   * result right away relies on the method settling the promise before it returns.
   */
  private fun call(method: (RecordingPromise) -> Unit): RecordingPromise = RecordingPromise().also(method)

  /**
   * Builds an output device of the given AudioDeviceInfo type. The name is written by reflection
   * into the port's mName field, so the device reports that name.
   */
  private fun device(type: Int, name: String = ""): AudioDeviceInfo =
      AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { ReflectionHelpers.setField(it.port, "mName", name) }

  @Test
  fun audioRouteFollowsOutputDevices() {
    launchApp()
    val module = jamioModule()
    val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    // Reads the map that getAudioRoute resolved with, as a plain HashMap.
    fun route() = (call(module::getAudioRoute).resolved as WritableMap).toHashMap()
    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    assertEquals("speaker", route()["route"])
    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_WIRED_HEADSET)))
    assertEquals("wired", route()["route"])
    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Toyota Car Kit")))
    // A Bluetooth A2DP output gives the route, the device name and isCarLikely, which is expected
    // to be true for this car-kit name.
    assertEquals(mapOf("route" to "bluetooth", "name" to "Toyota Car Kit", "isCarLikely" to true), route())

    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    // updateNowPlaying comes before the device change so that the route event can be checked.
    // Idling the main looper delivers the device callback.
    module.updateNowPlaying("Song", "Singer", null, false)
    audio.addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), true)
    ShadowLooper.idleMainLooper()
    // Only the last jamioAudioRoute event is checked, because earlier ones may already be
    // recorded.
    assertEquals("wired", (emitted("jamioAudioRoute").last() as WritableMap).toHashMap()["route"])
  }

  @Test
  fun connectionTypeFollowsActiveNetwork() {
    launchApp()
    val module = jamioModule()
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Gives the active network capabilities that hold only the given transport, then reads
    // getConnectionType.
    fun typeWith(transport: Int): Any? {
      val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
      shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
      return call(module::getConnectionType).resolved
    }
    assertEquals("wifi", typeWith(NetworkCapabilities.TRANSPORT_WIFI))
    assertEquals("cellular", typeWith(NetworkCapabilities.TRANSPORT_CELLULAR))

    module.updateNowPlaying("Song", "Singer", null, false)
    // Calls onAvailable on every registered network callback, playing the system's part. Exactly
    // one jamioConnection event must follow, and it must carry the current cellular type.
    shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
    assertEquals(mapOf("type" to "cellular"), (emitted("jamioConnection").single() as WritableMap).toHashMap())

    // With no active network info, the type must be none.
    shadowOf(cm).setActiveNetworkInfo(null)
    assertEquals("none", call(module::getConnectionType).resolved)
  }

  @Test
  fun audioEffectsSetWhatThePresetsAndBandsAsk() {
    launchApp()
    val module = jamioModule()
    module.setEqualizerPreset("flat")
    // The private equalizer field is read after the first preset call, and the test relies on that
    // call having created it.
    val eq = ReflectionHelpers.getField<Equalizer>(module, "equalizer")
    // Writes the equalizer's level-range parameter directly, so the preset and band levels below
    // come out as the listed values.
    eq.setParameter(byteArrayOf(Equalizer.PARAM_LEVEL_RANGE.toByte(), 0, 0, 0), byteArrayOf(0x24, 0xfa.toByte(), 0xdc.toByte(), 0x05))
    // Gives the band levels as ints, one per band. The lists below have five entries, so five
    // bands are expected.
    fun levels() = (0 until eq.numberOfBands).map { eq.getBandLevel(it.toShort()).toInt() }
    module.setEqualizerPreset("bass")
    // The bass preset sets these levels and enables the equalizer. Flat zeroes them and disables
    // it.
    assertEquals(listOf(1275, 825, 0, -225, 150), levels())
    assertTrue(eq.enabled)
    module.setEqualizerPreset("flat")
    assertEquals(listOf(0, 0, 0, 0, 0), levels())
    assertFalse(eq.enabled)
    val bands = listOf(0.5, -1.0, 0.0, 0.0, 2.0)
    // Band gains are passed as a ReadableArray that supplies only size and getDouble.
    module.setEqualizerBands(object : ReadableArray {
      override fun size() = bands.size
      override fun getDouble(index: Int) = bands[index]
    })
    // As asserted, 0.5 gives 750 and -1.0 gives -1500, yet 2.0 gives 1500 rather than 3000, so
    // large gains are held at that level.
    assertEquals(listOf(750, -1500, 0, 0, 1500), levels())

    // A nonzero strength enables bass boost, and 0 disables it.
    module.setBassBoost(600)
    val bassBoost = ReflectionHelpers.getField<BassBoost>(module, "bassBoost")
    assertTrue(bassBoost.enabled)
    module.setBassBoost(0)
    assertFalse(bassBoost.enabled)

    // The name largehall must select PresetReverb.PRESET_LARGEHALL and turn reverb on.
    module.setReverbPreset("largehall")
    val reverb = ReflectionHelpers.getField<PresetReverb>(module, "presetReverb")
    assertEquals(PresetReverb.PRESET_LARGEHALL, reverb.preset)
    assertTrue(reverb.enabled)
  }

  @Test
  fun voiceSearchResolvesTheActivityResult() {
    val controller = launchApp()
    val activity = controller.get()
    val module = jamioModule()
    val heard = call { module.startVoiceSearch("fa", it) }
    // The module must start a recognizer activity for a result on the current activity. The code
    // fa becomes the fa-IR language extra.
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals("fa-IR", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    // An OK result with two candidates resolves with the first one.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
        Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("salam", "salaam")))
    assertEquals("salam", heard.resolved)

    val cancelled = call { module.startVoiceSearch("en", it) }
    // A cancelled result resolves with an empty string rather than rejecting.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals("", cancelled.resolved)

    // Once the activity is destroyed, a new search resolves empty at once.
    controller.pause().stop().destroy()
    assertEquals("", call { module.startVoiceSearch("fa", it) }.resolved)
  }

  @Test
  fun screenVersionLogAndApkInstall() {
    val activity = launchApp().get()
    val module = jamioModule()
    // True when FLAG_KEEP_SCREEN_ON is set on the activity's window.
    fun keptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    module.setKeepScreenOn(true)
    assertTrue(keptOn())
    module.setKeepScreenOn(false)
    assertFalse(keptOn())

    assertEquals(7, call(module::getAppVersionCode).resolved)

    module.debugLog("hello")
    // Each debugLog call writes one entry under the JamioDebug tag.
    assertEquals("hello", ShadowLog.getLogsForTag("JamioDebug").single().msg)

    val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
    // A file URL to an existing file resolves true and starts a view intent.
    assertEquals(true, call { module.installApk("file://${apk.path}", it) }.resolved)
    val install = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    // The file in cacheDir must be exposed through the app's file provider as a content URI under
    // its cache path. The intent must also grant read permission.
    assertEquals("content://ir.symelio.mobile.fileprovider/cache/update.apk", install.data.toString())
    assertEquals("application/vnd.android.package-archive", install.type)
    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // A path to a missing file rejects with the code ENOENT.
    assertEquals("ENOENT", call { module.installApk("/missing.apk", it) }.rejectedCode)
  }
}
