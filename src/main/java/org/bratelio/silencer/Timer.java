/*
 * Keeps one ringer timer per process, with the "timer" preferences as its shared state. set()
 * stores the restore time and volume, schedules a wake-up broadcast to Alarm and posts a
 * notification that opens TimerActivity. When the alarm fires, Alarm reads the kept volume back
 * and calls ringerOn, which restores the ringer and then calls cancel(). isSet() is true exactly
 * while the TIME key exists, and cancel() clears every key.
 */
package org.bratelio.silencer;

import java.util.Date;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.text.format.DateFormat;

/**
 * Keeps the time at which the ringer comes back on and the ring volume to restore then,
 * with an alarm at that time and a notification while the timer is set.
 */
public class Timer {

    /**
     * Preference keys; the presence of TIME alone marks the timer as set.
     */
    private static final String TIME = "time";
    private static final String VOLUME = "volume";

    /**
     * Package-visible so callers in this package can reset it to null; only getInstance assigns it
     * in the main code.
     */
    static Timer instance;

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Private so every caller goes through getInstance and shares one preferences file.
     */
    private Timer(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("timer", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first calls cannot build two instances; the application context is kept,
     * so a passed activity is not held past its life.
     */
    public static synchronized Timer getInstance(Context context) {
        if (instance == null) {
            instance = new Timer(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSet() {
        return preferences.contains(TIME);
    }

    /**
     * Turns the ringer back on at the given time (ms since the epoch) with the given ring volume.
     */
    public void set(long time, int volume) {
        // commit() writes synchronously, so the volume is stored before the alarm can fire and
        // read it.
        preferences.edit().putLong(TIME, time).putInt(VOLUME, volume).commit();
        alarmManager().set(AlarmManager.RTC_WAKEUP, time, alarmIntent());
        // Formats the restore time in the device's 12- or 24-hour style for the notification text.
        String at = DateFormat.getTimeFormat(context).format(new Date(time));
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.stat_sys_ringer_silent)
                .setTicker(context.getString(R.string.ticker))
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(context.getString(R.string.notification_text, at))
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(context, TimerActivity.class), 0))
                .getNotification();
        // Posting under a fixed id replaces any earlier notification, so at most one shows.
        notificationManager().notify(R.id.notification_silence, notification);
    }

    public void cancel() {
        alarmManager().cancel(alarmIntent());
        notificationManager().cancel(R.id.notification_silence);
        // clear() removes both keys, which makes isSet() false.
        preferences.edit().clear().commit();
    }

    /**
     * Turns the ringer back on now at the given ring volume, and clears the timer.
     */
    public void ringerOn(int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 sets the volume without showing any volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Also clears the alarm and notification when called straight from the now button.
        cancel();
    }

    /**
     * Request code 0 and an equal explicit Intent give a matching PendingIntent on every call,
     * which lets cancel() find the alarm set() made.
     */
    private PendingIntent alarmIntent() {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Alarm.class), 0);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Turns the ringer back on with the kept volume when the timer's alarm goes off.
     */
    public static class Alarm extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            Timer timer = getInstance(context);
            // Falls back to volume 0 if the key is missing, for example after cancel() cleared it.
            timer.ringerOn(timer.preferences.getInt(VOLUME, 0));
        }
    }
}
