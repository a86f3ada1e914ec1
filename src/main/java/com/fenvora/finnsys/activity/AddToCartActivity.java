/*
 * Adds one mutual fund scheme to the cart as either a lumpsum purchase or an SIP, depending on the
 * "sub_txn_type" intent extra ("S" means SIP, and the product check treats "N" as lumpsum). On
 * start it loads the scheme record from master.scheme.php and then the investor's existing folios
 * for that scheme's AMC, and it reveals the form only after the scheme loads. Dialog pickers write
 * the chosen frequency, debit day, start and end month and year, dividend option and folio into
 * fields that every handler shares. On submit, validateData checks those fields and captures the
 * amount, prepareCommonParams builds the shared request map from them and the scheme record, and
 * addToCart posts it and opens the cart on success.
 */
package com.fenvora.finnsys.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.ListDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AddToCartActivity extends AppCompatActivity {

    private TextView tvGroupHeadName;
    private TextView tvGroupHeadEmail;
    private TextView tvAdvisor;

    /**
     * Starts as the scheme's REINVEST_TAG. "X" means the investor must still choose, and the
     * picker then replaces it with "N" (payout) or "Y" (reinvestment), so validateData blocks
     * submission while it is still "X".
     */
    private String reinvestFlag;
    /**
     * Null means no folio has been chosen and blocks submission. The empty string means "Create
     * New". Any other value is an existing folio number, either picked from the dropdown or
     * pre-filled from the "folio" extra.
     */
    private String selectedFolio;
    /**
     * First scheme record from the product response. prepareCommonParams reads the AMC and scheme
     * codes and names from it, so it must be loaded before any submit.
     */
    private JSONObject result;
    /**
     * Stays null until the folio service answers with code 0 or 1. The folio picker is wired only
     * once it is non-null.
     */
    private JSONArray folioResults;

    /**
     * Holds the server frequency code, for example "OM", rather than the display label shown in
     * the card.
     */
    private String frequency;
    /**
     * -1 is a sentinel for "no day chosen yet"; setupSIPDates replaces it with a default taken
     * from the allowed SIP dates.
     */
    private int debitDay = -1;
    /**
     * Months are kept 1-based (1 to 12), so every Calendar call subtracts one.
     */
    private int startMonth;
    private int startYear;
    /**
     * These defaults match the "default end year" checkbox: an SIP ends in month 12 of 2099 unless
     * the investor picks otherwise.
     */
    private int endMonth = 12;
    private int endYear = 2099;

    /**
     * Both are comma-separated lists from the scheme record, for example days "1,10,20". They are
     * filled only in the SIP flow, and only the SIP pickers read them.
     */
    private String sipFrequencies;
    private String sipDates;

    /**
     * Both are read with optDouble and a default of 0, so when the key is missing any positive
     * amount passes the minimum check.
     */
    private double minSipAmount;
    private double minLumpsumAmount;

    /**
     * Raw text of the amount field. validateData captures it fresh on each submit, and it is sent
     * to the server unparsed.
     */
    private String amount;
    /**
     * Earliest allowed SIP start: the moment the scheme loaded plus 31 days. setupSIPDates works
     * on a clone, so this value stays fixed for validateData.
     */
    private Calendar minCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Common builds and custom builds with the common UI share one layout, and all other
        // builds use the custom layout. Both layouts must contain every view id looked up in this
        // class.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_add_to_cart);
        } else {
            setContentView(R.layout.custom_activity_add_to_cart);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Any value other than "S", including a missing extra, gets the lumpsum title.
        if ("S".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
            getSupportActionBar().setTitle("Add SIP");
        } else {
            getSupportActionBar().setTitle("Add Lumpsum");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        // A folio passed in is pre-selected, so validateData accepts the form even if the folio
        // picker is never opened.
        if (getIntent().hasExtra("folio")) {
            ((TextView) findViewById(R.id.folio_num)).setText(getIntent().getStringExtra("folio"));
            selectedFolio = getIntent().getStringExtra("folio");
        }

        tvGroupHeadName = (TextView) findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = (TextView) findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = (TextView) findViewById(R.id.tvAdvisor);
        // Fills the header with the group head name, email and advisor shared across screens.
        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // One button serves both flows. The extra is read again on each click to route to the SIP
        // request or the lumpsum request.
        findViewById(R.id.add_to_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("S".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
                    addItemToSIPCart();
                } else {
                    addItemToCart();
                }
            }
        });

        ((EditText) findViewById(R.id.txn_amount)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(editable.toString())) {
                    try {
                        double amount = Double.parseDouble(editable.toString());
                        Utility.currencySuffixFormat(amount);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // setupScreen only wires the SIP pickers. The lists they show come from fields that
        // fetchProductDetails fills later, and fetchProductDetails also reveals the page once the
        // data is in.
        setupScreen();
        fetchProductDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reveals and wires the SIP sections only in the SIP flow. For lumpsum nothing here runs, and
     * the SIP fields keep their defaults.
     */
    private void setupScreen() {

        if ("S".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
            findViewById(R.id.sip_section_one).setVisibility(View.VISIBLE);
            findViewById(R.id.sip_section_two).setVisibility(View.VISIBLE);

            findViewById(R.id.frequency_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Two parallel lists are built: display labels for the dialog and the matching
                    // server codes. They are kept in step so that a picked position maps back to
                    // its code. Codes not listed below are left out of both lists.
                    final ArrayList<String> list = new ArrayList<>();
                    String[] frequencies = sipFrequencies.split(",");
                    final List<String> sipFrequencyList = new ArrayList<>();

                    for (int i = 0; i < frequencies.length; i++) {
                        // Daily is offered only when the session gateway is NSE; for any other
                        // gateway a "D" code is skipped.
                        if ("D".equalsIgnoreCase(frequencies[i]) && "NSE".equalsIgnoreCase(SessionUtil.getValueForKey(AddToCartActivity.this, "GWNAME"))) {
                            list.add("Daily");
                            sipFrequencyList.add(frequencies[i]);
                        } else if ("OW".equalsIgnoreCase(frequencies[i])) {
                            list.add("Once a Week");
                            sipFrequencyList.add(frequencies[i]);
                        } else if ("WD".equalsIgnoreCase(frequencies[i])) {
                            list.add("Weekly");
                            sipFrequencyList.add(frequencies[i]);
                        } else if ("OM".equalsIgnoreCase(frequencies[i])) {
                            list.add("Monthly");
                            sipFrequencyList.add(frequencies[i]);
                        } else if ("Q".equalsIgnoreCase(frequencies[i])) {
                            list.add("Quarterly");
                            sipFrequencyList.add(frequencies[i]);
                        } else if ("H".equalsIgnoreCase(frequencies[i])) {
                            list.add("Half Yearly");
                            sipFrequencyList.add(frequencies[i]);
                        } else if ("Y".equalsIgnoreCase(frequencies[i])) {
                            list.add("Yearly");
                            sipFrequencyList.add(frequencies[i]);
                        }
                    }

                    ListDialogFragment frequencyDialogFragment = ListDialogFragment.newInstance("Frequency", "Please select Frequency to proceed", list);
                    frequencyDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                        @Override
                        public void onItemSelected(int position) {
                            // Stores the code for the request and shows the label to the investor.
                            frequency = sipFrequencyList.get(position);
                            ((TextView) findViewById(R.id.frequency_label)).setText(list.get(position));
                        }
                    });
                    frequencyDialogFragment.show(getFragmentManager(), "ListDialog");

                }
            });

            findViewById(R.id.debit_day_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ArrayList<String> list = new ArrayList<>();

                    // The dialog shows the raw day strings from SIP_DATES, and each one must parse
                    // as an int when it is picked.
                    list.addAll(Arrays.asList(sipDates.split(",")));

                    ListDialogFragment debitDayDialogFragment = ListDialogFragment.newInstance("SIP Debit Day", "Please select Debit Day to proceed", list);
                    debitDayDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                        @Override
                        public void onItemSelected(int position) {
                            // Picking a day triggers setupSIPDates again, which recomputes the
                            // start month and year so the first debit still lands on or after
                            // minCalendar.
                            debitDay = Integer.parseInt(list.get(position));
                            setupSIPDates();
                        }
                    });
                    debitDayDialogFragment.show(getFragmentManager(), "ListDialog");
                }
            });

            findViewById(R.id.start_month_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final ArrayList<String> list = new ArrayList<>();
                    // Offers months 1 through 12 as plain numbers. The start month can be picked
                    // freely here and is checked only later, in validateData.
                    for (int i = 1; i <= 12; i++) {
                        list.add("" + i);
                    }

                    ListDialogFragment startMonthDialogFragment = ListDialogFragment.newInstance("SIP Start Month", "Please selet SIP Start Month to proceed", list);
                    startMonthDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                        @Override
                        public void onItemSelected(int position) {
                            startMonth = Integer.parseInt(list.get(position));
                            ((TextView) findViewById(R.id.start_month_label)).setText("" + startMonth);
                        }
                    });
                    startMonthDialogFragment.show(getFragmentManager(), "ListDialog");
                }
            });

            findViewById(R.id.start_year_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final ArrayList<String> list = new ArrayList<>();

                    // Offers years from the current year through 2099 inclusive, so the start
                    // cannot be set in an earlier year.
                    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                    for (int i = currentYear; i <= 2099; i++) {
                        list.add("" + i);
                    }

                    ListDialogFragment startYearDialogFragment = ListDialogFragment.newInstance("SIP Start Year", "Please selet SIP Start Year to proceed", list);
                    startYearDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                        @Override
                        public void onItemSelected(int position) {
                            startYear = Integer.parseInt(list.get(position));
                            ((TextView) findViewById(R.id.start_year_label)).setText("" + startYear);
                        }
                    });
                    startYearDialogFragment.show(getFragmentManager(), "ListDialog");
                }
            });

            findViewById(R.id.end_month_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final ArrayList<String> list = new ArrayList<>();
                    for (int i = 1; i <= 12; i++) {
                        list.add("" + i);
                    }

                    ListDialogFragment endMonthDialogFragment = ListDialogFragment.newInstance("SIP End Month", "Please selet SIP End Month to proceed", list);
                    endMonthDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                        @Override
                        public void onItemSelected(int position) {
                            endMonth = Integer.parseInt(list.get(position));
                            ((TextView) findViewById(R.id.end_month_label)).setText("" + endMonth);
                        }
                    });
                    endMonthDialogFragment.show(getFragmentManager(), "ListDialog");
                }
            });

            findViewById(R.id.end_year_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final ArrayList<String> list = new ArrayList<>();

                    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                    // Uses the same year range as the start picker; validateData checks that the
                    // end date falls after the start date.
                    for (int i = currentYear; i <= 2099; i++) {
                        list.add("" + i);
                    }

                    ListDialogFragment endYearDialogFragment = ListDialogFragment.newInstance("SIP End Year", "Please selet SIP End Year to proceed", list);
                    endYearDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                        @Override
                        public void onItemSelected(int position) {
                            endYear = Integer.parseInt(list.get(position));
                            ((TextView) findViewById(R.id.end_year_label)).setText("" + endYear);
                            // Only the end-year picker syncs the checkbox, ticking it exactly when
                            // 2099 is chosen.
                            updateCheckBox();
                        }
                    });
                    endYearDialogFragment.show(getFragmentManager(), "ListDialog");
                }
            });

            findViewById(R.id.default_end_year).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ticking restores the 2099 default. Unticking leaves endYear as it was.
                    boolean checked = ((CheckBox) view).isChecked();
                    if (checked) {
                        endYear = 2099;
                        ((TextView) findViewById(R.id.end_year_label)).setText("" + endYear);
                    }
                }
            });
        }
    }

    /**
     * Ticks the default-end-year checkbox exactly when endYear is 2099 and unticks it for any
     * other year.
     */
    private void updateCheckBox() {
        if (endYear == 2099) {
            ((CheckBox) findViewById(R.id.default_end_year)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.default_end_year)).setChecked(false);
        }
    }

    /**
     * Picks the first SIP start on or after minCalendar for debitDay and shows the debit day,
     * start day, month and year, and end day. If no day has been chosen, it takes the first listed
     * date not before minCalendar's day, and falls back to the first listed date when all of them
     * are earlier. Example: minCalendar on day 15 with dates "1,10,20,28" gives day 20 in the same
     * month. minCalendar on day 25 with "1,10,20" gives day 1, and since 1 < 25 the start moves on
     * one month.
     */
    private void setupSIPDates() {
        // Works on a clone so that minCalendar keeps its value for the check in validateData.
        Calendar calendar = (Calendar) minCalendar.clone();

        if (debitDay == -1) {
            String[] sipDatesArr = sipDates.split(",");
            int tempDate = calendar.get(Calendar.DAY_OF_MONTH);

            for (String possibleSipDate : sipDatesArr) {
                int possibleSipDateInt = Integer.parseInt(possibleSipDate);

                // Keeps the first listed date as a fallback in case no date is on or after
                // tempDate.
                if (debitDay == -1) {
                    debitDay = possibleSipDateInt;
                }

                // The loop stops at the first date in list order that is not before tempDate, so
                // the result depends on the server's ordering.
                if (tempDate <= possibleSipDateInt) {
                    debitDay = possibleSipDateInt;
                    break;
                }
            }
        }

        // A debit day earlier than minCalendar's day would fall before the minimum, so the start
        // moves to the next month.
        if (debitDay < calendar.get(Calendar.DATE)) {
            calendar.add(Calendar.MONTH, 1);
        }

        // Skips months too short for the debit day before the day is set, so the set below cannot
        // roll over into the following month.
        calendar = getUpdatedCalendar(calendar);

        // Once the day is set, the month and year read from the calendar become the default start
        // shown in the labels.
        calendar.set(Calendar.DATE, debitDay);
        startMonth = calendar.get(Calendar.MONTH) + 1;
        startYear = calendar.get(Calendar.YEAR);

        ((TextView) findViewById(R.id.sip_debit_day_label)).setText("" + debitDay);

        ((TextView) findViewById(R.id.start_day_label)).setText("" + debitDay);
        ((TextView) findViewById(R.id.start_month_label)).setText("" + startMonth);
        ((TextView) findViewById(R.id.start_year_label)).setText("" + startYear);

        ((TextView) findViewById(R.id.end_day_label)).setText("" + debitDay);
    }

    /**
     * Advances the given calendar one month at a time until that month has at least debitDay days.
     * It changes and returns the same instance. Example: with debitDay 31, April moves to May, and
     * February moves to March.
     */
    private Calendar getUpdatedCalendar(Calendar dataCalendar) {
        while (dataCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) < debitDay) {
            dataCalendar.add(Calendar.MONTH, 1);
        }
        return dataCalendar;
    }

    /**
     * Loads the scheme for the "sid" extra (0 if absent) from the gateway named in the session,
     * fills the form, and then starts the folio fetch. The page stays hidden behind the progress
     * bar until code 0 arrives with the chosen transaction type allowed. Any other code, an error
     * response or a failure closes the activity.
     */
    private void fetchProductDetails() {

        if (NetworkUtil.isConnectedToInternet(AddToCartActivity.this)) {

            int sid = getIntent().getIntExtra("sid", 0);
            Map<String, Object> params = new HashMap<>();
            params.put("sid", sid);
            params.put("gwname", SessionUtil.getValueForKey(AddToCartActivity.this, "GWNAME"));

            RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<String>(AddToCartActivity.this,
                    new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());

                                    switch (jsonObject.getInt("code")) {

                                        case 0:
                                            JSONArray resultArray = jsonObject.getJSONArray("result");
                                            // Only the first element of the result array is used
                                            // as the scheme record.
                                            result = resultArray.getJSONObject(0);

                                            // Lumpsum ("N") needs PURCHASE_ALLOWED to be "Y", and
                                            // SIP ("S") needs SIP_ALLOWED to be "Y". Otherwise a
                                            // dialog explains the refusal and the form stays
                                            // hidden.
                                            if (("N".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type")) && "Y".equalsIgnoreCase(result.getString("PURCHASE_ALLOWED"))) || ("S".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type")) && "Y".equalsIgnoreCase(result.getString("SIP_ALLOWED")))) {

                                                ((TextView) findViewById(R.id.amc_name)).setText(result.getString("AMC_NAME"));
                                                ((TextView) findViewById(R.id.product_name)).setText(result.getString("SCHEME_NAME"));

                                                minSipAmount = result.optDouble("min_sip_amt", 0);
                                                minLumpsumAmount = result.optDouble("min_pur_amt", 0);

                                                if ("S".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {

                                                    // getString throws when either key is missing, which
                                                    // skips the rest of this block and leaves the page
                                                    // hidden.
                                                    sipDates = result.getString("SIP_DATES");
                                                    sipFrequencies = result.getString("SYSTEMATIC_FREQUENCIES");

                                                    // Set before setupSIPDates, which clones it: the
                                                    // earliest SIP start is 31 days from now.
                                                    minCalendar = Calendar.getInstance();
                                                    minCalendar.add(Calendar.DATE, 31);

                                                    setupSIPDates();
                                                }

                                                reinvestFlag = result.getString("REINVEST_TAG");
                                                // "X" means the investor must choose, so the card
                                                // opens a picker. "N" and "Y" are fixed and only
                                                // labelled, with the dropdown icon hidden. "Z" hides
                                                // the whole dividend card, and any other value
                                                // leaves the label unset.
                                                if ("X".equals(reinvestFlag)) {
                                                    findViewById(R.id.reinv_card).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            final ArrayList<String> list = new ArrayList<>();
                                                            list.add("Dividend Payout Only");
                                                            list.add("Dividend Reinvestment Only");

                                                            ListDialogFragment reinvestDialogFragment = ListDialogFragment.newInstance("Dividend Option", "Please select Dividend Option to proceed", list);
                                                            reinvestDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                                                                @Override
                                                                public void onItemSelected(int position) {
                                                                    // The list order fixes the mapping: position 0 is
                                                                    // payout ("N") and position 1 is reinvestment ("Y").
                                                                    if (position == 0) {
                                                                        reinvestFlag = "N";
                                                                    } else {
                                                                        reinvestFlag = "Y";
                                                                    }
                                                                    ((TextView) findViewById(R.id.reinv_flag_label)).setText(list.get(position));
                                                                }
                                                            });
                                                            reinvestDialogFragment.show(getFragmentManager(), "ListDialog");
                                                        }
                                                    });
                                                } else {
                                                    findViewById(R.id.ic_div_option_dropdown).setVisibility(View.GONE);
                                                    if ("N".equals(reinvestFlag)) {
                                                        ((TextView) findViewById(R.id.reinv_flag_label)).setText("Dividend Payout Only");
                                                    } else if ("Y".equals(reinvestFlag)) {
                                                        ((TextView) findViewById(R.id.reinv_flag_label)).setText("Dividend Reinvestment Only");
                                                    } else if ("Z".equals(reinvestFlag)) {
                                                        findViewById(R.id.reinv_card).setVisibility(View.GONE);
                                                    }
                                                }

                                                // Folios belong to an AMC, so they are fetched only
                                                // after the scheme record supplies its AMC id.
                                                fetchAllFoliosForAmc(result.getString("AMC_ID"));

                                                // The form is revealed here, after the scheme data
                                                // has been filled in.
                                                findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                                findViewById(R.id.progress_bar).setVisibility(View.GONE);

                                            } else {
                                                DialogUtil.showCartActionNotAllowedDialog(AddToCartActivity.this, result, getIntent().getStringExtra("sub_txn_type"));
                                            }
                                            break;
                                        default:
                                            // Any non-zero code ends the screen after the error
                                            // toast.
                                            Toast.makeText(AddToCartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                            finish();
                                    }
                                } catch (JSONException e) {
                                    // A parse error leaves the page hidden behind the progress bar
                                    // without closing the screen.
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            // Error responses close the screen without a toast.
                            finish();
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Toast.makeText(AddToCartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }));
        } else {
            // Offline, the page is never revealed and only the no-connection dialog appears.
            DialogUtil.showNoInternetConnectionDialog(AddToCartActivity.this);
        }
    }

    /**
     * Asks the "invfoliomaster" service for the current investor's folios at this AMC, sending
     * login credentials only when the session holds them. Code 0 means no folios and gives an
     * empty list, and code 1 supplies the list. Any other code leaves folioResults unchanged, so
     * the dropdown stays hidden and the folio progress indicator stays visible. Failures only show
     * a toast, because the rest of the form still works.
     */
    private void fetchAllFoliosForAmc(String amcId) {

        if (NetworkUtil.isConnectedToInternet(AddToCartActivity.this)) {

            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(AddToCartActivity.this, "username")) {
                params.put("log", SessionUtil.getValueForKey(AddToCartActivity.this, "username"));
            }

            if (SessionUtil.hasKey(AddToCartActivity.this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(AddToCartActivity.this, "password"));
            }

            params.put("svc", "invfoliomaster");
            params.put("amcid", amcId);

            params.put("invid", SessionUtil.getValueForKey(AddToCartActivity.this, "currentInvestorId"));

            RestClient.callService(AddToCartActivity.this, params, new GenericCallBackWrapper<String>(AddToCartActivity.this,
                    new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());

                                    switch (jsonObject.getInt("code")) {

                                        case 0:
                                            // setup empty folioResults
                                            folioResults = new JSONArray();
                                            break;

                                        case 1:
                                            folioResults = jsonObject.getJSONArray("results");
                                            break;
                                    }

                                    if (folioResults != null) {

                                        findViewById(R.id.folio_dropdown).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The picker list is rebuilt from folioResults each
                                                // time it opens, with "Create New" added last, so
                                                // every position before it matches the same index in
                                                // folioResults.
                                                final ArrayList<String> list = new ArrayList<>();
                                                for (int i = 0; i < folioResults.length(); i++) {
                                                    try {
                                                        list.add(folioResults.getJSONObject(i).getString("folio"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                list.add("Create New");

                                                ListDialogFragment folioDialogFragment = ListDialogFragment.newInstance("Folio #", "Please select Folio number to proceed", list);
                                                folioDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                                                    @Override
                                                    public void onItemSelected(int position) {
                                                        // "Create New" sets an empty folio. That passes the
                                                        // null check in validateData and is sent as a blank
                                                        // folio.
                                                        if (list.get(position).equals("Create New")) {
                                                            selectedFolio = "";
                                                        } else {
                                                            try {
                                                                selectedFolio = folioResults.getJSONObject(position).getString("folio");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        ((TextView) findViewById(R.id.folio_num)).setText(list.get(position));
                                                    }
                                                });
                                                folioDialogFragment.show(getFragmentManager(), "ListDialog");
                                            }
                                        });

                                        // The dropdown appears only after its click handler is
                                        // wired, so it cannot be opened before the folio list
                                        // exists.
                                        findViewById(R.id.folio_dropdown).setVisibility(View.VISIBLE);
                                        findViewById(R.id.folio_progress).setVisibility(View.GONE);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            // do nothing
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Toast.makeText(AddToCartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }));
        } else {
            // Offline, only a short toast appears, and any folio passed in the intent stays
            // selected.
            Toast.makeText(AddToCartActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lumpsum submit: after validation passes, it sends the common parameters plus the scheme id
     * under service "addcartlumpsum". The connectivity check runs after validation, so validation
     * messages still appear while offline.
     */
    private void addItemToCart() {
        if (validateData()) {
            if (NetworkUtil.isConnectedToInternet(AddToCartActivity.this)) {

                Map<String, Object> params = prepareCommonParams();
                params.put("svc", "addcartlumpsum");
                params.put("schm_id", getIntent().getIntExtra("sid", 0));

                addToCart(params);

            } else {
                Toast.makeText(AddToCartActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * SIP submit: on top of the common parameters it sends the amount, debit day and frequency
     * code, together with start and end dates built from the picked fields.
     */
    private void addItemToSIPCart() {

        if (validateData()) {
            if (NetworkUtil.isConnectedToInternet(AddToCartActivity.this)) {

                Map<String, Object> params = prepareCommonParams();
                params.put("svc", "addcartsip");

                params.put("sip_amt", amount);
                params.put("sip_day", debitDay);
                params.put("sip_freq", frequency);

                // The start date is built from debitDay and the chosen month and year. The same
                // calendar is then moved to the end month and year, so both dates share the debit
                // day. Dates are formatted as a two-digit day, an English month abbreviation and a
                // four-digit year, with the English locale keeping month names the same on any
                // device language.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DATE, debitDay);
                calendar.set(Calendar.MONTH, startMonth - 1);
                calendar.set(Calendar.YEAR, startYear);
                DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

                params.put("sip_st_date", dateFormat.format(calendar.getTime()));

                calendar.set(Calendar.MONTH, endMonth - 1);
                calendar.set(Calendar.YEAR, endYear);

                params.put("sip_en_date", dateFormat.format(calendar.getTime()));

                addToCart(params);
            } else {
                Toast.makeText(AddToCartActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides the keyboard and swaps the form for the progress bar before building the request, so
     * every outcome must restore the page, as addToCart's callbacks do. Values come from the
     * session, the intent, the scheme record and the fields set by the pickers and validateData.
     */
    private Map<String, Object> prepareCommonParams() {

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        findViewById(R.id.page_container).setVisibility(View.GONE);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(AddToCartActivity.this, "username")) {
            params.put("log", SessionUtil.getValueForKey(AddToCartActivity.this, "username"));
        }

        if (SessionUtil.hasKey(AddToCartActivity.this, "password")) {
            params.put("pwd", SessionUtil.getValueForKey(AddToCartActivity.this, "password"));
        }

        params.put("sub_txn_type", getIntent().getStringExtra("sub_txn_type"));

        // Sent as null, empty or a folio number, following the rule on selectedFolio; validateData
        // has already ruled out null.
        params.put("folio", selectedFolio);

        params.put("reinv_flag", reinvestFlag);

        params.put("txn_amount", amount);

        params.put("invid", SessionUtil.getValueForKey(AddToCartActivity.this, "currentInvestorId"));

        try {

            params.put("amc_code", result.getString("AMC_CODE"));
            params.put("amc_name", result.getString("AMC_NAME"));

            // The product code depends on the gateway: the NSE scheme code for NSE, and the BSE
            // scheme code for any other gateway.
            if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(AddToCartActivity.this, "GWNAME"))) {
                params.put("prod_code", result.getString("NSE_SCHEME_CODE"));
            } else {
                params.put("prod_code", result.getString("BSE_SCHEME_CODE"));
            }

            params.put("prod_name", result.getString("SCHEME_NAME"));

        } catch (JSONException e) {
            // If a key is missing, the parameters built so far are still returned and sent.
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Posts the request. Code 1 opens the cart, with SIP flows landing on tab 1, and closes this
     * screen. Every other outcome restores the form so the investor can try again.
     */
    private void addToCart(Map<String, Object> params) {
        RestClient.callService(AddToCartActivity.this, params, new GenericCallBackWrapper<String>(AddToCartActivity.this,
                new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body());
                                switch (jsonObject.getInt("code")) {

                                    case 1:
                                        Intent intent = new Intent(AddToCartActivity.this, CartActivity.class);
                                        if ("S".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
                                            intent.putExtra("selectedTab", 1);
                                        }
                                        startActivity(intent);
                                        finish();
                                        break;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs after every non-error response, including the success path after
                        // finish, so any code other than 1 leaves the form usable.
                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponseError() {
                        // Restores the form hidden by prepareCommonParams; no message is shown for
                        // an error response.
                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(AddToCartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }
                }));
    }

    /**
     * Checks run in a fixed order, and the first failure stops with a message: dividend option
     * chosen, folio chosen, amount present, then for SIP the frequency and dates, and finally the
     * minimum amount. It also stores the amount text for the request builders, so it must run
     * before prepareCommonParams.
     */
    private boolean validateData() {

        amount = ((EditText) findViewById(R.id.txn_amount)).getText().toString();

        // Still "X" means the scheme requires a choice that the picker has not yet made.
        if ("X".equals(reinvestFlag)) {
            Toast.makeText(AddToCartActivity.this, "Please select a dividend option.", Toast.LENGTH_LONG).show();
            return false;
        }

        if (selectedFolio == null) {
            Toast.makeText(AddToCartActivity.this, "Please select a Folio.", Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(amount)) {
            Toast.makeText(AddToCartActivity.this, "Purchase amount is required.", Toast.LENGTH_LONG).show();
            return false;
        }

        if ("S".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {

            // Day 1 is set before the month so a long current day cannot spill over. Example: on
            // day 31, setting month 2 without this would resolve into March.
            Calendar startDateCalendar = Calendar.getInstance();
            startDateCalendar.set(Calendar.DATE, 1);
            startDateCalendar.set(Calendar.MONTH, startMonth - 1);
            startDateCalendar.set(Calendar.YEAR, startYear);

            if (frequency == null) {
                Toast.makeText(AddToCartActivity.this, "Please select a SIP frequency.", Toast.LENGTH_LONG).show();
                return false;
            }

            // A debit day that the start month lacks, such as 31 in April, is rejected rather than
            // rolled over.
            if (startDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) < debitDay) {
                Toast.makeText(AddToCartActivity.this, "Please select a valid start date.", Toast.LENGTH_LONG).show();
                return false;
            } else {
                startDateCalendar.set(Calendar.DATE, debitDay);

                DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                // Example: with minCalendar on day 10 of a month, a start on day 5 of that same
                // month is rejected. The message shows minCalendar's date.
                if (startDateCalendar.getTime().before(minCalendar.getTime())) {
                    Toast.makeText(AddToCartActivity.this, "SIP start date can't be before " + dateFormat.format(minCalendar.getTime()) + " (30 days after current date).", Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            Calendar finalDateCalendar = Calendar.getInstance();
            // Starts from day 1 for the same reason as the start date, so the end month and year
            // are set without spilling into the next month.
            finalDateCalendar.set(Calendar.DATE, 1);
            finalDateCalendar.set(Calendar.MONTH, endMonth - 1);
            finalDateCalendar.set(Calendar.YEAR, endYear);

            // The end month must also contain the debit day, since both dates share it.
            if (finalDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) < debitDay) {
                Toast.makeText(AddToCartActivity.this, "Please select a valid end date.", Toast.LENGTH_LONG).show();
                return false;
            } else {
                finalDateCalendar.set(Calendar.DATE, debitDay);

                // The end must be strictly later than the start; equal dates are rejected too.
                if (finalDateCalendar.getTime().before(startDateCalendar.getTime()) || finalDateCalendar.getTime().equals(startDateCalendar.getTime())) {
                    Toast.makeText(AddToCartActivity.this, "SIP end date must be after SIP start date.", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        try {
            if ("S".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
                // The amount must exceed the minimum strictly. With a minimum of 500, 500 is
                // rejected and 501 is accepted, and the message shows the minimum as a double.
                if (Double.parseDouble(amount) <= minSipAmount) {
                    String errorMsg = "Purchase amount should be greater than " + minSipAmount;
                    DialogUtil.showDialog(AddToCartActivity.this, "", errorMsg);
                    return false;
                }
            } else {
                // Lumpsum uses its own minimum, min_pur_amt, with the same strict rule as SIP.
                if (Double.parseDouble(amount) <= minLumpsumAmount) {
                    String errorMsg = "Purchase amount should be greater than " + minLumpsumAmount;
                    DialogUtil.showDialog(AddToCartActivity.this, "", errorMsg);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when every check passes.
        return true;
    }
}
