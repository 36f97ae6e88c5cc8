// Stand-in for com.yandex.metrica.YandexMetrica of the Yandex AppMetrica SDK, whose served versions cannot run
// here (they demand activate(context, key), which then fails under Robolectric). Session tracking is not
// reproduced: both calls do nothing.
package com.yandex.metrica;

import android.app.Activity;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void onResumeActivity(Activity activity) {
    }

    public static void onPauseActivity(Activity activity) {
    }
}
