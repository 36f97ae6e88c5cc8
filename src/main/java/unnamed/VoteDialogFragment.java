/*
 * Asks the user to rate the app with three buttons. Agree and dislike both set ServerSession.voted
 * and save user info. Agree also opens the app's store page through a market URI built from the
 * package name. Later only dismisses the dialog and leaves voted unchanged.
 */
package unnamed;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import mobi.telvelia.R;

public class VoteDialogFragment extends BaseDialogFragment{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogCompat.DialogBuilder builder = new DialogCompat.DialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_vote, null);
        view.findViewById(R.id.agreeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is saved before the store is opened, so it persists whether or not a
                // store app is installed.
                ServerSession.voted = true;
                ServerSession.saveUserInfo(getActivity());
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            new StringBuffer("market://details?id=").append(getActivity().getPackageName()).toString()
                    )));
                } catch (ActivityNotFoundException e) {}
                // The dialog closes even when no app handles the market URI and the exception is
                // ignored.
                getDialog().dismiss();
            }
        });
        view.findViewById(R.id.dislikeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerSession.voted = true;
                ServerSession.saveUserInfo(getActivity());
                getDialog().dismiss();
            }
        });
        view.findViewById(R.id.laterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No flag is set, so voted keeps its previous value.
                getDialog().dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }
}
