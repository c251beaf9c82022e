/*
 * Boots the app once under Robolectric with native graphics, so the first screen can be inspected
 * without a device. The test starts a local OpenAPI server object and points the app at it through
 * the ima.openapi.base system property. It installs the device shadows, runs the androidx startup
 * provider, builds MainActivity and drains the main looper. It then prints every visible,
 * non-blank text and renders the decor view into a PNG. The keystore shadow is installed once for
 * the class, before the test method runs.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.ixririo.imaquickrecord.ui.MainActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreStub
import stubs.AudioDeviceStub
import stubs.ImaOpenApiStub
import stubs.MediaProjectionStub
import stubs.PlaybackCaptureStub
import stubs.TileAddRequestStub
import stubs.TileHostStub
import java.io.File

/**
 * The host's part of starting the app under Robolectric: the device and OpenAPI stand-ins, the
 * manifest's providers, then MainActivity from the manifest. Prints the screen's texts and writes
 * target/start-screen.png. Run with `mvn test -Dtest=AppStart` (README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioDeviceStub::class, TileHostStub::class, TileAddRequestStub::class, PlaybackCaptureStub::class, MediaProjectionStub::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // The client id and key can be overridden with -Dima.clientId and -Dima.apiKey. The map
        // gives the knowledge bases the server knows, keyed by id.
        val api = ImaOpenApiStub(
            System.getProperty("ima.clientId", "start-client-id"),
            System.getProperty("ima.apiKey", "ima_sk_start_api_key_000001"),
            mapOf("kb_1" to "录音知识库"),
        )
        // This is set before the startup provider and the activity run, so any code that reads the
        // property during startup already sees the server's address.
        System.setProperty("ima.openapi.base", api.base)
        println("IMA OpenAPI stand-in at ${api.base}")
        AudioDeviceStub.install()
        PlaybackCaptureStub.install()
        TileAddRequestStub.install()
        // Creates the androidx startup provider under the manifest's authority, which runs its
        // initializers before the activity is built.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixririo.imaquickrecord.androidx-startup")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() carries the activity to resumed. Idling the main looper then runs posted work,
        // so the printed texts and the drawing show the settled screen.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        texts(root).forEach { println(it) }
        // The bitmap takes the laid-out size of the decor view. NATIVE graphics mode is what makes
        // draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        api.stop()
    }

    /**
     * Walks the view tree depth first in child order. A view that is not VISIBLE hides its whole
     * subtree. Only TextViews and their subclasses, such as buttons, give text, and blank texts
     * are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        /**
         * Static and run once per class, so the keystore shadow is in place before the test method
         * builds any of the app's objects.
         */
        @BeforeClass
        @JvmStatic
        fun installKeystore() = AndroidKeyStoreStub.install()
    }
}
