// Stand-in for the media library's subtitle parsing pieces used by the DVB parser (kind 1 of
// DvbSubtitleDecoder): parser contract, cue output, bit/byte readers and the DVB segment records.
package unnamed

import android.graphics.Bitmap
import android.util.SparseArray

interface SubtitleParser {
    fun parse(data: ByteArray, offset: Int, length: Int, options: OutputOptions, output: CueSink)
    fun reset()
    fun replacementBehavior(): Int
}

class OutputOptions

fun interface CueSink {
    fun accept(cues: TimedCues)
}

class TimedCues(startUs: Long, durationUs: Long, val cues: List<SubtitleCue>)

class SubtitleCue(
    text: CharSequence?, textAlignment: Any?, multiRowAlignment: Any?, val bitmap: Bitmap?,
    val line: Float, lineType: Int, lineAnchor: Int, val position: Float, positionAnchor: Int,
    textSizeType: Int, textSize: Float, size: Float, bitmapHeight: Float,
    windowColorSet: Boolean, windowColor: Int, verticalType: Int, shearDegrees: Float,
    zIndex: Int
)

/** Big-endian bit reader over `data` up to the byte index `limit`. */
class BitReader(private val data: ByteArray, private val limit: Int) {
    private var byteOffset = 0
    private var bitOffset = 0

    fun bitsLeft(): Int = (limit - byteOffset) * 8 - bitOffset

    fun bytePosition(): Int = byteOffset

    fun setPosition(position: Int) {
        byteOffset = position
        bitOffset = 0
    }

    fun skipBits(count: Int) {
        val bits = bitOffset + count
        byteOffset += bits / 8
        bitOffset = bits % 8
    }

    /**
     * Skips even when the reader is mid-byte, whereas ParsableBitArray.skipBytes requires a bit
     * offset of 0.
     */
    fun skipBytes(count: Int) {
        byteOffset += count
    }

    fun readBit(): Boolean = readBits(1) == 1

    fun readBits(count: Int): Int {
        var value = 0
        repeat(count) {
            // No offset is checked against limit here, so only a read past the end of data fails,
            // whereas ParsableBitArray checks the offset against its byte limit after each read or
            // skip.
            val bit = (data[byteOffset].toInt() shr (7 - bitOffset)) and 1
            value = (value shl 1) or bit
            skipBits(1)
        }
        return value
    }

    fun byteAlign() {
        if (bitOffset != 0) skipBits(8 - bitOffset)
    }

    fun readBytes(buffer: ByteArray, length: Int) {
        // Aligns silently, whereas ParsableBitArray.readBytes requires the reader to be
        // byte-aligned already.
        byteAlign()
        System.arraycopy(data, byteOffset, buffer, 0, length)
        byteOffset += length
    }
}

/** Reads big-endian values from the start of a byte array. */
class ParsableBytes(private val data: ByteArray) {
    private var position = 0

    fun readUnsignedShort(): Int {
        val value = ((data[position].toInt() and 0xFF) shl 8) or (data[position + 1].toInt() and 0xFF)
        position += 2
        return value
    }
}

object MediaUtil {
    @JvmField val EMPTY_BYTES = ByteArray(0)
    @JvmStatic fun clamp(value: Int, min: Int, max: Int): Int = Math.max(min, Math.min(value, max))
}

class SubtitleService(val compositionPageId: Int, val ancillaryPageId: Int) {
    val regions = SparseArray<RegionComposition>()
    val cluts = SparseArray<ClutDefinition>()
    val objects = SparseArray<ObjectData>()
    val ancillaryCluts = SparseArray<ClutDefinition>()
    val ancillaryObjects = SparseArray<ObjectData>()
    var displayDefinition: DisplayDefinition? = null
    var pageComposition: PageComposition? = null
}

class PageComposition(val version: Int, val state: Int, val regions: SparseArray<PageRegion>)

class PageRegion(val horizontalAddress: Int, val verticalAddress: Int)

class RegionComposition(
    val id: Int, val fillFlag: Boolean, val width: Int, val height: Int, val depth: Int, val clutId: Int,
    val pixelCode8: Int, val pixelCode4: Int, val pixelCode2: Int, val objects: SparseArray<RegionObject>
)

class RegionObject(val horizontalPosition: Int, val verticalPosition: Int)

class ClutDefinition(val id: Int, val clut2: IntArray, val clut4: IntArray, val clut8: IntArray)

class ObjectData(val id: Int, val nonModifyingColor: Boolean, val topFieldData: ByteArray, val bottomFieldData: ByteArray)

class DisplayDefinition(
    val width: Int, val height: Int, val horizontalMin: Int, val horizontalMax: Int,
    val verticalMin: Int, val verticalMax: Int
)
