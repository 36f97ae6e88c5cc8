package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The message arrives through the constructor, which keeps it in the arguments so that a fragment
 * the system re-creates has it too; the lint check on that constructor is suppressed.
 */
@SuppressLint("ValidFragment")
public class MessageDialogFragment extends BaseDialogFragment{
    String message;

    public MessageDialogFragment() {
    }

    public MessageDialogFragment(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        message = getArguments().getString("message");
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
