package org.bratelio.silencer;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
}
