/*
 * Fetches the user's transaction gateway settings and investor accounts with a single gettxngw
 * call. The gateway name and its credentials are saved to the session under gateway-specific keys.
 * The account rows are turned into beans and shown in a list. In view-only mode the screen lists
 * accounts and can show a create-account button. Otherwise tapping an active account continues to
 * CheckoutActivity with the incoming cart extras.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.InvestorIinBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SelectInvestorActivity extends AppCompatActivity {
    /**
     * Null until a reply carries a non-empty account list; the adapter is attached only when this
     * is non-empty.
     */
    private List<InvestorIinBean> investorIinList;
    /**
     * singleUserPresent becomes true once any account's holding is "Single"; it is passed on when
     * creating an account.
     */
    private boolean viewOnly, singleUserPresent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_investor);
        viewOnly = getIntent().getBooleanExtra("viewOnly", false);
        setTitle(viewOnly ? "Transaction Accounts" : "Select Investor");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        findViewById(R.id.btnCreateAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown once the gateway is saved, as the end of the video KYC starts the same form.
                Intent intent = new Intent(SelectInvestorActivity.this, CreateClientActivity.class);
                // Sends the value known at click time, so a click before the reply arrives sends
                // false.
                intent.putExtra(AppConstants.IntentParams.SINGE_USER_PRESENT, singleUserPresent);
                startActivity(intent);
            }
        });
        fetchInvestorAccounts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void fetchInvestorAccounts() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);

            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(this, "username"))
                params.put("log", SessionUtil.getValueForKey(this, "username"));
            if (SessionUtil.hasKey(this, "password"))
                params.put("pwd", SessionUtil.getValueForKey(this, "password"));
            // Only the login credentials and the service name are sent; the account list is not
            // filtered by investor.
            params.put("svc", "gettxngw");

            RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    try {
                        JSONObject res = new JSONObject(response.body());
                        if (res.getInt("code") == 1) {
                            // Only the first result row is read.
                            JSONObject obj = res.getJSONArray("results").getJSONObject(0);
                            String gwName = obj.getString("GWNAME");
                            SessionUtil.saveValueForKey(SelectInvestorActivity.this, "GWNAME", gwName);
                            // NSE stores NSE_BROK_CODE, NSE_APPL_ID, NSE_PWD and NSE_EUIN, while
                            // any other gateway name stores the BSE_ USER_ID, MEMBER_ID, PWD and
                            // EUIN keys. optString stores an empty string for a missing key.
                            String prefix = "NSE".equalsIgnoreCase(gwName) ? "NSE_" : "BSE_";
                            for (String key : "NSE".equalsIgnoreCase(gwName) ? new String[]{"BROK_CODE", "APPL_ID", "PWD", "EUIN"}
                                    : new String[]{"USER_ID", "MEMBER_ID", "PWD", "EUIN"})
                                SessionUtil.saveValueForKey(SelectInvestorActivity.this, prefix + key, obj.optString(prefix + key));
                            String listKey = "NSE".equalsIgnoreCase(gwName) ? "INV_IIN_LIST" : "INV_CODE_LIST";
                            // getString returns the array's JSON text, so only an empty string
                            // value skips the list. A missing key throws, which leads to the
                            // no-data view.
                            if (!TextUtils.isEmpty(obj.getString(listKey))) {
                                JSONArray rows = obj.getJSONArray(listKey);
                                investorIinList = ConversionHelper.convertToInvestorIinList(gwName, rows);
                                // Pairs each bean with the row at the same index to copy its
                                // holding description.
                                for (int i = 0; i < investorIinList.size(); i++) {
                                    investorIinList.get(i).setHolding(rows.getJSONObject(i).optString("HOLD_NATURE_DESC"));
                                    // The OR-assignment keeps the flag true once set. For example,
                                    // holdings Joint then Single leave it true.
                                    singleUserPresent |= "Single".equalsIgnoreCase(investorIinList.get(i).getHolding());
                                }
                            }
                            if (viewOnly)
                                findViewById(R.id.btnCreateAccount).setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs even after a JSON error, so a bad reply or a non-1 code ends in the
                    // no-data view.
                    if (investorIinList != null && investorIinList.size() > 0) {
                        RecyclerView rvInvestors = (RecyclerView) findViewById(R.id.rvInvestors);
                        rvInvestors.setLayoutManager(new LinearLayoutManager(SelectInvestorActivity.this));
                        rvInvestors.setAdapter(new InvestorAdapter());
                    } else
                        findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponseError() {
                    // Only the dialog is dismissed here, so neither the list nor the no-data view
                    // appears.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(SelectInvestorActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
    }

    private class InvestorAdapter extends RecyclerView.Adapter<InvestorAdapter.InvestorViewHolder> {

        @Override
        public InvestorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new InvestorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_investor_account, parent, false));
        }

        @Override
        public void onBindViewHolder(InvestorViewHolder holder, int position) {
            final InvestorIinBean bean = investorIinList.get(position);
            holder.tvInvestorName.setText(bean.getInvestorName());
            holder.tvIin.setText(bean.getIin());
            holder.tvStatus.setText(bean.isIinActive() ? "Active" : "Inactive");
            // viewOnly is fixed for the adapter's life, so either every row gets a click listener
            // or none does.
            if (!viewOnly) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Inactive accounts stay listed but only show a toast when tapped.
                        if (bean.isIinActive()) {
                            Intent intent = new Intent(SelectInvestorActivity.this, CheckoutActivity.class);
                            intent.putExtra("iin", bean.getIin());
                            intent.putExtra("iinName", bean.getInvestorName());
                            // The cart extras are forwarded unchanged from this activity's own
                            // intent.
                            intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                            intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                            startActivity(intent);
                        } else
                            Toast.makeText(SelectInvestorActivity.this, "This account is not active yet", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return investorIinList.size();
        }

        private class InvestorViewHolder extends RecyclerView.ViewHolder {
            private TextView tvInvestorName, tvIin, tvStatus;

            private InvestorViewHolder(View itemView) {
                super(itemView);
                tvInvestorName = (TextView) itemView.findViewById(R.id.tvInvestorName);
                tvIin = (TextView) itemView.findViewById(R.id.tvIin);
                tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            }
        }
    }
}
