/*
 * Static helpers shared across the app: date-window checks for a price reduction and for
 * per-module specials, a persisted per-install random ID, device info as JSON, download path and
 * extension building, time and message formatting, and input checks. The date checks set today and
 * each window's start and end to midnight, and count both ends as inside the window. The specials
 * list is built into a static field on the first call and reused afterwards. The ID is cached in a
 * static field after it is first read or created, so later calls skip the preferences.
 */
package de.jalviria.subliminal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.models.Session;
import de.jalviria.subliminal.models.Special;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    /**
     * Serves both as the preferences file name and as the key inside that file.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Cache of specials; getSpecials rebuilds it whenever it is null or empty, so the first call
     * always fills it.
     */
    private static List<Special> specials = new ArrayList<>();

    /**
     * Returns true when today lies inside the hard-coded reduced-price window, both ends included;
     * any exception gives false.
     */
    public static boolean isPriceReduced() {
        try {
            // The month values go straight into Calendar.MONTH, so they are zero-based: 0 is
            // January and 2 is March.
            Special reducedPriceSpecial = new Special(2020, 0, 1, 2020, 2, 1, 999);
            Calendar c = Calendar.getInstance();
            // With both debug flags on, today is replaced by a fixed test date; the time fields
            // below are still zeroed.
            if(Constants.LOG_ENABLED && Constants.TEST_SPECIALS) {
                c.set(Calendar.YEAR, 2020);
                c.set(Calendar.MONTH, 2);
                c.set(Calendar.DAY_OF_MONTH, 2);
            }
            // Zeroing the time of day makes the checks date-only, so the end day itself still
            // counts: at midnight on the end day, after() is false.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date time = c.getTime();
            if(Constants.LOG_ENABLED) Log.d("Kyo", "currenttime time: " + time.toString());

            // getInstance starts from the current instant, so every date and time field is
            // overwritten to leave only the special's start date at midnight.
            Calendar cStart = Calendar.getInstance();
            cStart.set(Calendar.DAY_OF_MONTH, reducedPriceSpecial.getStart_day());
            cStart.set(Calendar.MONTH, reducedPriceSpecial.getStart_month());
            cStart.set(Calendar.YEAR, reducedPriceSpecial.getStart_year());
            cStart.set(Calendar.HOUR_OF_DAY, 0);
            cStart.set(Calendar.MINUTE, 0);
            cStart.set(Calendar.SECOND, 0);
            cStart.set(Calendar.MILLISECOND, 0);
            Date reducedPriceSpecialStartTime = cStart.getTime();
            if(Constants.LOG_ENABLED)Log.d("Kyo", "reducedPriceSpecial starttime: " + cStart.getTime().toString());

            // Returns early, so the end calendar is built only when today is on or after the
            // start.
            if(time.before(reducedPriceSpecialStartTime)) return false;
            Calendar cEnd = Calendar.getInstance();
            cEnd.set(Calendar.DAY_OF_MONTH, reducedPriceSpecial.getEnd_day());
            cEnd.set(Calendar.MONTH, reducedPriceSpecial.getEnd_month());
            cEnd.set(Calendar.YEAR, reducedPriceSpecial.getEnd_year());
            cEnd.set(Calendar.HOUR_OF_DAY, 0);
            cEnd.set(Calendar.MINUTE, 0);
            cEnd.set(Calendar.SECOND, 0);
            cEnd.set(Calendar.MILLISECOND, 0);
            Date reducedPriceSpecialEndTime = cEnd.getTime();
            if(Constants.LOG_ENABLED)Log.d("Kyo", "reducedPriceSpecial endtime: " + cEnd.getTime().toString());
            if(time.after(reducedPriceSpecialEndTime)) return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }


    /**
     * True if any special for module_id covers today, both ends included; specials for other
     * modules are skipped, and an exception falls through to false.
     */
    public static boolean checkModuleSpecial(int module_id) {
        boolean result = false;
        try {
            List<Special> specials = getSpecials();
            Calendar c = Calendar.getInstance();
            if(Constants.LOG_ENABLED && Constants.TEST_SPECIALS) {
                c.set(Calendar.YEAR, 2019);
                // Calendar is lenient by default, so month index 12 rolls over to January of the
                // following year.
                c.set(Calendar.MONTH, 12);
                c.set(Calendar.DAY_OF_MONTH, 27);
            }
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date time = c.getTime();
            if(Constants.LOG_ENABLED)Log.d("Kyo", "checkmodulespecial time: " + c.getTime().toString());

            // Several specials may share a module id; the first one whose window contains today
            // decides, and windows that miss continue the scan.
            for(Special special:specials) {
                if(special.getModule_id() == module_id) {
                    Calendar cStart = Calendar.getInstance();
                    cStart.set(Calendar.DAY_OF_MONTH, special.getStart_day());
                    cStart.set(Calendar.MONTH, special.getStart_month());
                    cStart.set(Calendar.YEAR, special.getStart_year());
                    cStart.set(Calendar.HOUR_OF_DAY, 0);
                    cStart.set(Calendar.MINUTE, 0);
                    cStart.set(Calendar.SECOND, 0);
                    cStart.set(Calendar.MILLISECOND, 0);
                    Date start = cStart.getTime();
                    if(Constants.LOG_ENABLED)Log.d("Kyo", "special starttime: " + cStart.getTime().toString());
                    if(time.before(start)) continue;
                    Calendar cEnd = Calendar.getInstance();
                    cEnd.set(Calendar.DAY_OF_MONTH, special.getEnd_day());
                    cEnd.set(Calendar.MONTH, special.getEnd_month());
                    cEnd.set(Calendar.YEAR, special.getEnd_year());
                    cEnd.set(Calendar.HOUR_OF_DAY, 0);
                    cEnd.set(Calendar.MINUTE, 0);
                    cEnd.set(Calendar.SECOND, 0);
                    cEnd.set(Calendar.MILLISECOND, 0);
                    Date end = cEnd.getTime();
                    if(Constants.LOG_ENABLED)Log.d("Kyo", "special endtime: " + cEnd.getTime().toString());
                    if(time.after(end)) continue;
                    return true;
                }
            }
        } catch (Exception e) { }

        return result;
    }

    /**
     * Uses the same window test as checkModuleSpecial but returns the first matching special's
     * text, or an empty string when none matches or an exception occurs.
     */
    public static String getModuleSpecialText(int module_id) {
        String result = "";
        try {
            List<Special> specials = getSpecials();
            Calendar c = Calendar.getInstance();
            if(Constants.LOG_ENABLED && Constants.TEST_SPECIALS) {
                c.set(Calendar.YEAR, 2019);
                c.set(Calendar.MONTH, 12);
                c.set(Calendar.DAY_OF_MONTH, 27);
            }
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if(Constants.LOG_ENABLED)Log.d("Kyo", "getModuelSpecialText time: " + c.getTime().toString());
            Date time = c.getTime();

            // Same scan order as checkModuleSpecial, so both methods agree on which special is
            // active for a module.
            for(Special special:specials) {
                if(special.getModule_id() == module_id) {
                    Calendar cStart = Calendar.getInstance();
                    cStart.set(Calendar.DAY_OF_MONTH, special.getStart_day());
                    cStart.set(Calendar.MONTH, special.getStart_month());
                    cStart.set(Calendar.YEAR, special.getStart_year());
                    cStart.set(Calendar.HOUR_OF_DAY, 0);
                    cStart.set(Calendar.MINUTE, 0);
                    cStart.set(Calendar.SECOND, 0);
                    cStart.set(Calendar.MILLISECOND, 0);
                    Date start = cStart.getTime();
                    if(time.before(start)) continue;
                    Calendar cEnd = Calendar.getInstance();
                    cEnd.set(Calendar.DAY_OF_MONTH, special.getEnd_day());
                    cEnd.set(Calendar.MONTH, special.getEnd_month());
                    cEnd.set(Calendar.YEAR, special.getEnd_year());
                    cEnd.set(Calendar.HOUR_OF_DAY, 0);
                    cEnd.set(Calendar.MINUTE, 0);
                    cEnd.set(Calendar.SECOND, 0);
                    cEnd.set(Calendar.MILLISECOND, 0);
                    Date end = cEnd.getTime();
                    if(time.after(end)) continue;
                    return special.getText();
                }
            }
        } catch (Exception e) { }
        return result;
    }

    /**
     * Builds the fixed list of specials when the cache is null or empty and returns the cached
     * list otherwise.
     */
    private static List<Special> getSpecials() {
        if(specials == null || specials.isEmpty()) {
            Special item1 = new Special(2019, 10, 1, 2019, 10, 27, 220);
            Special item2 = new Special(2019, 11, 24, 2020, 0, 16, 150);
            Special item3 = new Special(2019, 11, 24, 2020, 0, 16, 320);
            item1.setText("frei verfügbar bis 26.11.2019");
            item2.setText("frei verfügbar bis 15.1.2020");
            item3.setText("frei verfügbar bis 15.1.2020");
            specials = new ArrayList<>();
            specials.add(item1);
            specials.add(item2);
            specials.add(item3);
        }
        return specials;
    }

    /**
     * Process-wide cache of the install ID, filled by id().
     */
    private static String uniqueID = null;

    /**
     * Wraps id() so callers get a fallback string instead of an exception, for example when
     * context is null and getSharedPreferences throws.
     */
    public static String getDeviceId(Context context){
        String devId = "";
        try {
            devId = id(context);
        } catch (Exception e) {
            devId = "no_device_id";
        }
        return devId;
    }

    /**
     * Synchronized, so two threads cannot both see null and store different UUIDs. Reads the
     * stored ID, or else creates a random UUID and saves it with apply(), which writes to disk in
     * the background; the static field then serves every later call in this process.
     */
    public synchronized static String id(Context ctx) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                if(uniqueID.equals("")) Log.e("Ky_o App", "error creating UUID");
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }

    /**
     * Nests the build fields under a single deviceinfo key; returns null if any put throws.
     */
    public static JSONObject getDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();

        try {
            JSONObject _deviceInfo = new JSONObject();

            _deviceInfo.put("device", Build.DEVICE);
            _deviceInfo.put("manufacturer", Build.MANUFACTURER);
            _deviceInfo.put("model", Build.MODEL);
            _deviceInfo.put("brand", Build.BRAND);
            // Joins the API level and the release name, so SDK_INT 29 with release 10 gives "29
            // Version: 10".
            _deviceInfo.put("osversion", Build.VERSION.SDK_INT + " Version: " + Build.VERSION.RELEASE);
            _deviceInfo.put("securitypatch", Build.VERSION.SECURITY_PATCH);

            deviceInfo.put("deviceinfo", _deviceInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return deviceInfo;
    }

    /**
     * True when the session's module list holds a module with an equal id; a null module or
     * session gives false, and the loop keeps scanning after a match.
     */
    public static boolean checkIfModuleInPlaylist(Module module, Session session) {
        boolean result = false;
        if(module == null || session == null) return result;
        for(Module playmodule:session.getModuleList()) {
            if(playmodule.getId().equals(module.getId())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * This two-argument form always wraps the path in leading and trailing slashes.
     */
    public static String getPathForObject(cVal object, downloadtype dlpart) {
        return getPathForObject(object, dlpart, false);
    }

    /**
     * Builds a folder path from the object kind and the download part: MUSIC with COVER gives
     * /music/cover/, or music/cover when bare. Every kind other than MUSIC maps to module.
     */
    public static String getPathForObject(cVal object, downloadtype dlpart, boolean bare) {
        String result = "";
        if(!bare) result += "/";
        switch(object) {
            case MUSIC: result += "music/"; break;
            case MODULE:
            case NO_TYPE:
            default: result += "module/"; break;
        }
        switch(dlpart) {
            case COVER: result += "cover"; break;
            case SUBLIMINAL: result += "subliminal"; break;
            case PREVIEW: result += "preview"; break;
            case MAIN: result += "main"; break;

            default:
                result += "main"; break;
        }
        if(!bare) result += "/";
        return result;
    }

    /**
     * Only COVER is an image (.jpg); every other part gets .mp3.
     */
    public static String getFileExtention(downloadtype dlpart) {
        String result = ".mp3";
        switch (dlpart) {
            case COVER: result = ".jpg"; break;
            case MAIN:
            case PREVIEW:
            case SUBLIMINAL:
            default: result = ".mp3"; break;
        }
        return result;
    }

    /**
     * Fills name markers: $ becomes a comma plus the name after the preceding text, and # becomes
     * the name plus a comma before the following text. With name N, "Hi$!" gives "Hi, N!". With a
     * null or empty name, both markers are removed.
     */
    public static String insertNameInMessage(String name, String message) {
        if(name == null || name.equals("")) {
            message = message.replace("$", "");
            message = message.replace("#", "");
        } else {
            message = message.replace("$", ", " + name);
            message = message.replace("#", name + ", ");
        }
        return message;
    }

    /**
     * Reduces the default locale to de or en; every language other than German reports en.
     */
    public static String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        if(language == null || !language.equals("de")) language = "en";
        else language = "de";
        return language;
    }

    /**
     * Splits minutes since midnight into hour and minute. Outside German locales it switches to a
     * 12-hour clock with am/pm, so 780 gives 1:00 pm and 30 gives 12:30 am, while German gives
     * 13:00 and 0:30.
     */
    public static String getTimeString(int minutes_abs) {
        int hour = minutes_abs / 60;
        String suffix = "";
        int minute = minutes_abs % 60;

        if(!Locale.getDefault().getLanguage().equals("de")) {

            if(hour >= 12) {
                suffix = " pm";
            } else suffix = " am";

            // Midnight and noon both show as 12, so hour 12 becomes 12 pm rather than 0 pm.
            hour = hour % 12;
            if (hour == 0) hour = 12;
        }
        return String.format("%d:%02d",
                hour,
                minute) + (suffix);
    }

    public static String getHourMinuteString(int hour, int minute) {
        return String.format("%d:%02d", hour, minute);
    }

    /**
     * Seconds are optional: null gives H:MM, otherwise H:MM:SS.
     */
    public static String getCountdownString(int hour, int minute, Integer second) {
        return second == null ? String.format("%d:%02d", hour, minute) : String.format("%d:%02d:%02d", hour, minute, second);
    }

    /**
     * Formats a duration, so 95 gives 1:35 min; the hours are not wrapped at 24.
     */
    public static String getMinTimeString(int minute_abs) {
        int hour = minute_abs / 60;
        int minute = minute_abs % 60;

        return String.format("%d:%02d",
                hour,
                minute) + (" min");
    }

    /**
     * Hours keep counting past a day, so 1500 gives 25.
     */
    public static int getHourFromAbsTime(int minutes_abs) {
        int hour = minutes_abs / 60;
        return hour;
    }

    public static int getMinFromAbsTime(int minutes_abs) {
        int minute = minutes_abs % 60;
        return minute;
    }

    /**
     * Maps the two fragment types to 1 and 2 and any other type to 0; getFragmentTypeFromId
     * reverses this but returns null for 0 or any unknown id.
     */
    public static int getFragmentTypeId(FragmentType type) {
        int id = 0;
        switch(type) {
            case SELECT_MODULE: id = 1; break;
            case PLAY_MODULE: id = 2; break;
            default: id = 0; break;
        }
        return id;
    }

    public static FragmentType getFragmentTypeFromId(int id) {
        FragmentType type = null;
        switch(id) {
            case 1: type = FragmentType.SELECT_MODULE; break;
            case 2: type = FragmentType.PLAY_MODULE; break;
        }
        return type;
    }

    /**
     * Accepts 2 to 15 letters from the Latin alphabet plus German umlauts and ß; spaces, hyphens
     * and digits fail the pattern, and a null name gives false.
     */
    public static boolean checkName(String name) {

        if(name == null) return false;
        if(!name.matches("[a-zA-ZßüäöÜÄÖ]+")) return false;

        if (name.length() < 2 || name.length() >= 16) return false;
        return true;
    }

    /**
     * Null or empty input is rejected before the platform email pattern runs.
     */
    public static boolean checkEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Checks length only: 6 to 15 characters, with any content.
     */
    public static boolean checkPassword(String password) {
        return (password.length() >= 6 && password.length() < 16);
    }

    /**
     * Strips the name markers and turns line breaks into spaces; a triple space and then a double
     * space are each collapsed to one, so runs of up to four spaces end as one.
     */
    public static String shortenMessage(String text) {
        text = text.replace("$", "");
        text = text.replace("#", "");
        text = text.replace("\n", " ");
        text = text.replace("   ", " ");
        text = text.replace("  ", " ");
        return text;
    }

    /**
     * True while fewer than 60 days have passed since the given day number, counted in the same
     * epoch days as getCurrentDay.
     */
    public static boolean messageIsFrozen(int day) {
        return ((getCurrentDay() - day) < 60);
    }

    /**
     * Inverse of getHourFromAbsTime and getMinFromAbsTime: 7 and 30 give 450.
     */
    public static int getAbsoluteTime(int hour, int min) {
        int result = 0;
        result = hour * 60 + min;
        return result;
    }

    /**
     * Whole days since the Unix epoch, truncated; with both debug flags on, it returns a fixed day
     * for testing.
     */
    public static int getCurrentDay() {
        int result = 0;
        long current_ms = System.currentTimeMillis();
        result = (int) TimeUnit.MILLISECONDS.toDays(current_ms);

        if(Constants.LOG_ENABLED && Constants.TEST_DAY_ENABLED) result = 18644;
        if(Constants.LOG_ENABLED) Log.d("kyo", " getCurrentDay - current day: " + result);

        return result;
    }

    /**
     * Finds the next monthly renewal date. If today's day of the month is still before the
     * purchase day, renewal falls in this month, otherwise in the next. A purchase day past the
     * end of the renewal month is clamped to its last day: bought on the 31st and checked on the
     * 5th of a 30-day month gives the 30th.
     */
    public static Date getAutoRenewDate(long purchaseTime) {
        long current_ms = System.currentTimeMillis();

        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(current_ms);
        int curMonth = calNow.get(Calendar.MONTH);
        int curDayMonth = calNow.get(Calendar.DAY_OF_MONTH);

        Calendar purchaseTimeCal = Calendar.getInstance();
        purchaseTimeCal.setTimeInMillis(purchaseTime);
        int purchaseDoMonth = purchaseTimeCal.get(Calendar.DAY_OF_MONTH);

        // After December this gives month index 12, which the lenient Calendar rolls to January of
        // the next year.
        int renewMonth = curDayMonth < purchaseDoMonth ? curMonth : curMonth + 1;
        // Calendar with target time for renewal
        Calendar calRenew = Calendar.getInstance();
        // first day of the renewal month, used to look up that month's length
        Calendar calHelp = Calendar.getInstance();
        calHelp.set(calNow.get(Calendar.YEAR), renewMonth,1);
        int lastDayOfBillingCycle = calHelp.getActualMaximum(Calendar.DAY_OF_MONTH);
        int billingDayOfMonth =  lastDayOfBillingCycle < purchaseDoMonth ? lastDayOfBillingCycle : purchaseDoMonth;

        // Only the date fields are set, so the result keeps the current time of day.
        calRenew.set(calNow.get(Calendar.YEAR), renewMonth, billingDayOfMonth);
        if(Constants.LOG_ENABLED) Log.d("Ky_o App", "IAB: curMonth: " + curMonth + "curDayMonth: " + curDayMonth
                + "purchaseDoMonth: " + billingDayOfMonth + "renewMonth: " + renewMonth + "lastDayOfBillingCycle: " + lastDayOfBillingCycle);
        return calRenew.getTime();
    }

    /**
     * Seconds since the Unix epoch, truncated.
     */
    public static long getCurrentSeconds() {
        long result = 0;
        long current_ms = System.currentTimeMillis();
        result = TimeUnit.MILLISECONDS.toSeconds(current_ms);

        if(Constants.LOG_ENABLED) Log.d("kyo", " getCurrentseconds - current seconds: " + result);

        return result;
    }

    /**
     * Valid when the license equals the first six hex characters of the SHA-1 of the mail plus a
     * fixed suffix. Both the license and the mail are upper-cased first, so case is ignored.
     */
    public static boolean checkLicense(String license, String mail) {
        license = license.toUpperCase();
        mail = mail.toUpperCase();
        String mailhashinput = mail + "LICENSE_SALT_PLACEHOLDER";
        String hash = Security.SHA1(mailhashinput).toUpperCase();
        if(Constants.LOG_ENABLED) Log.e("Kyo", mail);
        return (hash != null && license.equals(hash.substring(0, 6)));
    }

    public static boolean eligableForFreeTrial() {
        boolean result = true;
        return result;
    }


    /**
     * Only 1 gives Ich; every other value gives Du.
     */
    public static String getFormString(int form) {

        String _form = "Du";
        if(form == 1) _form = "Ich";
        else _form = "Du";
        return _form;
    }

    /**
     * Maps request codes 10, 20 and 30 to time-of-day labels; any other code gives Day.
     */
    public static String getRequestCodeString(int requestCode) {
        String requestString = "";
        switch(requestCode) {
            case 10: requestString = "Morning"; break;
            case 20: requestString = "Afternoon"; break;
            case 30: requestString = "Evening"; break;
            default: requestString = "Day"; break;
        }
        return requestString;
    }
}
