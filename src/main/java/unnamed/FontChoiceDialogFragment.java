/*
 * Builds a single-choice dialog of font names from the setting_font array, with one radio button
 * per entry. The second entry is previewed in Roboto, loaded from the app's assets. The initial
 * check comes from TelveLiaController.robotoFont. Done maps the checked button's index back to
 * that flag, saves user info through ServerSession and dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import mobi.telvelia.R;

public class FontChoiceDialogFragment extends BaseDialogFragment{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogCompat.DialogBuilder builder = new DialogCompat.DialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_list_single_choice, null);
        ((TextView)view.findViewById(R.id.title)).setText(getString(R.string.fonts_title));
        final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.radio_group);
        // The group is cleared so it holds only the buttons made below, which keeps each child
        // index equal to its array position.
        radioGroup.removeAllViews();
        String [] themeFonts = getActivity().getResources().getStringArray(R.array.setting_font);

        for (int i=0;i <themeFonts.length;i++){
            // No id is set here; RadioGroup gives ids to added children, and the check and lookups
            // below rely on those ids.
            AppCompatRadioButton button = new AppCompatRadioButton(getActivity());
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            button.setText(themeFonts[i]);
            // Only index 1 gets the Roboto preview; the asset is read each time the dialog is
            // built.
            if (i == 1)
                button.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
            radioGroup.addView(button);
        }
        // The choice is stored as TelveLiaController.robotoFont: true selects index 1, false
        // index 0. The array needs at least two entries.
        radioGroup.check(radioGroup.getChildAt(TelveLiaController.robotoFont ? 1 : 0).getId());
        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no button were checked, the id is -1, the lookup gives null and indexOfChild
                // returns -1, so robotoFont would become false.
                int selectedId = radioGroup.getCheckedRadioButtonId();
                View radioButton = radioGroup.findViewById(selectedId);
                int idx = radioGroup.indexOfChild(radioButton);
                TelveLiaController.robotoFont = (idx == 1);
                // Persists the new flag before the dialog closes.
                ServerSession.saveUserInfo(getActivity());
                getDialog().dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }
}
