/*
 * Handles audio focus changes by kind. Kind 0 updates an AudioFocusManager's focus state and posts
 * message 33 to its player's playback handler with an argument of 0, -1 or 1. Any other kind
 * launches a FocusChangeTask for the change in the module's coroutine scope.
 */
package unnamed;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final Object target;

    public AudioFocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                AudioFocusManager manager = (AudioFocusManager) target;
                // The values match AudioManager's constants: -3 is a transient loss that may duck
                // and -2 is a transient loss.
                if (focusChange == -3 || focusChange == -2) {
                    // ducking is only applied when the content does not pause for it
                    if (focusChange != -2) {
                        AudioAttrs attributes = manager.audioAttributes;
                        // Ducking on -3 sets state 4 and notifies no player, unless contentType is
                        // 1; in that case it is handled like a transient loss.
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
                // A permanent loss (-1) posts -1, abandons focus and sets state 1.
                if (focusChange == -1) {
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
                // A gain (1) sets state 2 before posting 1 to the player.
                if (focusChange == 1) {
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
                // Any other value, such as 2 for a transient gain, is only logged.
                Logs.warnWithValue("Unknown focus change type: ", focusChange, "AudioFocusManager");
                return;
            default:
                AudioFocusModule module = (AudioFocusModule) target;
                Coroutines.launch(module.getRuntime().scope, null, null, new FocusChangeTask(focusChange, module, null), 3);
                return;
        }
    }
}
