/*
 * Lets the user view, change and apply a sleep-timer length in seconds. The value is stored in the
 * "kyopreferences" SharedPreferences under "keySleepTimerCount", with 3600 as the default.
 * onCreate loads the stored value and shows it split into hours, minutes and seconds. Tapping the
 * count asks the host activity to open a selector, and setSleepTime stores a new value and
 * refreshes the text. The set button passes the count to the listener, and the reset button passes
 * null. The host Activity must implement OnDialogInteractionListener.
 */
package de.jalviria.subliminal.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.utils.Helper;

public class TimerDialog extends Dialog implements View.OnClickListener{
    public Activity c;
    private OnDialogInteractionListener mListener;

    Button button_timer_set;
    Button button_timer_reset;
    TextView text_timer_info;
    TextView text_timer_count;

    /**
     * Timer length in seconds; 3600 is one hour.
     */
    int timerCount = 3600;

    public TimerDialog(Activity activity) {
        super(activity);
        this.c = activity;
    }

    /**
     * Must be called after onCreate, because it writes to text_timer_count, which is assigned
     * there.
     */
    public void setSleepTime(int count) {
        SharedPreferences prefs = c.getApplicationContext().getSharedPreferences("kyopreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("keySleepTimerCount", count);
        // apply writes to disk asynchronously, and the new value is readable from prefs straight
        // away.
        editor.apply();
        this.timerCount = count;

        // For example, 5430 s gives 30 seconds, 90 % 60 = 30 minutes and 1 hour.
        int timerSeconds = timerCount%60;
        int timerMinutes = (timerCount/60)%60;
        int timerHours = (timerCount/60)/60;

        text_timer_count.setText(Helper.getCountdownString(timerHours, timerMinutes, timerSeconds));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_timer);
        mListener = (OnDialogInteractionListener) c;

        SharedPreferences prefs = c.getApplicationContext().getSharedPreferences("kyopreferences", Context.MODE_PRIVATE);
        // Falls back to 3600 when no value has been stored yet.
        timerCount = prefs.getInt("keySleepTimerCount", 3600);

        int timerSeconds = timerCount%60;
        int timerMinutes = (timerCount/60)%60;
        int timerHours = (timerCount/60)/60;

        button_timer_set = (Button) findViewById(R.id.button_timer_set);
        button_timer_reset = (Button) findViewById(R.id.button_timer_reset);
        text_timer_info = (TextView) findViewById(R.id.text_timer_info);
        text_timer_count = (TextView) findViewById(R.id.text_timer_count);

        button_timer_set.setOnClickListener(this);
        button_timer_reset.setOnClickListener(this);
        text_timer_count.setOnClickListener(this);

        text_timer_count.setText(Helper.getCountdownString(timerHours, timerMinutes, timerSeconds));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_timer_set:
                mListener.setSleepTimer(timerCount);
                cancel();
                break;
            case R.id.button_timer_reset:
                // Null tells clearing the timer apart from any count, which is why the listener
                // takes an Integer.
                mListener.setSleepTimer(null);
                cancel();
                break;
            case R.id.text_timer_count:
                // Does not close the dialog, so a value chosen in the selector can be shown here
                // through setSleepTime.
                mListener.openTimerCountselector(timerCount);
                break;
        }
    }

    public interface OnDialogInteractionListener{
        void setSleepTimer(Integer time);
        void openTimerCountselector(int timerCount);
    }
}
