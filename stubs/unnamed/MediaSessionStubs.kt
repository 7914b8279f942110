// Stand-in for the media session library's controller side: the controller state that connection results,
// position updates, activity changes and new session extras are applied to, and the values they carry.
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import java.util.concurrent.CompletableFuture

fun interface ControllerTask { fun applyStateUpdate(state: SessionControllerImpl) }

/** The session's binder interface. */
interface RemoteSession : IInterface

fun interface ControllerListener { fun onPreferencesChanged() }

/** Code 0 is a custom action named by actionKey. */
data class SessionAction(@JvmField val code: Int, @JvmField val actionKey: String)

/** Runs its session action, or the player command when it has none; slot 1 is back, 2 forward, 0 overflow. */
data class ActionButton(@JvmField val command: SessionAction?, @JvmField val playerCommand: Int, @JvmField val slot: Int)

/** Session actions and player command codes. */
class CommandSet(@JvmField val items: Set<Any>)

class PlaybackPosition(@JvmField val eventTime: Long, @JvmField val periodIndex: Int)

class PlayerState(@JvmField val position: PlaybackPosition) {
    fun withPosition(position: PlaybackPosition) = PlayerState(position)
}

object PositionUtil {
    @JvmStatic fun isSamePeriod(a: PlaybackPosition, b: PlaybackPosition) = a.periodIndex == b.periodIndex
}

class TokenData(
    @JvmField val uid: Int, @JvmField val libraryVersion: Int, @JvmField val interfaceVersion: Int,
    @JvmField val packageName: String, @JvmField val binder: RemoteSession?, @JvmField val extras: Bundle?,
    @JvmField val platformToken: MediaSession.Token?
)

class ControllerToken(@JvmField val impl: TokenData) {
    constructor(
        uid: Int, libraryVersion: Int, interfaceVersion: Int, packageName: String, binder: RemoteSession?,
        extras: Bundle?, platformToken: MediaSession.Token?
    ) : this(TokenData(uid, libraryVersion, interfaceVersion, packageName, binder, extras, platformToken))
}

class ConnectionResult(
    @JvmField val sessionBinder: RemoteSession, @JvmField val sessionActivity: PendingIntent?,
    @JvmField val availableCommands: CommandSet, @JvmField val commandsFromSession: CommandSet,
    @JvmField val commandsFromPlayer: CommandSet, @JvmField val sessionExtras: Bundle,
    @JvmField val layoutButtons: FrozenList<ActionButton>, @JvmField val preferenceButtons: FrozenList<ActionButton>,
    @JvmField val itemButtons: FrozenList<ActionButton>, @JvmField val playerState: PlayerState,
    @JvmField val platformToken: MediaSession.Token?, @JvmField val interfaceVersion: Int,
    @JvmField val libraryVersion: Int, @JvmField val tokenExtras: Bundle
)

/** Completes `result` with the controller once the connection is accepted. */
class ConnectionWaiter {
    @JvmField var accepted = false
    @JvmField var controller: SessionController? = null
    @JvmField val result = CompletableFuture<SessionController>()
    fun deliver(controller: SessionController) { result.complete(controller) }
}

class SessionController(@JvmField val applicationHandler: Handler, @JvmField val controllerListener: ControllerListener) {
    @JvmField var connectionNotified = false
    @JvmField val connectionCallback = ConnectionWaiter()
    @JvmField var released = false
    fun release() {
        released = true
        applicationHandler.removeCallbacksAndMessages(null)
    }
}

class SessionControllerImpl(@JvmField val context: Context, @JvmField val owner: SessionController, @JvmField val token: ControllerToken) {
    @JvmField var sessionBinder: RemoteSession? = null
    @JvmField var sessionActivity: PendingIntent? = null
    lateinit var availableCommands: CommandSet
    lateinit var commandsFromSession: CommandSet
    lateinit var commandsFromPlayer: CommandSet
    lateinit var intersectedCommands: CommandSet
    lateinit var layoutButtons: FrozenList<ActionButton>
    lateinit var preferenceButtons: FrozenList<ActionButton>
    lateinit var resolvedPreferences: FrozenArrayList<ActionButton>
    lateinit var resolvedLayout: FrozenArrayList<ActionButton>
    lateinit var playerState: PlayerState
    lateinit var sessionExtras: Bundle
    @JvmField var platformController: MediaController? = null
    @JvmField var connectedToken: ControllerToken? = null
    @JvmField val pendingUpdates = HashSet<Int>()
    @JvmField val deathRecipient = IBinder.DeathRecipient { owner.release() }

    fun isConnected() = connectedToken != null

    companion object {
        @JvmStatic fun intersectCommands(a: CommandSet, b: CommandSet) = CommandSet(a.items intersect b.items)

        private fun runnable(b: ActionButton, available: CommandSet, player: CommandSet) =
            if (b.command != null) b.command in available.items else b.playerCommand in player.items

        // Session extras reserve slot n with the boolean "slotReserved<n>".
        private fun reserved(b: ActionButton, extras: Bundle) = b.slot != 0 && extras.getBoolean("slotReserved${b.slot}")

        /** The runnable preferences (the layout when there are none); a button in a reserved slot moves to the overflow. */
        @JvmStatic fun resolvePreferences(
            preferences: FrozenList<ActionButton>, layout: FrozenList<ActionButton>, available: CommandSet,
            player: CommandSet, extras: Bundle
        ) = FrozenArrayList(preferences.ifEmpty { layout }.filter { runnable(it, available, player) }
            .map { if (reserved(it, extras)) it.copy(slot = 0) else it })

        /** The runnable layout (the resolved preferences when there is none), without buttons in reserved slots. */
        @JvmStatic fun resolveLayout(
            preferences: FrozenArrayList<ActionButton>, layout: FrozenList<ActionButton>, extras: Bundle,
            available: CommandSet, player: CommandSet
        ) = FrozenArrayList(layout.ifEmpty { preferences }.filter { runnable(it, available, player) && !reserved(it, extras) })
    }
}
