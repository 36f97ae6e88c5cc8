/*
 * Builds the app's settings screen from a preference resource and keeps each list in step with
 * static fields in TelveLiaController and ServerSession. In onCreate, every list is seeded from
 * those fields and given its own PreferenceChangeHandler, which writes the chosen value back,
 * refreshes the image summary and saves user info. Theme, full screen, font, text size and hot
 * news changes set settingsChanged. That stores the theme in the default shared preferences and
 * restarts the activity, carrying the pending cache choice in the "cachePref" extra. A cache
 * location change is only recorded in chosenInternalCache and is applied in onBackPressed.
 */
package mobi.telvelia.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mobi.telvelia.R;
import mobi.telvelia.app.TelveLiaApp;
import mobi.telvelia.frontpage.FrontpageBuilder;

import unnamed.ServerSession;
import unnamed.TelveLiaController;
import unnamed.DataService;
import unnamed.TelveLiaLog;

/**
 * Configure settings and preferences here.
 */
public class TelveLiaPreferences extends PreferenceActivity {
    /***
     * Lưu trữ tạm thời giá trị cấu hình cache cho tải dữ liệu bài viết.
     * <ul>
     *     <li><i>true</i>: user muốn sử dụng bộ nhớ điện thoại (Memory) để lưu trữ nội dung tải từ server</li>
     *     <li><i>false</i>: user muốn sử dụng thẻ nhớ (SDCard) để lưu trữ nội dung tải từ server</li>
     * </ul>
     */
    boolean chosenInternalCache;

    /***
     * Kiểm tra trạng thái cấu hình của Preferences đã thay đổi hay chưa.
     */
    boolean settingsChanged;

    /***
     * Biến dùng để lưu trữ instance của ứng dụng, dùng để truy vấn resource, metadata, ...
     */
    Context context;

