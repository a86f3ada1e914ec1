/*
 * Shows the order review for the cart items passed in as a JSON string extra. The subTxnType extra
 * chooses the title and total, a disclaimer names the stored gateway, and a list shows the
 * products. Proceeding requires the acceptance radio to be checked, then routes by gateway and
 * transaction type. For NSE, lumpsum goes to PaymentOptionActivity, SIP to OtmActivity and
 * anything else to RedeemSwitchActivity; for other gateways, SIP goes to BseMandateActivity and
 * the rest to BSEActivity. The received extras are forwarded as they are.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends AppCompatActivity {

    /**
     * Parsed from the selectedProducts extra in onCreate and read by ReviewAdapter for the count
     * and each row.
     */
    private JSONArray selectedProducts;
    /**
     * Gateway name from the session; shown in the disclaimer and compared case-insensitively with
     * "NSE" to choose the next screen.
     */
    private String gwName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_checkout);
        } else {
            setContentView(R.layout.custom_activity_checkout);
        }
        gwName = SessionUtil.getValueForKey(this, "GWNAME");

        String disclaimerText = "I have checked all the scheme names, options and the amount/units. " +
                "I hereby confirm to proceed for this order execution through " + gwName + " platform.\n";
        TextView disclaimerTxt = (TextView) findViewById(R.id.disclaimer_text);
        disclaimerTxt.setText(disclaimerText);

        // Judging by the titles set here, subTxnType is N for lumpsum, S for SIP, R for redemption
        // and W for switch; any other value keeps the default title.
        if ("N".equals(getIntent().getStringExtra("subTxnType"))) {
            getSupportActionBar().setTitle("Order Review - Buy - Lumpsum");
        } else if ("S".equals(getIntent().getStringExtra("subTxnType"))) {
            getSupportActionBar().setTitle("Order Review - Buy - SIP");
        } else if ("R".equals(getIntent().getStringExtra("subTxnType"))) {
            getSupportActionBar().setTitle("Order Review - Redemption");
            // For R and W the total row is hidden; it stays shown for N, S or an unrecognised
            // type.
            findViewById(R.id.total_container).setVisibility(View.GONE);
        } else if ("W".equals(getIntent().getStringExtra("subTxnType"))) {
            getSupportActionBar().setTitle("Order Review - Switch");
            findViewById(R.id.total_container).setVisibility(View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        try {
            selectedProducts = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            // Sums txn_amount across all products: for example, 1000 and 2500 give 3500, shown as
            // "Rs " plus Utility.currencyFormat of it. A product without a numeric txn_amount
            // throws and leaves the total text unset.
            double totalAmount = 0;
            for (int i = 0; i < selectedProducts.length(); i++) {
                totalAmount += selectedProducts.getJSONObject(i).getDouble("txn_amount");
            }
            ((TextView) findViewById(R.id.total_amount)).setText("Rs " + Utility.currencyFormat(totalAmount));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView labelNoOfSchemes = (TextView) findViewById(R.id.scheme_count);
        labelNoOfSchemes.setText("Selected Schemes (" + selectedProducts.length() + ")");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.product_checkout_recycler);
        // The list's own size does not change with its contents, which lets RecyclerView avoid a
        // full relayout when items change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        RecyclerView.Adapter productAdapter = new ReviewAdapter();
        recyclerView.setAdapter(productAdapter);

        // Tapping anywhere on the disclaimer checks the acceptance radio; nothing here unchecks
        // it.
        findViewById(R.id.disclaimer_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RadioButton) findViewById(R.id.acceptance_radio)).setChecked(true);
            }
        });

        findViewById(R.id.review_proceed_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the acceptance radio is not checked, the user only gets a toast and stays on
                // this screen.
                if (((RadioButton) findViewById(R.id.acceptance_radio)).isChecked()) {
                    if ("NSE".equalsIgnoreCase(gwName)) {
                        // NSE purchases (N or S) go to PaymentOptionActivity or OtmActivity and
                        // also receive iinName; redemptions and switches go to
                        // RedeemSwitchActivity without it.
                        if ("N".equalsIgnoreCase(getIntent().getStringExtra("subTxnType")) || "S".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))) {
                            Intent nseActivity = null;
                            if ("N".equals(getIntent().getStringExtra("subTxnType"))) {
                                nseActivity = new Intent(CheckoutActivity.this, PaymentOptionActivity.class);
                            } else if ("S".equals(getIntent().getStringExtra("subTxnType"))) {
                                nseActivity = new Intent(CheckoutActivity.this, OtmActivity.class);
                            }
                            nseActivity.putExtra("iin", getIntent().getStringExtra("iin"));
                            nseActivity.putExtra("iinName", getIntent().getStringExtra("iinName"));
                            nseActivity.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                            nseActivity.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                            startActivity(nseActivity);
                        } else {
                            Intent nseActivity = new Intent(CheckoutActivity.this, RedeemSwitchActivity.class);
                            nseActivity.putExtra("iin", getIntent().getStringExtra("iin"));
                            nseActivity.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                            nseActivity.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                            startActivity(nseActivity);
                        }
                    } else {
                        Intent bseActivity;
                        // For any other gateway only SIP takes a separate path; lumpsum,
                        // redemption and switch all go to BSEActivity. iinName is not forwarded
                        // here.
                        if ("S".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))) {
                            bseActivity = new Intent(CheckoutActivity.this, BseMandateActivity.class);
                        } else {
                            bseActivity = new Intent(CheckoutActivity.this, BSEActivity.class);
                        }
                        bseActivity.putExtra("iin", getIntent().getStringExtra("iin"));

                        bseActivity.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                        bseActivity.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                        startActivity(bseActivity);
                    }
                } else {
                    Toast.makeText(CheckoutActivity.this, "Please select confirmation radio button", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     * Product Review Adapter
     */
    private class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {

        @Override
        public int getItemCount() {
            return selectedProducts.length();
        }

        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

            View row;
            // The row layout follows the same Config flags as the activity layout.
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_review_order, viewGroup, false);
            } else {
                row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_item_review_order, viewGroup, false);
            }
            return new ReviewViewHolder(row);
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder reviewViewHolder, int i) {
            try {
                JSONObject product = selectedProducts.getJSONObject(i);
                reviewViewHolder.fundName.setText(product.getString("prod_name"));
                String subTxnType = product.getString("sub_txn_type");
                // Purchases show the amount. For other types all_units decides: "N" shows the
                // amount, or the unit count when txn_amount is an empty string, and any other
                // value shows "All Units". For example, all_units "N", txn_amount "" and txn_units
                // "12.5" shows "12.5 Units".
                if ("N".equalsIgnoreCase(subTxnType)
                        || "S".equalsIgnoreCase(subTxnType)) {
                    reviewViewHolder.purchaseValue.setText("Rs " + Utility.currencyFormat(product.getDouble("txn_amount")));
                } else {
                    if ("N".equalsIgnoreCase(product.getString("all_units"))) {
                        if ("".equalsIgnoreCase(product.getString("txn_amount"))) {
                            reviewViewHolder.purchaseValue.setText(product.getString("txn_units") + " Units");
                        } else {
                            reviewViewHolder.purchaseValue.setText("Rs " + Utility.currencyFormat(product.getDouble("txn_amount")));
                        }
                    } else {
                        reviewViewHolder.purchaseValue.setText("All Units");
                    }
                    // Only switch rows reveal the from/to labels and the target scheme name.
                    if ("W".equalsIgnoreCase(subTxnType)) {
                        reviewViewHolder.switchFromLabel.setVisibility(View.VISIBLE);
                        reviewViewHolder.switchToLabel.setVisibility(View.VISIBLE);
                        reviewViewHolder.targetScheme.setVisibility(View.VISIBLE);
                        reviewViewHolder.targetScheme.setText(product.getString("tgt_prod_name"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public class ReviewViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views are looked up once per row in the constructor and reused on every bind.
             */
            protected TextView fundName, purchaseValue, targetScheme, switchFromLabel, switchToLabel;

            public ReviewViewHolder(View itemView) {
                super(itemView);
                fundName = (TextView) itemView.findViewById(R.id.review_fund_name);
                purchaseValue = (TextView) itemView.findViewById(R.id.review_purchase_amount);
                switchFromLabel = (TextView) itemView.findViewById(R.id.switch_from_label);
                switchToLabel = (TextView) itemView.findViewById(R.id.switch_to_label);
                targetScheme = (TextView) itemView.findViewById(R.id.target_scheme);
            }
        }
    }


}
