package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The message arrives through the constructor rather than through arguments, and the lint check
 * for that is suppressed.
 */
@SuppressLint("ValidFragment")
public class MessageDialogFragment extends BaseDialogFragment{
    String message;

    public MessageDialogFragment(String message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        DialogCompat.DialogBuilder builder = new DialogCompat.DialogBuilder(getActivity());
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The listener is empty, so OK carries no action of its own.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        return builder.create();
    }
}
