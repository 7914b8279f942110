/*
 * Defers one operation chosen by kind. Kind 0 inserts an AudioSource into an AudioPlaylist at
 * index. Kind 1 removes the track at index and signals when the playlist is empty. Any other kind
 * resolves the Java type argument at position index of a ReflectedType. The four-argument
 * constructor takes target, index, argument and kind, while the three-argument one fixes kind 0.
 */
package unnamed;

import expo.modules.audio.AudioPlaylist;
import expo.modules.audio.AudioSource;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.List;

import kotlin.Lazy;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class PlaylistOperation implements Invokable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final int index;

    public PlaylistOperation(Object target, int index, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.argument = argument;
    }

    public final Object invoke() {
        Object argument = this.argument;
        int index = this.index;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                AudioPlaylist audioPlaylist = (AudioPlaylist) target;
                AudioSource audioSource = (AudioSource) argument;
                audioPlaylist.getClass();
                // q0() is the value published as trackCount, so index may equal it and append:
                // with 3 tracks, index 3 appends and index 4 does nothing.
                if (index >= 0 && index <= audioPlaylist.q0()) {
                    SourceResolver resolver = audioPlaylist.P;
                    // The insertion is skipped silently when there is no resolver P or when it
                    // returns null for the source.
                    if (resolver != null) {
                        MediaSourceItem mediaSource = resolver.invoke(audioSource);
                        if (mediaSource != null) {
                            // F and the engine are updated at the same index together, which keeps
                            // list positions and engine sources aligned.
                            audioPlaylist.F.add(index, audioSource);
                            PlayerEngine engine = audioPlaylist.o;
                            engine.addSources(index, CollectionsKt.listOf(mediaSource));
                            // m0 receives the new trackCount only when a track was actually added.
                            audioPlaylist.m0(MapsKt.mapOf(new Pair("trackCount", Integer.valueOf(audioPlaylist.q0()))));
                        }
                    }
                }
                return Unit.INSTANCE;
            case 1:
                AudioPlaylist audioPlaylist2 = (AudioPlaylist) target;
                // A negative or too-large index removes nothing, but the empty check below still
                // runs.
                if (index >= 0) {
                    if (index < audioPlaylist2.q0()) {
                        audioPlaylist2.F.remove(index);
                        audioPlaylist2.o.removeSource(index);
                        audioPlaylist2.m0(MapsKt.mapOf(new Pair("trackCount", Integer.valueOf(audioPlaylist2.q0()))));
                    }
                } else {
                    audioPlaylist2.getClass();
                }
                // Runs whenever the playlist is empty after the call, even if nothing was removed;
                // t is cleared before the callback fires.
                if (audioPlaylist2.q0() == 0) {
                    audioPlaylist2.t = false;
                    ((PlaylistCallback) argument).onPlaylistEmpty();
                }
                return Unit.INSTANCE;
            default:
                ReflectedType reflectedType = (ReflectedType) target;
                Lazy arguments = (Lazy) argument;
                TypeSupplier provider = reflectedType.javaTypeProvider;
                Type result = null;
                // With no provider, javaType is null and none of the instanceof branches match, so
                // the non-generic failure path is taken.
                Type javaType = provider != null ? provider.invoke() : null;
                if (javaType instanceof Class) {
                    Class cls = (Class) javaType;
                    // A raw class has no type arguments: an array yields its component type
                    // (String[] gives String) and anything else yields Object.
                    result = cls.isArray() ? cls.getComponentType() : Object.class;
                } else if (javaType instanceof GenericArrayType) {
                    if (index == 0) {
                        result = ((GenericArrayType) javaType).getGenericComponentType();
                    } else {
                        ReflectionErrors.fail("Array type has been queried for a non-0th argument: ", reflectedType);
                    }
                } else if (javaType instanceof ParameterizedType) {
                    // Indexes into the lazily computed argument list; List.get throws
                    // IndexOutOfBoundsException for a position beyond its size.
                    result = (Type) ((List) arguments.getValue()).get(index);
                    if (result instanceof WildcardType) {
                        // Prefer the lower bound, fall back to the upper one
                        WildcardType wildcard = (WildcardType) result;
                        // For example, "? super Integer" gives Integer, "? extends Number" has no
                        // lower bound and gives Number, and a bare "?" gives Object.
                        result = ArraysKt.firstOrNull(wildcard.getLowerBounds());
                        if (result == null) {
                            result = ArraysKt.first(wildcard.getUpperBounds());
                        }
                    }
                } else {
                    ReflectionErrors.fail("Non-generic type has been queried for arguments: ", reflectedType);
                }
                return result;
        }
    }

    public PlaylistOperation(AudioPlaylist audioPlaylist, AudioSource audioSource, int index) {
        this.kind = 0;
        this.target = audioPlaylist;
        this.index = index;
        this.argument = audioSource;
    }
}
