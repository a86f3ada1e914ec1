/*
 * Shows a non-cancelable dialog with a title, a subtitle and one radio button per string given to
 * newInstance, and reports the index of the chosen option to a listener. newInstance stores all
 * three in the arguments. onViewCreated styles the dialog window, then initViews binds Done and
 * Cancel before parseArguments builds the buttons. Done calls the listener set through
 * setListDialogListener and dismisses the dialog; Cancel only dismisses it.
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Utility;

import java.util.ArrayList;

public class ListDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set by the caller after newInstance; onClick calls it with no null check, so it must be set
     * before Done is pressed.
     */
    private ListDialogListener listDialogListener;

    private TextView tvTitle;
    private TextView tvSubTitle;
    private RadioGroup rgList;
    /**
     * Last id handed out by findUnusedId; it starts at 0, so the first candidate id is 1.
     */
    private int uniqueId = 0;

    public ListDialogFragment() {

    }

    public interface ListDialogListener {
        void onItemSelected(int checkedItemPosition);
    }

    public static ListDialogFragment newInstance(String title, String subTitle, ArrayList<String> items) {
        ListDialogFragment listDialogFragment = new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("subTitle", subTitle);
        bundle.putStringArrayList("itemList", items);
        listDialogFragment.setArguments(bundle);
        return listDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_list, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With cancel disabled, the back key and taps outside do nothing, so Done and Cancel are
        // the only ways to close the dialog.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        initViews();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvDone) {
            // With nothing checked the id is -1, no view is found and indexOfChild returns -1,
            // which shows the toast. Buttons are added in item order, so the index equals the
            // item's position in the list, provided rgList holds no other children.
            int id = rgList.getCheckedRadioButtonId();
            View radioButton = rgList.findViewById(id);
            int radioId = rgList.indexOfChild(radioButton);

            if (radioId < 0) {
                Toast.makeText(getActivity(), "Please select an option.", Toast.LENGTH_LONG).show();
            } else {
                listDialogListener.onItemSelected(radioId);
                dismiss();
            }
        } else if (v.getId() == R.id.tvCancel) {
            dismiss();
        }
    }

    public void setListDialogListener(ListDialogListener listDialogListener) {
        this.listDialogListener = listDialogListener;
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
            // A missing or empty title or subtitle hides its view instead of showing a blank line.
            if (!getArguments().containsKey("title") || TextUtils.isEmpty(getArguments().getString("title"))) {
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setText(getArguments().getString("title"));
            }

            if (!getArguments().containsKey("subTitle") || TextUtils.isEmpty(getArguments().getString("subTitle"))) {
                tvSubTitle.setVisibility(View.GONE);
            } else {
                tvSubTitle.setText(getArguments().getString("subTitle"));
            }

            if (getArguments().containsKey("itemList")) {
                ArrayList<String> items = getArguments().getStringArrayList("itemList");

                for (int i = 0; i < items.size(); i++) {
                    AppCompatRadioButton radioButton = new AppCompatRadioButton(getActivity());
                    // Each button needs its own id so the RadioGroup can track which one is
                    // checked.
                    radioButton.setId(findUnusedId());
                    radioButton.setText(items.get(i));
                    radioButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.dp2px(getActivity(), 40)));
                    radioButton.setPadding(Utility.dp2px(getActivity(), 16), 0, 0, 0);
                    // The tint list has a single enabled state, so enabled buttons use this one
                    // colour whether checked or not.
                    radioButton.setSupportButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}},
                            new int[]{getResources().getColor(R.color.color_23BC26)}));
                    rgList.addView(radioButton);
                }
            }
        }
    }

    /**
     * Advances uniqueId until no view in this dialog's layout has that id, then returns it; if ids
     * 1 and 2 are free, the first call returns 1 and the next returns 2. Ids are checked only
     * within this view, and getView() must be non-null.
     */
    public int findUnusedId() {
        while (getView().findViewById(++uniqueId) != null) ;
        return uniqueId;
    }
}
