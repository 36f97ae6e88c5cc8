/*
 * Builds a single-choice dialog of text sizes from the setting_texts array. Each button previews
 * its own paragraph dimension plus TelveLiaController.fontSizeAdjust. The initial check comes from
 * TelveLiaController.themeFontSize, used as a child index. Done stores the checked index there,
 * resets fontSizeAdjust to zero, saves user info and dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import mobi.telvelia.R;

public class TextSizeDialogFragment extends BaseDialogFragment{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogCompat.DialogBuilder builder = new DialogCompat.DialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_list_single_choice, null);
        ((TextView)view.findViewById(R.id.title)).setText(getString(R.string.font_size_title));
        final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.radio_group);
        // The group is cleared so child indexes match array positions, which themeFontSize depends
        // on.
        radioGroup.removeAllViews();
        String [] textSizes = getActivity().getResources().getStringArray(R.array.setting_texts);

        for (int i=0;i <textSizes.length;i++){
            AppCompatRadioButton button = new AppCompatRadioButton(getActivity());
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            button.setText(textSizes[i]);
            // Only indexes 0 to 3 get a preview size; any further entries keep the default text
            // size.
            switch (i){
                case 0:
                    // The preview size is the dimension in pixels plus fontSizeAdjust. For example, 16
                    // px with fontSizeAdjust 2 gives 18 px.
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.size_text_details_paragraph_small)+TelveLiaController.fontSizeAdjust);
                    break;
                case 1:
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.size_text_details_paragraph_normal)+TelveLiaController.fontSizeAdjust);
                    break;
                case 2:
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.size_text_details_paragraph_large)+TelveLiaController.fontSizeAdjust);
                    break;
                case 3:
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.size_text_details_paragraph_xlarge)+TelveLiaController.fontSizeAdjust);
                    break;
            }
            radioGroup.addView(button);
        }
        // themeFontSize must be a valid child index; with four sizes that is 0 to 3, otherwise
        // getChildAt returns null.
        radioGroup.check(radioGroup.getChildAt(TelveLiaController.themeFontSize).getId());
        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectedId = radioGroup.getCheckedRadioButtonId();
                View radioButton = radioGroup.findViewById(selectedId);
                // The index is -1 when no button is checked, because indexOfChild(null) returns
                // -1.
                int idx = radioGroup.indexOfChild(radioButton);
                TelveLiaController.themeFontSize=idx;
                // The adjustment is dropped on Done. A small size previewed at 16 + 2 = 18 px is
                // then used at 16 px.
                TelveLiaController.fontSizeAdjust=0;
                ServerSession.saveUserInfo(getActivity());
                getDialog().dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }
}
