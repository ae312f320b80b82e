/*
 * Robolectric tests that drive the app through broadcasts, alarms and clicks. They check the
 * ringer, the stored timer, the scheduled alarms and the notification. Each test starts with a
 * fresh Timer over the test application and a silent ringer. ringer() sends a ringer-mode change
 * and returns the activity it started, if any, and fireAlarm() delivers the next scheduled alarm.
 * open() and pick() prepare the screen with volume 3 and a chosen minute, and assertCancelled()
 * checks the three things cancel() must undo together.
 */
package org.bratelio.silencer;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.STREAM_RING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import java.util.Calendar;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SilencerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Fixed when the test object is built, so the same value is both passed to set and compared
     * with the alarm's trigger time.
     */
    private final long inAnHour = System.currentTimeMillis() + 3600000;
    private Timer timer;

    @Before
    public void newProcess() {
        // Dropping the singleton makes getInstance build a new Timer over this test's application.
        Timer.instance = null;
        timer = Timer.getInstance(app);
        audio.setRingerMode(RINGER_MODE_SILENT);
    }

    private Intent ringer(Integer mode) {
        Intent intent = new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION);
        if (mode != null) {
            intent.putExtra(AudioManager.EXTRA_RINGER_MODE, mode);
        }
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the started activity is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no activity was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertCancelled() {
        assertFalse(timer.isSet());
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(notifications.getNotification(R.id.notification_silence));
    }

    @Test
    public void silentOrVibrateStartsTimerScreen() {
        // Both silent and vibrate must open TimerActivity with FLAG_ACTIVITY_NEW_TASK set.
        for (int mode : new int[] {RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE}) {
            Intent started = ringer(mode);
            assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void keyguardUpStartsLockedScreenShownOverIt() {
        // Restricted input mode makes the keyguard read as up, which must switch the launch to
        // TimerActivityLocked.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        Intent started = ringer(RINGER_MODE_SILENT);
        assertEquals(TimerActivityLocked.class.getName(), started.getComponent().getClassName());
        // Building an activity from the started intent checks that its window shows over the lock
        // screen.
        int flags = Robolectric.buildActivity(TimerActivityLocked.class, started).setup().get()
                .getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }

    @Test
    public void silentWhileTimerSetStartsNothing() {
        timer.set(inAnHour, 3);
        // While a timer is set, choosing silence again opens no screen.
        assertNull(ringer(RINGER_MODE_SILENT));
    }

    @Test
    public void ringerOnByHandOrWithoutModeCancelsTimer() {
        // null sends the broadcast without the mode extra. Both null and normal mode must clear
        // the timer, which is set again on each pass.
        for (Integer mode : new Integer[] {RINGER_MODE_NORMAL, null}) {
            timer.set(inAnHour, 3);
            ringer(mode);
            assertCancelled();
        }
    }

    @Test
    public void setSchedulesAlarmAndShowsNotification() {
        timer.set(inAnHour, 3);
        // The trigger time equals the passed time exactly, since set() schedules it unchanged.
        assertEquals(inAnHour, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        assertEquals(1, alarms.getScheduledAlarms().size());
        Notification notification = notifications.getNotification(R.id.notification_silence);
        assertEquals("Ringer off", notification.extras.getString(Notification.EXTRA_TITLE));
        String text = notification.extras.getString(Notification.EXTRA_TEXT);
        // The text only has to contain the restore time, formatted the same way set() formats it.
        assertTrue(text, text.contains(DateFormat.getTimeFormat(app).format(new Date(inAnHour))));
        assertTrue(timer.isSet());
    }

    @Test
    public void alarmTurnsRingerBackOnAtKeptVolume() {
        timer.set(inAnHour, 3);
        fireAlarm();
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        // The volume 3 comes from set(), so this checks that the kept value was read back.
        assertEquals(3, audio.getStreamVolume(STREAM_RING));
        assertCancelled();
    }

    private TimerActivity open() {
        TimerActivity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
        ((SeekBar) activity.findViewById(R.id.seek_volume)).setProgress(3);
        return activity;
    }

    /** Picks the minute that is the given minutes from now; returns its start. */
    private long pick(TimerActivity activity, int minutes) {
        Calendar calendar = Calendar.getInstance();
        // minutes may be negative to pick a time already past, and the long literal keeps the
        // product in long arithmetic.
        calendar.setTimeInMillis(System.currentTimeMillis() + minutes * 60000L);
        TimePicker picker = activity.findViewById(R.id.time);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        // Zeroing seconds makes the result match getTime's start-of-minute value for the same
        // pick.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void durationFollowsPickerIntoTomorrow() {
        TimerActivity activity = open();
        TextView duration = activity.findViewById(R.id.duration);
        pick(activity, 130);
        // The picked minute's start is up to 59 s under 130 minutes away, and rounding up restores
        // exactly 130.
        assertEquals("2 hours 10 minutes", duration.getText().toString());
        pick(activity, -5);
        // Five minutes back is past, so getTime moves it to tomorrow. At 9:00:20, 8:55 tomorrow is
        // 23 h 54 min 40 s away, which rounds up to 23 hours 55 minutes.
        assertEquals("23 hours 55 minutes", duration.getText().toString());
    }

    @Test
    public void setButtonSchedulesChosenTimeAndVolume() {
        TimerActivity activity = open();
        long at = pick(activity, 130);
        activity.findViewById(R.id.set).performClick();
        // The click schedules the same start-of-minute time that pick() returned.
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        fireAlarm();
        assertEquals(3, audio.getStreamVolume(STREAM_RING));
        // The finish() after the click shows as isFinishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nowButtonTurnsRingerOnAtChosenVolume() {
        TimerActivity activity = open();
        activity.findViewById(R.id.now).performClick();
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(STREAM_RING));
        assertFalse(timer.isSet());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void neverButtonCancelsTimerAndLeavesRinger() {
        timer.set(inAnHour, 3);
        TimerActivity activity = open();
        activity.findViewById(R.id.never).performClick();
        assertCancelled();
        // never only cancels, so the ringer stays silent as newProcess left it.
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(activity.isFinishing());
    }
}
