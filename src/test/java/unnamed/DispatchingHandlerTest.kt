/*
 * Robolectric tests drive DispatchingHandler, built from an integer tag or an EventContext plus
 * one payload, through each of its entry points. They cover connection, position, activity and
 * extras updates on a SessionControllerImpl, player events, crop results, committed input content
 * and a set of one-step callbacks. The connected helper first applies a tag-24 ConnectionResult,
 * so every later update in a test meets a controller that is already connected. The notified
 * counter is bumped by the listener of every SessionController that owner creates, so within one
 * test it totals the notifications from all controllers built there.
 */
package unnamed

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipDescription
import android.content.Intent
import android.media.session.MediaSession
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContentInfo
import android.view.View
import android.view.inputmethod.InputContentInfo
import com.canhub.cropper.CropImageActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DispatchingHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private var notified = 0
    /**
     * Each call makes a new SessionController on the main looper, and its listener increments the
     * shared notified counter.
     */
    private fun owner() = SessionController(Handler(Looper.getMainLooper())) { notified++ }
    private val like = ActionButton(SessionAction(0, "like"), 0, 0)

    /**
     * Arguments are positional. The custom command set holds only like's command, and the two
     * integer sets {1, 2} and {2, 3} share only 2, which the first test expects as the intersected
     * commands. The player position starts at eventTime 100.
     */
    private fun result(prefs: List<ActionButton>, layout: List<ActionButton>, token: MediaSession.Token? = null) = ConnectionResult(
        object : RemoteSession { override fun asBinder() = Binder() }, null, CommandSet(setOf(like.command!!)),
        CommandSet(setOf(1, 2)), CommandSet(setOf(2, 3)), Bundle(), FrozenList(layout), FrozenList(prefs),
        FrozenList(listOf(like, ActionButton(SessionAction(3, "like"), 0, 0))), PlayerState(PlaybackPosition(100, 0)),
        token, 3, 4, Bundle()
    )

    /**
     * Applies the tag-24 connection result at once, so the returned controller is connected and
     * carries the token with uid 7.
     */
    private fun connected(prefs: List<ActionButton>, layout: List<ActionButton>) =
        SessionControllerImpl(app, owner(), ControllerToken(7, 1, 1, "pkg", null, null, null))
            .also { DispatchingHandler(24, result(prefs, layout)).applyStateUpdate(it) }

    @Test fun firstConnectionResultIsAppliedAndNotifiedOnceThenASecondReleases() {
        val owner = owner()
        // Pointing the callback's controller at the owner lets its result future complete with
        // that owner, which getNow checks below.
        owner.connectionCallback.controller = owner
        val state = SessionControllerImpl(app, owner, ControllerToken(7, 1, 1, "pkg", null, null, null))
        // A real MediaSession token is passed so that a platform controller gets built.
        DispatchingHandler(24, result(listOf(like), emptyList(), MediaSession(app, "t").sessionToken)).applyStateUpdate(state)
        assertEquals(setOf(2), state.intersectedCommands.items)
        assertEquals(listOf(like), state.resolvedPreferences)
        assertEquals(listOf(like), state.resolvedLayout)
        assertNotNull(state.platformController)
        assertEquals(7, state.connectedToken!!.impl.uid)
        assertEquals(4, state.connectedToken!!.impl.libraryVersion)
        assertTrue(owner.connectionNotified && owner.connectionCallback.accepted)
        assertSame(owner, owner.connectionCallback.result.getNow(null))
        assertFalse(owner.released)
        // A second connection result on an already connected controller is not applied; it
        // releases the owner instead.
        DispatchingHandler(24, result(emptyList(), emptyList())).applyStateUpdate(state)
        assertTrue(owner.released)
    }

    @Test fun positionAndActivityUpdatesApplyWhileConnected() {
        val state = connected(emptyList(), emptyList())
        // Tag 25 carries a position update, and 120 replaces the initial eventTime of 100.
        DispatchingHandler(25, PlaybackPosition(120, 0)).applyStateUpdate(state)
        assertEquals(120L, state.playerState.position.eventTime)
        // With a newer eventTime of 150 in place, the older 120 update is ignored.
        state.playerState = PlayerState(PlaybackPosition(150, 0))
        DispatchingHandler(25, PlaybackPosition(120, 0)).applyStateUpdate(state)
        assertEquals(150L, state.playerState.position.eventTime)
        // A nonzero pendingUpdates count blocks even the newer 160 update.
        state.pendingUpdates += 1
        DispatchingHandler(25, PlaybackPosition(160, 0)).applyStateUpdate(state)
        assertEquals(150L, state.playerState.position.eventTime)
        val activity = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // Tag 0 with a PendingIntent payload stores that same instance as the session activity.
        DispatchingHandler(0, activity).applyStateUpdate(state)
        assertSame(activity, state.sessionActivity)
    }

    @Test fun newExtrasNotifyOnlyWhenPreferencesChange() {
        // Builds extras with a single key that marks one slot as reserved; for example, reserve(1)
        // sets slotReserved1 to true.
        val reserve = { slot: Int -> Bundle().apply { putBoolean("slotReserved$slot", true) } }
        val state = connected(listOf(ActionButton(null, 2, 1)), emptyList())
        // These extras change the preference list, and the owner is notified exactly once.
        DispatchingHandler(0, reserve(1)).applyStateUpdate(state)
        assertEquals(1, notified)
        val layoutOnly = connected(listOf(ActionButton(null, 2, 0)), listOf(ActionButton(null, 2, 2)))
        // Here the layout ends up empty but no further notification is sent, so the count left by
        // the first controller stays at 1.
        DispatchingHandler(0, reserve(2)).applyStateUpdate(layoutOnly)
        assertTrue(layoutOnly.resolvedLayout.isEmpty())
        assertEquals(1, notified)
    }

    @Test fun playerEventsReachStatsAndObserver() {
        val stats = SessionStats()
        // A DecoderTally payload is added into the stats on every invoke: two calls with 2 and 30
        // give 4 dropped and 60 rendered frames.
        val tally = DispatchingHandler(EventContext(), DecoderTally(2, 30))
        tally.invoke(stats)
        tally.invoke(stats)
        assertEquals(4, stats.droppedFrames)
        assertEquals(60, stats.renderedFrames)
        // An event carrying a FormatRef sets currentFormat to that format's name.
        DispatchingHandler(EventContext(), LoadDetails(), FormatRef("opus"), null, false).invoke(stats)
        assertEquals("opus", stats.currentFormat)
        // A null target is not tolerated, and invoking with null throws NullPointerException.
        assertThrows(NullPointerException::class.java) { DispatchingHandler(EventContext(), Any(), 0L).invoke(null) }
        val seen = ArrayList<Any?>()
        val observer = object : PlayerObserver {
            override fun onPlaybackSettingsChanged(settings: PlaybackSettings) { seen += settings }
            override fun onInfo(info: Any?) { seen += info }
            override fun onCues(cues: CueSet) { seen += cues }
        }
        val settings = PlaybackSettings()
        val cues = CueSet()
        // Tags 11, 12 and 13 pick the observer callback. For tag 12 the observer receives the
        // EventHolder's source value rather than the holder itself, as the collected list shows.
        DispatchingHandler(11, settings).invoke(observer)
        DispatchingHandler(12, EventHolder(EventHolder.Source("info"))).invoke(observer)
        DispatchingHandler(13, cues).invoke(observer)
        assertEquals(listOf(settings, "info", cues), seen)
    }

    @Test fun cropResultLoadsThePickedOrFallbackUriElseCancels() {
        val picked = Uri.parse("file:///picked.png")
        val fallback = Uri.parse("file:///fallback.png")
        // Builds and fully sets up a CropImageActivity, then feeds the outcome through a
        // PickRequest that holds this activity and the optional fallback URI.
        fun crop(outcome: ActivityOutcome, fallbackUri: Uri?) = Robolectric.buildActivity(CropImageActivity::class.java).setup().get()
            .also { DispatchingHandler(0, PickRequest(SharedHolder(it), fallbackUri)).handleCropResult(outcome) }
        // A successful result with data uses the data URI and leaves the activity running.
        crop(ActivityOutcome(Activity.RESULT_OK, Intent().setData(picked)), fallback).let {
            assertEquals(picked, it.L)
            assertEquals(picked, it.N!!.imageUri)
            assertFalse(it.isFinishing)
        }
        // A successful result without data falls back to the fallback URI.
        assertEquals(fallback, crop(ActivityOutcome(Activity.RESULT_OK, null), fallback).L)
        // No data with no fallback, and a cancelled result even with data, both finish the
        // activity and leave L null.
        for (cancelled in listOf(crop(ActivityOutcome(Activity.RESULT_OK, null), null),
                crop(ActivityOutcome(Activity.RESULT_CANCELED, Intent().setData(picked)), fallback))) {
            assertTrue(cancelled.isFinishing)
            assertNull(cancelled.L)
        }
    }

    @Test fun committedContentIsDispatchedToTheView() {
        // The extras key under which the InputContentInfo is added to the forwarded payload.
        val key = "androidx.core.view.extra.INPUT_CONTENT_INFO"
        val uri = Uri.parse("content://media/1")
        val info = ContentInfoWrapper(ContentInfoImpl(InputContentInfo(uri, ClipDescription("img", arrayOf("image/png")), null)))
        val view = View(app)
        val handler = DispatchingHandler(0, ContentTarget(view))
        // With no receive-content listener on the view, the commit reports false.
        assertFalse(handler.commitInputContent(info, 1, null))
        val received = ArrayList<ContentInfo>()
        view.setOnReceiveContentListener(arrayOf("image/*")) { _, payload -> received += payload; null }
        val opts = Bundle().apply { putString("k", "v") }
        // Commits with flag 1 and flag 0 both succeed, but they pass their extras differently, as
        // checked below.
        assertTrue(handler.commitInputContent(info, 1, opts))
        assertTrue(handler.commitInputContent(info, 0, opts))
        assertEquals(uri, received[0].clip.getItemAt(0).uri)
        // For flag 1 the payload extras are a new bundle holding both the caller's k entry and the
        // InputContentInfo under key, while the caller's opts stays without key.
        assertTrue(received[0].extras!!.getParcelable(key, InputContentInfo::class.java) != null)
        assertEquals("v", received[0].extras!!.getString("k"))
        assertFalse(opts.containsKey(key))
        // For flag 0 the caller's bundle is forwarded as the very same object.
        assertSame(opts, received[1].extras)
        val link = Uri.parse("https://a.test/gif")
        val legacy = ContentInfoWrapper(ContentInfoImpl(InputContentInfo(uri, ClipDescription("img", arrayOf("image/png")), link)))
        val sdk = Build.VERSION.SDK_INT
        // Forcing SDK_INT to 30 takes the branch for older platform levels; on that branch a fresh
        // view without a listener still yields false.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            assertTrue(handler.commitInputContent(legacy, 0, opts))
            assertFalse(DispatchingHandler(0, ContentTarget(View(app))).commitInputContent(legacy, 0, opts))
        } finally {
            // Restores the real level even if an assertion fails, so other tests see the true
            // SDK_INT.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(uri, received[2].clip.getItemAt(0).uri)
        // On the older-level branch, the InputContentInfo link URI arrives as the payload's
        // linkUri.
        assertEquals(link, received[2].linkUri)
        assertEquals("v", received[2].extras!!.getString("k"))
    }

    @Test fun smallCallbacksDoTheirOneStep() {
        // Converting 500000 microseconds yields 9999, one below the 10000 given to FrameIndex.
        assertEquals(9999L, DispatchingHandler(0, FrameIndex(44100, 10000)).convertTimeUs(500000))
        // Each entry pairs its group index with the value at the same position of the int array,
        // so a gets 4 and b gets 3.
        val groups = DispatchingHandler(0, SelectionParams()).buildGroups(1, GroupArray("a", "b"), intArrayOf(4, 3))
        assertEquals(listOf(0 to 4, 1 to 3), groups.map { (it as TrackEntry).groupIndex to it.support })
        var flushed = 0
        val pending = PendingAction(true, BatchFlusher { flushed++ })
        val finisher = DispatchingHandler(0, DecoderHost({ true }, pending))
        // Two finishAndCheck calls both report true, yet the pending flush runs only once.
        assertTrue(finisher.finishAndCheck() && finisher.finishAndCheck())
        assertEquals(1, flushed)
        // A null check together with a false pending action gives false.
        assertFalse(DispatchingHandler(0, DecoderHost(null, PendingAction(false, null))).finishAndCheck())

        val events = ArrayList<String>()
        // A handler that wraps another handler around the sink serves as the visitor. A skipped
        // node is cut off together with its subtree, so b and its child c emit nothing.
        val visitor = DispatchingHandler(0, DispatchingHandler(0, EventSink { events += it.name }))
        fun node(name: String, skipped: Boolean, vararg children: TreeNode) = TreeNode(NodeEvent(name), skipped, children.toList())
        visitor.visitNode(node("a", false, node("b", true, node("c", false)), node("d", false, node("e", false))), VisitContext(visitor), 0)
        // Emission order is preorder: a, then d, then d's child e.
        assertEquals(listOf("a", "d", "e"), events)

        val bytes = ArrayList<ByteArray>()
        // Bytes pass straight through the relay to the receiver.
        DispatchingHandler(0, BytesRelay(BytesReceiver { bytes += it })).deliverBytes(byteArrayOf(1))
        assertEquals(1, bytes.single()[0].toInt())
        val written = ArrayList<Long>()
        val sample = SampleData()
        val output = SampleWriter { at, data -> if (data === sample) written += at }
        // The sample reaches the writer as the same object, at position 9.
        DispatchingHandler(0, StreamState(output)).writeSample(9, sample)
        assertEquals(listOf(9L), written)
        val uri = Uri.parse("https://a.test/x")
        // The filter is applied to the handler's URI, and its verdict is returned.
        assertTrue(DispatchingHandler(0, uri).apply(UriFilter { it.host == "a.test" }))
        // canScrollView returns whatever the Scrollable answers.
        assertFalse(DispatchingHandler(0, Scrollable { false }).canScrollView(View(app)))
        val progress = ArrayList<Long>()
        val relay = ProgressRelay(null)
        // With no listener set yet, this progress call is dropped without error, so only the later
        // 3 and 4 arrive.
        DispatchingHandler(0, relay).notifyProgress(1, 2, false)
        relay.listener = ProgressCallback { p, t, _ -> progress += listOf(p, t) }
        DispatchingHandler(0, relay).notifyProgress(3, 4, true)
        assertEquals(listOf(3L, 4L), progress)

        var calls = 0
        // LazyValue is called again on every invoke rather than cached, giving 1 and then 2.
        val getter = DispatchingHandler(0, LazyValue { ++calls })
        assertEquals(listOf(1, 2), listOf(getter.invoke(), getter.invoke()))
        // Tag 21 returns the stored payload whatever the arguments are.
        assertEquals("id", DispatchingHandler(21, "id").invoke(arrayOf<Any?>()))
        var ran = false
        // An Action payload runs, and the call returns Unit.
        assertSame(Unit, DispatchingHandler(0, Action { ran = true }).invoke(arrayOf<Any?>()))
        assertTrue(ran)
    }
}
