// Stand-in for the media player library's small pieces used by DispatchingHandler: analytics counters and
// listener events, track-group entries, sample-time mapping, decoder finishing and sample output.
package unnamed

fun interface ListenerEvent { fun invoke(listener: Any?) }

class DecoderTally(@JvmField val droppedFrames: Int, @JvmField val renderedFrames: Int)

class SessionStats {
    @JvmField var droppedFrames = 0
    @JvmField var renderedFrames = 0
    @JvmField var currentFormat: Any? = null
}

class FormatRef(@JvmField val format: Any?)

class EventContext

class LoadDetails

class PlaybackSettings

class EventHolder(@JvmField val source: Source) {
    class Source(@JvmField val info: Any?)
}

class CueSet

interface PlayerObserver {
    fun onPlaybackSettingsChanged(settings: PlaybackSettings) {}
    fun onInfo(info: Any?) {}
    fun onCues(cues: CueSet) {}
}

fun interface TimeMapper { fun convertTimeUs(timeUs: Long): Long }

class FrameIndex(@JvmField val sampleRate: Int, @JvmField val totalSamples: Long)

fun interface TrackEntryFactory {
    fun buildGroups(trackType: Int, groups: GroupArray, formatSupport: IntArray): FrozenArrayList<TrackEntry>
}

class GroupArray(vararg groups: Any) {
    @JvmField val length = groups.size
}

class SelectionParams

class TrackEntry(
    @JvmField val trackType: Int, @JvmField val groups: GroupArray, @JvmField val groupIndex: Int,
    @JvmField val params: SelectionParams, @JvmField val support: Int
)

fun interface FinishCheck { fun finishAndCheck(): Boolean }

fun interface BatchFlusher { fun flush() }

class PendingAction(@JvmField var pending: Boolean, @JvmField val target: Any?)

class DecoderHost(@JvmField val finishCheck: FinishCheck?, @JvmField val pendingAction: PendingAction)

fun interface SampleWriter { fun writeSample(positionUs: Long, data: SampleData) }

class SampleData

class StreamState(@JvmField vararg val outputs: SampleWriter)

object SampleUtil {
    /** Hands the sample at positionUs to every output. */
    @JvmStatic fun write(positionUs: Long, data: SampleData, outputs: Array<out SampleWriter>) {
        for (output in outputs) output.writeSample(positionUs, data)
    }
}
