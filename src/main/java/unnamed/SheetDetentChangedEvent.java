/*
 * A React Native view event named topSheetDetentChanged that sends the new detent index as index,
 * along with the isStable flag, to JavaScript.
 */
package unnamed;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public final class SheetDetentChangedEvent extends ReactViewEvent {
    public final int detentIndex;
    public final boolean isStable;

    public SheetDetentChangedEvent(int surfaceId, int viewId, int detentIndex, boolean isStable) {
        super(surfaceId, viewId);
        this.detentIndex = detentIndex;
        this.isStable = isStable;
    }

    @Override
    public final short getCoalescingKey() {
        // Every instance shares coalescing key 0, so the event queue may merge pending events of
        // this name for the same view.
        return (short) 0;
    }

    @Override
    public final WritableMap getEventData() {
        WritableMap createMap = Arguments.createMap();
        createMap.putInt("index", this.detentIndex);
        createMap.putBoolean("isStable", this.isStable);
        return createMap;
    }

    @Override
    public final String getEventName() {
        return "topSheetDetentChanged";
    }
}
