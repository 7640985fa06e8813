/*
 * Stand-in for the rating-prompt library RMP-Appirater (jp.co.recruit_mp.android.rmp_appirater),
 * which no registry serves; written from its one caller, TopActivity, with only what it calls.
 * appLaunched counts the launches in SharedPreferences, asks the caller's condition, and when the
 * condition says so shows an AlertDialog with the Options texts: "rate" remembers the rating date
 * and opens the store page, "no" remembers the opt-out, "later" remembers the reminder date and
 * leaves the question for a later launch.
 */
package jp.co.recruit_mp.android.rmp_appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

public class RmpAppirater {
    private static final String PREFS = "rmp_appirater";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_USES_IN_PERIOD = "uses_in_period";
    private static final String KEY_RATED = "rated_date";
    private static final String KEY_REMINDER = "reminder_date";
    private static final String KEY_OPT_OUT = "opt_out";

    /** Decides at each launch whether the dialog is shown. */
    public interface ShowRateDialogCondition {
        /**
         * numberOfAppLaunched: launches so far, this one included; numberOfUsesInPeriod: launches
         * since the last "later" (or since the first launch); secondsOfAppLaunched and
         * numberOfDaysUntilFirstLaunch: time since the first launch; numberOfLaunchTimesUntilFirstLaunch:
         * launches before this one; ratedDate / lastReminderDate: when "rate" / "later" was chosen,
         * null if never; isOptOut: "no" was chosen.
         */
        boolean isShowRateDialog(long numberOfAppLaunched, long numberOfUsesInPeriod, long secondsOfAppLaunched,
                                 int numberOfDaysUntilFirstLaunch, int numberOfLaunchTimesUntilFirstLaunch,
                                 Date ratedDate, Date lastReminderDate, boolean isOptOut);
    }

    /** The dialog's texts. */
    public static class Options {
        final String title;
        final String message;
        final String rateButton;
        final String laterButton;
        final String noButton;

        public Options(String title, String message, String rateButton, String laterButton, String noButton) {
            this.title = title;
            this.message = message;
            this.rateButton = rateButton;
            this.laterButton = laterButton;
            this.noButton = noButton;
        }
    }

    public static void appLaunched(final Context context, ShowRateDialogCondition condition, Options options) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, now);
        long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        long usesInPeriod = prefs.getLong(KEY_USES_IN_PERIOD, 0) + 1;
        prefs.edit()
                .putLong(KEY_FIRST_LAUNCH, firstLaunch)
                .putLong(KEY_LAUNCHES, launches)
                .putLong(KEY_USES_IN_PERIOD, usesInPeriod)
                .apply();

        long seconds = (now - firstLaunch) / 1000;
        if (!condition.isShowRateDialog(launches, usesInPeriod, seconds, (int) (seconds / 86400),
                (int) (launches - 1), dateOf(prefs, KEY_RATED), dateOf(prefs, KEY_REMINDER),
                prefs.getBoolean(KEY_OPT_OUT, false))) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(options.title)
                .setMessage(options.message)
                .setPositiveButton(options.rateButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(KEY_RATED, System.currentTimeMillis()).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store on this device: the rating is still remembered.
                        }
                    }
                })
                .setNeutralButton(options.laterButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(KEY_REMINDER, System.currentTimeMillis())
                                .putLong(KEY_USES_IN_PERIOD, 0).apply();
                    }
                })
                .setNegativeButton(options.noButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .show();
    }

    private static Date dateOf(SharedPreferences prefs, String key) {
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : null;
    }
}
