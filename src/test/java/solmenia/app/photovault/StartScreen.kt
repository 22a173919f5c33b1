/*
 * Lets the screen settle over simulated frames, then draws its decor view into an ARGB bitmap, so
 * the saved image shows the prices the store answered.
 */
package solmenia.app.photovault

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import solmenia.app.photovault.activity.UpgradePremiumOptionsActivity
import java.io.File
import java.time.Duration

/** Starts the app on the upgrade screen, with the Play billing stand-in as the store, and saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        // While paused, the choreographer sends frames only as the looper clock advances, so the
        // loop below decides how many layout passes run.
        ShadowChoreographer.setPaused(true)
        val root = Robolectric.buildActivity(UpgradePremiumOptionsActivity::class.java).setup().get().window.decorView
        // Twenty frames of 16 ms advance 320 ms, running PlayBillingStandIn's posted answers and
        // the layout passes they trigger.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 is ignored; the path is relative to the working
        // directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
