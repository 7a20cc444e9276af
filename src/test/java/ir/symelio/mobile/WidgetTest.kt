/*
 * Places a JamioWidgetProvider widget in Robolectric's AppWidgetManager and checks its idle text
 * and artwork. It then checks that the widget updates after updateNowPlaying. Its prev, toggle and
 * next buttons must reach JS as jamioRemoteCommand events, and open must start MainActivity.
 */
package ir.symelio.mobile

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun placedWidgetShowsNowPlayingAndItsButtonsReachJs() {
    // A fresh process has no artwork in memory.
    JamioWidgetProvider::class.java.getDeclaredField("artwork").apply { isAccessible = true }.set(null, null)
    launchApp()
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val id = widgets.createWidget(JamioWidgetProvider::class.java, R.layout.jamio_widget)
    // Each call renders the widget's current views anew, so later reads see updates.
    fun view(viewId: Int): View = widgets.getViewFor(id).findViewById(viewId)!!
    fun text(viewId: Int) = (view(viewId) as TextView).text.toString()
    // Gives the resource id that the ImageView's drawable was created from.
    fun image(viewId: Int) = shadowOf((view(viewId) as ImageView).drawable).createdFromResId

    // Before any playback, the widget shows the default title and prompt strings and the
    // placeholder artwork.
    assertEquals("جامیو موزیک", text(R.id.title))
    assertEquals("برای پخش لمس کنید", text(R.id.artist))
    assertEquals(R.drawable.jamio_placeholder, image(R.id.artwork))

    jamioModule().updateNowPlaying("Song", "Singer", null, true)
    assertEquals("Song", text(R.id.title))
    // While playing, the artist line is prefixed with a play mark and the toggle shows the pause
    // icon.
    assertEquals("▶ Singer", text(R.id.artist))
    assertEquals(android.R.drawable.ic_media_pause, image(R.id.toggle))

    listOf(R.id.prev, R.id.toggle, R.id.next).forEach { view(it).performClick() }
    ShadowLooper.idleMainLooper()
    assertEquals(listOf("prev", "toggle", "next"), emitted("jamioRemoteCommand"))

    view(R.id.open).performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
  }
}
