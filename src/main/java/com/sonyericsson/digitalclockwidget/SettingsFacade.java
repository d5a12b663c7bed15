package com.sonyericsson.digitalclockwidget;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class handles the settings of the AppWidget and is implemented as a
 * singleton so that all users share the same settings.
 */
class SettingsFacade {
    private final static SettingsFacade INSTANCE = new SettingsFacade();

    /**
     * The 12-hour mode of the current time: AM, PM, or NONE in 24-hour format
     */
    enum TwelveHourModes {
        AM, PM, NONE
    }

    /**
     * Digit value without a picture; maps to the blank digit background
     */
    private final static int INACTIVE_DIGIT = -1;

    /**
     * It is replaced on every update. The getters below report the state from the last call to
     * updateSettings.
     */
    private Calendar mTimeRightNow;

    /**
     * Both strings are null until the first updateSettings call, and the alarm string is empty
     * whenever no alarm is shown.
     */
    private String mDateString, mAlarmString;

    private long mAlarmTime;

    private boolean mAlarmIsSet = false;

    /**
     * All four digits show the blank background until the first update.
     */
    private int mSecondMinuteDigit = R.drawable.widget_clock_digit_bg,
            mFirstMinuteDigit = R.drawable.widget_clock_digit_bg,
            mSecondHourDigit = R.drawable.widget_clock_digit_bg,
            mFirstHourDigit = R.drawable.widget_clock_digit_bg;

    private TwelveHourModes mTwelveHourMode = TwelveHourModes.NONE;

    /**
     * This stays true until the system setting is first read in updateSettings.
     */
    private boolean mIs12HourFormat = true;

    private SettingsFacade() {
        mTimeRightNow = Calendar.getInstance(TimeZone.getDefault(),
                Locale.getDefault());
    }

    /**
     * The shared instance of the settings is stored and returned statically.
     * 
     * @return the SettingsFacade instance
     */
    public static SettingsFacade getInstance() {
        return INSTANCE;
    }

    /**
     * Updates the settings according to what system settings there is, using
     * the stored alarm time.
     * 
     * @param context the calling context
     */
    public void updateSettings(Context context) {
        updateSettings(context, mAlarmTime);
    }

    /**
     * Updates the settings according to what system settings there is. This
     * method is the one to call to update the setting.
     * 
     * @param context the calling context
     * @param nextAlarmInMillis the next alarm time in milliseconds
     */
    public void updateSettings(Context context, long nextAlarmInMillis) {
        // The time is read once into mTimeRightNow, so the date, hour and minute below all come
        // from the same instant. nextAlarmInMillis is not stored in mAlarmTime; only setAlarmTime
        // changes what the one-argument overload uses.
        mTimeRightNow = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        Date now = mTimeRightNow.getTime();
        mDateString = DateFormat.format(getSystemDateFormat(context), now).toString();

        int hour = 0;
        // This must run before the hour is worked out and before setNextAlarm. Both
        // setCorrectHourDigits and the alarm string read mIs12HourFormat.
        getIs12HourFormatFromSystem(context);

        if (mIs12HourFormat) {
            if (mTimeRightNow.get(Calendar.AM_PM) == Calendar.AM) {
                mTwelveHourMode = TwelveHourModes.AM;
            } else {
                mTwelveHourMode = TwelveHourModes.PM;
            }
            // Calendar.HOUR runs from 0 to 11, so midnight and noon read 0 and are shown as 12.
            // For example, 00:30 becomes 12 AM.
            hour = mTimeRightNow.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
        } else {
            mTwelveHourMode = TwelveHourModes.NONE;
            hour = mTimeRightNow.get(Calendar.HOUR_OF_DAY);
        }
        setCorrectHourDigits(hour);
        setCorrectMinuteDigits(mTimeRightNow.get(Calendar.MINUTE));

        // A stored alarm time of 0 lies long before now, so it never shows an alarm.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        cal.setTimeInMillis(nextAlarmInMillis);
        setNextAlarm(cal);
    }

    /**
     * Gets the localized pattern of the system's long date format, falling
     * back to the date format of the context.
     */
    private String getSystemDateFormat(final Context context) {
        java.text.SimpleDateFormat dateFormat;
        try {
            // The returned format may not be a SimpleDateFormat. A failed cast is caught, and the
            // context's short date format is used instead.
            dateFormat = (java.text.SimpleDateFormat)java.text.DateFormat
                    .getDateInstance(java.text.SimpleDateFormat.LONG);
        } catch (Exception e) {
            dateFormat = (java.text.SimpleDateFormat)DateFormat.getDateFormat(context);
        }
        // The pattern string, not the formatter, is returned.
        // android.text.format.DateFormat.format then applies it to the current date.
        return dateFormat.toLocalizedPattern();
    }

