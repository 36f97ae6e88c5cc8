/*
 * Thin wrappers over AppOpsManager: lookup maps a permission name to its app-op name, and
 * checkResult notes that op for the given package as a proxy and returns the mode AppOpsManager
 * reports.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;

/**
 * The Marshmallow (API 23) half of PlatformCompat, reached only through PlatformCompat.Api23Compat.
 */
@TargetApi(23)
class PlatformCompatImpl {

    public static String lookup(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static int checkResult(Context context, String op, String packageName) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        return appOps.noteProxyOp(op, packageName);
    }
}
