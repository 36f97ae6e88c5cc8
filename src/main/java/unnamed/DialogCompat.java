/*
 * Supplies DialogBuilder, a plain subclass of the AppCompat AlertDialog.Builder that adds no
 * behaviour of its own.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Holds the dialog builder the dialog fragments use, so their dialogs take the AppCompat style.
 */
public final class DialogCompat {

    public static class DialogBuilder extends AlertDialog.Builder {

        public DialogBuilder(Context context) {
            super(context);
        }
    }
}
