package unnamed;

import android.support.v4.app.DialogFragment;

/**
 * Common base of the app's dialogs. Each subclass builds its dialog in onCreateDialog with
 * DialogCompat.DialogBuilder.
 */
public class BaseDialogFragment extends DialogFragment {
}
