/*
 * Builds the screen that creates a new financial goal or edits an existing one, for four goal
 * types: 1 education, 2 marriage, 3 retirement, and 4 either crorepati or miscellaneous. When the
 * arguments carry a goalId, the saved goal is fetched with a getgoal request and written into the
 * widgets. Otherwise the type's default layout is shown and a riskrating request supplies the
 * default inflation rate. Seek bar and text listeners call updateFutureValue, which projects
 * today's amount forward at the chosen inflation rate. Pressing proceed runs validateData and then
 * createGoal, which sends a setgoal request and on success swaps in GoalListFragment.
 */
package com.fenvora.finnsys.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements IFragmentVisibleListener so the host can ask it to refresh the action bar title when
 * it becomes visible again.
 */
public class CreateNewGoalFragment extends Fragment implements IFragmentVisibleListener {

    private static final int GOAL_ID_RESULT = 1;

    private int goalType;
    private int age;

    private SeekBar yearsSeekBar;
    private SeekBar inflationSeekBar;

    /**
     * Expected return rate sent as C_RET_1. It keeps 12 for a new goal and is replaced by the
     * saved "roi" when editing.
     */
    private int roi = 12;
    /**
     * Post-retirement return rate sent as C_RET_POST_1 for retirement goals. It keeps 4 unless the
     * loaded goal has "roi_post_retirement".
     */
    private int retirementRoi = 4;
    /**
     * Holds "crorepati" once a type 4 goal is known to be a crorepati plan, and stays empty
     * otherwise. The empty check in validateData and the crorepati checks elsewhere branch on it.
     */
    private String goal = "";
    private String goalName = "";
    private String childName = "";
    private String childAge = "";
    /**
     * Goal amount as a string of rupees. For crorepati it comes from the crores seek bar, and for
     * every other type validateData copies it from the value_today field. createGoal parses it, so
     * it must hold a number by then.
     */
    private String currentCost = "";
    /**
     * Stays null when creating a goal. When set, it is sent as "gid" and the success message reads
     * "updated" instead of "created".
     */
    private Integer goalId;

    public static CreateNewGoalFragment newInstance() {
        return new CreateNewGoalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Picks the custom layout only when neither common flag is set. Both layouts must define
        // every view id looked up below, because the code finds them by id without null checks.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_create_new_goal, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_create_new_goal, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);       

        init();
    }

