/*
 * Shows a goal-planning form for one of four goal types taken from the launching intent, and can
 * prefill it from a saved goal fetched from the server. onCreate picks a layout and then either
 * loads the saved goal through the getgoal service or lays out the defaults for the type. Seekbar
 * and text listeners recompute an inflation-adjusted future value whenever the amount, years or
 * inflation rate changes. Proceed validates the input, builds a setgoal parameter map and passes
 * it to GoalResultActivity. The result returns a goal id and rates, which are stored in fields so
 * a later proceed updates the same goal.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.io.Serializable;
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

public class CreateGoalActivity extends AppCompatActivity {
    /*
    * goalType: 1: Education, 2: Marriage, 3: Retirement, 4: Misc
    * */

    private SeekBar yearsSeekBar;
    /**
     * age is filled only by calculateInvestorAge during retirement setup and stays 0 for other
     * types. roi and retirementRoi start at 12 and 4 and are replaced by a loaded goal or by the
     * result screen.
     */
    private int age, goalType, roi = 12, retirementRoi = 4;
    private static final int GOAL_ID_RESULT = 1;
    /**
     * goal holds "crorepati" only for that variant of type 4 and stays empty otherwise;
     * validateData and updateFutureValue branch on it. currentCost is the amount in rupees, kept
     * as a string.
     */
    private String goal = "", goalName = "", childName = "", childAge = "", currentCost = "";
    /**
     * A null goalId means a new goal. createGoal sends gid only when this is set, either from the
     * intent or from onActivityResult.
     */
    private Integer goalId;
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom layout is used only when both Config flags are false; both layouts must
        // define every view id looked up below.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.custom_activity_create_goal);
        } else {
            setContentView(R.layout.activity_create_goal);
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(CreateGoalActivity.this, R.drawable.ic_back_arrow_white));
        setTitle("Create Goal");

        tvGroupHeadName = (TextView) findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = (TextView) findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = (TextView) findViewById(R.id.tvAdvisor);
        // Fills the header views with the group head and advisor details.
        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        yearsSeekBar = (SeekBar) findViewById(R.id.years_seekbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGoal();
            }
        });

        // A missing goalType gives 0, which matches no case in setupScreenForGoalType. Only the
        // text watcher and the visibility changes then apply.
        goalType = getIntent().getIntExtra("goalType", 0);
        // With a goalId the form is built only after the server reply, so saved values are written
        // over the type defaults.
        if (getIntent().hasExtra("goalId")) {
            goalId = getIntent().getIntExtra("goalId", 0);
            getGoalData();
        } else {
            setupScreenForGoalType(goalType);
        }
    }

    private void getGoalData() {
        if (NetworkUtil.isConnectedToInternet(CreateGoalActivity.this)) {
            Map<String, Object> params = new HashMap<>();

            // Credentials from the session go into the request only when they were saved; the
            // service gets no log or pwd otherwise.
            if (SessionUtil.hasKey(CreateGoalActivity.this, "username")) {
                params.put("log", SessionUtil.getValueForKey(CreateGoalActivity.this, "username"));
            }
            if (SessionUtil.hasKey(CreateGoalActivity.this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(CreateGoalActivity.this, "password"));
            }
            params.put("svc", "getgoal");
            params.put("tojson", "1");
            // gid is read from the intent again and holds the same value stored in goalId above.
            params.put("gid", getIntent().getIntExtra("goalId", 0));
            params.put("investor_id", Utility.getCurrentInvestorId(CreateGoalActivity.this));

            RestClient.callService(CreateGoalActivity.this, params, new GenericCallBackWrapper<String>(CreateGoalActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject joResponse = new JSONObject(response.body().toString());
                            // Only code 1 counts as success. Any other code leaves the form
                            // without type setup, though the views are still shown below.
                            if (joResponse.getInt("code") == 1) {
                                // gtot from the reply is cached in the session under goalCount.
                                SessionUtil.saveValueForKey(CreateGoalActivity.this, "goalCount", joResponse.getString("gtot"));
                                // Setup must run before displayGoalData: it sets seekbar ranges
                                // and listeners and, for retirement, computes age, which
                                // displayGoalData uses to map retirement age to progress.
                                setupScreenForGoalType(goalType);
                                displayGoalData(joResponse.getJSONArray("results").getJSONObject(0));
                            }
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached for any body, null or not, so the spinner is hidden once the call
                    // completes.
                    findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                }


                @Override
                public void onResponseError() {
                    findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(CreateGoalActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                }
            }));
        } else {
            // Offline, the form falls back to the defaults for the type instead of the saved goal.
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            setupScreenForGoalType(goalType);
        }
    }

    private void displayGoalData(JSONObject object) throws JSONException, ParseException {
        ((EditText) findViewById(R.id.goal_name)).setText(object.getString("goal_name"));
        roi = object.getInt("roi");
        // For retirement, progress is an offset above a base age. If age is under 40 the base is
        // 40, so ret_age 60 gives progress 20; otherwise the base is age itself.
        if (goalType == 3) { // retirement
            int retirementAge = object.getInt("ret_age");
            ((TextView) findViewById(R.id.years_value)).setText(retirementAge + " years");
            if (age < 40) {
                yearsSeekBar.setProgress(retirementAge - 40);
            } else {
                yearsSeekBar.setProgress(retirementAge - age);
            }
            retirementRoi = object.getInt("roi_post_retirement");
        } else {
            int goalYears = object.getInt("goal_years");
            yearsSeekBar.setProgress(goalYears);
            ((TextView) findViewById(R.id.years_value)).setText(goalYears + " years");
        }

        if (goalType == 4 && getIntent().hasExtra("goal") && "crorepati".equals(getIntent().getStringExtra("goal"))) {
            // net_future_value is in lakhs; appending five zeros gives rupees. For example, 300
            // becomes "30000000", and the crores seekbar gets 300 / 100 - 1 = 2, which its
            // listener shows as 3 Crore.
            currentCost = object.getString("net_future_value") + "00000";
            ((SeekBar) findViewById(R.id.crores_seekbar)).setProgress((object.getInt("net_future_value") / 100) - 1);
        } else {
            // Retirement stores a monthly amount in rupees. Other goals store goal_cost in lakhs,
            // so 5.5 is shown as 550000.
            if (goalType == 3) { // retirement
                ((EditText) findViewById(R.id.value_today)).setText(object.getDouble("monthly_spending") + "");
            } else {
                ((EditText) findViewById(R.id.value_today)).setText((long) (object.getDouble("goal_cost") * 100000) + "");
            }

            int inflationRate = object.getInt("inflation_rate");
            ((SeekBar) findViewById(R.id.inflation_seekbar)).setProgress(inflationRate);
            ((TextView) findViewById(R.id.inflation_value)).setText(inflationRate + " %");

            if (goalType == 1 || goalType == 2) {
                ((EditText) findViewById(R.id.child_name)).setText(object.getString("child_name"));
                ((EditText) findViewById(R.id.child_age)).setText(object.getString("child_age"));
            }

            // Setting value_today and the inflation seekbar already fire their listeners; this
            // final call makes the future value reflect every loaded field together.
            updateFutureValue();
        }
    }

    private void setupScreenForGoalType(int goalType) {
        switch (goalType) {
            case 1: // education
                setupScreenForEducation();
                break;
            case 2: // marriage
                setupScreenForMarriage();
                break;
            case 3: // retirement:
                setupScreenForRetirement();
                break;
            case 4: // misc
                // Crorepati is a type 4 goal marked by the intent extra goal; the flag stored here
                // changes how validation, inflation and the request are handled.
                Intent intent = getIntent();
                if (intent.hasExtra("goal") && "crorepati".equals(intent.getStringExtra("goal"))) {
                    goal = "crorepati";
                    setupScreenForCrorepati();
                } else {
                    setupScreenForMiscGoal();
                }
                break;
        }

        ((EditText) findViewById(R.id.value_today)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFutureValue();
            }
        });

        // Shows the form and hides the spinner, whether setup came from onCreate or from a load.
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
    }

    private void setupScreenForEducation() {
        setTitle("Education Plan");

        // child_details is made visible only for education; marriage shows child_container alone.
        findViewById(R.id.child_container).setVisibility(View.VISIBLE);
        findViewById(R.id.child_details).setVisibility(View.VISIBLE);
        ((EditText) findViewById(R.id.goal_name)).setText("Education Plan");

        ((TextView) findViewById(R.id.years_title)).setText("In How Many Years Do You Need This Fund?");
        ((TextView) findViewById(R.id.years_value)).setText("10 years");
        yearsSeekBar.setMax(30);
        yearsSeekBar.setProgress(10);
        // The listener is attached after setProgress, so the initial progress does not fire it.
        // This is why years_value is set by hand above.
        setupYearsSeekBar(0);

        setupInflationSeekBar();

        ((TextView) findViewById(R.id.years_seekbar_min_label)).setText("0");
        ((TextView) findViewById(R.id.years_seekbar_max_label)).setText("30");

        ((TextView) findViewById(R.id.value_today_label)).setText("Current Cost Of Education");
        ((EditText) findViewById(R.id.value_today)).setHint("Enter Education Cost (in Rs)");
        ((TextView) findViewById(R.id.future_value_label)).setText("Future Cost Of Education");
    }

    private void setupScreenForMarriage() {
        setTitle("Marriage Plan");

        findViewById(R.id.child_container).setVisibility(View.VISIBLE);
        ((EditText) findViewById(R.id.goal_name)).setText("Marriage Plan");

        ((TextView) findViewById(R.id.years_title)).setText("In How Many Years Do You Need This Fund?");
        ((TextView) findViewById(R.id.years_value)).setText("10 years");
        yearsSeekBar.setMax(30);
        yearsSeekBar.setProgress(10);
        setupYearsSeekBar(0);

        setupInflationSeekBar();

        ((TextView) findViewById(R.id.years_seekbar_min_label)).setText("0");
        ((TextView) findViewById(R.id.years_seekbar_max_label)).setText("30");

        ((TextView) findViewById(R.id.value_today_label)).setText("Current Cost Of Child's Marriage");
        ((EditText) findViewById(R.id.value_today)).setHint("Enter Marriage Cost (in Rs)");
        ((TextView) findViewById(R.id.future_value_label)).setText("Future Cost Of Child's Marriage");
    }

    private void setupScreenForRetirement() {
        // Age must be known before the seekbar range is chosen, because both the range and the
        // label offset depend on it.
        calculateInvestorAge();

        setTitle("Retirement Plan");
        ((EditText) findViewById(R.id.goal_name)).setText("Retirement Plan");

        ((TextView) findViewById(R.id.years_title)).setText("Preferred Age To Retire");
        if (age < 40) { // assume the retirement age to be min 40 years
            // Progress counts years above 40, so the range 0 to 40 covers retirement ages 40 to
            // 80.
            yearsSeekBar.setMax(40);
            yearsSeekBar.setProgress(20);
            setupYearsSeekBar(40);

            ((TextView) findViewById(R.id.years_seekbar_min_label)).setText("40");
            ((TextView) findViewById(R.id.years_value)).setText("60 years"); // assuming the retirement age to be 60 (20+40)
        } else {
            // For age 50 the max is 30 and progress starts at 15, giving a label of 65 years. The
            // top of the range is always age 80.
            yearsSeekBar.setMax(80 - age);
            yearsSeekBar.setProgress((80 - age) / 2);
            setupYearsSeekBar(age);

            ((TextView) findViewById(R.id.years_seekbar_min_label)).setText(age + "");
            ((TextView) findViewById(R.id.years_value)).setText(((80 - age) / 2 + age) + " years");
        }
        setupInflationSeekBar();

        ((TextView) findViewById(R.id.years_seekbar_max_label)).setText("80");

        ((TextView) findViewById(R.id.value_today_label)).setText("Monthly Requirement (If Retiring Today)");
        ((EditText) findViewById(R.id.value_today)).setHint("Enter Monthly Requirement (in Rs)");
        ((TextView) findViewById(R.id.future_value_label)).setText("Inflation Adjusted Monthly Requirement At Retirement");
    }

    private void calculateInvestorAge() {
        // The stored date of birth is expected in dd-MMM-yyyy form with English month names.
        String dobString = SessionUtil.getValueForKey(this, "investorDob");
        DateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        Calendar dobCal = Calendar.getInstance();
        try {
            // If parsing fails, dobCal keeps the current time, and the computation below yields
            // age 0.
            dobCal.setTime(formatter.parse(dobString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar c = Calendar.getInstance();
        age = c.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR);
        // Takes off one year when the birthday has not yet come this year. A year difference of 34
        // with a birth month later than the current month gives 33.
        if ((dobCal.get(Calendar.MONTH) > c.get(Calendar.MONTH)) || (dobCal.get(Calendar.MONTH) == c.get(Calendar.MONTH) && dobCal.get(Calendar.DAY_OF_MONTH) > c.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
    }

    private void updateFutureValue() {
        String valueToday = ((EditText) findViewById(R.id.value_today)).getText().toString();
        if (!TextUtils.isEmpty(valueToday.trim())) {
            double value;
            try {
                // Non-numeric text shows "-" and leaves the future value as it was.
                value = Double.parseDouble(valueToday);
            } catch (NumberFormatException e) {
                ((TextView) findViewById(R.id.formatted_value_today)).setText("-");
                return;
            }
            // Crorepati uses no inflation, so the growth factor is 1.
            double inflationRate = (goalType == 4 && "crorepati".equals(goal)) ? 0 : ((SeekBar) findViewById(R.id.inflation_seekbar)).getProgress();
            SeekBar seekBar = (SeekBar) findViewById(R.id.years_seekbar);
            // For retirement with age under 40, the exponent is years until the chosen retirement
            // age. At age 30 with progress 20, retirement is at 60, so 20 + (40 - 30) = 30 years.
            double powerValue = (goalType == 3 && age < 40) ? (seekBar.getProgress() + (40 - age)) : seekBar.getProgress();

            // Compound growth over the years: 100000 at 6% for 10 years gives about 179084.77.
            double futureValue = Math.pow((1 + (inflationRate/100)), powerValue) * value;
            // Rounds to the nearest thousand, so 179084.77 becomes 179000.
            futureValue = Math.round(futureValue / 1000) * 1000;

            ((TextView) findViewById(R.id.future_value)).setText("Rs " + Utility.currencySuffixFormat(futureValue));
            ((TextView) findViewById(R.id.formatted_value_today)).setText("Rs " + Utility.currencySuffixFormat(value));
        } else {
            ((TextView) findViewById(R.id.formatted_value_today)).setText("-");
        }
    }

    private void setupScreenForMiscGoal() {
        setTitle("Miscellaneous Plan");

        // Only the miscellaneous goal shows the editable goal name. Its name starts empty, which
        // validateData rejects for type 4.
        findViewById(R.id.goal_name_container).setVisibility(View.VISIBLE);
        findViewById(R.id.goal_details).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.years_title)).setText("When Do You Need This Fund?");
        ((TextView) findViewById(R.id.years_value)).setText("15 years");

        yearsSeekBar.setMax(50);
        yearsSeekBar.setProgress(15);
        setupYearsSeekBar(0);

        setupInflationSeekBar();

        ((TextView) findViewById(R.id.years_seekbar_min_label)).setText("0");
        ((TextView) findViewById(R.id.years_seekbar_max_label)).setText("50");

        ((TextView) findViewById(R.id.value_today_label)).setText("Goal Target Without Inflation");
        ((EditText) findViewById(R.id.value_today)).setHint("Enter Present value of your goal (in Rs)");
        ((TextView) findViewById(R.id.future_value_label)).setText("Future Value (Inflation Adjusted)");
    }

    private void setupScreenForCrorepati() {
        setTitle("Crorepati Plan");

        ((EditText) findViewById(R.id.goal_name)).setText("Crorepati Plan");

        ((TextView) findViewById(R.id.years_title)).setText("Target Tenure (Years)");
        ((TextView) findViewById(R.id.years_value)).setText("15 years");

        SeekBar seekBar = (SeekBar) findViewById(R.id.years_seekbar);
        seekBar.setMax(50);
        seekBar.setProgress(15);
        setupYearsSeekBar(0);

        ((TextView) findViewById(R.id.years_seekbar_min_label)).setText("0");
        ((TextView) findViewById(R.id.years_seekbar_max_label)).setText("50");

        // Crorepati hides the amount, inflation and future value views and takes the target from
        // the crores seekbar.
        findViewById(R.id.value_today_label).setVisibility(View.GONE);
        findViewById(R.id.value_today_container).setVisibility(View.GONE);
        findViewById(R.id.inflation_label).setVisibility(View.GONE);
        findViewById(R.id.inflation_container).setVisibility(View.GONE);
        findViewById(R.id.future_value_label).setVisibility(View.GONE);
        findViewById(R.id.future_value).setVisibility(View.GONE);

        findViewById(R.id.crores_container).setVisibility(View.VISIBLE);
        findViewById(R.id.crores_title).setVisibility(View.VISIBLE);
        // The default of one crore in rupees matches crores progress 0. Each later move sets
        // (progress + 1) crores, so progress 2 gives "30000000".
        currentCost = "10000000";
        SeekBar crorepatiSeekBar = (SeekBar) findViewById(R.id.crores_seekbar);
        crorepatiSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView) findViewById(R.id.crores_value)).setText((progress + 1) + " Crore");
                currentCost = ((progress + 1) + "") + "0000000";
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * minValue is the age or year offset added to progress for the label. It is 0 for year counts,
     * and 40 or the current age for retirement.
     */
    private void setupYearsSeekBar(final int minValue) {
        yearsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView) findViewById(R.id.years_value)).setText((minValue + progress) + " years");
                updateFutureValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setupInflationSeekBar() {
        ((SeekBar) findViewById(R.id.inflation_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView) findViewById(R.id.inflation_value)).setText(progress + " %");
                updateFutureValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow acts as the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from GoalResultActivity updates state. The returned goalId
        // makes the next proceed send gid and update that goal; a missing roi extra gives 0.
        if (requestCode == GOAL_ID_RESULT && resultCode == RESULT_OK) {
            goalId = data.getIntExtra("goalId", 0);
            roi = data.getIntExtra("roi", 0);
            // retirement_roi is kept only when the result supplies it, so non-retirement results
            // leave the earlier value.
            if (data.hasExtra("retirement_roi")) {
                retirementRoi = data.getIntExtra("retirement_roi", 0);
            }
        }
    }

    private void createGoal() {
        // validateData also copies the form fields into goalName, childName, childAge and
        // currentCost, which are read below.
        if (validateData()) {
            Map<String, Object> params = new HashMap<>();

            if (SessionUtil.hasKey(CreateGoalActivity.this, "username")) {
                params.put("log", SessionUtil.getValueForKey(CreateGoalActivity.this, "username"));
            }
            if (SessionUtil.hasKey(CreateGoalActivity.this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(CreateGoalActivity.this, "password"));
            }
            params.put("svc", "setgoal");
            params.put("tojson", "1");

            params.put("PROCEED.x", 1);
            params.put("investor_id", Utility.getCurrentInvestorId(CreateGoalActivity.this));
            // The request carries gid only for a loaded or already saved goal; without it the goal
            // is treated as new.
            if (goalId != null) {
                params.put("gid", goalId);
            }
            params.put("gtp", goalType);
            if (!TextUtils.isEmpty(goalName.trim())) {
                params.put("GOAL_NAME_1", goalName);
            }
            if (goalType == 4) { // misc
                params.put("GOAL_ITEM_1", 5);
            }

            if (goalType == 1 || goalType == 2) { // education or marriage
                params.put("C_NAME_1", ((TextView) findViewById(R.id.child_name)).getText().toString());
                params.put("C_AGE_1", ((TextView) findViewById(R.id.child_age)).getText().toString());
            }

            if (goalType == 1 || goalType == 2 || goalType == 4) { // education or marriage or misc
                params.put("C_YEAR_1", ((SeekBar) findViewById(R.id.years_seekbar)).getProgress());
                // currentCost is in rupees and the service takes lakhs: 550000 is sent as 5.5, and
                // a crorepati target of 30000000 is sent as 300.
                params.put("C_COST_1", Double.parseDouble(currentCost) / 100000);
            }

            if (goalType == 4 && "crorepati".equals(goal)) { // crorepati
                params.put("C_INF_1", 0);
            } else {
                params.put("C_INF_1", ((SeekBar) findViewById(R.id.inflation_seekbar)).getProgress());
            }

            params.put("C_RET_1", roi);
            params.put("C_SAVING_1", 0);

            // Retirement sends its own fields instead of C_YEAR_1 and C_COST_1. The retirement age
            // is rebuilt from the seekbar offset, using the same base rule as the form.
            if (goalType == 3) { // retirement
                params.put("H_CURR_AGE_1", age);
                if (age < 40) {
                    params.put("C_RET_AGE_1", 40 + ((SeekBar) findViewById(R.id.years_seekbar)).getProgress()); // min retirement age assumed to be 40 years
                } else {
                    params.put("C_RET_AGE_1", age + ((SeekBar) findViewById(R.id.years_seekbar)).getProgress());
                }
                params.put("C_LIFE_EXP_1", 80);
                // The monthly requirement is sent in rupees, not divided into lakhs.
                params.put("C_MONTHLY_SPENDING_1", Double.parseDouble(currentCost));
                params.put("C_RET_POST_1", retirementRoi);
            }

            Intent intent = new Intent(CreateGoalActivity.this, GoalResultActivity.class);
            // No request is made here. The parameter map is passed as a Serializable extra for
            // GoalResultActivity to use, together with the goal type and retirement age.
            intent.putExtra("params", (Serializable) params);
            intent.putExtra("goalType", goalType);
            // For goals other than retirement, age is still 0, so this first branch applies and
            // the value is 40 plus the years progress.
            if (age < 40) {
                intent.putExtra("retirementAge", 40 + ((SeekBar) findViewById(R.id.years_seekbar)).getProgress()); // min retirement age to be 40 years
            } else {
                intent.putExtra("retirementAge", age + ((SeekBar) findViewById(R.id.years_seekbar)).getProgress());
            }
            // The request code links the reply to onActivityResult, which keeps the returned goal
            // id and rates.
            startActivityForResult(intent, GOAL_ID_RESULT);
        }
    }

    private boolean validateData() {
        // Reads every text field whatever the type, so each layout must contain child_name and
        // child_age even when they are hidden.
        goalName = ((EditText) findViewById(R.id.goal_name)).getText().toString();
        childName = ((EditText) findViewById(R.id.child_name)).getText().toString();
        childAge = ((EditText) findViewById(R.id.child_age)).getText().toString();
        if (TextUtils.isEmpty(goal)) { // crorepati has a pre-defined value, not directly entered by the user
            currentCost = ((EditText) findViewById(R.id.value_today)).getText().toString();
        }

        // Only the miscellaneous type requires a name. Other types get a preset name from their
        // setup or from the loaded goal.
        if (goalType == 4 && TextUtils.isEmpty(goalName.trim())) {
            Toast.makeText(this, "Goal Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (goalType == 1 || goalType == 2) { // education or marriage
            if (TextUtils.isEmpty(childName.trim())) {
                Toast.makeText(this, "Kid's Name is required.", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (TextUtils.isEmpty(childAge.trim())) {
                Toast.makeText(this, "Kid's Age is required.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        EditText valueToday = (EditText) findViewById(R.id.value_today);
        // A crorepati goal always has a preset currentCost, so this check can fail only for
        // amounts typed into value_today.
        if (TextUtils.isEmpty(currentCost.trim())) {
            if (goalType == 1 || goalType == 2 || goalType == 4) {
                if ("crorepati".equals(goal)) {
                    Toast.makeText(this, "Number of crores is required.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Current cost of goal is required.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Monthly requirement value is required.", Toast.LENGTH_SHORT).show();
            }
            valueToday.setHintTextColor(Color.RED);
            // mutate() gives this field its own copy of the background drawable, so the red filter
            // does not carry over to other views sharing that drawable.
            valueToday.getBackground().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            return false;
        }
        EditText goalNameEdit = (EditText) findViewById(R.id.goal_name);
        // After a passing check, the red hint and background are cleared by copying the look of
        // the goal name field.
        valueToday.setHintTextColor(goalNameEdit.getCurrentHintTextColor());
        valueToday.setBackgroundDrawable(goalNameEdit.getBackground());

        return true;
    }
}
