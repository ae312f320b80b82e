/*
 * Reacts to ringer mode broadcasts by opening a timer screen, chosen by lock state, when silent or
 * vibrate is entered with no timer set, and by cancelling the shared Timer for any other mode.
 */
package org.bratelio.silencer;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Shows the timer screen when the ringer is switched to silent or vibrate and
 * no timer is set, and cancels the timer when the ringer is switched back on.
 */
public class RingerModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent data) {
        String action = data.getAction();
        if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
            Timer timer = Timer.getInstance(context);
            // A missing extra yields -1, which matches neither quiet mode, so it falls to the
            // default branch and cancels the timer.
            int ringerMode = data.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
            switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                if (!timer.isSet()) {
                    KeyguardManager keyguardManager = (KeyguardManager)
                            context.getSystemService(Context.KEYGUARD_SERVICE);
                    boolean unlocked = !keyguardManager.inKeyguardRestrictedInputMode();
                    boolean fallback = !TimerActivityLocked.isSupported();
                    // The lock-screen variant opens only while the keyguard is active on API level
                    // 5 or newer; otherwise the plain screen opens.
                    Intent timerIntent = new Intent(context, (unlocked || fallback)
                            ? TimerActivity.class : TimerActivityLocked.class);
                    // A receiver's context is not an activity, so starting one from it needs a new
                    // task.
                    timerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(timerIntent);
                }
                break;
            default:
                timer.cancel();
                break;
            }
        }
    }

}