    private void init() {
        // Runs from onViewCreated, so getView() is already non-null here. The seek bars are cached
        // in fields because the setup and listener methods use them repeatedly.
        yearsSeekBar = (SeekBar) getView().findViewById(R.id.years_seekbar);
        inflationSeekBar = (SeekBar) getView().findViewById(R.id.inflation_seekbar);
        TextView tvHeaderName = (TextView) getView().findViewById(R.id.tvGroupHeadName);
        TextView tvHeaderEmail = (TextView) getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisorName = (TextView) getView().findViewById(R.id.tvAdvisor);

        Utility.setHeader(getActivity(), tvHeaderName, tvHeaderEmail, tvAdvisorName);
        getView().findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGoal();
            }
        });

        // Defaults to 0 when missing. Type 0 matches no case in setupScreenForGoalType, so no
        // type-specific layout is applied.
        goalType = getArguments().getInt("goalType", 0);
        // Edit path: the layout is set up only after the goal arrives, so displayGoalData can
        // overwrite the defaults. New path: defaults are set first, and getRiskProfile may then
        // replace the default inflation.
        if (getArguments().containsKey("goalId")) {
            goalId = getArguments().getInt("goalId", 0);
            getGoalData();
        } else {
            setupScreenForGoalType(goalType);
            getRiskProfile();
        }
    }

    // Refreshes the title when this fragment becomes visible
    @Override
    public void onFragmentVisible() {
        setTitle();

        // The subtitle is cleared only when the host is GoalsActivity, since only that class is
        // cast to reach its support action bar.
        if (getActivity() instanceof GoalsActivity) {
            ((GoalsActivity) getActivity()).getSupportActionBar().setSubtitle("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the onFragmentVisible work so the title and subtitle are also right after the
        // activity resumes.
        setTitle();
        if (getActivity() instanceof GoalsActivity) {
            ((GoalsActivity) getActivity()).getSupportActionBar().setSubtitle("");
        }
    }

    /**
     * Type 4 reads the "goal" argument here as well as in setupScreenForGoalType. That way
     * this.goal is set even if the title is set before the screen is built.
     */
    private void setTitle() {
        switch (this.goalType) {
            case 1:
                getActivity().setTitle("Education Plan");
                break;
            case 2:
                getActivity().setTitle("Marriage Plan");
                break;
            case 3:
                getActivity().setTitle("Retirement Plan");
                break;
            case 4:
                if (getArguments().containsKey("goal")
                        && "crorepati".equals(getArguments().getString("goal"))) {
                    this.goal = "crorepati";
                    getActivity().setTitle("Crorepati Plan");
                } else {
                    getActivity().setTitle("Miscellaneous Plan");
                }
                break;
        }
    }

    /**
     * Loads one saved goal by the "goalId" argument. Nothing is sent when offline, and only a
     * toast is shown. Credentials are added only if they are stored in the session.
     */
    private void getGoalData() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> request = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                request.put("log",
                        SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                request.put("pwd",
                        SessionUtil.getValueForKey(getActivity(), "password"));
            }
            request.put("svc", "getgoal");
            request.put("tojson", "1");
            request.put("gid", getArguments().getInt("goalId", 0));
            request.put("investor_id", Utility.getCurrentInvestorId(getActivity()));

            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), request,
                    new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            Utility.dismissProgressDialog();
                            // The response can arrive after the view is destroyed. Without this
                            // check the findViewById calls below would throw.
                            if (getView() == null) {
                                return;
                            }

                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObj = new JSONObject(response.body().toString());
                                    // Only code 1 builds the screen and fills it. Any other code,
                                    // or a parse error, still reaches the scroll view reveal
                                    // below, but type-specific setup never runs.
                                    if (jsonObj.getInt("code") == 1) {
                                        SessionUtil.saveValueForKey(getActivity(),
                                                "goalCount",
                                                jsonObj.getString("gtot"));
                                        // Setup must come before displayGoalData. It attaches the
                                        // seek bar and text listeners, so the values written next
                                        // update their labels and the future value.
                                        setupScreenForGoalType(goalType);
                                        displayGoalData(jsonObj.getJSONArray("results").getJSONObject(0));
                                    }
                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Shown after any non-null-view response, whether or not the goal
                            // could be parsed.
                            getView().findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onResponseError() {
                            Utility.dismissProgressDialog();
                            if (getView() != null) {
                                getView().findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getView() == null) {
                                return;
                            }
                            Toast.makeText(getActivity(), getString(R.string.generic_error),
                                    Toast.LENGTH_LONG).show();
                            getView().findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                        }
                    }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the server's goal fields into the widgets. Any missing key throws JSONException,
     * which the caller catches, leaving the screen partly filled.
     */
    private void displayGoalData(JSONObject json) throws JSONException, ParseException {
        ((EditText) getView().findViewById(R.id.goal_name)).setText(json.getString("goal_name"));
        roi = json.getInt("roi");

        if (this.goalType == 3) {
            // For retirement the server stores the absolute retirement age, while the seek bar
            // stores an offset from its minimum. The minimum is 40 for investors under 40 and the
            // investor's own age otherwise. Example: age 30 with ret_age 60 gives progress 20, and
            // age 50 with ret_age 65 gives progress 15.
            int retirementAge = json.getInt("ret_age");
            ((TextView) getView().findViewById(R.id.years_value)).setText(retirementAge + " years");

            if (age < 40) {
                yearsSeekBar.setProgress(retirementAge - 40);
            } else {
                yearsSeekBar.setProgress(retirementAge - age);
            }
            // Only retirement goals read "roi_post_retirement", so other types keep the default
            // retirementRoi.
            retirementRoi = json.getInt("roi_post_retirement");
        } else {
            int goalYears = json.getInt("goal_years");
            yearsSeekBar.setProgress(goalYears);
            ((TextView) getView().findViewById(R.id.years_value)).setText(goalYears + " years");
        }

        if (this.goalType == 4
                && getArguments().containsKey("goal")
                && "crorepati".equals(getArguments().getString("goal"))) {
            // net_future_value is in lakhs, so appending five zeros gives rupees. The seek bar
            // counts crores from 0. Example: 300 gives "30000000" and progress 300 / 100 - 1 = 2,
            // and the listener then shows "3 Crore".
            currentCost = json.getString("net_future_value") + "00000";
            ((SeekBar) getView().findViewById(R.id.crores_seekbar))
                    .setProgress(json.getInt("net_future_value") / 100 - 1);
        } else {
            if (this.goalType == 3) {
                ((EditText) getView().findViewById(R.id.value_today))
                        .setText(json.getDouble("monthly_spending") + "");
            } else {
                // goal_cost is in lakhs and is turned back into whole rupees. Example: 5.0 becomes
                // 500000. createGoal later divides by 100000 again.
                long cost = (long)(json.getDouble("goal_cost") * 100000);
                ((EditText) getView().findViewById(R.id.value_today)).setText(cost + "");
            }

            // Setting the progress triggers the inflation listener, which also refreshes the label
            // and the future value.
            int inflationRate = json.getInt("inflation_rate");
            ((SeekBar) getView().findViewById(R.id.inflation_seekbar)).setProgress(inflationRate);
            ((TextView) getView().findViewById(R.id.inflation_value)).setText(inflationRate + " %");

            if (this.goalType == 1
                    || this.goalType == 2) {
                ((EditText) getView().findViewById(R.id.child_name))
                        .setText(json.getString("child_name"));
                ((EditText) getView().findViewById(R.id.child_age))
                        .setText(json.getString("child_age"));
            }

            // Called explicitly because the earlier calls made by listeners may have run before
            // value_today was filled.
            updateFutureValue();
        }
    }

    /**
     * Applies the type-specific layout, then attaches one text watcher to value_today. The init
     * path and the getGoalData path each call this only once, so only one watcher is attached.
     */
    private void setupScreenForGoalType(int goalType) {
        switch (goalType) {
            case 1:
                setupScreenForEducation();
                break;
            case 2:
                setupScreenForMarriage();
                break;
            case 3:
                setupScreenForRetirement();
                break;
            case 4:
                if (getArguments().containsKey("goal")
                        && "crorepati".equals(getArguments().getString("goal"))) {
                    this.goal = "crorepati";
                    setupScreenForCrorepati();
                } else {
                    setupScreenForMiscGoal();
                }
                break;
        }

        ((EditText) getView().findViewById(R.id.value_today)).addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                            int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        updateFutureValue();
                    }
                });

        // For the edit path this reveals the form only after the saved values are about to be
        // applied.
        getView().findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
    }

    private void setupScreenForEducation() {
        getView().findViewById(R.id.child_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.child_details).setVisibility(View.VISIBLE);

        ((EditText) getView().findViewById(R.id.goal_name)).setText("Education Plan");
        ((TextView) getView().findViewById(R.id.years_title))
                .setText("In How Many Years Do You Need This Fund?");
        ((TextView) getView().findViewById(R.id.years_value)).setText("10 years");
        // The years bar is a plain count of years from 0 to 30, defaulting to 10, so
        // setupYearsSeekBar gets a minimum of 0.
        yearsSeekBar.setMax(30);
        yearsSeekBar.setProgress(10);
        setupYearsSeekBar(0);
        // Resets inflation to 4 with a range of 0 to 20 and installs its listener.
        setupInflationSeekBar();
        ((TextView) getView().findViewById(R.id.years_seekbar_min_label)).setText("0");
        ((TextView) getView().findViewById(R.id.years_seekbar_max_label)).setText("30");
        ((TextView) getView().findViewById(R.id.value_today_label))
                .setText("Current Cost Of Education");
        ((EditText) getView().findViewById(R.id.value_today))
                .setHint("Enter Education Cost (in Rs)");
        ((TextView) getView().findViewById(R.id.future_value_label))
                .setText("Future Cost Of Education");
    }

    /**
     * Same year range and defaults as education. Only child_container is shown here, not
     * child_details.
     */
    private void setupScreenForMarriage() {
        getView().findViewById(R.id.child_container).setVisibility(View.VISIBLE);

        ((EditText) getView().findViewById(R.id.goal_name)).setText("Marriage Plan");
        ((TextView) getView().findViewById(R.id.years_title))
                .setText("In How Many Years Do You Need This Fund?");
        ((TextView) getView().findViewById(R.id.years_value)).setText("10 years");
        yearsSeekBar.setMax(30);
        yearsSeekBar.setProgress(10);
        setupYearsSeekBar(0);
        setupInflationSeekBar();
        ((TextView) getView().findViewById(R.id.years_seekbar_min_label)).setText("0");
        ((TextView) getView().findViewById(R.id.years_seekbar_max_label)).setText("30");
        ((TextView) getView().findViewById(R.id.value_today_label))
                .setText("Current Cost Of Child's Marriage");
        ((EditText) getView().findViewById(R.id.value_today))
                .setHint("Enter Marriage Cost (in Rs)");
        ((TextView) getView().findViewById(R.id.future_value_label))
                .setText("Future Cost Of Child's Marriage");
    }

    /**
     * Age must be computed first, because the years range and labels depend on it.
     */
    private void setupScreenForRetirement() {
        calculateInvestorAge();

        ((EditText) getView().findViewById(R.id.goal_name)).setText("Retirement Plan");
        ((TextView) getView().findViewById(R.id.years_title)).setText("Preferred Age To Retire");

        // Under 40 the bar covers ages 40 to 80, with progress 20 meaning age 60. From 40 up it
        // covers the current age to 80, starting halfway. Example: age 50 gives max 30, progress
        // 15 and a label of "65 years".
        if (age < 40) {
            yearsSeekBar.setMax(40);
            yearsSeekBar.setProgress(20);
            setupYearsSeekBar(40);
            ((TextView) getView().findViewById(R.id.years_seekbar_min_label)).setText("40");
            ((TextView) getView().findViewById(R.id.years_value)).setText("60 years");
        } else {
            yearsSeekBar.setMax(80 - age);
            yearsSeekBar.setProgress((80 - age) / 2);
            setupYearsSeekBar(age);
            ((TextView) getView().findViewById(R.id.years_seekbar_min_label))
                    .setText(age + "");
            ((TextView) getView().findViewById(R.id.years_value))
                    .setText(age + (80 - age) / 2 + " years");
        }
        setupInflationSeekBar();
        ((TextView) getView().findViewById(R.id.years_seekbar_max_label)).setText("80");
        ((TextView) getView().findViewById(R.id.value_today_label))
                .setText("Monthly Requirement (If Retiring Today)");
        ((EditText) getView().findViewById(R.id.value_today))
                .setHint("Enter Monthly Requirement (in Rs)");
        ((TextView) getView().findViewById(R.id.future_value_label))
                .setText("Inflation Adjusted Monthly Requirement At Retirement");
    }

    /**
     * Turns the session's "investorDob" string into a whole number of years, stored in the age
     * field. If parsing fails, calendarDob keeps the current time and age comes out as 0.
     */
    private void calculateInvestorAge() {
        String dob = SessionUtil.getValueForKey(getActivity(),
                "investorDob"); // e.g., 11-Aug-1987

        DateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        Calendar calendarDob = Calendar.getInstance();
        try {
            calendarDob.setTime(sdf.parse(dob));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar nowDate = Calendar.getInstance();
        // Subtracting years alone overcounts by one when this year's birthday has not yet come.
        // The check below takes that year back off.
        age = nowDate.get(Calendar.YEAR) - calendarDob.get(Calendar.YEAR);

        if (calendarDob.get(Calendar.MONTH) > nowDate.get(Calendar.MONTH)
                || (calendarDob.get(Calendar.MONTH) == nowDate.get(Calendar.MONTH)
                && calendarDob.get(Calendar.DATE) > nowDate.get(Calendar.DATE))) {
            age--;
        }
    }

    /**
     * Recomputes the future amount as the amount today times (1 + inflation / 100) raised to the
     * tenure, rounded to the nearest 1000. Example: 100000 at 4% over 10 years is about 148024,
     * shown as 148000.
     */
    private void updateFutureValue() {
        EditText valueTodayView = (EditText) getView().findViewById(R.id.value_today);

        String currentValue = valueTodayView.getText().toString();
        // Empty or blank input only resets the formatted value to "-". The future value label
        // keeps its last text.
        if (!TextUtils.isEmpty(currentValue.trim())) {
            double currentAmount;
            try {
                currentAmount = Double.parseDouble(currentValue);
            } catch (NumberFormatException e) {
                ((TextView) getView().findViewById(R.id.formatted_value_today)).setText("-");
                return;
            }

            double rateOfInfl;
            if (this.goalType == 4
                    && "crorepati".equals(this.goal)) {
                // Crorepati targets are fixed amounts, so no inflation is applied.
                rateOfInfl = 0.0;
            } else {
                rateOfInfl = (double) ((SeekBar) getView().findViewById(R.id.inflation_seekbar))
                        .getProgress();
            }

            SeekBar seekBar = (SeekBar) getView().findViewById(R.id.years_seekbar);
            double tenure = seekBar.getProgress();
            // For retirement under 40 the bar's progress is measured from age 40, so the years
            // between now and 40 are added. Example: age 30 with progress 20 gives a tenure of 30
            // years to age 60.
            if (this.goalType == 3 && age < 40) {
                tenure += (40 - age);
            }

            double futureAmount = Math.round(currentAmount * Math.pow((1 + (rateOfInfl / 100)), tenure)
                    / 1000) * 1000L;
            ((TextView) getView().findViewById(R.id.future_value))
                    .setText("Rs " + Utility.currencySuffixFormat(futureAmount));
            ((TextView) getView().findViewById(R.id.formatted_value_today))
                    .setText("Rs " + Utility.currencySuffixFormat(currentAmount));
        } else {
            ((TextView) getView().findViewById(R.id.formatted_value_today)).setText("-");
        }
    }

    /**
     * Shows the goal-name and goal-detail sections and uses a 0 to 50 year range with a default of
     * 15. The goal name itself is left for the user to type.
     */
    private void setupScreenForMiscGoal() {
        getView().findViewById(R.id.goal_name_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.goal_details).setVisibility(View.VISIBLE);

        ((TextView) getView().findViewById(R.id.years_title))
                .setText("When Do You Need This Fund?");
        ((TextView) getView().findViewById(R.id.years_value)).setText("15 years");
        yearsSeekBar.setMax(50);
        yearsSeekBar.setProgress(15);
        setupYearsSeekBar(0);
        setupInflationSeekBar();
        ((TextView) getView().findViewById(R.id.years_seekbar_min_label)).setText("0");
        ((TextView) getView().findViewById(R.id.years_seekbar_max_label)).setText("50");
        ((TextView) getView().findViewById(R.id.value_today_label))
                .setText("Goal Target Without Inflation");
        ((EditText) getView().findViewById(R.id.value_today))
                .setHint("Enter Present value of your goal (in Rs)");
        ((TextView) getView().findViewById(R.id.future_value_label))
                .setText("Future Value (Inflation Adjusted)");
    }

    /**
     * The crorepati goal sets its amount with a crores seek bar instead of typing it. The
     * typed-amount, inflation and future-value sections are hidden, so no inflation seek bar
     * listener is installed.
     */
    private void setupScreenForCrorepati() {
        ((EditText) getView().findViewById(R.id.goal_name)).setText("Crorepati Plan");

        ((TextView) getView().findViewById(R.id.years_title)).setText("Target Tenure (Years)");
        ((TextView) getView().findViewById(R.id.years_value)).setText("15 years");
        SeekBar seekBar = (SeekBar) getView().findViewById(R.id.years_seekbar);
        seekBar.setMax(50);
        seekBar.setProgress(15);
        setupYearsSeekBar(0);
        ((TextView) getView().findViewById(R.id.years_seekbar_min_label)).setText("0");
        ((TextView) getView().findViewById(R.id.years_seekbar_max_label)).setText("50");

        getView().findViewById(R.id.value_today_label).setVisibility(View.GONE);
        getView().findViewById(R.id.value_today_container).setVisibility(View.GONE);
        getView().findViewById(R.id.inflation_label).setVisibility(View.GONE);
        getView().findViewById(R.id.inflation_container).setVisibility(View.GONE);
        getView().findViewById(R.id.future_value_label).setVisibility(View.GONE);
        getView().findViewById(R.id.future_value).setVisibility(View.GONE);

        getView().findViewById(R.id.crores_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.crores_title).setVisibility(View.VISIBLE);
        // Default of one crore in rupees, matching crores seek bar progress 0.
        currentCost = "10000000";
        ((SeekBar) getView().findViewById(R.id.crores_seekbar))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
                        ((TextView) getView().findViewById(R.id.crores_value)).setText(
                                (arg1 + 1) + " Crore");
                        // Progress n means n + 1 crores, so progress 2 stores "30000000".
                        // validateData does not overwrite this value because goal is "crorepati".
                        currentCost = (arg1 + 1) + "0000000"; // unit: rupees
                    }
                });
    }

    /**
     * minValue is the value that progress 0 stands for: 0 for year counts, and 40 or the
     * investor's age for retirement. The label shows minValue plus progress, while the tenure is
     * worked out in updateFutureValue.
     */
    private void setupYearsSeekBar(final int minValue) {
        yearsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
                ((TextView) getView().findViewById(R.id.years_value))
                        .setText((minValue + arg1) + " years");
                updateFutureValue();
            }
        });
    }

    private void setupInflationSeekBar() {
        // Inflation is chosen in whole percent from 0 to 20. The default of 4 may be replaced by
        // the server's def_inf or by a saved goal.
        inflationSeekBar.setMax(20);
        inflationSeekBar.setProgress(4);

        inflationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
                ((TextView) getView().findViewById(R.id.inflation_value)).setText(arg1 + " %");
                updateFutureValue();
            }
        });
    }

    /**
     * Fetches the default inflation rate for new goals. investor_id is sent only when the session
     * flag "individualPortfolioView" parses as true. Unlike getGoalData, nothing is shown when
     * offline.
     */
    private void getRiskProfile() {
        boolean isClientUserLogin = Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(),
                "individualPortfolioView"));
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> request = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                request.put("log",
                        SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                request.put("pwd",
                        SessionUtil.getValueForKey(getActivity(), "password"));
            }
            request.put("svc", "riskrating");
            if (isClientUserLogin) {
                request.put("investor_id", Long.parseLong(SessionUtil.getValueForKey(getActivity(),
                        "currentInvestorId")));
            }

            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), request,
                    new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            Utility.dismissProgressDialog();
                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObj = new JSONObject(response.body());
                                    if (jsonObj.getInt("code") == 1) {
                                        JSONObject jsonResult = jsonObj.getJSONObject("results");
                                        // An empty def_inf leaves the default of 4 in place. A
                                        // non-empty value must be an integer, or getInt throws and
                                        // the label keeps the text that was already set.
                                        if (TextUtils.isEmpty(jsonResult.optString("def_inf"))) {
                                            return;
                                        }
                                        ((TextView) getView().findViewById(R.id.inflation_value))
                                                .setText(jsonResult.optString("def_inf") + " %");
                                        inflationSeekBar.setProgress(jsonResult.getInt("def_inf"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            Utility.dismissProgressDialog();
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Utility.dismissProgressDialog();
                        }
                    }));
        }
    }

    /**
     * Sends every form value as one setgoal request. validateData must run first because it fills
     * goalName, childName and currentCost from the views.
     */
    private void createGoal() {
        if (validateData()) {
            Map<String, Object> request = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                request.put("log",
                        SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                request.put("pwd",
                        SessionUtil.getValueForKey(getActivity(), "password"));
            }
            request.put("svc", "setgoal");
            request.put("tojson", "1");
            request.put("PROCEED.x", 1);
            request.put("investor_id", Utility.getCurrentInvestorId(getActivity()));
            // Including gid makes the request update that goal instead of creating a new one.
            if (goalId != null) {
                request.put("gid", goalId);
            }
            request.put("gtp", this.goalType);

            if (!TextUtils.isEmpty(goalName.trim())) {
                request.put("GOAL_NAME_1", this.goalName);
            }

            if (this.goalType == 4) {
                // Type 4 goals always send item 5, whether crorepati or miscellaneous.
                request.put("GOAL_ITEM_1", 5);
            }

            if (this.goalType == 1
                    || this.goalType == 2) {
                request.put("C_NAME_1", ((TextView) getView().findViewById(R.id.child_name))
                        .getText().toString());
                request.put("C_AGE_1", ((TextView) getView().findViewById(R.id.child_age)).getText()
                        .toString());
            }
            if (this.goalType == 1
                    || this.goalType == 2
                    || this.goalType == 4) {
                // For these types the seek bar progress is already a number of years, because
                // their minimum is 0.
                request.put("C_YEAR_1", ((SeekBar) getView().findViewById(R.id.years_seekbar))
                        .getProgress());
                // Rupees are sent in lakhs. Example: "500000" becomes 5.0, and one crore becomes
                // 100.0.
                request.put("C_COST_1", (Double.parseDouble(this.currentCost) / 100000));
            }
            if (this.goalType == 4
                    && "crorepati".equals(this.goal)) {
                request.put("C_INF_1", 0);
            } else {
                request.put("C_INF_1", ((SeekBar) getView().findViewById(R.id.inflation_seekbar))
                        .getProgress());
            }
            request.put("C_RET_1", this.roi);
            request.put("C_SAVING_1", 0);
            if (this.goalType == 3) {
                request.put("H_CURR_AGE_1", this.age);
                // Turns the seek bar offset back into an absolute retirement age using the same
                // minimum as setupScreenForRetirement. Example: age 30 with progress 20 sends 60.
                if (age < 40) {
                    request.put("C_RET_AGE_1",
                            40 + ((SeekBar) getView().findViewById(R.id.years_seekbar))
                                    .getProgress());
                } else {
                    request.put("C_RET_AGE_1",
                            this.age + ((SeekBar) getView().findViewById(R.id.years_seekbar))
                                    .getProgress());
                }
                request.put("C_LIFE_EXP_1", 80);
                // For retirement, currentCost holds the monthly amount in rupees and is sent
                // unscaled.
                request.put("C_MONTHLY_SPENDING_1", Double.parseDouble(this.currentCost));
                request.put("C_RET_POST_1", this.retirementRoi);
            }

            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), request,
                    new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            Utility.dismissProgressDialog();
                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObj = new JSONObject(response.body().toString());
                                    if (jsonObj.getInt("code") == 1) {
                                        SessionUtil.saveValueForKey(getActivity(),
                                                "goalCount",
                                                jsonObj.getString("gtot"));
                                        String msg = goalId != null ? "Goal updated successfully" :
                                                "Goal created successfully";
                                        DialogUtil.dialogOKWithCallback(getActivity(), "", msg,
                                                new IDialogCallback() {
                                                    @Override
                                                    public void dialogResponse(String text,
                                                            String action) {
                                                        // Clears every fragment in the manager before
                                                        // showing the goal list, so the goal list is the
                                                        // only fragment left in the container.
                                                        for (Fragment fragment : getActivity()
                                                                .getSupportFragmentManager()
                                                                .getFragments()) {
                                                            if (fragment != null) {
                                                                getActivity()
                                                                        .getSupportFragmentManager()
                                                                        .beginTransaction()
                                                                        .remove(fragment).commit();
                                                            }
                                                        }

                                                        // Sets the flag and rebuilds the menu so
                                                        // GoalsActivity shows its add option again on the
                                                        // list screen.
                                                        if (getActivity() instanceof GoalsActivity) {
                                                            ((GoalsActivity) getActivity()).showAddIcon =
                                                                    true;
                                                            getActivity()
                                                                    .invalidateOptionsMenu();
                                                        }

                                                        Fragment goalListFragment = GoalListFragment
                                                                .newInstance();
                                                        getActivity()
                                                                .getSupportFragmentManager()
                                                                .beginTransaction()
                                                                .replace(R.id.fragment_container,
                                                                        goalListFragment)
                                                                .setTransition(
                                                                        FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                                                .commit();
                                                    }
                                                });
                                    } else if (jsonObj.getInt("code") == 0) {
                                        // Code 0 means the server rejected the goal. Its errmsg
                                        // array is shown as raw JSON text.
                                        Toast.makeText(getActivity(),
                                                jsonObj.getJSONArray("errmsg").toString(),
                                                Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            Utility.dismissProgressDialog();
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            Toast.makeText(getActivity(), getString(R.string.generic_error),
                                    Toast.LENGTH_LONG).show();
                        }
                    }));
        }
    }

    /**
     * Copies the form into fields and checks the required values for the goal type, showing a
     * toast for the first one missing. It returns false on the first failure, so later fields are
     * not checked.
     */
    private boolean validateData() {
        this.goalName = ((EditText) getView().findViewById(R.id.goal_name)).getText().toString();
        this.childName = ((EditText) getView().findViewById(R.id.child_name)).getText().toString();
        this.childAge = ((EditText) getView().findViewById(R.id.child_age)).getText().toString();

        // Crorepati keeps the amount already chosen on the crores seek bar. Every other goal takes
        // the typed value, which may be empty.
        if (TextUtils.isEmpty(this.goal)) {
            this.currentCost = ((EditText) getView().findViewById(R.id.value_today)).getText()
                    .toString();
        }
        // Only type 4 requires a name, because the other types prefill goal_name in their setup.
        if (this.goalType == 4
                && TextUtils.isEmpty(this.goalName.trim())) {
            Toast.makeText(getActivity(), "Goal Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (this.goalType == 1
                || this.goalType == 2) {
            if (TextUtils.isEmpty(this.childName.trim())) {
                Toast.makeText(getActivity(), "Kid's Name is required.", Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
            if (TextUtils.isEmpty(this.childAge.trim())) {
                Toast.makeText(getActivity(), "Kid's Age is required.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        EditText currentCostView = ((EditText) getView().findViewById(R.id.value_today));
        if (TextUtils.isEmpty(this.currentCost.trim())) {
            if (this.goalType == 1
                    || this.goalType == 2
                    || this.goalType == 4) {
                if ("crorepati".equals(this.goal)) {
                    Toast.makeText(getActivity(), "Number of crores is required.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Current cost of goal is required.",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Monthly requirement value is required.",
                        Toast.LENGTH_SHORT).show();
            }
            // Marks the empty amount field in red. mutate() keeps the tint from spreading to other
            // views that share the same background drawable.
            currentCostView.setHintTextColor(Color.RED);
            if (currentCostView.getBackground() != null) {
                currentCostView.getBackground().mutate().setColorFilter(Color.RED,
                        PorterDuff.Mode.SRC_ATOP);
            }
            return false;
        } else {
            // On success the amount field takes goal_name's hint color and background, undoing any
            // earlier red marking.
            EditText goalNameView = ((EditText) getView().findViewById(R.id.goal_name));
            currentCostView.setHintTextColor(goalNameView.getCurrentHintTextColor());
            currentCostView.setBackgroundDrawable(goalNameView.getBackground());
        }

        return true;
    }
}
