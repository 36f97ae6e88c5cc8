/*
 * Asks how many images to preload through a ComboSeekBar with fixed steps, starting on the "Tất
 * cả" step, whose value is 1000. Save stores the chosen value in
 * TelveLiaController.preloadImageCount, marks the question as asked, saves user info, dismisses
 * the dialog and then calls the optional callback. A static showing flag is set in show and
 * cleared on dismiss or cancel, so a second instance is not shown while one is up.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.infteh.comboseekbar.ComboSeekBar;

import java.util.Arrays;
import java.util.List;

import mobi.telvelia.R;

public class ImagePreloadDialogFragment extends BaseDialogFragment {
    /**
     * Set only by the three-argument show; when it is null, nobody is notified on Save.
     */
    private ResultCallback listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogCompat.DialogBuilder builder = new DialogCompat.DialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_image_preload, null);
        final ComboSeekBar seekBar = (ComboSeekBar) view.findViewById(R.id.imageSeekbar);
        // Parallel lists: seek bar index i picks values.get(i). For example, index 3 shows "5" and
        // stores 5. Both lists must keep the same length and order.
        final List<Integer> values = Arrays.asList(0, 1, 3, 5, 11, 1000);
        final List<String> labels = Arrays.asList("0", "1", "3", "5", "11", "Tất cả");

        seekBar.setAdapter(labels);
        // indexOf(1000) is 5, so the bar starts on the last step.
        seekBar.setSelection(values.indexOf(1000));

        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerSession.askedImagePreload = true;
                TelveLiaController.preloadImageCount = values.get(seekBar.getSelectedIndex());
                ServerSession.saveUserInfo(getActivity());
                getDialog().dismiss();

                // The callback runs after dismissal and receives null extras.
                if (listener != null)
                    listener.onResult(null);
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

    public synchronized void show(FragmentManager manager, String tag, ResultCallback listener) {
        // Stored before the guard check, so an ignored show still keeps a listener that is never
        // called.
        this.listener = listener;
        show(manager, tag);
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
}
