/*
 * Uncaught-exception handler bound to one activity: it logs the message when logging is on,
 * finishes that activity and ends the process with exit status 2.
 */
package de.jalviria.subliminal.utils;

import android.app.Activity;
import android.util.Log;

public class KyoExceptionHandler  implements Thread.UncaughtExceptionHandler  {

    private Activity activity;
    String LOG_TAG = "kyo App";

    public KyoExceptionHandler(Activity a) {
        activity = a;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        if(Constants.LOG_ENABLED)Log.e(LOG_TAG, "KyoExceptionHandler :" + exception.getMessage());
        activity.getApplicationContext();
        activity.finish();
        System.exit(2);
    }
}