    /**
     * This method sets the value of the private field mIs12HourFormat
     */
    private void getIs12HourFormatFromSystem(Context context) {
        mIs12HourFormat = !android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * Sets the next alarm relative to the current time
     * 
     * @param alarmTime a Calendar with the next alarm time
     */
    public void setNextAlarm(Calendar alarmTime) {
        Calendar now = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        setNextAlarm(now, alarmTime);
    }

    /**
     * Sets the settings for nextAlarm; the alarm is only shown if it lies
     * within one day after now
     * 
     * @param now a Calendar with the current time
     * @param alarmTime a Calendar with the next alarm time
     */
    void setNextAlarm(Calendar now, Calendar alarmTime) {
        // The flag and string are reset first, so a null, past or distant alarm leaves no stale
        // text behind.
        mAlarmIsSet = false;
        mAlarmString = "";
        if (now != null && alarmTime != null) {
            if (alarmTime.after(now)) {
                // This moves the caller's now forward by one day, so the Calendar passed in is
                // changed. The alarm must lie strictly after now and strictly before the same time
                // tomorrow.
                now.add(Calendar.DAY_OF_YEAR, 1);
                if (alarmTime.before(now)) {
                    mAlarmIsSet = true;
                    mAlarmString = getAlarmStringFromCalendar(alarmTime);
                }
            }
        }
    }

    /**
     * Converts a calendar to an alarm time string
     */
    private String getAlarmStringFromCalendar(Calendar alarm) {
        return getAlarmStringFromCalendar(alarm, is12HourFormat());
    }

    /**
     * Converts a calendar to a alarm time string
     */
    static String getAlarmStringFromCalendar(Calendar alarmTime, boolean is12HourFormat) {
        // A null alarmTime gives an empty string.
        StringBuffer result = new StringBuffer();
        String hour = "";
        String minute = "";
        String amPm = "";
        int amPmHour = 0;

        if (alarmTime != null) {
            if (is12HourFormat) {
                amPmHour = alarmTime.get(Calendar.HOUR);
                // total hours is represented after 12 hours as 12:00
                // (am/pm) and not as 0:00 (am/pm)
                if (amPmHour == 0) {
                    amPmHour = 12;
                }
                hour = String.valueOf(amPmHour);
                if (alarmTime.get(Calendar.AM_PM) == Calendar.AM) {
                    amPm = "am";
                } else {
                    amPm = "pm";
                }
            } else {
                // The 24-hour form is padded to two digits, for example 7:05 gives "07:05". The
                // 12-hour form is not padded, for example 19:05 gives "7:05 pm".
                hour += alarmTime.get(Calendar.HOUR_OF_DAY);
                if (hour.length() == 1) {
                    hour = "0" + hour;
                }
            }

            minute += alarmTime.get(Calendar.MINUTE);
            if (minute.length() == 1) {
                minute = "0" + minute;
            }

            // in 12-hour format the am/pm string follows the hours and minutes
            if (amPm.length() == 0) {
                result.append(hour).append(":").append(minute);
            } else {
                result.append(hour).append(":").append(minute).append(" ")
                        .append(amPm);
            }
        }
        return result.toString();
    }

    /*
     * Sets the correct minute digit pic to mFirstMinuteDigit and
     * mSecondMinuteDigit based on an integer
     */
    private void setCorrectMinuteDigits(int minutesInt) {
        // The value passed is the minute (0 to 59). For example, 45 gives digits 4 and 5, and 7
        // gives 0 and 7.
        String minutes = Integer.toString(minutesInt);
        if (minutes.length() > 1) {
            int firstDigit = Integer.parseInt(minutes.substring(0, 1));
            mFirstMinuteDigit = getDigitPicFromInt(firstDigit);
            int secondDigit = Integer.parseInt(minutes.substring(1, 2));
            mSecondMinuteDigit = getDigitPicFromInt(secondDigit);
        } else {
            mFirstMinuteDigit = getDigitPicFromInt(0);
            int secondDigit = Integer.parseInt(minutes.substring(0, 1));
            mSecondMinuteDigit = getDigitPicFromInt(secondDigit);
        }
    }

    /*
     * This method gets the digit pic that corresponds to the int parameter
     */
    private int getDigitPicFromInt(int aDigit) {
        int result;
        // Any value outside 0 to 9, including INACTIVE_DIGIT, maps to the blank digit background.
        switch (aDigit) {
            case 0:
                result = R.drawable.widget_clock_digit_0;
                break;
            case 1:
                result = R.drawable.widget_clock_digit_1;
                break;
            case 2:
                result = R.drawable.widget_clock_digit_2;
                break;
            case 3:
                result = R.drawable.widget_clock_digit_3;
                break;
            case 4:
                result = R.drawable.widget_clock_digit_4;
                break;
            case 5:
                result = R.drawable.widget_clock_digit_5;
                break;
            case 6:
                result = R.drawable.widget_clock_digit_6;
                break;
            case 7:
                result = R.drawable.widget_clock_digit_7;
                break;
            case 8:
                result = R.drawable.widget_clock_digit_8;
                break;
            case 9:
                result = R.drawable.widget_clock_digit_9;
                break;
            default:
                result = R.drawable.widget_clock_digit_bg;
        }
        return result;
    }

    /**
     * Sets the correct hour digit pic to mFirstHourDigit and
     * mSecondHourDigit based on an integer
     * 
     * @param hoursInt the hour to display
     */
    private void setCorrectHourDigits(int hoursInt) {
        String hours = Integer.toString(hoursInt);
        // For example, 12 gives digits 1 and 2.
        if (hours.length() > 1) {
            int firstDigit = Integer.parseInt(hours.substring(0, 1));
            mFirstHourDigit = getDigitPicFromInt(firstDigit);
            int secondDigit = Integer.parseInt(hours.substring(1, 2));
            mSecondHourDigit = getDigitPicFromInt(secondDigit);
        } else {
            // A single-digit hour in 12-hour format shows a blank first digit, so 9 appears as "
            // 9". In 24-hour format it shows a zero, so 9 appears as "09".
            if (mIs12HourFormat) {
                mFirstHourDigit = getDigitPicFromInt(INACTIVE_DIGIT);
            } else {
                mFirstHourDigit = getDigitPicFromInt(0);
            }
            int secondDigit = Integer.parseInt(hours.substring(0, 1));
            mSecondHourDigit = getDigitPicFromInt(secondDigit);
        }
    }

    /**
     * Gets the pic to represent the first digit of the hour in the current
     * time.
     * 
     * @return an int corresponding with a drawable picture
     */
    public int getFirstHourDigit() {
        return mFirstHourDigit;
    }

    /**
     * Gets the pic to represent the second digit of the hour in the current
     * time.
     * 
     * @return an int corresponding with a drawable picture
     */
    public int getSecondHourDigit() {
        return mSecondHourDigit;
    }

    /**
     * Gets the pic to represent the hour minute separator. This methods returns
     * the same pic always.
     * 
     * @return an int corresponding with a drawable picture
     */
    public int getSeparator() {
        return R.drawable.widget_clock_colon;
    }

    /**
     * Gets the pic to represent the first digit of the minutes in the current
     * time.
     * 
     * @return an int corresponding with a drawable picture
     */
    public int getFirstMinuteDigit() {
        return mFirstMinuteDigit;
    }

    /**
     * Gets the pic to represent the second digit of the minutes in the current
     * time.
     * 
     * @return an int corresponding with a drawable picture
     */
    public int getSecondMinuteDigit() {
        return mSecondMinuteDigit;
    }

    /**
     * This method can be polled to see if an alarm is set or not
     * 
     * @return true if alarm is set, false if not
     */
    public boolean alarmIsSet() {
        return mAlarmIsSet;
    }

    /**
     * @return Returns the twelveHourMode.
     */
    public TwelveHourModes getTwelveHourMode() {
        return mTwelveHourMode;
    }

    /**
     * @return Returns the mDateString in a long date format.
     */
    public String getDate() {
        return mDateString;
    }

    /**
     * @return Returns the mAlarmString.
     */
    public String getAlarmTime() {
        return mAlarmString;
    }

    /**
     * @return Returns if the system is using 12 hour format.
     */
    public boolean is12HourFormat() {
        return mIs12HourFormat;
    }

    /**
     * @return Returns mAlarmTime in long milliseconds.
     */
    public long getLongAlarmTime() {
        return mAlarmTime;
    }
    
    public void setAlarmTime(long time) {
        mAlarmTime = time;
    }
}
