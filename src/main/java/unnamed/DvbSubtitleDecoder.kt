/*
 * Gathers several unrelated roles in one class: the constructor picks a kind and fills seven
 * untyped fields to match. The roles are a subtitle parser that decodes segments into region
 * bitmaps, a deserializer that turns ProtoType records into Kotlin types, an annotation argument
 * collector, a tooltip view holder and an HTTP file downloader. For subtitles, parse updates a
 * shared SubtitleService from incoming segments, then redraws every page region onto one reusable
 * bitmap through decodeRleRow. For types, type and simpleType resolve classifiers through memoized
 * lookups and walk parent scopes to find type parameters. Downloads enter through start, which
 * clamps options and registers the job; download then chooses a single stream, a probe plus
 * parallel segments, or retries, with every request going through execute and checked against one
 * shared deadline. Every method casts the generic fields to what its own kind stored, so calling
 * it on an instance of another kind fails at the cast.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.galrero.mobile.R
import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.connection.RealCall

/**
 * The kind field selects the role: 0 tooltip holder, 1 subtitle parser, 2 annotation argument
 * visitor, 3 component holder, 6 type-table scope, 7 type deserializer. Any other value given to
 * the Int constructor makes a downloader, except 5, which builds nothing. The SubtitleParser
 * methods need kind 1 fields and the AnnotationArgumentVisitor methods need kind 2 fields.
 */
