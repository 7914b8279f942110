/*
 * Handles audio focus changes by kind. Kind 0 updates an AudioFocusManager's focus state and posts
 * message 33 to its player's playback handler with an argument of 0, -1 or 1. Any other kind
 * launches a FocusChangeTask for the change in the module's coroutine scope.
 */
package unnamed;

import android.media.AudioManager;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final Object target;

    public AudioFocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (this.kind) {
            case 0:
                AudioFocusManager manager = (AudioFocusManager) this.target;
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // ducking is only applied when the content does not pause for it
                    if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        AudioAttrs attributes = manager.audioAttributes;
                        // Ducking sets state 4 and notifies no player, unless contentType is 1; in
                        // that case it is handled like a transient loss.
                        if (attributes == null || attributes.contentType != 1) {
                            manager.setFocusState(4);
                            return;
                        }
                    }
                    PlayerInternal player = manager.player;
                    if (player != null) {
                        MessageHandler handler = player.playbackHandler;
                        PendingMessage message = MessageHandler.obtainPending();
                        // A transient loss posts argument 0, then sets state 3.
                        message.message = handler.handler.obtainMessage(33, 0, 0);
                        message.sendToTarget();
                    }
                    manager.setFocusState(3);
                    return;
                }
                // A permanent loss posts -1, abandons focus and sets state 1.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    PlayerInternal player2 = manager.player;
                    if (player2 != null) {
                        MessageHandler handler2 = player2.playbackHandler;
                        PendingMessage message2 = MessageHandler.obtainPending();
                        message2.message = handler2.handler.obtainMessage(33, -1, 0);
                        message2.sendToTarget();
                    }
                    manager.abandonFocus();
                    manager.setFocusState(1);
                    return;
                }
                // A gain sets state 2 before posting 1 to the player.
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    manager.setFocusState(2);
                    PlayerInternal player3 = manager.player;
                    if (player3 != null) {
                        MessageHandler handler3 = player3.playbackHandler;
                        PendingMessage message3 = MessageHandler.obtainPending();
                        message3.message = handler3.handler.obtainMessage(33, 1, 0);
                        message3.sendToTarget();
                        return;
                    }
                    return;
                }
                // Any other value, such as AUDIOFOCUS_GAIN_TRANSIENT, is only logged.
                Logs.warnWithValue("Unknown focus change type: ", focusChange, "AudioFocusManager");
                return;
            default:
                AudioFocusModule module = (AudioFocusModule) this.target;
                BuildersKt.launch(module.getRuntime().scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FocusChangeTask(focusChange, module, null));
                return;
        }
    }
}
