/*
 * Shows a list of SIP entries for either the whole group or one investor, each as a card that
 * expands to show more detail. onCreate picks a layout by Config flags, fills the header, reads
 * from the session whether a single investor is being viewed, and then calls getAllSips, which
 * posts a request through RestClient when the device is online. On a success code the returned
 * sipdata array is stored in sipArray and a SIPAdapter is attached that reads that shared array to
 * bind one card per entry. An empty array shows a no-data message instead, and an error code or
 * unparseable reply closes the screen with a toast.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MySipActivity extends AppCompatActivity {

    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;
    private RecyclerView rvSips;
    /**
     * Set only by a successful response; SIPAdapter reads it for both item count and binding, so
     * the adapter is attached only after this is assigned.
     */
    private JSONArray sipArray;
    /**
     * Chooses which id the request carries: invid when true, group_id when false.
     */
    private boolean individualPortfolioView;
    private Long currentInvestorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same flag pair picks the item layout in SIPAdapter, so screen and rows always use
        // matching common or custom layouts.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_my_sip);
        } else {
            setContentView(R.layout.custom_activity_my_sip);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("SIP's");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = (TextView) findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = (TextView) findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = (TextView) findViewById(R.id.tvAdvisor);
        rvSips = (RecyclerView) findViewById(R.id.rvSips);

        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // Boolean.parseBoolean gives false for a missing or non-"true" value, so the group view is
        // the default.
        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(MySipActivity.this, "individualPortfolioView"));
        if (individualPortfolioView) {
            // When the individual view is on, currentInvestorId must be stored as a parseable
            // long, or parseLong throws here before any request is made.
            currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(MySipActivity.this, "currentInvestorId"));
        }

        // Runs once per onCreate; the list stays empty until the asynchronous reply arrives.
        getAllSips();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a form-style map of service parameters, shows a progress dialog, and hands the call
     * to RestClient; every callback branch dismisses that dialog.
     */
    private void getAllSips() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);

            Map<String, Object> body = new HashMap<>();

            // Login fields are added only when the session holds them, so the map may go out
            // without log or pwd.
            if (SessionUtil.hasKey(this, "username")) {
                body.put("log", SessionUtil.getValueForKey(this, "username"));
            }

            if (SessionUtil.hasKey(this, "password")) {
                body.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }

            body.put("svc", "sipstp");
            body.put("tojson", "1");
            body.put("rep","1");

            // Exactly one of invid or group_id is sent, matching the view mode read in onCreate.
            if (individualPortfolioView) {
                body.put("invid", currentInvestorId);
            } else {
                body.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
            }

            GenericCallBackWrapper callBackWrapper = new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    JSONObject jsonObject;

                    if (response.body() != null) {
                        try {
                            jsonObject = new JSONObject(response.body().toString());
                            int code = jsonObject.getInt("code");

                            // Only code 1 counts as success; any other value closes the activity.
                            if (code == 1) {
                                sipArray = jsonObject.getJSONArray("sipdata");
                                // With zero entries no adapter is set, so getItemCount is never
                                // called and the null-free array is not needed by the list.
                                if (sipArray.length() > 0) {
                                    LinearLayoutManager layoutManager = new LinearLayoutManager(MySipActivity.this);
                                    rvSips.setLayoutManager(layoutManager);
                                    rvSips.setAdapter(new SIPAdapter());
                                } else {
                                    // The empty-state container and its text come from the
                                    // inflated layout, so both layouts must contain
                                    // no_investments_container and tvNoData.
                                    findViewById(R.id.no_investments_container).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.tvNoData)).setText("You have no active SIP!");
                                }
                            } else {
                                // The toast is shown with the activity as context after finish,
                                // which is allowed because finish only schedules the close.
                                finish();
                                Toast.makeText(MySipActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A missing code or sipdata key lands here and is handled the same way
                            // as an error code.
                            e.printStackTrace();
                            finish();
                            Toast.makeText(MySipActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // Only the dialog is dismissed here; no message is shown and the activity
                    // stays open.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(MySipActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            });
            // The request runs asynchronously, so getAllSips returns before any callback runs.
            RestClient.callService(this, body, callBackWrapper);

        } else {
            // Offline, no request is sent and the list stays empty.
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Exposes the last fetched array; it is null until a successful response has been parsed.
     */
    public JSONArray getSipArray() {
        return sipArray;
    }

    /**
     * Binds each entry of sipArray to a card whose details section toggles on tap.
     */
    private class SIPAdapter extends RecyclerView.Adapter<SIPAdapter.SIPViewHolder> {

        @Override
        public SIPViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sip, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_sip, parent, false);
            }
            return new SIPViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SIPViewHolder holder, int position) {
            // The listener is set on every bind because holders are reused; the toggle reads the
            // holder's current visibility, so expanded state follows the holder, not the data
            // position.
            holder.cvData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Expanding sets the arrow to 0 degrees and collapsing sets it to 180 degrees.
                    if (holder.llDetails.getVisibility() == View.GONE) {
                        holder.llDetails.setVisibility(View.VISIBLE);
                        holder.imgExpandCollapse.setRotation(0);
                    } else {
                        holder.llDetails.setVisibility(View.GONE);
                        holder.imgExpandCollapse.setRotation(180);
                    }
                }
            });


            // Fields read with get throw if absent, which jumps to the catch and leaves the rest
            // of this card unbound; opt reads fall back to empty text or zero instead.
            try {
                JSONObject jsonObject = sipArray.getJSONObject(position);
                holder.tvTargetScheme.setText(jsonObject.getString("scheme_name"));
                holder.tvFolioNumber.setText(jsonObject.optString("folio") + " (SIP)");
                // The debit day number is joined with the suffix from Utility, e.g. debit_day 5
                // gives "5" plus that suffix plus " of every month"; a missing day gives 0.
                holder.tvValue1.setText(jsonObject.optInt("debit_day") + Utility.getDayNumberSuffix(jsonObject.optInt("debit_day", 0)) + " of every month");
                holder.tvInstallmentAmount.setText("Rs " + Utility.currencyFormat(jsonObject.getDouble("installment")));
                holder.tvBankAccount.setText(jsonObject.optString("bank_ac_no"));
                holder.tvBank.setText("(" + jsonObject.getString("bank_name") + ")");
                // Cost is installment times installments paid, e.g. 1000 × 12 = 12000 formatted as
                // "Rs " plus the formatted amount; a missing tot_inst defaults to 0 and so gives a
                // cost of 0.
                holder.tvCostValue.setText("Rs " + Utility.currencyFormat(jsonObject.getDouble("installment") * jsonObject.optDouble("tot_inst", 0)));
                holder.tvCurrentValue.setText("Rs " + Utility.currencyFormat(jsonObject.getDouble("currval")));
                holder.tvStartDate.setText(jsonObject.getString("start_date"));
                holder.tvInstallmentPaid.setText(jsonObject.optString("tot_inst"));
                holder.tvReturn.setText(jsonObject.optString("xirr"));

                // The logo is looked up by the entry's amc_id and loaded asynchronously into the
                // holder's image view.
                Picasso.with(MySipActivity.this)
                        .load(Utility.getImageUrl(jsonObject.optString("amc_id")))
                        .into(holder.imgBank);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Called only after sipArray has been set, since the adapter is attached only in the
            // success branch.
            return sipArray.length();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Caches the card's views once per inflation so binding does no repeated lookups.
         */
        private class SIPViewHolder extends RecyclerView.ViewHolder {
            private TextView tvTargetScheme, tvFolioNumber, tvValue1, tvInstallmentAmount, tvBankAccount, tvBank, tvCostValue, tvCurrentValue, tvStartDate, tvInstallmentPaid, tvReturn;
            private CardView cvData;
            private LinearLayout llDetails;
            private ImageView imgBank, imgExpandCollapse;

            /**
             * Both item layouts must define every id looked up here, or the matching field stays
             * null.
             */
            private SIPViewHolder(View view) {
                super(view);

                tvTargetScheme = (TextView) view.findViewById(R.id.target_scheme);
                tvFolioNumber = (TextView) view.findViewById(R.id.tvFolioNumber);
                tvValue1 = (TextView) view.findViewById(R.id.tvValue1);
                tvInstallmentAmount = (TextView) view.findViewById(R.id.tvInstallmentAmount);
                tvBankAccount = (TextView) view.findViewById(R.id.tvBankAccount);
                tvBank = (TextView) view.findViewById(R.id.tvBank);
                tvCostValue = (TextView) view.findViewById(R.id.tvCostValue);
                tvCurrentValue = (TextView) view.findViewById(R.id.tvCurrentValue);
                tvStartDate = (TextView) view.findViewById(R.id.tvStartDate);
                tvInstallmentPaid = (TextView) view.findViewById(R.id.tvInstallmentPaid);
                tvReturn = (TextView) view.findViewById(R.id.tvReturn);
                cvData = (CardView) view.findViewById(R.id.cvData);
                llDetails = (LinearLayout) view.findViewById(R.id.llDetails);
                imgBank = (ImageView) view.findViewById(R.id.imgBank);
                imgExpandCollapse = (ImageView) view.findViewById(R.id.imgExpandCollapse);
            }
        }
    }
}
