/*
 * Character span that draws a text shadow: whenever the paint is updated, it sets a shadow layer
 * with the stored offsets, blur radius and color.
 */
package unnamed;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class ShadowSpan extends CharacterStyle implements StyleSpanMarker {
    public final float dx;
    public final float dy;
    public final float radius;
    public final int color;

    public ShadowSpan(float dx, float dy, float radius, int color) {
        this.dx = dx;
        this.dy = dy;
        this.radius = radius;
        this.color = color;
    }

    public final void updateDrawState(TextPaint textPaint) {
        // setShadowLayer takes the radius first, then the x and y offsets, then the color.
        textPaint.setShadowLayer(this.radius, this.dx, this.dy, this.color);
    }
}
