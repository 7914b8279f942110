/*
 * Consumes a Configuration (kind 0) or an Intent (any other kind), and in both cases tells the
 * activity's fragment controller that its state is no longer saved; the value is only cast, never
 * read.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;

public final class ConfigOrIntentConsumer implements ValueConsumer {
    public final int kind;
    public final HostActivity activity;

    public ConfigOrIntentConsumer(HostActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        int kind = this.kind;
        HostActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    // The cast throws ClassCastException if the kind and the value type disagree.
                    Configuration configuration = (Configuration) obj;
                    activity.fragments.noteStateNotSaved();
                    return;
                }
            default:
                {
                    Intent intent = (Intent) obj;
                    activity.fragments.noteStateNotSaved();
                    return;
                }
        }
    }
}
