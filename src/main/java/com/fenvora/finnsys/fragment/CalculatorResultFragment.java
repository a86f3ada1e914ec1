/*
 * Shows the result of a calculation: a two-slice pie chart, two label/value lists and five text
 * labels, all read from one CalculatorResult. The fragment carries no arguments. The caller
 * creates it with newInstance and must pass the result with setResult before the view is created.
 * onViewCreated pops the back stack when no result is present; otherwise init binds every view.
 * The screen layout and the row layout are chosen by the same Config flags, and the proceed button
 * leaves the screen by popping the back stack.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.CalculatorResult;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentVisibleListener;

import im.dacer.androidcharts.PieHelper;
import im.dacer.androidcharts.PieView;

import java.util.ArrayList;
import java.util.HashMap;

public class CalculatorResultFragment extends Fragment implements IFragmentVisibleListener {

    private RecyclerView rvInputData, rvSummary;
    private TextView tvGraphTitle,
            tvLegendLeft, tvLegendRight,
            tvGraphBottomTitle,
            tvGraphDescriptionAmount;
    /**
     * Set only through setResult and never written to the arguments Bundle, so a fragment the
     * system recreates after process death starts with this null and is popped in onViewCreated.
     */
    private CalculatorResult calculatorResult;

    /**
     * Puts no arguments on the fragment; the data to show must be supplied afterwards with
     * setResult.
     */
    public static CalculatorResultFragment newInstance() {
        CalculatorResultFragment calculatorFragment = new CalculatorResultFragment();
        return calculatorFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Either layout must contain every view id that init and the proceed listener look up, or
        // findViewById returns null and init throws.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_calculator_result, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_calculator_result, container, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // popBackStack only schedules the pop, so the return is what keeps init from running and
        // dereferencing the null result.
        if (calculatorResult == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        init();
    }

    /**
     * setResult must run before this fragment's view is created, because calculatorResult is read
     * here without a null check; when no result is set, the screen is closed before this runs.
     */
    private void init() {
        rvInputData = getView().findViewById(R.id.rvInputData);

        tvGraphTitle = getView().findViewById(R.id.tvGraphTitle);
        tvLegendLeft = getView().findViewById(R.id.tvLegendLeft);
        tvLegendRight = getView().findViewById(R.id.tvLegendRight);
        tvGraphBottomTitle = getView().findViewById(R.id.tvGraphBottomTitle);
        tvGraphDescriptionAmount = getView().findViewById(R.id.tvGraphDescriptionAmount);
        rvSummary = getView().findViewById(R.id.rvSummary);

        PieView pieView = getView().findViewById(R.id.pie_view);
        // The pie gets two slices in a fixed order: green for the gain/loss percentage first, then
        // orange for the invested-amount percentage. The values are passed straight to PieHelper,
        // so whatever scaling the chart expects must already be applied in CalculatorResult.
        ArrayList<PieHelper> pieHelperArrayList = new ArrayList<PieHelper>();
        pieHelperArrayList.add(new PieHelper(calculatorResult.getGainLossPercent(),
                ContextCompat.getColor(getActivity(), R.color.color_23BC26)));
        pieHelperArrayList.add(new PieHelper(calculatorResult.getInvestedAmountPercent(),
                ContextCompat.getColor(getActivity(), R.color.app_orange)));
        pieView.setDate(pieHelperArrayList);
        pieView.showPercentLabel(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvInputData.setLayoutManager(layoutManager);
        // The input-data list and the summary list below share ResultAdapter and differ only in
        // the map they show and the label colour: blue here, grey for the summary.
        ResultAdapter resultAdapter = new ResultAdapter(calculatorResult.getInputData(),
                ContextCompat.getColor(getActivity(), R.color.app_blue));
        rvInputData.setAdapter(resultAdapter);

        tvGraphTitle.setText(calculatorResult.getGraphTitle());
        tvLegendLeft.setText(calculatorResult.getLegendLeft());
        tvLegendRight.setText(calculatorResult.getLegendRight());
        tvGraphBottomTitle.setText(calculatorResult.getGraphBottomTitle());
        tvGraphDescriptionAmount.setText(calculatorResult.getGraphDescriptionAmount());

        RecyclerView.LayoutManager summaryLayoutManager = new LinearLayoutManager(getActivity());
        rvSummary.setLayoutManager(summaryLayoutManager);
        ResultAdapter summaryAdapter = new ResultAdapter(calculatorResult.getGraphSummary(),
                ContextCompat.getColor(getActivity(), R.color.color_999));
        rvSummary.setAdapter(summaryAdapter);

        // Proceed does not carry any data back; it only removes this fragment, the same way the
        // missing-result path does.
        getView().findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Intentionally empty; this screen does not react when the host reports it visible.
     */
    @Override
    public void onFragmentVisible() {

    }

    /**
     * Stores the reference only, so it has an effect only if called before onViewCreated; a call
     * after the view is built does not refresh anything.
     */
    public void setResult(CalculatorResult calculatorResult) {
        this.calculatorResult = calculatorResult;
    }

    /**
     * Turns a HashMap into one row per entry, with the key in the left column and its value in the
     * right.
     */
    private class ResultAdapter
            extends RecyclerView.Adapter<ResultAdapter.ItemViewHolder> {

        private HashMap<String, String> hashMap;
        private int leftColor;

        /**
         * Keeps the caller's map itself; the row count and contents are read from it on every
         * bind, and no change notification is sent if it is modified later.
         */
        public ResultAdapter(HashMap<String, String> hashMap,
                             int leftColor) {
            this.hashMap = hashMap;
            this.leftColor = leftColor;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calculator,
                        parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_calculator,
                        parent, false);
            }
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            // The row order is the map's keySet iteration order, which HashMap does not tie to
            // insertion order. For example, position 1 takes the second key of that order and
            // looks up its value with the same key.
            holder.tvLeft.setTextColor(leftColor);
            holder.tvLeft.setText(new ArrayList<String>(hashMap.keySet()).get(position));
            holder.tvRight.setText(hashMap.get(new ArrayList<String>(hashMap.keySet()).get(position)));
        }

        @Override
        public int getItemCount() {
            return hashMap.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            private TextView tvLeft, tvRight;

            /**
             * Both row layouts must provide tvLeft and tvRight.
             */
            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                tvLeft = itemView.findViewById(R.id.tvLeft);
                tvRight = itemView.findViewById(R.id.tvRight);
            }
        }


    }

}
