package org.bratelio.silencer;

import android.os.Build;

/**
 * TimerActivity's counterpart for the lock screen.
 */

public class TimerActivityLocked extends TimerActivity {

    private static final int ECLAIR = 5;

    /**
     * The SDK field is a string, parsed once when this class loads.
     */
    private static final int SDK = Integer.parseInt(Build.VERSION.SDK);

    /**
     * Returns true if the device runs API level 5 (Eclair) or newer.
     */
    public static boolean isSupported() {
        return SDK >= ECLAIR;
    }
}
