// Stand-in for the system UI that hosts Quick Settings tiles, which Robolectric lacks: on API 34+
// TileService.startActivityAndCollapse(PendingIntent) asks the host to start the activity; here
// the PendingIntent is sent directly.
package stubs

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class TileHostStub : ShadowTileService() {
    @Implementation(minSdk = 34)
    fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
