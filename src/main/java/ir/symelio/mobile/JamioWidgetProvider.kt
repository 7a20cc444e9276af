/*
 * Drives the home-screen playback widget. updateNowPlaying saves the title, artist and play state
 * in SharedPreferences and keeps the scaled artwork in a static field. refreshWidgets then
 * rebuilds one RemoteViews for each placed widget from those values. Button taps come back as
 * broadcasts carrying this provider's own actions, which onReceive turns into JamioMediaModule
 * commands. The artwork lives only in memory, so a fresh process shows the placeholder image while
 * the saved text persists.
 */
package ir.symelio.mobile

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import app.R

class JamioWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    refreshWidgets(context)
  }

  override fun onReceive(context: Context, intent: Intent) {
    // super runs first so standard widget broadcasts still reach onUpdate; actions not listed
    // below are ignored.
    super.onReceive(context, intent)
    when (intent.action) {
      ACTION_TOGGLE -> JamioMediaModule.sendCommand("toggle")
      ACTION_NEXT -> JamioMediaModule.sendCommand("next")
      ACTION_PREV -> JamioMediaModule.sendCommand("prev")
    }
  }

  companion object {
    const val ACTION_TOGGLE = "ir.symelio.mobile.WIDGET_TOGGLE"
    const val ACTION_NEXT = "ir.symelio.mobile.WIDGET_NEXT"
    const val ACTION_PREV = "ir.symelio.mobile.WIDGET_PREV"
    @Volatile private var artwork: Bitmap? = null

    fun updateNowPlaying(context: Context, title: String, artist: String, playing: Boolean, bitmap: Bitmap? = null) {
      // A null bitmap leaves the previous artwork in place rather than clearing it.
      if (bitmap != null) {
        // Falls back to the original bitmap when scaling fails.
        artwork = try { Bitmap.createScaledBitmap(bitmap, 128, 128, true) } catch (_: Throwable) { bitmap }
      }
      // apply writes to disk later but updates the in-memory preferences at once, so
      // refreshWidgets below already reads the new values.
      context.getSharedPreferences("jamio_widget_prefs", Context.MODE_PRIVATE)
        .edit()
        .putString("title", title)
        .putString("artist", artist)
        .putBoolean("isPlaying", playing)
        .apply()
      refreshWidgets(context)
    }

    fun refreshWidgets(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, JamioWidgetProvider::class.java))
      // No views are built when no widget is placed.
      if (ids.isEmpty()) return
      val prefs = context.getSharedPreferences("jamio_widget_prefs", Context.MODE_PRIVATE)
      // The fallback texts cover a first run, before any updateNowPlaying call has saved values.
      val title = prefs.getString("title", "جامیو موزیک") ?: "جامیو موزیک"
      val artist = prefs.getString("artist", "برای پخش لمس کنید") ?: "برای پخش لمس کنید"
      val playing = prefs.getBoolean("isPlaying", false)
      ids.forEach { id ->
        val views = RemoteViews(context.packageName, R.layout.jamio_widget)
        val currentArtwork = artwork
        if (currentArtwork != null) views.setImageViewBitmap(R.id.artwork, currentArtwork) else views.setImageViewResource(R.id.artwork, R.drawable.jamio_placeholder)
        views.setTextViewText(R.id.title, title)
        // While playing, the artist line gets a play-mark prefix, so artist "A" shows as "▶ A",
        // and the toggle switches to the pause icon.
        views.setTextViewText(R.id.artist, if (playing) "▶ $artist" else artist)
        views.setImageViewResource(R.id.toggle, if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // If the package has no launch intent, the open area gets no click action.
        if (launch != null) {
          val open = PendingIntent.getActivity(context, 10, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
          views.setOnClickPendingIntent(R.id.open, open)
        }
        // Each button has its own request code and action string, so the three PendingIntents stay
        // distinct and FLAG_UPDATE_CURRENT only refreshes each one in place.
        views.setOnClickPendingIntent(R.id.prev, createActionIntent(context, ACTION_PREV, 11))
        views.setOnClickPendingIntent(R.id.toggle, createActionIntent(context, ACTION_TOGGLE, 12))
        views.setOnClickPendingIntent(R.id.next, createActionIntent(context, ACTION_NEXT, 13))
        manager.updateAppWidget(id, views)
      }
    }

    private fun createActionIntent(context: Context, action: String, requestCode: Int): PendingIntent {
      // The explicit component routes the broadcast to this provider's onReceive, whatever else
      // listens for the action.
      val intent = Intent(context, JamioWidgetProvider::class.java).apply { this.action = action }
      return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
  }
}
