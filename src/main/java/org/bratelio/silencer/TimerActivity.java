/*
 * Shows a time picker and a ring-volume seek bar, and hands the choice to the shared Timer. Every
 * picker change recomputes the wait until the next occurrence of the picked minute and shows it as
 * hours and minutes. The three buttons share one click handler: set schedules the timer, now
 * restores the ringer at once, and anything else cancels. Each button then finishes the activity.
 */
package org.bratelio.silencer;

import java.util.Calendar;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Asks when to turn the ringer back on, and at what volume.
 */
public class TimerActivity extends Activity
        implements TimePicker.OnTimeChangedListener, View.OnClickListener {

    private TimePicker time;
    private TextView duration;
    private SeekBar volume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        time = (TimePicker) findViewById(R.id.time);
        duration = (TextView) findViewById(R.id.duration);
        volume = (SeekBar) findViewById(R.id.seek_volume);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The seek bar's range matches the ring stream's and starts at its current volume, so
        // progress passes straight to setStreamVolume.
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));
        time.setOnTimeChangedListener(this);
        findViewById(R.id.never).setOnClickListener(this);
        findViewById(R.id.set).setOnClickListener(this);
        findViewById(R.id.now).setOnClickListener(this);
        // The listener fires only on changes, so this first call fills the duration text.
        onTimeChanged(time, time.getCurrentHour(), time.getCurrentMinute());
    }

    /**
     * Returns the start of the chosen minute (ms since the epoch), tomorrow if that is before now.
     */
    private long getTime(long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, time.getCurrentHour());
        calendar.set(Calendar.MINUTE, time.getCurrentMinute());
        // Zeroing seconds and milliseconds makes the timer fire at the start of the minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A minute already begun counts as past: picking 9:00 at 9:00:30 gives 9:00 tomorrow.
        if (calendar.getTimeInMillis() < now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Whole minutes from now, rounded up.
        long now = System.currentTimeMillis();
        // Adding 59999 before dividing rounds up. For example, 7,780,000 ms (130 minutes less 20
        // s) gives 130 minutes, shown as 2 hours 10 minutes.
        long minutes = (getTime(now) - now + 59999) / 60000;
        int hours = (int) (minutes / 60);
        int rest = (int) (minutes % 60);
        duration.setText(getResources().getQuantityString(R.plurals.Nhours, hours, hours) + " "
                + getResources().getQuantityString(R.plurals.Nminutes, rest, rest));
    }

    @Override
    public void onClick(View view) {
        Timer timer = Timer.getInstance(this);
        switch (view.getId()) {
        case R.id.set:
            timer.set(getTime(System.currentTimeMillis()), volume.getProgress());
            break;
        case R.id.now:
            timer.ringerOn(volume.getProgress());
            break;
        // Covers the never button and any other id routed here.
        default:
            timer.cancel();
            break;
        }
        finish();
    }
}
