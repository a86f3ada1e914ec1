/*
 * Shows the latest transactions either for the selected investor or for the whole family group.
 * onCreate starts a single service call. Its success callback stores the results array in a field
 * and attaches an adapter that reads that same field for every row. An empty list, a non-1 code or
 * unparseable JSON shows the no-data view instead. No connection, or a failed call, only shows a
 * toast.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LatestTransactionsActivity extends AppCompatActivity {
    /**
     * Written only in onResponse. The adapter is attached only after this holds a non-empty array,
     * so getItemCount never sees it null.
     */
    private JSONArray transactions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_transactions);
        setTitle("Latest Transactions");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        getTransactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getTransactions() {
        // When offline no request is made, so neither the list nor the no-data view is shown, only
        // the toast.
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);

            Map<String, Object> params = new HashMap<>();
            // Credentials are sent only if the session holds them; the other parameters are always
            // sent.
            if (SessionUtil.hasKey(this, "username"))
                params.put("log", SessionUtil.getValueForKey(this, "username"));
            if (SessionUtil.hasKey(this, "password"))
                params.put("pwd", SessionUtil.getValueForKey(this, "password"));
            params.put("svc", URLConstants.GET_TRANSACTIONS);
            // The body is parsed below with JSONObject, so the response is requested with tojson
            // set to 1.
            params.put("tojson", 1);
            // In the individual portfolio view the request is scoped by investor id; otherwise it
            // uses the groupId that ProfileActivity saves from the family call.
            if (Utility.isIndividualPorfolioView(this))
                params.put("invid", Utility.getCurrentInvestorId(this));
            else
                params.put("group_id", SessionUtil.getValueForKey(this, "groupId"));

            RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Every callback branch dismisses the progress dialog first, so it never stays
                    // on screen after the call ends.
                    Utility.dismissProgressDialog();
                    try {
                        JSONObject object = new JSONObject(response.body());
                        // optJSONArray gives null when results is missing or is not an array,
                        // which the check below treats as no data.
                        transactions = object.optJSONArray("results");
                        // All three conditions must hold. For example, code 1 with an empty
                        // results array, or code 0 with rows, both fall to the no-data view.
                        if (object.getInt("code") == 1 && transactions != null && transactions.length() > 0) {
                            RecyclerView rvTransactions = (RecyclerView) findViewById(R.id.rvTransactions);
                            rvTransactions.setLayoutManager(new LinearLayoutManager(LatestTransactionsActivity.this));
                            rvTransactions.setAdapter(new TransactionsAdapter());
                        } else
                            findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        // A body that is not JSON, or that has no numeric code, is shown as no
                        // data rather than an error.
                        e.printStackTrace();
                        findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResponseError() {
                    // Only the dialog is dismissed here, so the screen stays blank with no
                    // message.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(LatestTransactionsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Renders one row per element of the activity's transactions array, reading the field directly
     * rather than taking a copy.
     */
    private class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder> {

        @Override
        public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TransactionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_latest_transaction, parent, false));
        }

        @Override
        public void onBindViewHolder(TransactionViewHolder holder, int position) {
            JSONObject transaction = transactions.optJSONObject(position);
            // optString returns an empty string for a missing key, so absent fields show as blank
            // text instead of failing.
            holder.tvSchemeName.setText(transaction.optString("schemename"));
            holder.tvInvestorName.setText(transaction.optString("invname"));
            holder.tvTxnType.setText(transaction.optString("txntype"));
            holder.tvTxnDate.setText(transaction.optString("txndate"));
            // The amount is shown as received, after an "Rs " prefix. For example "2500.00"
            // displays as "Rs 2500.00", and a missing amount as just "Rs ".
            holder.tvAmount.setText("Rs " + transaction.optString("amount"));
        }

        @Override
        public int getItemCount() {
            return transactions.length();
        }

        /**
         * Looks up the five row views once per inflated row so binding does not search the layout
         * again.
         */
        private class TransactionViewHolder extends RecyclerView.ViewHolder {
            private TextView tvSchemeName, tvInvestorName, tvTxnType, tvTxnDate, tvAmount;

            private TransactionViewHolder(View itemView) {
                super(itemView);
                tvSchemeName = (TextView) itemView.findViewById(R.id.tvSchemeName);
                tvInvestorName = (TextView) itemView.findViewById(R.id.tvInvestorName);
                tvTxnType = (TextView) itemView.findViewById(R.id.tvTxnType);
                tvTxnDate = (TextView) itemView.findViewById(R.id.tvTxnDate);
                tvAmount = (TextView) itemView.findViewById(R.id.tvAmount);
            }
        }
    }
}