    @Override
    protected void onCreate(Bundle icicle) {
        // The theme has to be set before super.onCreate and before any content is inflated, so the
        // views take the style of the current layoutMode.
        setTheme(TelveLiaController.getThemeStyle(TelveLiaController.layoutMode));
        
        // requestWindowFeature must run before any content is added to the window; the framework
        // throws if it is called after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen follows TelveLiaController.fullScreen, the field the "fullPref" list
        // writes. Each branch clears the opposite flag so the two flags are never both set.
        if (TelveLiaController.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        // super.onCreate runs only after the theme, window feature and flags are in place, so the
        // restarted screen shows the new style from its first frame.
        super.onCreate(icicle);
        context = this;

        // Snapshot of the cache location when the screen opens, or the choice still pending when a
        // settings change restarted it. The "cachePref" handler overwrites this field with the
        // user's choice, and onBackPressed compares it with TelveLiaController.usingInternalCache.
        chosenInternalCache = getIntent().getBooleanExtra("cachePref", TelveLiaController.usingInternalCache);
        addPreferencesFromResource(R.layout.telvelia_preferences);
        setContentView(R.layout.telvelia_preference_layout);

        // The on-screen back button goes through onBackPressed, so it applies a pending cache
        // switch exactly as the hardware back key does.
        findViewById(R.id.actionBack).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Returning true marks the click as handled after the front page editor is opened.
        findPreference("frontpagePref").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                Intent editMenu = new Intent(context, FrontpageBuilder.class);
                startActivity(editMenu);
                return true;
            }
        });

        // setValue stores the value without calling the change listener, so seeding the lists here
        // does not rerun the handler.
        findPreference("modePref").setOnPreferenceChangeListener(new PreferenceChangeHandler());
        ((ListPreference)findPreference("modePref")).setValue(String.valueOf(ServerSession.autoChangeLoadMode ? 2 :
                (TelveLiaController.isPaused() ? 1 : 0)));

        // Cache values are "1" for internal memory and "0" for the SD card, seeded from the
        // pending choice rather than the active location.
        findPreference("cachePref").setOnPreferenceChangeListener(new PreferenceChangeHandler());
        ((ListPreference)findPreference("cachePref")).setValue(String.valueOf(chosenInternalCache ? 1 : 0));

        findPreference("themePref").setOnPreferenceChangeListener(new PreferenceChangeHandler());
        ((ListPreference)findPreference("themePref")).setValue(String.valueOf(TelveLiaController.layoutMode));

        findPreference("fullPref").setOnPreferenceChangeListener(new PreferenceChangeHandler());
        ((ListPreference)findPreference("fullPref")).setValue(String.valueOf(TelveLiaController.fullScreen ? 1 : 0));

        findPreference("fontPref").setOnPreferenceChangeListener(new PreferenceChangeHandler());
        ((ListPreference)findPreference("fontPref")).setValue(String.valueOf(TelveLiaController.robotoFont ? 1 : 0));

        // "textPref" is not seeded here, so it shows whatever value the preference itself already
        // holds.
        findPreference("textPref").setOnPreferenceChangeListener(new PreferenceChangeHandler());

        // While paused, "imagePref" is disabled until the load mode turns normal.
        if (TelveLiaController.isPaused()) {
            findPreference("imagePref").setEnabled(false);
        }
        findPreference("imagePref").setOnPreferenceChangeListener(new PreferenceChangeHandler());
        ((ListPreference)findPreference("imagePref")).setValue(String.valueOf(TelveLiaController.preloadImageCount));

        findPreference("hotNewsPref").setOnPreferenceChangeListener(new PreferenceChangeHandler());
        ((ListPreference)findPreference("hotNewsPref")).setValue(String.valueOf(TelveLiaController.hotNewsSubscribed ? 1 : 0));

        // Opens the store page for this package through the market: scheme. When no activity
        // handles it, ActivityNotFoundException falls back to opening the web address in a
        // browser.
        findPreference("infoPref").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(new StringBuffer().append("market://details?id=").append(getPackageName()).toString())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://news.example")));
                }
                return true;
            }
        });

        // Puts the installed version name into the "infoPref" title through a format string; any
        // failure leaves the title from the resource.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            findPreference("infoPref").setTitle(getResources().getString(R.string.prefer_info_version, packageInfo.versionName));
        } catch (Exception ignore) {
        }

        // Builds a send-to mail intent whose subject and body format strings receive the app
        // version, "manufacturer model" and the OS release. The recipient comes from the mailto
        // string resource. If the version lookup fails, the version stays an empty string. If the
        // mail intent cannot be started, the web address opens instead.
        findPreference("supportPref").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String model = new StringBuffer().append(Build.MANUFACTURER).append(" ").append(Build.MODEL).toString();
                String os = Build.VERSION.RELEASE;
                String version = "";
                try {
                    version = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Intent gm = new Intent(Intent.ACTION_SENDTO);
                    gm.setType("text/plain");
                    gm.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.comment_email_subject, version, model, os));
                    gm.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.comment_email_text, version, model, os));
                    gm.setData(Uri.parse(getString(R.string.comment_email_mailto)));
                    startActivity(gm);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example")));
                }
                return true;
            }
        });

        // Gives the image summary its first value to match the current paused state.
        updateImageSummary();
    }

    /**
     * Shared by every list. It dispatches on the preference key, compared without case, and parses
     * the list's string value with Integer.parseInt. Any exception, such as a non-numeric value,
     * is logged and swallowed. The handler still returns true, so the preference keeps the new
     * value even when handling failed.
     */
    class PreferenceChangeHandler implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object aValue) {
            TelveLiaLog.info(this.getClass().getSimpleName(), new StringBuffer().append("Start update preferences for: ").append(preference.getKey()).append("  new value = ").append(aValue));
            try {
                if ("modePref".equalsIgnoreCase(preference.getKey())) {
                    // Order matters. The paused state is set from value 1 first and "imagePref" is
                    // enabled to match. When value 2 (automatic) is chosen, the paused state is
                    // then set again from network speed: paused when the network is not fast, and
                    // "imagePref" follows it.
                    TelveLiaController.setPaused(Integer.parseInt((String) aValue) == 1);
                    if (TelveLiaController.isPaused()) {
                        findPreference("imagePref").setEnabled(false);
                    } else {
                        findPreference("imagePref").setEnabled(true);
                    }
                    // Trace for value "2": setPaused(false) runs, since 2 is not 1, and the image
                    // list is enabled. Then automatic mode turns on, askedLoadMode is set, and
                    // paused becomes the inverse of isFastNetwork. Value "1" leaves the screen
                    // paused, with automatic mode off.
                    ServerSession.autoChangeLoadMode = Integer.parseInt((String) aValue) == 2;
                    if (ServerSession.autoChangeLoadMode) {
                        ServerSession.askedLoadMode = true;
                        TelveLiaController.setPaused(!TelveLiaController.isFastNetwork());
                        findPreference("imagePref").setEnabled(!TelveLiaController.isPaused());
                    }
                    // The local "network.change" broadcast lets other receivers in the app react
                    // to the new load mode.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("network.change"));
                } else if ("cachePref".equalsIgnoreCase(preference.getKey())) {
                    // Only the pending choice is recorded, and settingsChanged is not set, so
                    // there is no restart. The switch itself happens on back.
                    chosenInternalCache = Integer.parseInt((String)aValue) == 1;
                } else if ("themePref".equalsIgnoreCase(preference.getKey())) {
                    // Theme, full screen, font, text size and hot news all set settingsChanged, so
                    // the restart below shows them on this screen at once.
                    TelveLiaController.layoutMode = Integer.parseInt((String) aValue);
                    settingsChanged = true;
                } else if ("fullPref".equalsIgnoreCase(preference.getKey())) {
                    TelveLiaController.fullScreen = Integer.parseInt((String) aValue) == 1;
                    settingsChanged = true;
                } else if ("fontPref".equalsIgnoreCase(preference.getKey())) {
                    TelveLiaController.robotoFont = Integer.parseInt((String) aValue) == 1;
                    settingsChanged = true;
                } else if ("textPref".equalsIgnoreCase(preference.getKey())) {
                    TelveLiaController.themeFontSize = Integer.parseInt(((String) aValue));
                    // A font size change also resets TelveLiaController.fontSizeAdjust to 0.
                    TelveLiaController.fontSizeAdjust = 0;
                    settingsChanged = true;
                } else if ("imagePref".equalsIgnoreCase(preference.getKey())) {
                    // The image preload count and the answered flag change without a restart.
                    TelveLiaController.preloadImageCount = Integer.parseInt((String) aValue);
                    ServerSession.askedImagePreload = true;
                } else if ("hotNewsPref".equalsIgnoreCase(preference.getKey())) {
                    TelveLiaController.hotNewsSubscribed = Integer.parseInt((String) aValue) == 1;
                    TelveLiaApp.trackEvent("PushMessage", "HotNews", TelveLiaController.hotNewsSubscribed ? "subcribe" : "unsubcribe");
                    settingsChanged = true;
                }
                // These run after every key, including unknown ones: the summary follows the
                // paused state and user info is saved.
                updateImageSummary();
                ServerSession.saveUserInfo(context);
                // The restart path: the theme is written as a string under "themePref". The
                // current intent gets the pending cache choice, then finish and startActivity
                // relaunch the screen, and its onCreate reapplies the theme and window flags. The
                // new instance starts with settingsChanged false.
                if (settingsChanged) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    TelveLiaLog.error("changeTheme onClick", "" + sharedPreferences.contains("themePref"));
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("themePref", Integer.toString(TelveLiaController.layoutMode));
                    editor.commit();
                    Intent intent = getIntent();
                    intent.putExtra("cachePref", chosenInternalCache);
                    finish();
                    startActivity(intent);
                }
                TelveLiaLog.info(getClass().getSimpleName(), "Update preferences done.");
                TelveLiaLog.debug(getClass().getSimpleName(), new StringBuffer().append("Theme = ").append(TelveLiaController.layoutMode)
                        .append(" textSize = ").append(TelveLiaController.themeFontSize).append(" image = ").append(TelveLiaController.preloadImageCount));
            } catch (Exception e) {
                TelveLiaLog.errorWithStack(getClass().getSimpleName(), "Error save preferences", e);
            }
            // Always true, so the ListPreference stores the chosen value whatever happened above.
            return true;
        }
    }

    /***
     * Cập nhật thông tin hiển thị hình ảnh thông qua thiết lập cho Preference.
     */
    private void updateImageSummary() {
        // Shows the disabled text while paused and the normal description otherwise.
        if (TelveLiaController.isPaused()) {
            findPreference("imagePref").setSummary(getString(R.string.prefer_setting_image_disable));
        } else {
            findPreference("imagePref").setSummary(getString(R.string.prefer_setting_image_brief));
        }
    }

    /***
     * Hiển thị Message. Custom lại Message hiển thị ở màn hình.
     *
     * @param msg: Message cần hiển thị
     * @param time: Thời gian hiển thị của Message nói trên
     */
    protected void showToast(String msg, int time) {
        // Nothing is shown for a null or empty message or a time of zero or less. A time over 2000
        // gives LENGTH_LONG and any other positive time gives LENGTH_SHORT, so the 8000 used on
        // back gives a long toast.
        if (msg != null && msg.length() > 0 && time > 0) {
            try {
                Toast toast = Toast.makeText(TelveLiaPreferences.this, msg, time > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                // Centering assumes the toast view is a LinearLayout whose first child is a
                // TextView. If the cast fails, the error is logged and the toast is not shown.
                TextView v = (TextView) ((LinearLayout) toast.getView()).getChildAt(0);
                v.setGravity(Gravity.CENTER_HORIZONTAL);
                toast.show();
            } catch (Exception e) {
                TelveLiaLog.errorWithStack("TelveLia", new StringBuffer().append("Show toast message error ").append(e).toString(), e);
            }
        }
    }

    /***
     * Được gọi khi một button back bất kì của thiết bị được nhấn.
     */
    @Override
    public void onBackPressed() {
        // True only when the pending choice differs from the active location. Example: chosen
        // internal with the SD card active clears the cache, shows the "to internal" message, then
        // switches the controller field.
        if ((chosenInternalCache && !TelveLiaController.usingInternalCache) || (!chosenInternalCache && TelveLiaController.usingInternalCache)) {
            TelveLiaLog.warn("User change cache location, process clear cache...");
            DataService.clearUnusedCache(TelveLiaPreferences.this,  true, false);
            // The message tells the new location.
            if (chosenInternalCache) {
                showToast(getString(R.string.main_offline_memory_to_internal), 8000);
            } else {
                showToast(getString(R.string.main_offline_memory_to_sdcard), 8000);
            }
            // The controller field is updated only after the clear call and the message.
            TelveLiaController.usingInternalCache = chosenInternalCache;
        }
        // Finishes the screen after any cache switch has been handled.
        super.onBackPressed();
    }

}
