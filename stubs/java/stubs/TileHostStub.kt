// Stand-in for the system UI that hosts Quick Settings tiles, which Robolectric lacks: on API 34+
// TileService.startActivityAndCollapse(PendingIntent) asks the host to start the activity; here
// the PendingIntent is sent directly. TileAddRequestStub answers StatusBarManager's add-tile prompt
// as the system UI does when the user accepts: added the first time, already added after that.
package stubs

import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowTileService
import java.util.concurrent.Executor
import java.util.function.Consumer

@Implements(TileService::class)
class TileHostStub : ShadowTileService() {
    @Implementation(minSdk = 34)
    fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}

@Implements(StatusBarManager::class)
class TileAddRequestStub : ShadowStatusBarManager() {
    @Implementation(minSdk = 33)
    fun requestAddTileService(
        tile: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>,
    ) {
        val result = if (added.add(tile)) StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
        else StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
        executor.execute { callback.accept(result) }
    }

    companion object {
        /** The tiles the user has added to Quick Settings. */
        private val added = mutableSetOf<ComponentName>()

        /** A new device's system UI, with no tile added yet. */
        fun install() = added.clear()
    }
}
