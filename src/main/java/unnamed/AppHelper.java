/*
 * Static helpers for dp-to-pixel conversion, timestamp text, calendar arithmetic and starting
 * other activities such as an installed app, a store page, the browser, the dialer or a launcher
 * shortcut. timeAgo reads the static offset and label fields, which callers set beforehand. For
 * old or future times it calls toDateParts, which counts whole days from the epoch and maps them
 * through toJulianDay and fromJulianDay to a day, month and year.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import mobi.telvelia.R;

public class AppHelper {
    /**
     * Milliseconds added to the device clock in timeAgo, so relative times follow a corrected
     * clock; zero uses the device time as is.
     */
    public static int timeOffset = 0;

    /**
     * Labels joined into timeAgo output; callers assign them first, and one left null appears as
     * the text "null".
     */
    public static String agoText,
            secondText,
            minuteText,
            hourText,
            dayText,
            placeholderText;

    /**
     * Integer math truncates: at density 480 and 1 dp this gives 480 / 160 = 3, and at 320 and 10
     * dp it gives 20.
     */
    public static int dpToPx(int dp) {
        return TelveLiaController.screenDensity * dp / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static void runGc(boolean needed) {
        if (needed) {
            TelveLiaLog.warn("Start do gabage collection...");
            System.gc();
        }
    }

    /**
     * Any exception from the sleep, an interrupt included, is dropped, so callers cannot tell an
     * early wake from a full wait.
     */
    public static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            //Just skip the exception
        }
    }

    /**
     * Takes epoch seconds; values under 1 give an empty string. A past time under four days old
     * becomes its largest whole unit, e.g. diff 7300 gives 7300 / 3600 = 2 with hourText. Anything
     * older or in the future is written as "H:M D/M/YYYY" at a fixed offset of 7 hours, without
     * zero padding.
     */
    public static String timeAgo(int time) {
        if (time < 1) return "";
        final int now = (int) ((System.currentTimeMillis() + timeOffset) / 1000);
        final int diff = now - time;
        final int day = diff / 86400;
        if (day <= 3 && diff >= 0) {
            return day >= 1 ? (new StringBuffer("").append(day).append(' ').append(dayText).append(' ').append(agoText).toString())
                    : (diff / 3600 >= 1) ? (new StringBuffer("").append(diff / 3600).append(' ').append(hourText).append(' ').append(agoText).toString())
                    : (diff / 60 >= 1) ? (new StringBuffer("").append(diff / 60).append(' ').append(minuteText).append(' ').append(agoText).toString())
                    : (new StringBuffer("").append(diff).append(' ').append(secondText).append(' ').append(agoText).toString());
        } else {
            // Seconds are widened to long before multiplying by 1000, because a current epoch
            // value times 1000 exceeds the int range.
            final int[] dc = toDateParts(((long) time) * 1000, 7);
            return new StringBuffer("").append(dc[0]).append(':').append(dc[1]).append(' ').append(dc[3]).append('/').append(dc[4]).append('/').append(dc[5]).toString();
        }
    }

    /**
     * Returns {hour, minute, second, day, month, year} for epoch milliseconds shifted by gmt
     * hours. Whole days since the epoch are added to the Julian day of 1 January 1970, which
     * toJulianDay gives as 2440588, and the rest of the day supplies the clock fields.
     */
    public static int[] toDateParts(long millis, int gmt) {
        final int[] parts = new int[6];
        millis += gmt * 3600000;
        final int julianDay = (int) (millis / 86400000), hms = (int) (millis % 86400000) / 1000;
        final int[] dc = fromJulianDay(julianDay + toJulianDay(1, 1, 1970));
        parts[0] = hms / 3600;
        parts[1] = (hms % 3600) / 60;
        parts[2] = hms % 3600 % 60;
        parts[3] = dc[0];
        parts[4] = dc[1];
        parts[5] = dc[2];
        return parts;
    }

    /**
     * Maps a Julian day number to {day, month, year} in integer arithmetic; numbers above 2299160
     * use the Gregorian rule with century terms in b, lower ones the Julian calendar with b = 0.
     * Example: 2440588 gives b = 67, c = 25508, d = 69, e = 306, m = 10, so day 1, month 1, year
     * 1970.
     */
    public static int[] fromJulianDay(final int julianDay) {
        int j = julianDay,
                a,
                b,
                c,
                d,
                e,
                m,
                g,
                h,
                y;
        if (julianDay > 2299160) {
            a = j + 32044;
            b = (4 * a + 3) / 146097;
            c = a - 146097 * b / 4;
        } else {
            b = 0;
            c = j + 32082;
        }
        d = (4 * c + 3) / 1461;
        e = c - 1461 * d / 4;
        m = (5 * e + 2) / 153;
        g = e - (153 * m + 2) / 5 + 1;
        h = m + 3 - 12 * (m / 10);
        y = 100 * b + d - 4800 + m / 10;
        final int[] dc = new int[3];
        dc[0] = g;      //day
        dc[1] = h;      //month
        dc[2] = y;      //year
        return dc;
    }

    /**
     * Counts months from March (m) so February comes last; a result below 2299161 is recomputed
     * without the Gregorian century terms.
     */
    public static int toJulianDay(final int day, final int month, final int year) {
        int a = (14 - month) / 12,
                m = month + 12 * a - 3,
                shiftedYear = year + 4800 - a,
                j = day + (153 * m + 2) / 5 + 365 * shiftedYear + shiftedYear / 4 - shiftedYear / 100 + shiftedYear / 400 - 32045;
        if (j < 2299161)
            j = day + (153 * m + 2) / 5 + 365 * shiftedYear + shiftedYear / 4 - 32083;
        return j;
    }

    /**
     * Check if application is installed
     *
     * @param packageName package name to check
     * @return Is application exists or no.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            if (context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES) != null)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only a URL beginning with "http:" is opened directly, returning true. Otherwise an installed
     * package is launched (true); for a missing one the store app page opens, falling back to the
     * web store page when nothing handles the market scheme, and false is returned.
     */
    public static boolean openAppOrUrl(Context clickerContext, String openPackageName, String openURL) {
        boolean isOpenApp = true;
        if (openURL != null && openURL.startsWith("http:"))
            clickerContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openURL)));
        else {
            PackageManager pm = clickerContext.getPackageManager();
            try {
                // Serves only as an installation check: NameNotFoundException for an unknown
                // package selects the store path.
                pm.getPackageInfo(openPackageName, PackageManager.GET_META_DATA);
                final Intent openPackage = pm.getLaunchIntentForPackage(openPackageName);
                clickerContext.startActivity(openPackage);
            } catch (PackageManager.NameNotFoundException notFoundException) {
                try {
                    TelveLiaLog.debug(new StringBuffer("Start download package: ").append(openPackageName));
                    final Intent viewPackageOnMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(new StringBuffer("market://details?id=").append(openPackageName).toString()));
                    clickerContext.startActivity(viewPackageOnMarket);
                } catch (android.content.ActivityNotFoundException anfe) {
                    final Intent viewPackageAtURL = new Intent(Intent.ACTION_VIEW, Uri.parse(new StringBuffer("http://play.google.com/store/apps/details?id=").append(openPackageName).toString()));
                    clickerContext.startActivity(viewPackageAtURL);
                }
                isOpenApp = false;
            }
        }
        return isOpenApp;
    }

    /**
     * Opens the URL in the browser; newTask starts it as a task of its own.
     */
    public static void openUrl(Context context, String url, boolean newTask) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask)
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browser);
    }

    /**
     * Make phone call with dialer.
     *
     * @param destinationNumber destination number
     * @return IS called or not.
     */
    public static boolean makePhoneCall(Context appContext, String destinationNumber) {
        boolean isCalled = false;
        try {
            TelveLiaLog.info(new StringBuffer("Start make phone call to number: ").append(destinationNumber));
            // Null or shorter than 9 characters is rejected. ACTION_DIAL only opens the dialer
            // with the number filled in, so true means the dialer started, not that a call was
            // placed.
            if ((destinationNumber == null) || (destinationNumber.length() < 9)) {
                TelveLiaLog.error(AppHelper.class.getSimpleName(), "Destination number is INVALID.");
            } else {
                final Intent makeCall = new Intent(Intent.ACTION_DIAL, Uri.parse(new StringBuffer("tel:").append(destinationNumber).toString()));
                makeCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(makeCall);
                isCalled = true;
            }
        } catch (Exception e) {
            TelveLiaLog.errorWithStack(AppHelper.class.getSimpleName(), "Error make phone call.", e);
        }
        return isCalled;
    }

    /**
     * Create app shortcut if not exist.
     */
    public static void createShortcut(Context appContext) {
        TelveLiaLog.info("Start create lumora shortcut..");
        Intent shortcutIntent = new Intent("android.intent.action.MAIN");
        // The shortcut launches the class of the given context as a MAIN activity, so callers pass
        // the activity it should open.
        shortcutIntent.setClassName(appContext, appContext.getClass().getName());

        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appContext.getString(R.string.app_name));
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                appContext, R.drawable.telvelia_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        // Asks the launcher not to add a second shortcut for this intent; the final log runs
        // whether or not the launcher accepts the broadcast.
        intent.putExtra("duplicate", false);
        appContext.sendBroadcast(intent);
        TelveLiaLog.info("Lumora shortcut created.");
    }

    /**
     * Re-shows a short toast every 1750 ms on a new thread until the measured time exceeds
     * duration: for 5000 it shows at about 0, 1750 and 3500 ms and stops at 5250. An interrupt
     * ends the loop silently.
     */
    public static void showToastFor(final Toast toast, final long duration) {
        toast.setDuration(Toast.LENGTH_SHORT);
        new Thread() {
            long elapsed = 0;

            @Override
            public void run() {
                try {
                    while (elapsed <= duration) {
                        long start = System.currentTimeMillis();
                        toast.show();
                        sleep(1750);
                        elapsed += (System.currentTimeMillis() - start);
                    }
                } catch (InterruptedException e) {
                }
            }
        }.start();
    }
}
