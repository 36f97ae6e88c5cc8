/*
 * Offers three answers about a saving mode: switch now, switch and let the mode change
 * automatically later, or decline. Both switch answers pause TelveLiaController, show a toast if
 * it reports paused, save user info and send a local "reciever.savingmodechange" broadcast.
 * Declining only records that the question was asked. A static showing flag stops a second
 * instance from being shown while one is up.
 */
package unnamed;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import mobi.telvelia.R;

public class SavingModeDialogFragment extends BaseDialogFragment {
    /**
     * Created lazily and cached for the process; getInstance keeps the application context rather
     * than the activity.
     */
    private static LocalBroadcastManager broadcastManager;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogCompat.DialogBuilder builder = new DialogCompat.DialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_saving, null);
        view.findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    TelveLiaController.setPaused(true);
                    // The toast shows only if the pause actually took effect.
                    if (TelveLiaController.isPaused())
                        Toast.makeText(getActivity(), getString(R.string.main_change_mode_to_saving), Toast.LENGTH_LONG).show();
                }catch (ActivityNotFoundException e){}
                // Saved after the switch, so later starts keep the saving mode
                ServerSession.saveUserInfo(getActivity());
                // Sent after setPaused and the save, so receivers see the new paused state.
                broadcastIntent(getActivity(), new Intent("reciever.savingmodechange"));
                getDialog().dismiss();
            }
        });
        view.findViewById(R.id.btnAutoChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here both flags are set and saved before the switch; btnChange saves after it
                // and sets neither flag.
                ServerSession.autoChangeLoadMode = true;
                ServerSession.askedLoadMode = true;
                ServerSession.saveUserInfo(getActivity());
                try{
                    TelveLiaController.setPaused(true);
                    if (TelveLiaController.isPaused())
                        Toast.makeText(getActivity(), getString(R.string.main_change_mode_to_saving), Toast.LENGTH_LONG).show();
                }catch (ActivityNotFoundException e){}
                broadcastIntent(getActivity(), new Intent("reciever.savingmodechange"));
                getDialog().dismiss();
            }
        });
        view.findViewById(R.id.btnDislike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining leaves the paused state alone and sends no broadcast.
                ServerSession.askedLoadMode = true;
                ServerSession.saveUserInfo(getActivity());
                getDialog().dismiss();
            }
        });
        builder.setView(view);
        builder.setCancelable(true);
        return builder.create();
    }

    /**
     * Static, so one flag is shared by every instance in the process.
     */
    private static boolean showing = false;

    @Override
    public synchronized void show(FragmentManager manager, String tag) {
        // While another instance is up, the call is ignored without any notice.
        if (!showing) {
            super.show(manager, tag);
            showing = true;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared before super so the next show is allowed.
        showing = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        showing = false;
        super.onCancel(dialog);
    }

    private static void broadcastIntent(Context context, Intent intent) {
        // The context from the first call sets up the cached manager; later contexts are not used.
        if (broadcastManager == null)
            broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(intent);
    }
}
