/*
 * Shows a dialog that cannot be cancelled by the back button and lists a map's keys as radio
 * buttons, with an optional title and subtitle. newInstance stores the title and subtitle as
 * fragment arguments, while setData and setListDialogListener hand in the map and the callback.
 * onViewCreated sets up the dialog window, and then initViews finds the views and builds one
 * button per key. The map survives recreation through saved state, but the listener does not. Done
 * passes the checked label to the listener, and Cancel only closes the dialog.
 */
package com.fenvora.finnsys.fragment;

import android.app.DialogFragment;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class MapDialogFragment extends DialogFragment implements View.OnClickListener {
    private TextView tvTitle, tvSubTitle;
    private RadioGroup rgList;

    /**
     * Its keys become the button labels, and it is written to saved state in onSaveInstanceState.
     */
    private HashMap<String, String> hashMap;
    private ListDialogListener listDialogListener;

    public static MapDialogFragment newInstance(String title, String subTitle) {
        MapDialogFragment dialogFragment = new MapDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("subTitle", subTitle);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A map already set through setData takes precedence over the saved copy, so restoring
        // only fills an empty field.
        if (hashMap == null && savedInstanceState != null) {
            hashMap = (HashMap<String, String>) savedInstanceState.getSerializable("hashMap");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated dialog would reach parseArguments with a null map.
        outState.putSerializable("hashMap", hashMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_list, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With both back and outside touches disabled, the Done and Cancel buttons are the only
        // ways to close the dialog.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        // This call runs before the dialog gets its content view, which is when
        // Window.requestFeature must be called.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initViews();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvDone) {
            // When no button is checked, this returns -1, findViewById then gives null, and the
            // dialog closes without calling the listener.
            int selectedId = rgList.getCheckedRadioButtonId();
            RadioButton radioButton = (RadioButton) rgList.findViewById(selectedId);
            if (radioButton != null && listDialogListener != null) {
                // Passes the button label, which is a map key; a dialog recreated without its
                // listener only closes.
                listDialogListener.onItemSelected(radioButton.getText().toString());
            }
            dismiss();
        } else if(v.getId() == R.id.tvCancel) {
            dismiss();
        }

    }

    public void setData(HashMap<String, String> hashMap) {
        this.hashMap = hashMap;
    }

    public void setListDialogListener(ListDialogListener listener) {
        this.listDialogListener = listener;
    }

    public interface ListDialogListener {
        public void onItemSelected(String value);
    }

    private void initViews() {
        tvTitle = (TextView) getView().findViewById(R.id.tvTitle);
        tvSubTitle = (TextView) getView().findViewById(R.id.tvSubTitle);
        rgList = (RadioGroup) getView().findViewById(R.id.rgList);
        getView().findViewById(R.id.tvDone).setOnClickListener(this);
        getView().findViewById(R.id.tvCancel).setOnClickListener(this);

        parseArguments();
    }

    private void parseArguments() {
        if (getArguments() != null) {
            // A missing or empty title hides the view instead of leaving a blank line; the
            // subtitle below follows the same rule.
            if (getArguments().containsKey("title") && !TextUtils.isEmpty(getArguments().getString("title"))) {
                tvTitle.setText(getArguments().getString("title"));
            } else {
                tvTitle.setVisibility(View.GONE);
            }

            if (getArguments().containsKey("subTitle") && !TextUtils.isEmpty(getArguments().getString("subTitle"))) {
                tvSubTitle.setText(getArguments().getString("subTitle"));
            } else {
                tvSubTitle.setVisibility(View.GONE);
            }

            // Button order follows HashMap iteration order, not insertion order. setData must be
            // called before the view is first created or this throws on a null map; the map is
            // restored from saved state on recreation.
            ArrayList<String> keys = new ArrayList<>(hashMap.keySet());
            for (int i = 0; i < keys.size(); i++) {
                AppCompatRadioButton radioButton = new AppCompatRadioButton(getActivity());
                // Views created in code have no id, and the RadioGroup needs a distinct id on each
                // button to track which one is checked.
                radioButton.setId(findUnusedId());
                radioButton.setText(keys.get(i));
                radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utility.dp2px(getActivity(), 40)));
                radioButton.setPadding(Utility.dp2px(getActivity(), 16), 0, 0, 0);
                // Only the enabled state is listed, so the green tint applies to enabled buttons
                // in both their checked and unchecked states.
                radioButton.setSupportButtonTintList(new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_enabled}
                        }, new int[]{
                        getResources().getColor(R.color.color_23BC26)

                }
                ));
                rgList.addView(radioButton);
            }
        }
    }

    /**
     * The counter persists between calls, so ids keep rising across the buttons of one view.
     */
    private int uniqueId = 0;

    /**
     * This method finds an available ID for the radio buttons
     * @return unused ID
     */
    public int findUnusedId(){
        // The search starts after the last id handed out and skips any id already present in the
        // fragment's view; for example, if uniqueId is 0 and a layout view uses id 1, the result
        // is 2.
        do {
            ++uniqueId;
        } while(getView().findViewById(uniqueId) != null);
        return uniqueId;
    }
}