class DvbSubtitleDecoder : SubtitleParser, AnnotationArgumentVisitor {
    companion object {
        /**
         * Default 2-bit mapping tables for decodeRleRow, used until the pixel data defines its own
         * map with code 32 or 33. The first serves depth-2 regions and the alpha one serves
         * depth-3 regions; each entry is an index into the region's palette.
         */
        val TWO_BIT_DEFAULT_MAP = byteArrayOf(
            0x00, 0x07, 0x08, 0x0F.toByte()
        )

        val TWO_BIT_ALPHA_MAP = byteArrayOf(
            0x00, 0x77, 0x88.toByte(), 0xFF.toByte()
        )

        /**
         * Default mapping for 4-bit codes in depth-3 regions, used until code 34 supplies a map.
         */
        val FOUR_BIT_DEFAULT_MAP = byteArrayOf(
            0x00, 0x11, 0x22, 0x33,
            0x44, 0x55, 0x66, 0x77,
            0x88.toByte(), 0x99.toByte(), 0xAA.toByte(), 0xBB.toByte(),
            0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0xFF.toByte()
        )

        /**
         * Packs four 0–255 components into one ARGB int, with alpha in the top byte. Example:
         * toArgb(0xFF, 0x7F, 0, 0) = 0xFF7F0000. Components are not masked, so a red, green or
         * blue value outside 0–255 spills into the neighbouring bytes.
         */
        fun toArgb(a: Int, r: Int, g: Int, b: Int): Int {
            return (a shl 24) or (r shl 16) or (g shl 8) or b
        }

        /**
         * Builds the default 16-entry palette. Entry 0 stays 0. Entries 1–7 are opaque, with bits
         * 0, 1 and 2 switching red, green and blue fully on. Entries 8–15 repeat that pattern at
         * intensity 0x7F. Example: i = 9 has bit 0 set, giving alpha 0xFF, red 0x7F, green 0 and
         * blue 0.
         */
        fun createPalette16(): IntArray {
            val map = IntArray(16)
            map[0] = 0

            for (i in 1 until 16) {
                if (i < 8) {
                    map[i] = toArgb(
                        0xFF,
                        if (i and 0x1 != 0) 0xFF else 0x00,
                        if (i and 0x2 != 0) 0xFF else 0x00,
                        if (i and 0x4 != 0) 0xFF else 0x00
                    )
                } else {
                    val alpha = 0xFF
                    val intensity = 0x7F
                    map[i] = toArgb(
                        alpha,
                        if (i and 0x1 != 0) intensity else 0x00,
                        if (i and 0x2 != 0) intensity else 0x00,
                        if (i and 0x4 != 0) intensity else 0x00
                    )
                }
            }
            return map
        }

        /**
         * Builds the default 256-entry palette. Bits 0–2 and 4–6 give each channel two weights,
         * and bits 3 and 7 (mask 0x88) choose one of four families: neither set is opaque, 0x08
         * alone is half alpha, 0x80 alone is opaque and lifted by 0x7F, and both set is opaque and
         * dark. Entries 1–7 are handled first as low-alpha primaries.
         */
        fun createPalette256(): IntArray {
            val map = IntArray(256)
            map[0] = 0

            for (i in 1 until 256) {
                when {
                    i < 8 -> {
                        map[i] = toArgb(
                            0x3F,
                            if (i and 0x1 != 0) 0xFF else 0x00,
                            if (i and 0x2 != 0) 0xFF else 0x00,
                            if (i and 0x4 != 0) 0xFF else 0x00
                        )
                    }

                    // Example: i = 0x13 has both 0x88 bits clear. Red = 0x55 + 0xAA = 0xFF from
                    // bits 0 and 4, green = 0x55 from bit 1, blue is 0 and alpha is 0xFF.
                    i and 0x88 == 0 -> {
                        map[i] = toArgb(
                            0xFF,
                            (if (i and 0x1 != 0) 0x55 else 0) + (if (i and 0x10 != 0) 0xAA else 0),
                            (if (i and 0x2 != 0) 0x55 else 0) + (if (i and 0x20 != 0) 0xAA else 0),
                            (if (i and 0x4 != 0) 0x55 else 0) + (if (i and 0x40 != 0) 0xAA else 0)
                        )
                    }

                    i and 0x88 == 0x8 -> {
                        map[i] = toArgb(
                            0x7F,
                            (if (i and 0x1 != 0) 0x55 else 0) + (if (i and 0x10 != 0) 0xAA else 0),
                            (if (i and 0x2 != 0) 0x55 else 0) + (if (i and 0x20 != 0) 0xAA else 0),
                            (if (i and 0x4 != 0) 0x55 else 0) + (if (i and 0x40 != 0) 0xAA else 0)
                        )
                    }

                    // Lighter family: each channel starts at 0x7F and adds 0x2B and 0x55, reaching
                    // exactly 0xFF when both of its bits are set.
                    i and 0x88 == 0x80 -> {
                        map[i] = toArgb(
                            0xFF,
                            0x7F + (if (i and 0x1 != 0) 0x2B else 0) + (if (i and 0x10 != 0) 0x55 else 0),
                            0x7F + (if (i and 0x2 != 0) 0x2B else 0) + (if (i and 0x20 != 0) 0x55 else 0),
                            0x7F + (if (i and 0x4 != 0) 0x2B else 0) + (if (i and 0x40 != 0) 0x55 else 0)
                        )
                    }

                    else -> {
                        // Both 0x08 and 0x80 set: same weights as the lighter family but without
                        // the 0x7F base, so each channel ranges from 0 to 0x80.
                        map[i] = toArgb(
                            0xFF,
                            (if (i and 0x1 != 0) 0x2B else 0) + (if (i and 0x10 != 0) 0x55 else 0),
                            (if (i and 0x2 != 0) 0x2B else 0) + (if (i and 0x20 != 0) 0x55 else 0),
                            (if (i and 0x4 != 0) 0x2B else 0) + (if (i and 0x40 != 0) 0x55 else 0)
                        )
                    }
                }
            }
            return map
        }

        /**
         * Draws one field of an object's run-length coded pixels onto the canvas, one 1-pixel-high
         * rectangle per run. The data is a series of 8-bit codes. Codes 16, 17 and 18 start 2-, 4-
         * and 8-bit pixel strings, 32–34 install mapping tables for the rest of this call, and 240
         * moves to the next line; any other code is read and ignored. kind is the region depth (3
         * for 8-bit, 2 for 4-bit) and decides whether 2- and 4-bit colours are remapped before
         * indexing palette.
         */
        fun decodeRleRow(
            data: ByteArray,
            palette: IntArray,
            kind: Int,
            startX: Int,
            y: Int,
            paint: Paint?,
            canvas: Canvas
        ) {
            // The reader is bounded by the whole array, so decoding continues until no bits of
            // this field remain.
            val reader = BitReader(data, data.size)
            var x = startX
            var row = y

            // Maps defined by codes 32–34 live only for this call, so the top and bottom fields
            // are decoded independently and each starts from the defaults.
            var map2to4: ByteArray? = null
            var map2to8: ByteArray? = null
            var map4to8: ByteArray? = null

            while (reader.bitsLeft() != 0) {
                val code = reader.readBits(8)
                when (code) {
                    16 -> {
                        // In depth-3 regions, 2-bit colours are translated to 8-bit indices; in
                        // depth-2 regions, to 4-bit indices. At any other depth they index palette
                        // directly.
                        val clutMap: ByteArray? = if (kind == 3) {
                            map2to8 ?: TWO_BIT_ALPHA_MAP
                        } else if (kind == 2) {
                            map2to4 ?: TWO_BIT_DEFAULT_MAP
                        } else {
                            null
                        }
                        var endOfString = false
                        do {
                            // 2-bit strings: a non-zero value is one pixel of that colour. After a
                            // zero, bit 1 gives a run of 3–10 followed by a colour, and bits 01
                            // give one pixel of colour 0. After 00, two more bits choose: 00 ends
                            // the string, 01 is two pixels of colour 0, 10 is a run of 12–27 and
                            // 11 a run of 29–284, the last two each followed by a colour. Example:
                            // bits 00 1 010 11 decode to 5 pixels of colour 3.
                            var color = reader.readBits(2)
                            var runLength: Int
                            if (color != 0) {
                                runLength = 1
                            } else if (reader.readBit()) {
                                runLength = reader.readBits(3) + 3
                                color = reader.readBits(2)
                            } else if (!reader.readBit()) {
                                val switchBits = reader.readBits(2)
                                if (switchBits != 0) {
                                    if (switchBits == 1) {
                                        runLength = 2
                                        color = 0
                                    } else if (switchBits == 2) {
                                        runLength = reader.readBits(4) + 12
                                        color = reader.readBits(2)
                                    } else if (switchBits == 3) {
                                        runLength = reader.readBits(8) + 29
                                        color = reader.readBits(2)
                                    } else {
                                        color = 0
                                        runLength = 0
                                    }
                                } else {
                                    endOfString = true
                                    color = 0
                                    runLength = 0
                                }
                            } else {
                                runLength = 1
                                color = 0
                            }
                            // End-of-string markers have length 0 and draw nothing. With a null
                            // paint no run is drawn, but x still advances, so later runs keep
                            // their places.
                            if (runLength != 0 && paint != null) {
                                if (clutMap != null) {
                                    // map entries are unsigned palette indices
                                    color = clutMap[color].toInt() and 0xFF
                                }
                                paint.color = palette[color]
                                // The rectangle covers [x, x + runLength) on exactly one row. Runs
                                // are not clipped here; the canvas clip set by parse bounds them.
                                canvas.drawRect(x.toFloat(), row.toFloat(), (x + runLength).toFloat(), (row + 1).toFloat(), paint)
                            }
                            x += runLength
                        } while (!endOfString)
                        // Pixel strings end at arbitrary bit positions, so aligning to the next
                        // byte puts the reader back on an 8-bit code.
                        reader.byteAlign()
                    }

                    17 -> {
                        // 4-bit colours are remapped only in depth-3 regions; in 4-bit regions
                        // they index the palette directly.
                        val clutMap: ByteArray? = if (kind == 3) {
                            map4to8 ?: FOUR_BIT_DEFAULT_MAP
                        } else {
                            null
                        }
                        var endOfString = false
                        do {
                            // 4-bit strings: a non-zero value is one pixel. After a zero, bit 0
                            // followed by 3 bits n gives n + 2 pixels of colour 0, or ends the
                            // string when n is 0. Bits 10 give a run of 4–7 followed by a colour.
                            // Bits 11 then choose: 00 is one pixel of colour 0, 01 is two, 10 is a
                            // run of 9–24 and 11 a run of 25–280, the last two with a colour.
                            // Example: 0000 0 101 decodes to 7 pixels of colour 0.
                            var color = reader.readBits(4)
                            var runLength: Int
                            if (color != 0) {
                                runLength = 1
                            } else if (reader.readBit()) {
                                if (!reader.readBit()) {
                                    runLength = reader.readBits(2) + 4
                                    color = reader.readBits(4)
                                } else {
                                    val switchBits = reader.readBits(2)
                                    if (switchBits == 0) {
                                        runLength = 1
                                        color = 0
                                    } else if (switchBits == 1) {
                                        runLength = 2
                                        color = 0
                                    } else if (switchBits != 2) {
                                        if (switchBits != 3) {
                                            runLength = 0
                                            color = 0
                                        } else {
                                            runLength = reader.readBits(8) + 25
                                            color = reader.readBits(4)
                                        }
                                    } else {
                                        runLength = reader.readBits(4) + 9
                                        color = reader.readBits(4)
                                    }
                                }
                            } else {
                                runLength = reader.readBits(3)
                                if (runLength != 0) {
                                    runLength += 2
                                } else {
                                    endOfString = true
                                    runLength = 0
                                }
                                color = 0
                            }
                            if (runLength != 0 && paint != null) {
                                if (clutMap != null) {
                                    // map entries are unsigned palette indices
                                    color = clutMap[color].toInt() and 0xFF
                                }
                                paint.color = palette[color]
                                canvas.drawRect(x.toFloat(), row.toFloat(), (x + runLength).toFloat(), (row + 1).toFloat(), paint)
                            }
                            x += runLength
                        } while (!endOfString)
                        reader.byteAlign()
                    }

                    18 -> {
                        var endOfString = false
                        do {
                            // 8-bit strings: a non-zero byte is one pixel. After a zero byte, bit
                            // 0 with 7 bits n gives n pixels of colour 0, ending the string when n
                            // is 0; bit 1 with 7 bits n and then 8 bits of colour gives n pixels
                            // of that colour. Every case uses 8, 16 or 24 bits, so no byte
                            // alignment is needed afterwards. Example: 0x00, 0x85, 0x0F decodes to
                            // 5 pixels of colour 15.
                            var color = reader.readBits(8)
                            var runLength: Int
                            if (color != 0) {
                                runLength = 1
                            } else if (!reader.readBit()) {
                                runLength = reader.readBits(7)
                                if (runLength != 0) {
                                    color = 0
                                } else {
                                    endOfString = true
                                    color = 0
                                    runLength = 0
                                }
                            } else {
                                runLength = reader.readBits(7)
                                color = reader.readBits(8)
                            }
                            if (runLength != 0 && paint != null) {
                                paint.color = palette[color]
                                canvas.drawRect(x.toFloat(), row.toFloat(), (x + runLength).toFloat(), (row + 1).toFloat(), paint)
                            }
                            x += runLength
                        } while (!endOfString)
                    }

                    // Map definitions: 4 entries of 4 bits, 4 of 8 bits and 16 of 8 bits. Each
                    // replaces the default for the strings that follow in this field.
                    32 -> map2to4 = buildClutMap(4, 4, reader)
                    33 -> map2to8 = buildClutMap(4, 8, reader)
                    34 -> map4to8 = buildClutMap(16, 8, reader)

                    // end of line: the next line of this field is two rows further down
                    240 -> {
                        row += 2
                        x = startX
                    }
                }
            }
        }

        /**
         * Parses a colour-table segment into a ClutDefinition. Each call starts from fresh default
         * 2-, 4- and 8-bit palettes and overwrites only the entries the segment lists. Entries it
         * omits therefore keep their defaults, not values from an earlier segment with the same
         * id. length is the segment's data length in bytes and includes the 2 header bytes.
         */
        fun parseClutDefinition(reader: BitReader, length: Int): ClutDefinition {
            val clutId = reader.readBits(8)
            reader.skipBits(8)
            // The id byte and the byte skipped after it are the 2 bytes already consumed.
            var remaining = length - 2
            val clut2 = intArrayOf(0, -1, -16777216, -8421505)
            val clut4 = createPalette16()
            val clut8 = createPalette256()
            while (remaining > 0) {
                val entryId = reader.readBits(8)
                val entryFlags = reader.readBits(8)
                // Whichever of flags 0x80 and 0x40 is checked first and set picks the 2- or 4-bit
                // table; every other entry goes to the 8-bit table, so each entry lands in exactly
                // one table.
                val target = if (entryFlags and 0x80 != 0) clut2 else if (entryFlags and 0x40 != 0) clut4 else clut8
                val luma: Int
                var cr: Int
                var cb: Int
                var transparency: Int
                // Flag bit 0 selects the 6-byte full-range form. The 4-byte form packs 6, 4, 4 and
                // 2 bits, and the shifts scale them to 8-bit ranges. Example: a 6-bit luma of 63
                // becomes 252, and a 2-bit transparency of 3 becomes 192.
                if (entryFlags and 1 != 0) {
                    luma = reader.readBits(8)
                    cr = reader.readBits(8)
                    cb = reader.readBits(8)
                    transparency = reader.readBits(8)
                    remaining -= 6
                } else {
                    luma = reader.readBits(6) shl 2
                    cr = reader.readBits(4) shl 4
                    cb = reader.readBits(4) shl 4
                    transparency = reader.readBits(2) shl 6
                    remaining -= 4
                }
                // Zero luma marks the entry fully transparent: transparency 255 turns into alpha 0
                // below, and the colour is zeroed.
                if (luma == 0) {
                    cr = 0
                    cb = 0
                    transparency = 255
                }
                val lumaValue = luma.toDouble()
                cr -= 128
                val crValue = cr.toDouble()
                cb -= 128
                val cbValue = cb.toDouble()
                // YCbCr-to-RGB conversion around a midpoint of 128, clamped to 0–255. Example:
                // luma 128 with both colour differences at 128 gives grey 128, 128, 128, and
                // transparency 0 gives alpha 255.
                val green = (lumaValue - 0.34414 * cbValue - crValue * 0.71414).toInt()
                val blue = (cbValue * 1.772 + lumaValue).toInt()
                // Alpha is 255 minus transparency. toByte().toInt() sign-extends values above 127
                // (255 becomes -1), but shl 24 in toArgb discards the extra bits, so -1 still
                // yields alpha 0xFF.
                target[entryId] = toArgb(
                    (255 - (transparency and 0xff)).toByte().toInt(),
                    MediaUtil.clamp((1.402 * crValue + lumaValue).toInt(), 0, 255),
                    MediaUtil.clamp(green, 0, 255),
                    MediaUtil.clamp(blue, 0, 255)
                )
            }
            return ClutDefinition(clutId, clut2, clut4, clut8)
        }

        /**
         * Parses an object-data segment. Coding method 0 carries top- and bottom-field pixel data,
         * each with a 16-bit length; a zero bottom length reuses the top data, so the same rows
         * are drawn for both fields. Method 1 skips its character codes, and any other method
         * yields empty data; in both cases there is nothing to draw.
         */
        fun parseObjectData(reader: BitReader): ObjectData {
            val objectId = reader.readBits(16)
            reader.skipBits(4)
            val codingMethod = reader.readBits(2)
            val nonModifyingColor = reader.readBit()
            reader.skipBits(1)
            var topFieldData = MediaUtil.EMPTY_BYTES
            val bottomFieldData: ByteArray
            if (codingMethod == 1) {
                // The 8-bit count is in 16-bit codes, hence count × 16 bits are skipped.
                reader.skipBits(reader.readBits(8) * 16)
                bottomFieldData = topFieldData
            } else if (codingMethod == 0) {
                val topLength = reader.readBits(16)
                val bottomLength = reader.readBits(16)
                if (topLength > 0) {
                    topFieldData = ByteArray(topLength)
                    reader.readBytes(topFieldData, topLength)
                }
                if (bottomLength > 0) {
                    bottomFieldData = ByteArray(bottomLength)
                    reader.readBytes(bottomFieldData, bottomLength)
                } else {
                    bottomFieldData = topFieldData
                }
            } else {
                bottomFieldData = topFieldData
            }
            return ObjectData(objectId, nonModifyingColor, topFieldData, bottomFieldData)
        }

        /**
         * Returns the type's own arguments followed by those of each outer type, innermost first,
         * recursing until Support.outerType returns null. Example: if the outer type of Inner<B>
         * is Outer<A>, the result is [B, A].
         */
        fun collectArguments(proto: ProtoType, deserializer: DvbSubtitleDecoder): List<Any?> {
            val own: List<Any?> = proto.arguments
            val outer = Support.outerType(proto, (deserializer.first as DeserializationContext).typeTable as TypeTable)
            val outerArguments: List<Any?>? = if (outer != null) collectArguments(outer, deserializer) else null
            return own.plus(outerArguments ?: emptyList())
        }

        /**
         * Produces one attribute set per translator: empty when there are no annotations,
         * otherwise a single AnnotationsAttribute. The sets are then merged through
         * TypeAttributes.create; with no translators the result is built from an empty list.
         */
        fun toAttributes(translators: List<*>, annotations: AnnotationList): TypeAttributes {
            val perTranslator = translators.map {
                if (annotations.isEmpty()) {
                    TypeAttributes.EMPTY
                } else {
                    TypeAttributes.create(listOf(AnnotationsAttribute(annotations)))
                }
            }
            return TypeAttributes.create(perTranslator.flatten())
        }

        /**
         * Builds a placeholder descriptor for a class id that the lookup could not resolve. It
         * records the argument count of proto and of each type generateSequence reaches from it
         * through LookupFunction(2, deserializer), stopping at the first null. It then pads with
         * zeros until there is one count per level of the class id's nesting chain. Example: a
         * proto with 1 argument whose class sits three levels deep gives counts [1, 0, 0].
         */
        fun missingClass(deserializer: DvbSubtitleDecoder, proto: ProtoType, id: Int): ClassDescriptor {
            val context = deserializer.first as DeserializationContext
            val classId = ClassIds.classId(context.nameResolver as NameResolver, id)
            val outerTypes = generateSequence(proto, LookupFunction(2, deserializer))
            val counts = ArrayList<Int>()
            for (outer in outerTypes) {
                counts.add(outer.arguments.size)
            }
            val classDepth = generateSequence(classId, OuterClassStep.INSTANCE).count()
            while (counts.size < classDepth) {
                counts.add(0)
            }
            return (context.components as DeserializationComponents).notFoundClasses.getClass(classId, counts)
        }

        /**
         * Chooses a download strategy under one deadline. A known expected size at or above
         * segmentThreshold, with parallelism above 1, goes straight to probing for a segmented
         * download. Otherwise one attempt runs inside coroutineScope with SingleAttempt. Its
         * outcome is a finished file, a switch to segments, or a failure that falls through to
         * retryDownload with one attempt fewer, since this try already counts.
         */
        suspend fun download(
            decoder: DvbSubtitleDecoder,
            url: HttpUrl,
            file: File,
            options: DownloadOptions,
            onProgress: ((Long, Long) -> Unit)?
        ): Any? {
            // nanoTime is monotonic, so wall-clock changes do not move the deadline; checkDeadline
            // compares against the same millisecond scale.
            val deadline = System.nanoTime() / 1000000L + options.totalTimeoutMs
            val expectedSize = options.expectedSize
            if (expectedSize != null && expectedSize >= options.segmentThreshold && options.parallelism > 1) {
                return decoder.probeAndDownload(url, file, options, deadline, onProgress)
            }
            val cancelled = AtomicBoolean(false)
            val outcome = coroutineScope(
                SingleAttempt(cancelled, decoder, url, file, options, deadline, onProgress, null)
            ) as ScopedOutcome
            return when (outcome) {
                is ScopedSuccess -> {
                    // A final callback with equal values signals completion.
                    onProgress?.invoke(outcome.bytes, outcome.bytes)
                    DownloadResult(file, outcome.url.toString(), outcome.bytes, outcome.bytes, outcome.attempts, false, outcome.resumed)
                }
                is ScopedSegments -> decoder.segmentedDownload(
                    outcome.url, file, outcome.size, outcome.validator, options, deadline, onProgress
                )
                is ScopedFailure -> {
                    // maxAttempts includes this first try, so 1 or less leaves no retries.
                    // Example: maxAttempts 3 leaves 2 retries.
                    val attempts = options.maxAttempts
                    if (attempts <= 1) {
                        throw DownloadException(1, outcome.message)
                    }
                    decoder.retryDownload(url, file, options, attempts - 1, deadline, onProgress)
                }
            }
        }

        /**
         * Hands the next segment to a worker, all under lock, so two workers never both claim the
         * same free segment. Returns null once a failure is recorded or every segment has
         * completed. Indices queued in pending come first; any that are done or already taken are
         * dropped. Then cursor scans forward for the next free segment. State 0 is free and 1 is
         * in flight; a hedge raises the state further, so each segment is duplicated at most once.
         * The task carries index, end, start and whether it is a hedge.
         */
        fun nextSegment(
            lock: Any,
            failure: ObjectBox,
            completed: IntBox,
            total: Int,
            pending: SegmentQueue,
            segments: Array<Segment>,
            cursor: IntBox,
            hedges: IntBox
        ): SegmentTask? {
            synchronized(lock) {
                if (failure.error != null || completed.value >= total) {
                    return null
                }
                var index: Int
                var segment: Segment
                do {
                    if (pending.isEmpty()) {
                        while (true) {
                            val next = cursor.value
                            if (next >= total) {
                                break
                            }
                            cursor.value = next + 1
                            val candidate = segments[next]
                            // Done or in-flight segments are passed over, and the cursor still
                            // moves past them, so this scan never revisits them.
                            if (!candidate.isDone() && candidate.state == 0) {
                                candidate.state = 1
                                return SegmentTask(next, candidate.end, candidate.start, false)
                            }
                        }
                        // everything is handed out: duplicate at most two slow segments
                        if (hedges.value < 2) {
                            // Hedges the first in-flight segment; once its state becomes 2 it no
                            // longer matches. Example: with hedges at 0 and segments 3 and 5 in
                            // flight, segment 3 is duplicated first, then segment 5. After that,
                            // null is returned even if more segments stay slow.
                            val slow = segments.firstOrNull { !it.isDone() && it.state == 1 }
                            if (slow != null) {
                                slow.state++
                                hedges.value++
                                return SegmentTask(slow.index, slow.end, slow.start, true)
                            }
                            return null
                        }
                        return null
                    }
                    index = (pending.removeFirst() as Number).toInt()
                    segment = segments[index]
                } while (segment.isDone() || segment.state != 0)
                segment.state = 1
                return SegmentTask(index, segment.end, segment.start, false)
            }
        }

        /**
         * Checks the file against an expected SHA-256 hex string; a null or blank expectation
         * skips the check. The comparison uses the trimmed, lower-cased expectation, so upper-case
         * hex is accepted. On a mismatch the file is deleted before the failure is reported and
         * thrown.
         */
        fun verifyChecksum(decoder: DvbSubtitleDecoder, file: File, expected: String?) {
            if (expected == null) {
                return
            }
            val normalized = expected.trim().lowercase(Locale.ROOT)
            if (normalized.length <= 0) {
                return
            }
            val digest = MessageDigest.getInstance("SHA-256")
            // Reads in 64 KiB chunks, so large files are hashed without being loaded whole; a
            // zero-byte read just loops again.
            val buffer = ByteArray(65536)
            FileInputStream(file).use { stream ->
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) {
                        break
                    }
                    if (read > 0) {
                        digest.update(buffer, 0, read)
                    }
                }
            }
            // Each digest byte becomes two lower-case hex digits; %02x on a Byte prints its
            // unsigned value, so -1 gives ff.
            val actual = digest.digest().joinToString("") { String.format("%02x", it) }
            if (actual != normalized) {
                file.delete()
                Failures.report("SHA-256 mismatch: expected $normalized but got $actual")
                throw DownloadException(1, "SHA-256 mismatch: expected $normalized but got $actual")
            }
        }

        /**
         * Reads length entries of bitsPerEntry bits each, keeping the low 8 bits of each value.
         * Example: (4, 4) consumes 16 bits for four entries.
         */
        fun buildClutMap(length: Int, bitsPerEntry: Int, reader: BitReader): ByteArray {
            val map = ByteArray(length)
            for (i in 0 until length) {
                map[i] = reader.readBits(bitsPerEntry).toByte()
            }
            return map
        }

        /**
         * Builds a plain GET. Accept-Encoding identity asks for unencoded bytes, so lengths and
         * byte ranges refer to the stored file; OkHttp also skips its transparent gzip when this
         * header is set explicitly. Null or blank optional headers are left out instead of being
         * sent empty.
         */
        fun buildRequest(url: HttpUrl, userAgent: String?, range: String?, ifRange: String?): Request {
            val builder = Request.Builder()
            builder.url(url)
            builder.method("GET", null)
            builder.header("Accept-Encoding", "identity")
            if (userAgent != null && !userAgent.isBlank()) {
                builder.header("User-Agent", userAgent)
            }
            if (range != null && !range.isBlank()) {
                builder.header("Range", range)
            }
            if (ifRange != null && !ifRange.isBlank()) {
                builder.header("If-Range", ifRange)
            }
            return builder.build()
        }

        /**
         * Throws once the monotonic millisecond clock reaches deadline; totalTimeoutMs only fills
         * the message.
         */
        fun checkDeadline(deadline: Long, totalTimeoutMs: Long) {
            if (System.nanoTime() / 1000000L >= deadline) {
                throw DownloadTimeoutException("Download timed out: " + "Exceeded total timeout of " + totalTimeoutMs + "ms")
            }
        }

        /**
         * Turns a function type whose last argument is the continuation slot into a suspend
         * function type. The last argument is dropped, the rest become parameters, and returnType
         * comes from the continuation. Annotations, receiver, context receivers and nullability
         * are carried over.
         */
        fun toSuspendFunctionType(type: SimpleType, returnType: KotlinType): SimpleType {
            val builtIns = BuiltInsLookup.builtInsOf(type)
            val annotations = type.getAnnotations()
            val receiverType = FunctionTypes.receiverTypeOf(type)
            val contextReceivers = FunctionTypes.contextReceiversOf(type)
            val parameters = FunctionTypes.argumentsOf(type).dropLast(1)
            val parameterTypes = parameters.map { (it as TypeArgument).type() }
            return FunctionTypes.create(builtIns, annotations, receiverType, contextReceivers, parameterTypes, returnType, true)
                .withNullability(type.isMarkedNullable())
        }
    }

    /**
     * Chooses the role, and with it the meaning of the seven fields below. It is fixed by the
     * constructor used (0, 1, 2, 3, 6 or 7) or passed directly to the Int constructor.
     */
    val kind: Int
    /**
     * first, by kind: the downloader's thread pool, the subtitle object paint, the tooltip
     * Context, the annotation loader, the deserialization context (7), the name resolver (6), or
     * the first provider (3).
     */
    var first: Any? = null
    /**
     * second, by kind: the OkHttp dispatcher, the subtitle fill paint, the inflated tooltip view,
     * the annotation argument map, the parent deserializer (7), the type table (6), or the second
     * provider.
     */
    var second: Any? = null
    /**
     * third, by kind: the shared connection pool, the drawing Canvas, the tooltip TextView, the
     * annotation loader again, the debug name (7), the proto table (6), or the third provider.
     */
    var third: Any? = null
    /**
     * fourth, by kind: the shared OkHttpClient that per-request clients are derived from, the
     * fallback DisplayDefinition, the tooltip LayoutParams, the annotated class descriptor, the
     * container presentable name (7), the parent scope (6), or the fourth provider.
     */
    var fourth: Any? = null
    /**
     * fifth, by kind: the downloader's coroutine scope, the fallback ClutDefinition, a Rect, the
     * annotation ClassId, the memoized class lookup (7), the entries list (6), or the first
     * factory.
     */
    var fifth: Any? = null
    /**
     * sixth, by kind: the registered downloads keyed by id, the SubtitleService state, an
     * IntArray(2), the result list that records are added to, the memoized type-alias lookup (7),
     * the position-to-id map (6), or the second factory.
     */
    var sixth: Any? = null
    /**
     * seventh, by kind: the download token counter, the reusable subtitle Bitmap created by parse,
     * an IntArray(2), the SourceElement, type parameters by id (7), a map from MapFactory (6), or
     * the value from Deferreds.create (3).
     */
    var seventh: Any? = null

    /**
     * Kind 5 leaves every field null; every other kind builds the downloader's HTTP stack. All
     * later clients share this thread pool. Redirects are off because execute follows them itself
     * and checks each hop. Connection retries are off because retryDownload does the retrying.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            5 -> {
            }
            else -> {
                val service: ExecutorService = Executors.newCachedThreadPool(PoolThreadFactory(1))
                first = service
                val dispatcher = Dispatcher(service)
                // The shared client allows up to 32 concurrent requests overall and 6 per host;
                // clients from createClient get their own, tighter dispatcher.
                dispatcher.maxRequests = 32
                dispatcher.maxRequestsPerHost = 6
                second = dispatcher
                val unit = TimeUnit.SECONDS
                // Keeps up to 6 idle connections, each for up to 60 seconds.
                val pool = ConnectionPool(6, 60L, unit)
                third = pool
                val builder = OkHttpClient.Builder()
                builder.dispatcher(dispatcher)
                builder.connectionPool(pool)
                builder.followRedirects(false)
                builder.followSslRedirects(false)
                builder.retryOnConnectionFailure(false)
                builder.cache(null)
                builder.connectTimeout(6L, unit)
                builder.readTimeout(10L, unit)
                fourth = builder.build()
                // A SupervisorJob stops one failed download from cancelling the scope and the
                // other downloads running in it.
                val job = SupervisorJob()
                fifth = CoroutineScope(job + Dispatchers.IO)
                // Maps downloadId to (registration token, Deferred). The token lets start remove
                // only its own entry after a newer call has replaced it.
                sixth = ConcurrentHashMap<String, Pair<Long, Any?>>()
                // Tokens start at 1 and come from getAndIncrement, so each registration gets a
                // distinct number.
                seventh = AtomicLong(1L)
            }
        }
    }

    /**
     * Kind 7: a type-deserializer scope. Classes and type aliases are found through the two
     * memoized lookups. Type parameters are keyed by proto id, each with its position in the list.
     * parent supplies outer-scope type parameters to typeParameter.
     */
    constructor(
        context: DeserializationContext,
        parent: DvbSubtitleDecoder?,
        typeParameters: List<*>,
        debugName: String,
        containerPresentableName: String?
    ) {
        this.kind = 7
        this.first = context
        this.second = parent
        this.third = debugName
        this.fourth = containerPresentableName
        val storage = (context.components as DeserializationComponents).storageManager
        var index = 0
        fifth = storage.memoize(LookupFunction(0, this))
        sixth = storage.memoize(LookupFunction(1, this))
        val parameters: Map<Any?, Any?>
        if (typeParameters.isEmpty()) {
            parameters = emptyMap()
        } else {
            val byId = LinkedHashMap<Any?, Any?>()
            // LinkedHashMap keeps declaration order; simpleType's by-name search relies on it and
            // takes the first match.
            for (parameter in typeParameters) {
                parameter as ProtoTypeParameter
                byId.put(parameter.id, DeserializedTypeParameter(this.first as DeserializationContext, parameter, index))
                index++
            }
            parameters = byId
        }
        seventh = parameters
    }

    /**
     * Kind 0: inflates the tooltip layout once and prepares the window parameters for it. The Rect
     * and the two int pairs are allocated here and left at their initial values.
     */
    constructor(context: Context) {
        kind = 0
        val params = WindowManager.LayoutParams()
        fourth = params
        fifth = Rect()
        sixth = IntArray(2)
        seventh = IntArray(2)
        this.first = context
        val view: View = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null)
        second = view
        third = view.findViewById<View>(R.id.message) as TextView
        // The window title is this class's simple name, and the package is the context's.
        params.setTitle(DvbSubtitleDecoder::class.java.simpleName)
        params.packageName = context.packageName
        params.type = 1002
        params.width = -2
        params.height = -2
        params.format = -3
        params.windowAnimations = R.style.Animation_AppCompat_Tooltip
        params.flags = 24
    }

    /**
     * Kind 6: a type-table scope chained to parent. sixth maps type-parameter positions to ids and
     * is filled by childScope. mappedId falls back through parent for positions not registered
     * here.
     */
    constructor(
        nameResolver: NameResolver,
        typeTable: TypeTable,
        table: ProtoTable,
        parent: DvbSubtitleDecoder?,
        entries: List<*>
    ) {
        kind = 6
        this.first = nameResolver
        this.second = typeTable
        this.third = table
        this.fourth = parent
        this.fifth = entries
        sixth = LinkedHashMap<Any?, Any?>()
        seventh = MapFactory.create()
    }

    /**
     * Kind 1: subtitle parser. initializationData[0] must hold at least four bytes: the
     * composition page id, then the ancillary page id, each read as an unsigned 16-bit value.
     * parse ignores segments for any other page.
     */
    constructor(initializationData: List<*>) {
        kind = 1
        val header = ParsableBytes(initializationData[0] as ByteArray)
        val compositionPageId = header.readUnsignedShort()
        val ancillaryPageId = header.readUnsignedShort()
        val paint = Paint()
        first = paint
        paint.style = Paint.Style.FILL_AND_STROKE
        // SRC replaces destination pixels, alpha included, so transparent runs punch through
        // instead of blending.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        paint.pathEffect = null
        val fillPaint = Paint()
        second = fillPaint
        fillPaint.style = Paint.Style.FILL
        // DST_OVER paints only behind what is already drawn. Region fills are drawn after the
        // objects, so the fill shows only where objects left pixels transparent.
        fillPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
        fillPaint.pathEffect = null
        // The canvas gets its bitmap later, in parse, once the display size is known.
        third = Canvas()
        // Fallback display for when no display-definition segment has arrived. Its sizes are
        // maximum coordinates, so parse allocates a 720 × 576 bitmap from it.
        fourth = DisplayDefinition(719, 575, 0, 719, 0, 575)
        // Fallback colour table, used when a region names a table id that neither page defined.
        fifth = ClutDefinition(0, intArrayOf(0, -1, -16777216, -8421505), createPalette16(), createPalette256())
        sixth = SubtitleService(compositionPageId, ancillaryPageId)
    }

    /**
     * Kind 2: collects one annotation's arguments into second, keyed by argument name. On visitEnd
     * it appends a record to result unless the loader ignores the annotation.
     */
    constructor(
        loader: AnnotationLoader,
        classDescriptor: ClassDescriptor,
        classId: ClassId,
        result: List<*>,
        source: SourceElement
    ) {
        kind = 2
        this.third = loader
        this.fourth = classDescriptor
        this.fifth = classId
        this.sixth = result
        this.seventh = source
        first = loader
        second = HashMap<Any?, Any?>()
    }

    /**
     * Kind 3: stores four providers and two factories. seventh is assigned first, from
     * Deferreds.create with an initializer bound to this instance.
     */
    constructor(
        firstProvider: ComponentProvider,
        secondProvider: ComponentProvider,
        thirdProvider: ComponentProvider,
        fourthProvider: ComponentProvider,
        firstFactory: ComponentFactory,
        secondFactory: ComponentFactory
    ) {
        kind = 3
        seventh = Deferreds.create(150, FieldInitializer(14, this))
        this.first = firstProvider
        this.second = secondProvider
        this.third = thirdProvider
        this.fourth = fourthProvider
        this.fifth = firstFactory
        this.sixth = secondFactory
    }

    override fun replacementBehavior(): Int {
        return 2
    }

    /**
     * Retries a full single-stream download up to maxAttempts times, waiting attempt × 300 ms
     * before each try: 300, 600, 900 ms and so on. Every try uses a dedicated client with
     * allowPartial false. A try that reports segment support switches to segmentedDownload. The
     * attempt number in the result and in the exception adds 1 for the try made before retrying
     * began. maxAttempts below 1 throws at once.
     */
    suspend fun retryDownload(
        url: HttpUrl,
        file: File,
        options: DownloadOptions,
        maxAttempts: Int,
        deadline: Long,
        onProgress: ((Long, Long) -> Unit)?
    ): Any? {
        if (1 > maxAttempts) {
            throw DownloadException(maxAttempts + 1, "Transient error")
        }
        var attempt = 1
        delay(attempt * 300L)
        var outcome = attemptDownload(url, file, options, false, false, deadline, null, onProgress)
        while (true) {
            when (val result = outcome as AttemptOutcome) {
                is AttemptSuccess -> {
                    onProgress?.invoke(result.bytes, result.bytes)
                    return DownloadResult(file, result.url.toString(), result.bytes, result.bytes, attempt + 1, false, true)
                }
                is AttemptSegments -> {
                    return segmentedDownload(result.url, file, result.size, result.validator, options, deadline, onProgress)
                }
                is AttemptFailure -> {
                    // Example: maxAttempts 2 makes tries after 300 ms and 600 ms; a second failure
                    // throws with attempt count 3.
                    if (attempt == maxAttempts) {
                        throw DownloadException(maxAttempts + 1, result.message)
                    }
                    attempt++
                    delay(attempt * 300L)
                    outcome = attemptDownload(url, file, options, false, false, deadline, null, onProgress)
                }
            }
        }
    }

    /**
     * Sends a one-byte Range request (bytes=0-0) on a dedicated client and lets ProbeReader turn
     * the response into a URL, a total size and a validator, or null. The probe client is closed
     * before any data moves. With a probe result, the file is fetched in segments from the probed
     * URL. Otherwise the whole maxAttempts budget goes to plain retries, the first after the 300
     * ms delay.
     */
    suspend fun probeAndDownload(
        url: HttpUrl,
        file: File,
        options: DownloadOptions,
        deadline: Long,
        onProgress: ((Long, Long) -> Unit)?
    ): Any? {
        val bundle = createClient(options.requestTimeoutMs)
        val probe: Triple<Any?, Any?, Any?>?
        try {
            val request = buildRequest(url, options.userAgent, "bytes=0-0", null)
            val response = execute(bundle.client as OkHttpClient, request, options, deadline)
            probe = coroutineScope(ResponseScope(response, ProbeReader(options, null), null)) as Triple<Any?, Any?, Any?>?
        } finally {
            bundle.close()
        }
        if (probe != null) {
            val probedUrl = probe.first as HttpUrl
            val size = (probe.second as Number).toLong()
            val validator = probe.third as ResourceValidator?
            return segmentedDownload(probedUrl, file, size, validator, options, deadline, onProgress)
        }
        return retryDownload(url, file, options, options.maxAttempts, deadline, onProgress)
    }

    /**
     * Downloads size bytes as fixed-size ranges in parallel into a pre-sized SegmentFile. The
     * ParallelFetch scope runs the workers, which share the lock, counters and failure box, and
     * claim work through nextSegment. Afterwards a recorded failure is rethrown, and fewer
     * completions than segments is an error. Only finish commits the file; any failure before that
     * closes the sink.
     */
    suspend fun segmentedDownload(
        url: HttpUrl,
        file: File,
        size: Long,
        validator: ResourceValidator?,
        options: DownloadOptions,
        deadline: Long,
        onProgress: ((Long, Long) -> Unit)?
    ): Any? {
        val sink = SegmentFile(file)
        var committed = false
        try {
            sink.truncate2(size, options.bufferBytes)
            var chunkSize = options.segmentSize
            // Segments are at least 32768 bytes. Example: size 100000 with segmentSize 32768 gives
            // 4 segments, the last covering 98304–99999.
            if (chunkSize < 32768L) {
                chunkSize = 32768L
            }
            // Ceiling division. For size 0 the quotient is 0, so one segment is created with start
            // 0 and end -1.
            var segmentCount = ((size + chunkSize - 1L) / chunkSize).toInt()
            if (segmentCount < 1) {
                segmentCount = 1
            }
            val segments = Array(segmentCount) { index ->
                val start = index * chunkSize
                val end = start + chunkSize - 1L
                Segment(Math.min(end, size - 1L), start, index)
            }
            // Up to 32 lock objects are passed to ParallelFetch alongside the single lock.
            val lockCount = Math.min(segmentCount, 32)
            val locks = Array(lockCount) { Any() }
            val lock = Any()
            val hedges = IntBox()
            val pending = SegmentQueue()
            val completed = IntBox()
            val written = LongBox()
            val reported = LongBox()
            val cursor = IntBox()
            val failure = ObjectBox(false)
            val activeWorkers = AtomicInteger(0)
            val configured = options.parallelism
            // There are never more workers than segments and never fewer than one. Example:
            // parallelism 8 with 3 segments runs 3 workers.
            val workers = Math.min(if (configured < 1) 1 else configured, segmentCount)
            coroutineScope(
                ParallelFetch(
                    workers, this, options, deadline, lock, url, validator, failure, completed, segmentCount,
                    pending, segments, hedges, cursor, size, locks, sink, onProgress, written, activeWorkers,
                    reported, null
                )
            )
            val error = failure.error
            if (error != null) {
                throw error
            }
            if (completed.value < segmentCount) {
                throw DownloadException(1, "Segmented download ended incomplete")
            }
            val total = sink.finish(size, file)
            committed = true
            onProgress?.invoke(total, size)
            return DownloadResult(file, url.toString(), total, size, 1, true, false)
        } catch (e: Throwable) {
            if (!committed) {
                sink.close()
            }
            throw e
        }
    }

    /**
     * Resolves a proto type to a SimpleType. The type constructor comes from the first source
     * present: a class name, a type parameter by id, a type parameter by name, or a type alias. A
     * class or alias the memoized lookups cannot find becomes a placeholder from missingClass; a
     * missing parameter gives an error constructor. Arguments from collectArguments are matched to
     * constructor parameters by index. The type is then expanded as an alias, rebuilt as a suspend
     * function type, or built plainly. Finally it is wrapped with an abbreviation when the proto
     * has one.
     */
    fun simpleType(proto: ProtoType, expandTypeAliases: Boolean): SimpleType {
        val context = first as DeserializationContext
        val typeTable = context.typeTable as TypeTable
        val containing = context.containingDeclaration as DeclarationDescriptor
        val components = context.components as DeserializationComponents
        if (proto.hasClassName()) {
            val id = proto.className
            if (ClassIds.classId(context.nameResolver as NameResolver, id).isLocal) {
                components.localClassTracker
            }
        } else if ((proto.flags and 0x80) == 128) {
            val id = proto.typeAliasName
            if (ClassIds.classId(context.nameResolver as NameResolver, id).isLocal) {
                components.localClassTracker
            }
        }
        val constructor: TypeConstructor
        if (proto.hasClassName()) {
            // fifth is the memoized class lookup set up by the kind 7 constructor.
            var classifier = (fifth as MemoizedLookup).invoke(proto.className) as Classifier?
            if (classifier == null) {
                classifier = missingClass(this, proto, proto.className)
            }
            constructor = classifier.typeConstructor()
        } else {
            val flags = proto.flags
            if ((flags and 0x20) == 32) {
                // typeParameter searches this scope and then each parent.
                val parameter = typeParameter(proto.typeParameter)
                constructor = if (parameter == null) {
                    ErrorTypes.errorTypeConstructor(
                        ErrorKind.CANNOT_LOAD_DESERIALIZE_TYPE_PARAMETER,
                        proto.typeParameter.toString(),
                        fourth as String
                    )
                } else {
                    parameter.typeConstructor()
                }
            } else if ((flags and 0x40) == 64) {
                val name = (context.nameResolver as NameResolver).getString(proto.typeParameterName)
                // The by-name lookup covers only this scope's parameters, not the parents', and
                // takes the first name that matches.
                val parameter = (seventh as Map<*, *>).values.toList()
                    .firstOrNull { (it as TypeParameter).getName().asString() == name } as TypeParameter?
                constructor = if (parameter == null) {
                    ErrorTypes.errorTypeConstructor(
                        ErrorKind.CANNOT_LOAD_DESERIALIZE_TYPE_PARAMETER_BY_NAME,
                        name,
                        containing.toString()
                    )
                } else {
                    parameter.typeConstructor()
                }
            } else if ((flags and 0x80) != 128) {
                constructor = ErrorTypes.errorTypeConstructor(ErrorKind.UNKNOWN_TYPE)
            } else {
                // sixth is the memoized type-alias lookup.
                var classifier = (sixth as MemoizedLookup).invoke(proto.typeAliasName) as Classifier?
                if (classifier == null) {
                    classifier = missingClass(this, proto, proto.typeAliasName)
                }
                constructor = classifier.typeConstructor()
            }
        }
        // An error constructor short-circuits to an error type with no arguments, so the argument
        // protos of such a type are never deserialized.
        if (ErrorTypes.isError(constructor.declaration())) {
            return ErrorTypes.errorType(
                ErrorKind.TYPE_FOR_ERROR_TYPE_CONSTRUCTOR,
                emptyList(),
                constructor,
                constructor.toString()
            )
        }
        val annotations = LazyAnnotationList(components.storageManager, TypeAnnotationLoader(this, proto, 24, false))
        val attributes = toAttributes(components.typeAttributeTranslators, annotations)
        // Arguments beyond the constructor's parameter list get a null parameter; a star
        // projection there becomes an AbsentStarProjection over the module's built-ins.
        val arguments = collectArguments(proto, this).mapIndexed { index, item ->
            val argument = item as ProtoArgument
            val parameter = constructor.getParameters().getOrNull(index) as TypeParameter?
            val projection = argument.projection
            val typeArgument: TypeArgument
            if (projection == ProtoProjection.STAR) {
                typeArgument = if (parameter == null) {
                    AbsentStarProjection(components.moduleDescriptor.builtIns())
                } else {
                    ProjectionImpl(parameter)
                }
            } else {
                val variance = when (projection) {
                    ProtoProjection.IN -> VarianceKind.IN_VARIANCE
                    ProtoProjection.OUT -> VarianceKind.OUT_VARIANCE
                    ProtoProjection.INV -> VarianceKind.INVARIANT
                    ProtoProjection.STAR -> Checks.failArgument("Only IN, OUT and INV are supported. Actual argument: ", projection)
                }
                val argumentFlags = argument.flags
                // An argument's type is stored inline (flag 2) or as an index into the type table
                // (flag 4). With neither, the argument becomes an error type naming the argument.
                val argumentProto: ProtoType? = if ((argumentFlags and 2) == 2) {
                    argument.type
                } else if ((argumentFlags and 4) == 4) {
                    typeTable.type(argument.typeId)
                } else {
                    null
                }
                typeArgument = if (argumentProto == null) {
                    ProjectionImpl(ErrorTypes.createErrorType(ErrorKind.NO_RECORDED_TYPE, argument.toString()))
                } else {
                    ProjectionImpl(type(argumentProto), variance)
                }
            }
            typeArgument
        }.toList()
        val declaration = constructor.declaration()
        val result: SimpleType
        // Alias expansion substitutes the arguments for the alias's original type parameters,
        // pairing them by position; zip drops unmatched items on either side. The result is
        // nullable if either the expansion or the proto is. It carries the use-site annotations
        // merged with the expansion's.
        if (expandTypeAliases && declaration is DeserializedTypeAlias) {
            val expander = TypeAliasExpander()
            val parameters = declaration.aliasConstructor.getParameters()
            val originals = parameters.map { (it as TypeParameter).original() }
            val mapping = originals.zip(arguments).toMap()
            val expansion = TypeAliasExpansion(null, declaration, arguments, mapping)
            val expanded = expander.expand(expansion, TypeAttributes.EMPTY, false, 0, true)
            val translators = components.typeAttributeTranslators
            val merged = annotations.plus(expanded.getAnnotations())
            val expandedAttributes = toAttributes(
                translators,
                if (merged.isEmpty()) AnnotationLists.EMPTY else CompositeAnnotationList(0, merged)
            )
            result = expanded.withNullability(TypeUtils.isNullable(expanded) || proto.nullable)
                .withAttributes(expandedAttributes)
        } else {
            // Suspend function types come in two stored shapes. If the constructor has exactly one
            // more parameter than there are arguments, the built-in suspend function type with
            // arguments.size - 1 parameters is used directly. If the counts match, the type must
            // be a function type whose last argument is a one-argument continuation, and that
            // argument becomes the return type. Any other shape yields an inconsistent-suspend
            // error type.
            val isSuspend = TypeFlags.SUSPEND.get(proto.typeFlags)
            val nullable = proto.nullable
            if (isSuspend) {
                var suspendType: SimpleType?
                val missing = constructor.getParameters().size - arguments.size
                if (missing != 0) {
                    val last = arguments.size - 1
                    suspendType = if (missing == 1 && last >= 0) {
                        // Example: 3 arguments (two parameters and a return type) against 4
                        // constructor parameters gives suspendFunction(2).
                        val functionConstructor = constructor.builtIns().suspendFunction(last).typeConstructor()
                        Builders.simpleType(attributes, functionConstructor, arguments, nullable)
                    } else {
                        null
                    }
                } else {
                    suspendType = Builders.simpleType(attributes, constructor, arguments, nullable)
                    val functionDescriptor = suspendType.constructor().declaration()
                    val functionKind = if (functionDescriptor != null) FunctionTypes.kindOf(functionDescriptor) else null
                    val continuationArgument = if (functionKind == FunctionClassNames.KIND) {
                        FunctionTypes.argumentsOf(suspendType).lastOrNull()
                    } else {
                        null
                    }
                    val continuationType = continuationArgument?.type()
                    if (continuationType != null) {
                        val continuationDescriptor = continuationType.constructor().declaration()
                        val continuationName = if (continuationDescriptor != null) {
                            DescriptorNames.nameOf(continuationDescriptor)
                        } else {
                            null
                        }
                        // Example: if argumentsOf gives [A, Continuation<R>], the result takes
                        // parameter A and returns R.
                        if (continuationType.argumentsList().size == 1 &&
                            (continuationName == StandardClassNames.CONTINUATION || continuationName == LegacyClassNames.CONTINUATION)
                        ) {
                            val returnType = continuationType.argumentsList().single().type()
                            val owner = containing as? DeclarationContainer
                            if ((if (owner != null) DescriptorNames.ownerNameOf(owner) else null) == ReleaseNames.COROUTINES) {
                                suspendType = toSuspendFunctionType(suspendType, returnType)
                            } else {
                                suspendType = toSuspendFunctionType(suspendType, returnType)
                            }
                        }
                    } else {
                        suspendType = null
                    }
                }
                result = if (suspendType == null) {
                    ErrorTypes.errorType(ErrorKind.INCONSISTENT_SUSPEND_FUNCTION, arguments, constructor)
                } else {
                    suspendType
                }
            } else {
                var plain = Builders.simpleType(attributes, constructor, arguments, nullable)
                // A definitely-not-null flag wraps the type; a null from
                // Nullability.definitelyNotNull is treated as an internal error.
                if (TypeFlags.DEFINITELY_NOT_NULL.get(proto.typeFlags)) {
                    plain = Nullability.definitelyNotNull(plain, true)
                        ?: throw IllegalStateException("null DefinitelyNotNullType for '$plain'")
                }
                result = plain
            }
        }
        // The abbreviation is stored inline (0x400) or by type-table id (0x800). It is built
        // without alias expansion and attached to the result.
        val flags = proto.flags
        val abbreviation: ProtoType? = if ((flags and 0x400) == 1024) {
            proto.abbreviatedType
        } else if ((flags and 0x800) == 2048) {
            typeTable.type(proto.abbreviatedTypeId)
        } else {
            null
        }
        if (abbreviation != null) {
            return Utilities.withAbbreviation(result, simpleType(abbreviation, false))
        }
        return result
    }

    /**
     * Builds a KotlinType, flexible when flag 2 is set. The lower bound comes from the same proto;
     * the upper comes from an inline bound (flag 4) or a type-table id (flag 8). A flexible proto
     * with neither throws at the !!. Only the platform-type capability id gives a real flexible
     * type, raw when the RAW extension is present; any other id gives an error type naming both
     * bounds.
     */
    fun type(proto: ProtoType): KotlinType {
        val context = first as DeserializationContext
        if ((proto.flags and 2) == 2) {
            val id = (context.nameResolver as NameResolver).getString(proto.flexibleTypeCapabilitiesId)
            val lower = simpleType(proto, true)
            val typeTable = context.typeTable as TypeTable
            val flags = proto.flags
            val upperProto: ProtoType? = if ((flags and 4) == 4) {
                proto.flexibleUpperBound
            } else if ((flags and 8) == 8) {
                typeTable.type(proto.flexibleUpperBoundId)
            } else {
                null
            }
            val upper = simpleType(upperProto!!, true)
            val mode = (context.components as DeserializationComponents).flexibleTypeDeserializer.kind
            // A flexible-type deserializer of kind 4 refuses flexible types outright.
            when (mode) {
                4 -> throw IllegalArgumentException("This method should not be used.")
                else -> {
                    val flexible: UnwrappedType
                    if (id != "kotlin.jvm.PlatformType") {
                        flexible = ErrorTypes.createErrorType(ErrorKind.ERROR_FLEXIBLE_TYPE, id, lower.toString(), upper.toString())
                    } else if (proto.hasExtension(ProtoExtensions.RAW)) {
                        val raw = RawFlexibleType(lower, upper, 0)
                        SubtypeChecker.INSTANCE.check(lower, upper)
                        flexible = raw
                    } else {
                        flexible = Builders.flexibleType(lower, upper)
                    }
                    return flexible
                }
            }
        }
        return simpleType(proto, true)
    }

    /**
     * Creates a kind 6 scope with this as parent that shares this scope's resolver, type table,
     * proto table and entries. Each given type parameter is registered in the child as position →
     * id. mappedId on the child checks these first and then falls back to this scope.
     */
    fun childScope(typeParameters: List<*>): DvbSubtitleDecoder {
        val child = DvbSubtitleDecoder(
            this.first as NameResolver,
            this.second as TypeTable,
            third as ProtoTable,
            this,
            fifth as List<*>
        )
        for (parameter in typeParameters) {
            parameter as ProtoTypeParameter
            @Suppress("UNCHECKED_CAST")
            (child.sixth as LinkedHashMap<Any?, Any?>).put(parameter.position, parameter.id)
        }
        return child
    }

    /**
     * Removes the registration first, so start's later token-checked removal finds nothing, then
     * cancels the job with a message naming the id. Returns false when no download is registered
     * under that id, including one that has already finished.
     */
    fun cancel(downloadId: String): Boolean {
        @Suppress("UNCHECKED_CAST")
        val pair = (this.sixth as ConcurrentHashMap<String, Pair<Long, Any?>>).remove(downloadId) ?: return false
        (pair.second as Job).cancel(CancellationException("Cancelled by downloadId=" + downloadId))
        return true
    }

    /**
     * Builds a short-lived client: a fresh dispatcher on the shared thread pool, limited to 2
     * requests and 1 per host, with its own pool keeping 1 idle connection for 15 s, over HTTP/1.1
     * only. The timeout is clamped to 200–60000 ms and the connect timeout capped at 6 s. Example:
     * 100 ms gives 200 for both; 90000 ms gives read 60000 and connect 6000. Other settings, such
     * as disabled redirects, come from the shared client through newBuilder. Callers close the
     * returned bundle.
     */
    fun createClient(timeoutMs: Long): ClientBundle {
        val unit = TimeUnit.SECONDS
        val pool = ConnectionPool(1, 15L, unit)
        val executor = this.first as ExecutorService
        val dispatcher = Dispatcher(executor)
        dispatcher.maxRequests = 2
        dispatcher.maxRequestsPerHost = 1
        val timeout = timeoutMs.coerceIn(200L, 60000L)
        val builder = (fourth as OkHttpClient).newBuilder()
        builder.dispatcher(dispatcher)
        builder.connectionPool(pool)
        builder.protocols(listOf(Protocol.HTTP_1_1))
        val connectTimeout = Math.min(timeout, 6000L)
        val millis = TimeUnit.MILLISECONDS
        builder.connectTimeout(connectTimeout, millis)
        builder.readTimeout(timeout, millis)
        val client = builder.build()
        return ClientBundle(client, dispatcher, pool, 7)
    }

    /**
     * Runs after all arguments are visited. The annotation is dropped when the loader ignores its
     * class, or when it is the wrapper annotation and its value argument is a class literal naming
     * an ignored class. Otherwise a record with the class's default type, the collected arguments
     * and the source is added to result.
     */
    override fun visitEnd() {
        val loader = this.third as AnnotationLoader
        val classId = this.fifth as ClassId
        @Suppress("UNCHECKED_CAST")
        val arguments = this.second as HashMap<Any?, Any?>
        var skip = false
        if (classId == SpecialAnnotations.WRAPPER) {
            val value = arguments.get(Name.identifier("value"))
            val literal = value as? ClassLiteralConstant
            if (literal != null) {
                val normal = literal.value as? NormalClassValue
                if (normal != null) {
                    skip = loader.isIgnored(normal.literal.classId)
                }
            }
        }
        if (skip || loader.isIgnored(classId)) {
            return
        }
        @Suppress("UNCHECKED_CAST")
        (sixth as MutableList<Any?>).add(
            AnnotationRecord((fourth as ClassDescriptor).defaultType(), arguments, seventh as SourceElement)
        )
    }

    /**
     * Converts a plain argument value using the loader's module. A value ConstantFactory cannot
     * represent is stored as an ErrorValue naming the argument instead of failing. A repeated name
     * overwrites the earlier value.
     */
    override fun visit(name: Name, value: Any?) {
        var constant: ConstantValue? = ConstantFactory.create((first as AnnotationLoader).details as ModuleDescriptor, value)
        if (constant == null) {
            val message = "Unsupported annotation argument: " + name
            constant = ErrorValue(message)
        }
        @Suppress("UNCHECKED_CAST")
        (this.second as HashMap<Any?, Any?>).put(name, constant)
    }

    /**
     * Public entry for a download. It clamps the options and validates the URL and destination.
     * Without an id the download runs directly; with one it is registered so cancel can stop it,
     * and it replaces any earlier download with the same id.
     */
    suspend fun start(url: String, destination: String, options: DownloadOptions, callback: DownloadProgressCallback?): Any? {
        @Suppress("UNCHECKED_CAST")
        val jobs = this.sixth as ConcurrentHashMap<String, Pair<Long, Any?>>
        // Clamps: parallelism 1–8, segment size at least 16384, segment threshold at least 65536,
        // attempts 1–6, progress interval at least 50 ms, request timeout at least 150 ms and
        // total timeout at least 300 ms. Example: parallelism 20 with segmentSize 4096 becomes 8
        // and 16384.
        val parallelism = options.parallelism.coerceIn(1, 8)
        val segmentSize = options.segmentSize
        val chunk = if (segmentSize < 16384L) 16384L else segmentSize
        val threshold = options.segmentThreshold
        val segmentThreshold = if (threshold < 65536L) 65536L else threshold
        val maxAttempts = options.maxAttempts.coerceIn(1, 6)
        val interval = options.progressIntervalMs
        val progressInterval = if (interval < 50L) 50L else interval
        val requestTimeout = options.requestTimeoutMs
        val perRequestTimeout = if (requestTimeout < 150L) 150L else requestTimeout
        val totalTimeout = options.totalTimeoutMs
        val overallTimeout = if (totalTimeout < 300L) 300L else totalTimeout
        val httpsOnly = options.httpsOnly
        // The clamped values go into a new options object, which every later step receives instead
        // of the caller's.
        val normalized = DownloadOptions(
            options.id, options.expectedSize, parallelism, chunk, segmentThreshold, maxAttempts,
            options.allowResume, progressInterval, perRequestTimeout, overallTimeout, httpsOnly,
            options.userAgent, options.checksum, options.bufferBytes, options.maxRedirects
        )
        val trimmed = url.trim()
        var parsed: HttpUrl? = null
        try {
            parsed = trimmed.toHttpUrl()
        } catch (e: IllegalArgumentException) {
            // an unparsable URL is rejected below
        }
        if (parsed == null) {
            throw DownloadException(url, 3)
        }
        // URLs with a user name or password are refused, as are blank hosts and, under httpsOnly,
        // other schemes; every refusal throws the same DownloadException(url, 3).
        if (parsed.username.length > 0 || parsed.password.length > 0) {
            throw DownloadException(url, 3)
        }
        if (parsed.host.isBlank()) {
            throw DownloadException(url, 3)
        }
        if (httpsOnly && parsed.scheme != "https") {
            throw DownloadException(url, 3)
        }
        val path = destination.trim()
        if (path.length == 0) {
            throw DownloadException("File I/O error: " + "Empty destination URI")
        }
        // file: paths go through URI, so percent escapes are decoded. A malformed URI is reported
        // as an I/O error carrying the parser's message.
        val file: File = if (path.startsWith("file:", ignoreCase = true)) {
            try {
                File(URI(path))
            } catch (e: Exception) {
                throw DownloadException("File I/O error: " + "Invalid file URI " + path + ": " + e.message)
            }
        } else {
            File(path)
        }
        val parentFile = file.parentFile
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs()
        }
        // A blank id counts as no id.
        var downloadId = normalized.id
        if (downloadId == null || downloadId.isBlank()) {
            downloadId = null
        }
        // An unregistered download runs in the caller's coroutine on the IO dispatcher, so cancel
        // cannot reach it; cancelling the caller cancels it.
        if (downloadId == null) {
            return withContext(
                Dispatchers.IO,
                DownloadTask(this, parsed, file, normalized, callback, null, 0)
            )
        }
        val token = (seventh as AtomicLong).getAndIncrement()
        // A registered download runs in the decoder's own scope, not as a child of the caller.
        val deferred = (fifth as CoroutineScope).async(
            block = DownloadTask(this, parsed, file, normalized, callback, null, 1)
        )
        // A newer call with the same id replaces the earlier entry and cancels its download.
        val previous = jobs.put(downloadId, Pair(token, deferred))
        if (previous != null) {
            val job = previous.second as Job?
            job?.cancel(CancellationException("Replaced by newer downloadId=" + downloadId))
        }
        val result: Any? = try {
            try {
                deferred.await()
            } catch (e: CancellationException) {
                // let the cancelled download finish its cleanup before rethrowing
                withContext(NonCancellable, CompletionWaiter(6, null, deferred))
                throw e
            }
        } catch (e: Throwable) {
            // On both success and failure the entry is removed only if it still holds this call's
            // token, so an entry installed by a newer call with the same id is kept.
            jobs.computeIfPresent(downloadId, EntryRemover(TokenMatcher(token), 1))
            throw e
        }
        jobs.computeIfPresent(downloadId, EntryRemover(TokenMatcher(token), 0))
        return result
    }

    override fun visitClassLiteral(name: Name, value: ClassLiteral) {
        val constant = ClassLiteralConstant(NormalClassValue(value))
        @Suppress("UNCHECKED_CAST")
        (this.second as HashMap<Any?, Any?>).put(name, constant)
    }

    override fun visitArray(name: Name): ArrayArgumentVisitor {
        return ArrayVisitor(first as AnnotationLoader, name, this)
    }

    override fun visitEnum(name: Name, enumClassId: ClassId, entryName: Name) {
        val constant = EnumConstant(enumClassId, entryName)
        @Suppress("UNCHECKED_CAST")
        (this.second as HashMap<Any?, Any?>).put(name, constant)
    }

    override fun visitAnnotation(classId: ClassId, name: Name): AnnotationArgumentVisitor {
        val result = ArrayList<Any?>()
        val visitor = (this.first as AnnotationLoader).loadAnnotation(classId, SourceElement.NO_SOURCE, result)
        return NestedAnnotationVisitor(visitor, this, name, result)
    }

    /**
     * Runs one single-stream attempt, checking the deadline first. It builds a dedicated client
     * unless useSharedClient is set; then it copies the shared client with clamped timeouts, and
     * copies made by newBuilder keep its dispatcher and pool. StreamToFile consumes the response.
     * The finally block closes the sink unless finished.committed was set, and always closes a
     * dedicated client.
     */
    suspend fun attemptDownload(
        url: HttpUrl,
        file: File,
        options: DownloadOptions,
        useSharedClient: Boolean,
        allowPartial: Boolean,
        deadline: Long,
        cancelled: AtomicBoolean?,
        onProgress: ((Long, Long) -> Unit)?
    ): Any? {
        checkDeadline(deadline, options.totalTimeoutMs)
        val bundle = if (useSharedClient) null else createClient(options.requestTimeoutMs)
        val client: OkHttpClient
        if (bundle != null) {
            client = bundle.client as OkHttpClient
        } else {
            val shared = this.fourth as OkHttpClient
            // Same clamp as createClient: 200–60000 ms, with connect capped at 6 s.
            val timeout = options.requestTimeoutMs.coerceIn(200L, 60000L)
            val builder = shared.newBuilder()
            val connectTimeout = Math.min(timeout, 6000L)
            val unit = TimeUnit.MILLISECONDS
            builder.connectTimeout(connectTimeout, unit)
            builder.readTimeout(timeout, unit)
            client = builder.build()
        }
        val sink = SegmentFile(file)
        val finished = FlagBox()
        try {
            val request = buildRequest(url, options.userAgent, null, null)
            val response = execute(client, request, options, deadline)
            return coroutineScope(
                ResponseScope(
                    response,
                    StreamToFile(options, allowPartial, this, deadline, cancelled, sink, onProgress, file, finished, null),
                    null
                )
            )
        } catch (e: CancellationException) {
            // Cancellation and fatal errors pass through unchanged. Other errors become a
            // CancellationException when the coroutine or the cancelled flag shows cancellation, a
            // thrown DownloadException when not retryable, or a returned AttemptFailure that
            // callers retry.
            throw e
        } catch (e: FatalDownloadException) {
            throw e
        } catch (e: Throwable) {
            val active = coroutineContext.isActive
            if (!active || cancelled != null && cancelled.get()) {
                val cancellation: Throwable = CancellationException("Cancelled during stream read")
                // The original error is kept as the cause.
                cancellation.initCause(e)
                throw cancellation
            }
            if (!RetryRules.isRetryable(e)) {
                var message = e.message
                // An exception without a message is described by its simple class name.
                if (message == null) {
                    message = e.javaClass.simpleName
                }
                RetryRules.isTransient(e)
                throw DownloadException(1, message)
            }
            var message = e.message
            if (message == null) {
                message = e.javaClass.simpleName
            }
            val transient = RetryRules.isTransient(e)
            return AttemptFailure(message, transient)
        } finally {
            if (!finished.committed) {
                sink.close()
            }
            bundle?.close()
        }
    }

    /**
     * Drops every stored region, table, object, display definition and page for both pages. The
     * fallback display and table and the reusable bitmap stay.
     */
    override fun reset() {
        val service = this.sixth as SubtitleService
        service.regions.clear()
        service.cluts.clear()
        service.objects.clear()
        service.ancillaryCluts.clear()
        service.ancillaryObjects.clear()
        service.displayDefinition = null
        service.pageComposition = null
    }

    /**
     * Sends request and follows redirects by hand, returning the first non-redirect response with
     * its call and final URL. Each hop is enqueued, and the coroutine suspends until
     * ResumeCallback resumes it. Cancelling the coroutine hands that hop's call to a
     * CallCanceller. The deadline is checked before every hop.
     */
    suspend fun execute(client: OkHttpClient, request: Request, options: DownloadOptions, deadline: Long): ResponseHandle {
        var redirects = 0
        var current = request
        checkDeadline(deadline, options.totalTimeoutMs)
        var call = RealCall(client, request, false)
        val initialCall = call
        var response = suspendCancellableCoroutine { waiter: CancellableContinuation<Any?> ->
            waiter.invokeOnCancellation(CallCanceller(18, initialCall))
            initialCall.enqueue(ResumeCallback(waiter, 2))
        } as Response
        while (true) {
            // Only 301, 302, 303, 307 and 308 are followed. Any other code, including other 3xx
            // codes and errors, is returned to the caller as is.
            val redirectCodes = listOf(301, 302, 303, 307, 308)
            val code = response.code
            if (!redirectCodes.contains(code)) {
                return ResponseHandle(call, response, response.request.url as HttpUrl)
            }
            val location = response.headers.get("Location")
            val previousUrl = current.url as HttpUrl
            // The redirect response is closed before the next request so its connection is
            // released.
            response.close()
            redirects++
            val maxRedirects = options.maxRedirects
            val httpsOnly = options.httpsOnly
            var userAgent = options.userAgent
            val originalHeaders = request.headers as Headers
            val previousText = previousUrl.toString()
            // redirects counts the hops taken so far. Example: maxRedirects 2 allows two redirects
            // and fails on the third; 0 fails on the first.
            if (redirects > maxRedirects) {
                throw DownloadException("Too many HTTP redirects (limit: " + maxRedirects + ")")
            }
            var target = location?.trim()
            if (target == null) {
                target = ""
            }
            if (target.length == 0) {
                throw DownloadException(previousText, "<empty>")
            }
            // A relative location resolves against the previous hop's URL; an unresolvable one
            // fails with both URLs.
            val next = previousUrl.resolve(target) ?: throw DownloadException(previousText, target)
            val nextText = next.toString()
            val scheme = next.scheme
            val host = next.host
            if (next.username.length > 0 || next.password.length > 0 || host.isBlank()) {
                throw DownloadException(previousText, nextText)
            }
            if (httpsOnly && scheme != "https") {
                throw DownloadException(previousText, nextText)
            }
            // Same origin means the same scheme, the same host ignoring case, and the same port as
            // the previous hop. Example: a relative location such as /b keeps the origin, while a
            // move from http to https changes scheme and default port.
            val sameOrigin = previousUrl.scheme == scheme &&
                previousUrl.host.equals(host, ignoreCase = true) &&
                previousUrl.port == next.port
            // Each hop is rebuilt from the original request, so its headers are the source, and
            // the method is forced to GET with identity encoding. Range always follows, and the
            // user agent prefers options over the original header.
            val builder = request.newBuilder()
            builder.url(next)
            builder.method("GET", null)
            builder.header("Accept-Encoding", "identity")
            val range = originalHeaders.get("Range")
            if (range != null) {
                builder.header("Range", range)
            }
            if (userAgent == null) {
                userAgent = originalHeaders.get("User-Agent")
            }
            if (userAgent != null && !userAgent.isBlank()) {
                builder.header("User-Agent", userAgent)
            }
            // If-Range follows only while the origin stays the same.
            if (sameOrigin) {
                val ifRange = originalHeaders.get("If-Range")
                if (ifRange != null) {
                    builder.header("If-Range", ifRange)
                }
            } else {
                // headers that must not follow a redirect to another origin
                for (name in RetryRules.STRIPPED_HEADERS) {
                    builder.removeHeader(name)
                }
            }
            current = builder.build()
            checkDeadline(deadline, options.totalTimeoutMs)
            call = RealCall(client, current, false)
            val redirectCall = call
            response = suspendCancellableCoroutine { waiter: CancellableContinuation<Any?> ->
                waiter.invokeOnCancellation(CallCanceller(18, redirectCall))
                redirectCall.enqueue(ResumeCallback(waiter, 2))
            } as Response
        }
    }

    override fun toString(): String {
        when (kind) {
            // Prints the debug name and, for a child, the parent's debug name, as in inner. Child
            // of outer.
            7 -> {
                val debugName = this.third as String
                val parent = this.second as DvbSubtitleDecoder?
                return debugName + (if (parent == null) "" else ". Child of " + (parent.third as String))
            }
            else -> return super.toString()
        }
    }

    /**
     * Parses one packet of subtitle segments into the SubtitleService state, then renders the
     * current page as one cue per page region. Segments are read while at least 6 header bytes
     * remain, and each starts with sync byte 15; the first other byte is consumed and ends
     * parsing. output always receives a TimedCues, with an empty list when no page composition
     * exists yet.
     */
    override fun parse(data: ByteArray, offset: Int, length: Int, options: OutputOptions, output: CueSink) {
        val reader = BitReader(data, offset + length)
        reader.setPosition(offset)
        val fillPaint = this.second as Paint
        val canvas = this.third as Canvas
        val service = this.sixth as SubtitleService
        while (reader.bitsLeft() >= 48 && reader.readBits(8) == 15) {
            val segmentType = reader.readBits(8)
            val pageId = reader.readBits(16)
            var dataLength = reader.readBits(16)
            val segmentEnd = reader.bytePosition() + dataLength
            // A length beyond the remaining data discards the rest of the packet; the loop then
            // ends because no bits remain.
            if (dataLength * 8 > reader.bitsLeft()) {
                Support.warn("DvbParser", "Data field length exceeds limit")
                reader.skipBits(reader.bitsLeft())
                continue
            }
            when (segmentType) {
                // Page composition: a 2-byte header (one discarded byte, then version and state),
                // then 6 bytes per region giving its id and position.
                16 -> if (pageId == service.compositionPageId) {
                    val current = service.pageComposition
                    reader.readBits(8)
                    val version = reader.readBits(4)
                    val state = reader.readBits(2)
                    reader.skipBits(2)
                    dataLength -= 2
                    val regions = SparseArray<PageRegion>()
                    while (dataLength > 0) {
                        val regionId = reader.readBits(8)
                        reader.skipBits(8)
                        val horizontalAddress = reader.readBits(16)
                        val verticalAddress = reader.readBits(16)
                        dataLength -= 6
                        regions.put(regionId, PageRegion(horizontalAddress, verticalAddress))
                    }
                    val page = PageComposition(version, state, regions)
                    // A non-zero state starts a new page and clears the composition page's stored
                    // regions, tables and objects; ancillary ones are kept. State 0 replaces the
                    // page only when a page exists with a different version. A state-0 page
                    // arriving first is therefore ignored, and nothing renders until a non-zero
                    // state arrives.
                    if (state != 0) {
                        service.pageComposition = page
                        service.regions.clear()
                        service.cluts.clear()
                        service.objects.clear()
                    } else if (current != null && current.version != version) {
                        service.pageComposition = page
                    }
                }

                // Region composition, accepted only for the composition page once a page exists.
                // It has a 10-byte header, then 6 bytes per object, plus 2 discarded bytes for
                // object types 1 and 2.
                17 -> {
                    val page = service.pageComposition
                    val regions = service.regions
                    if (pageId == service.compositionPageId && page != null) {
                        val regionId = reader.readBits(8)
                        reader.skipBits(4)
                        val fillFlag = reader.readBit()
                        reader.skipBits(3)
                        val width = reader.readBits(16)
                        val height = reader.readBits(16)
                        reader.readBits(3)
                        val depth = reader.readBits(3)
                        reader.skipBits(2)
                        val clutId = reader.readBits(8)
                        val pixelCode8 = reader.readBits(8)
                        val pixelCode4 = reader.readBits(4)
                        val pixelCode2 = reader.readBits(2)
                        reader.skipBits(2)
                        dataLength -= 10
                        val objects = SparseArray<RegionObject>()
                        while (dataLength > 0) {
                            val objectId = reader.readBits(16)
                            val objectType = reader.readBits(2)
                            reader.readBits(2)
                            val horizontalPosition = reader.readBits(12)
                            reader.skipBits(4)
                            val verticalPosition = reader.readBits(12)
                            val remaining = dataLength - 6
                            if (objectType != 1 && objectType != 2) {
                                dataLength = remaining
                            } else {
                                reader.readBits(8)
                                reader.readBits(8)
                                dataLength -= 8
                            }
                            objects.put(objectId, RegionObject(horizontalPosition, verticalPosition))
                        }
                        val region = RegionComposition(
                            regionId, fillFlag, width, height, depth, clutId, pixelCode8, pixelCode4, pixelCode2, objects
                        )
                        // While the page is in state 0, the new region also keeps the objects
                        // listed by this region's previous version.
                        if (page.state == 0) {
                            val previous = regions.get(regionId) as RegionComposition?
                            if (previous != null) {
                                val previousObjects = previous.objects as SparseArray<*>
                                for (index in 0 until previousObjects.size()) {
                                    val key = previousObjects.keyAt(index)
                                    val regionObject = previousObjects.valueAt(index) as RegionObject
                                    @Suppress("UNCHECKED_CAST")
                                    (region.objects as SparseArray<RegionObject>).put(key, regionObject)
                                }
                            }
                        }
                        regions.put(region.id, region)
                    }
                }

                // Tables and objects are stored per page. Composition-page ones go to cluts and
                // objects, ancillary-page ones to the ancillary maps; reset clears the ancillary
                // maps but a new page does not. Segments for other pages are skipped.
                18 -> if (pageId == service.compositionPageId) {
                    val clut = parseClutDefinition(reader, dataLength)
                    service.cluts.put(clut.id, clut)
                } else if (pageId == service.ancillaryPageId) {
                    val clut = parseClutDefinition(reader, dataLength)
                    service.ancillaryCluts.put(clut.id, clut)
                }

                19 -> if (pageId == service.compositionPageId) {
                    val objectData = parseObjectData(reader)
                    service.objects.put(objectData.id, objectData)
                } else if (pageId == service.ancillaryPageId) {
                    val objectData = parseObjectData(reader)
                    service.ancillaryObjects.put(objectData.id, objectData)
                }

                // Display definition: without the window flag, the window spans the whole display
                // from 0 to width and height, which are maximum coordinates.
                20 -> if (pageId == service.compositionPageId) {
                    reader.skipBits(4)
                    val windowed = reader.readBit()
                    reader.skipBits(3)
                    val width = reader.readBits(16)
                    val height = reader.readBits(16)
                    val horizontalMin: Int
                    val horizontalMax: Int
                    val verticalMin: Int
                    val verticalMax: Int
                    if (windowed) {
                        horizontalMin = reader.readBits(16)
                        horizontalMax = reader.readBits(16)
                        verticalMin = reader.readBits(16)
                        verticalMax = reader.readBits(16)
                    } else {
                        horizontalMax = width
                        verticalMax = height
                        horizontalMin = 0
                        verticalMin = 0
                    }
                    service.displayDefinition = DisplayDefinition(
                        width, height, horizontalMin, horizontalMax, verticalMin, verticalMax
                    )
                }

                else -> {
                }
            }
            // Moves to the end given by the declared length, so unread fields and unknown segment
            // types are skipped.
            reader.skipBytes(segmentEnd - reader.bytePosition())
        }
        val page = service.pageComposition
        val cues: TimedCues
        // With no page there is nothing to draw, so an empty cue list goes out with the same time
        // values as the rendered case.
        if (page == null) {
            cues = TimedCues(-9223372036854775807L, -9223372036854775807L, FixedList.EMPTY)
        } else {
            var display = service.displayDefinition
            if (display == null) {
                display = this.fourth as DisplayDefinition
            }
            val bitmap = this.seventh as Bitmap?
            if (bitmap == null || display.width + 1 != bitmap.width || display.height + 1 != (this.seventh as Bitmap).height) {
                val created = Bitmap.createBitmap(display.width + 1, display.height + 1, Bitmap.Config.ARGB_8888)
                this.seventh = created
                canvas.setBitmap(created)
            }
            val list = ArrayList<SubtitleCue>()
            val pageRegions = page.regions as SparseArray<*>
            for (index in 0 until pageRegions.size()) {
                canvas.save()
                val pageRegion = pageRegions.valueAt(index) as PageRegion
                val regionId = pageRegions.keyAt(index)
                // Each page region needs a matching region composition. Its area is offset by the
                // window minimum and clipped to the window's maximum coordinates.
                val region = service.regions.get(regionId) as RegionComposition
                val baseX = pageRegion.horizontalAddress + display.horizontalMin
                val baseY = pageRegion.verticalAddress + display.verticalMin
                val width = region.width
                val clutId = region.clutId
                val height = region.height
                val right = baseX + width
                val clipRight = Math.min(right, display.horizontalMax)
                val bottom = baseY + height
                canvas.clipRect(baseX, baseY, clipRight, Math.min(bottom, display.verticalMax))
                // Table lookup falls back from the composition page to the ancillary page, then to
                // the built-in default.
                var clut = service.cluts.get(clutId) as ClutDefinition?
                if (clut == null) {
                    clut = service.ancillaryCluts.get(clutId) as ClutDefinition?
                    if (clut == null) {
                        clut = this.fifth as ClutDefinition
                    }
                }
                val regionObjects = region.objects as SparseArray<*>
                for (objectIndex in 0 until regionObjects.size()) {
                    val objectId = regionObjects.keyAt(objectIndex)
                    val regionObject = regionObjects.valueAt(objectIndex) as RegionObject
                    // Objects also fall back to the ancillary page; an object defined on neither
                    // page is skipped.
                    var objectData = service.objects.get(objectId) as ObjectData?
                    if (objectData == null) {
                        objectData = service.ancillaryObjects.get(objectId) as ObjectData?
                    }
                    if (objectData != null) {
                        // Objects with the non-modifying flag are decoded with a null paint, so
                        // their runs advance positions but draw nothing.
                        val paint = if (objectData.nonModifyingColor) null else this.first as Paint
                        val depth = region.depth
                        val x = baseX + regionObject.horizontalPosition
                        val y = regionObject.verticalPosition + baseY
                        // Depth 3 uses the 8-bit palette, depth 2 the 4-bit one, and any other
                        // depth the 2-bit one. The same depth goes to decodeRleRow to choose
                        // colour remapping.
                        val entries = if (depth == 3) clut.clut8 else if (depth == 2) clut.clut4 else clut.clut2
                        // The top field starts on row y and the bottom field on y + 1. Each
                        // field's line-end code steps two rows, so the fields interleave.
                        decodeRleRow(objectData.topFieldData, entries, depth, x, y, paint, canvas)
                        decodeRleRow(objectData.bottomFieldData, entries, depth, x, y + 1, paint, canvas)
                    }
                }
                // The fill lies under the objects because fillPaint uses DST_OVER. Its colour is
                // the region's pixel code looked up in the palette matching its depth.
                if (region.fillFlag) {
                    val depth = region.depth
                    fillPaint.color = if (depth == 3) {
                        clut.clut8[region.pixelCode8]
                    } else if (depth == 2) {
                        clut.clut4[region.pixelCode4]
                    } else {
                        clut.clut2[region.pixelCode2]
                    }
                    canvas.drawRect(baseX.toFloat(), baseY.toFloat(), right.toFloat(), bottom.toFloat(), fillPaint)
                }
                // Cuts the region's area from the shared bitmap. Cue position and size are
                // fractions of the display's maximum coordinates. Example: baseX 72 and width 576
                // on display width 719 give about 0.100 and 0.801.
                val cropped = Bitmap.createBitmap(this.seventh as Bitmap, baseX, baseY, width, height)
                val displayWidth = display.width.toFloat()
                val displayHeight = display.height.toFloat()
                list.add(
                    SubtitleCue(
                        null, null, null, cropped, baseY / displayHeight, 0, 0, baseX / displayWidth, 0,
                        Int.MIN_VALUE, -3.4028235E38f, width / displayWidth, height / displayHeight, false,
                        -16777216, Int.MIN_VALUE, 0.0f, 0
                    )
                )
                // Clearing inside the clip leaves the bitmap transparent for the next region, and
                // restore then drops the clip.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                canvas.restore()
            }
            cues = TimedCues(-9223372036854775807L, -9223372036854775807L, list)
        }
        output.accept(cues)
    }

    /**
     * Looks a type-parameter position up in this scope, then through the chain of parent scopes
     * held in fourth; returns null when no scope registered it.
     */
    fun mappedId(id: Int): Int? {
        val mapped = (sixth as LinkedHashMap<*, *>).get(id) as Int?
        if (mapped == null) {
            val parent = this.fourth as DvbSubtitleDecoder?
            if (parent != null) {
                return parent.mappedId(id)
            }
            return null
        }
        return mapped
    }

    /**
     * Looks a type parameter up by proto id in this scope, then through the parents held in
     * second; returns null when none declares it.
     */
    fun typeParameter(id: Int): TypeParameter? {
        val parameter = (seventh as Map<*, *>).get(id) as TypeParameter?
        if (parameter == null) {
            val parent = this.second as DvbSubtitleDecoder?
            if (parent != null) {
                return parent.typeParameter(id)
            }
            return null
        }
        return parameter
    }
}
