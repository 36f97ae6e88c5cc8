/*
 * Builds a dialog that shows an ad: a title, an HTML body rendered in a WebView, and two buttons.
 * The arguments must carry "title", "data" and "link". View opens the link in whichever app
 * handles it and then dismisses the dialog; Cancel only dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import mobi.telvelia.R;

public class AdDialogFragment extends BaseDialogFragment{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogCompat.DialogBuilder builder = new DialogCompat.DialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_ads, null);
        // The arguments are dereferenced at once, so this fragment must be given an arguments
        // bundle before it is shown.
        Bundle args = getArguments();
        // Declared final so the View button's listener can capture it.
        final String link = args.getString("link");
        ((TextView)view.findViewById(R.id.voteTitle)).setText(args.getString("title"));
        ((WebView)view.findViewById(R.id.webview)).loadData(args.getString("data"), "text/html; charset=UTF-8", null);
        view.findViewById(R.id.viewButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app handles the link's URI, the exception is ignored and the dialog still
                // closes.
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {}
                getDialog().dismiss();
            }
        });
        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }
}
