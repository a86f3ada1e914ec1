/*
 * Lets the user add a redemption (sub_txn_type "R") or a switch of one folio holding to a cart.
 * onCreate picks a layout, labels the screen and tabs from the intent extras, and then calls
 * fetchProductDetails. That call loads the scheme record into the shared field result and reveals
 * the page only when the scheme permits the action. For a switch, SearchResultsActivity returns
 * the target scheme to onActivityResult. Add-to-cart runs validateData first, which fills amount
 * and all; prepareCommonParams builds the request from those fields and result, and addToCart
 * opens CartActivity on success.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AddToRedeemSwitchCartActivity extends AppCompatActivity {

	private TextView tvGroupHeadName;
	private TextView tvGroupHeadEmail;
	private TextView tvAdvisor;
	private TabLayout tabLayout;
	/**
	 * Scheme record taken from the first element of the "result" array returned by
	 * master.scheme.php. It is set only when that response has code 0, and prepareCommonParams
	 * reads AMC_CODE, AMC_NAME, scheme codes and SCHEME_NAME from it.
	 */
	private JSONObject result;
	/**
	 * Filled from AMC_ID of the scheme record and passed as the "amcId" extra when the
	 * target-scheme search opens.
	 */
	private int amcId;
	/**
	 * The three target fields stay null until onActivityResult receives a result for request code
	 * 100; they are sent only with switch requests.
	 */
	private String targetProductCode;
	private String targetProductName;
	/**
	 * Reinvestment flag of the target: "X" means the user must still pick an option, and the
	 * dialog replaces it with "N" (payout) or "Y" (reinvestment).
	 */
	private String targetProductReinv;
	/**
	 * Raw text of txn_amount as captured by validateData; sent as txn_amount or txn_units
	 * depending on the selected tab.
	 */
	private String amount;
	/**
	 * Checkbox state captured by validateData; when true no amount or units are sent and all_units
	 * is "Y".
	 */
	private boolean all;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom layout is used unless one of the two Config flags is set; both layouts must
		// provide every view id looked up below.
		if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
			setContentView(R.layout.activity_add_to_redeem_switch_cart);
		else
			setContentView(R.layout.custom_activity_add_to_redeem_switch_cart);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Not null here because setSupportActionBar was called just before with the layout's
		// toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

		tvGroupHeadName = (TextView) findViewById(R.id.tvGroupHeadName);
		tvGroupHeadEmail = (TextView) findViewById(R.id.tvGroupHeadEmail);
		tvAdvisor = (TextView) findViewById(R.id.tvAdvisor);
		Utility.setHeader(AddToRedeemSwitchCartActivity.this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

		// Only "R" (any case) is a redemption; every other value, including a missing extra, takes
		// the switch branch and shows the target-scheme card.
		if ("R".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
			setTitle("Redeem");
		} else {
			setTitle("Switch");
			findViewById(R.id.new_scheme_card).setVisibility(View.VISIBLE);
			findViewById(R.id.new_scheme_card).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(AddToRedeemSwitchCartActivity.this, SearchResultsActivity.class);
					intent.putExtra("amcId", amcId);
					intent.putExtra("from", "switch");
					// Request code 100 is the one onActivityResult checks before reading the
					// chosen scheme.
					startActivityForResult(intent, 100);
				}
			});
		}

		tabLayout = (TabLayout) findViewById(R.id.tabs);

		// Tab position 0 means amount and position 1 means units; validateData and
		// prepareCommonParams read this position to choose the limit and the parameter key.
		if ("R".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
			tabLayout.addTab(tabLayout.newTab().setText("Redeem in Amount"));
			tabLayout.addTab(tabLayout.newTab().setText("Redeem in Units"));
		} else {
			tabLayout.addTab(tabLayout.newTab().setText("Switch by Amount"));
			tabLayout.addTab(tabLayout.newTab().setText("Switch by Units"));
		}
		if ("R".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
			((TextView) findViewById(R.id.amount_label)).setText("Redemption Amount");
			((TextView) findViewById(R.id.redeem_all_label)).setText("Redeem All Amount");
		} else {
			((TextView) findViewById(R.id.amount_label)).setText("Switch Amount");
			((TextView) findViewById(R.id.redeem_all_label)).setText("Switch All Amount");
		}
		((TextView) findViewById(R.id.txn_amount)).setHint("Enter Amount");

		// Only relabels the field; the typed value is kept, so after a tab change the same number
		// is read with the new tab's meaning.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if (tab.getPosition() == 0) {
					String amount = ((TextView) findViewById(R.id.txn_amount)).getText().toString();
					if ("R".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
						((TextView) findViewById(R.id.amount_label)).setText("Redemption Amount");
						((TextView) findViewById(R.id.redeem_all_label)).setText("Redeem All Amount");
					} else {
						((TextView) findViewById(R.id.amount_label)).setText("Switch Amount");
						((TextView) findViewById(R.id.redeem_all_label)).setText("Switch All Amount");
					}
					((TextView) findViewById(R.id.txn_amount)).setHint("Enter Amount");
				} else {
					if ("R".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
						((TextView) findViewById(R.id.amount_label)).setText("Redemption Units");
						((TextView) findViewById(R.id.redeem_all_label)).setText("Redeem All Units");
					} else {
						((TextView) findViewById(R.id.amount_label)).setText("Switch Units");
						((TextView) findViewById(R.id.redeem_all_label)).setText("Switch All Units");
					}
					((TextView) findViewById(R.id.txn_amount)).setHint("Enter Units");
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});

		((EditText) findViewById(R.id.txn_amount)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override
			public void afterTextChanged(Editable editable) {
				if (tabLayout.getSelectedTabPosition() == 0) {
				} else {
				}
			}
		});

		((CheckBox) findViewById(R.id.all_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Checking clears the field; while checked, validateData does not read the field
				// for limits, and unchecking leaves it empty.
				if (isChecked) {
					((TextView) findViewById(R.id.txn_amount)).setText("");
				}
			}
		});

		findViewById(R.id.add_to_cart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same "R" test as onCreate, so the request type matches the labels the user saw.
				if ("R".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
					addItemToRedemptionCart();
				} else {
					addItemToSwitchCart();
				}
			}
		});

		// Called last so every view and listener is in place before the response handler fills and
		// reveals the page.
		fetchProductDetails();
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

	/**
	 * Without a connection only the no-internet dialog is shown and the page stays hidden.
	 * Otherwise the scheme is requested by the "sid" extra (0 if missing) and the session gateway
	 * name, and the response decides whether the page is shown, a not-allowed dialog appears, or
	 * the activity closes.
	 */
	private void fetchProductDetails() {
		if (NetworkUtil.isConnectedToInternet(this)) {
			int sid = getIntent().getIntExtra("sid", 0);
			Map<String, Object> params = new HashMap<>();
			params.put("sid", sid);
			params.put("gwname", SessionUtil.getValueForKey(this, "GWNAME"));
			RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					// With a null body no view changes and the activity stays open.
					if (null != response.body()) {
						try {
							JSONObject responseJson = new JSONObject(response.body().toString());
							int code = responseJson.getInt("code");
							if (code == 0) {
								result = responseJson.getJSONArray("result").getJSONObject(0);
								amcId = result.getInt("AMC_ID");
								// Redemption needs REDEMPTION_ALLOWED "Y"; the switch side matches
								// only a literal "W" with SWITCH_ALLOWED "Y". For example, "W"
								// with SWITCH_ALLOWED "N" goes to the not-allowed dialog.
								if (("R".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))
										&& "Y".equalsIgnoreCase(result.getString("REDEMPTION_ALLOWED")))
										|| ("W".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))
										&& "Y".equalsIgnoreCase(result.getString("SWITCH_ALLOWED")))) {
									((TextView) findViewById(R.id.scheme_name)).setText(result.getString("SCHEME_NAME"));
									((TextView) findViewById(R.id.investor_name)).setText(getIntent().getStringExtra("investorName"));
									((TextView) findViewById(R.id.folio_number)).setText("Folio - " + getIntent().getStringExtra("folio") + " " + getIntent().getStringExtra("sipStp"));
									((TextView) findViewById(R.id.as_on)).setText("As on " + getIntent().getStringExtra("currentNavDate"));
									((TextView) findViewById(R.id.balance_units)).setText(Double.toString(getIntent().getDoubleExtra("balanceUnits", 0)));
									((TextView) findViewById(R.id.balance_amount)).setText("Rs. " + Double.toString(getIntent().getDoubleExtra("currentValue", 0)));

									findViewById(R.id.page_container).setVisibility(View.VISIBLE);
									findViewById(R.id.progress_bar).setVisibility(View.GONE);
								} else {
									DialogUtil.showCartActionNotAllowedDialog(AddToRedeemSwitchCartActivity.this, result, getIntent().getStringExtra("sub_txn_type"));
								}
							} else {
								// Any code other than 0 is treated as failure: the user sees a
								// generic error and the activity closes.
								Toast.makeText(AddToRedeemSwitchCartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onResponseError() {
					finish();
				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					Toast.makeText(AddToRedeemSwitchCartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
					finish();
				}
			}));
		} else {
			DialogUtil.showNoInternetConnectionDialog(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled search keeps whatever target was chosen before.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			targetProductCode = data.getStringExtra("productCode");
			targetProductName = data.getStringExtra("productName");
			targetProductReinv = data.getStringExtra("reinvFlag");
			((TextView) findViewById(R.id.new_scheme)).setText(targetProductName);
			findViewById(R.id.reinv_card).setVisibility(View.VISIBLE);
			// "X" makes the reinvestment card a dropdown; any other flag removes the listener so a
			// dialog from an earlier "X" target cannot overwrite this target's fixed flag.
			if ("X".equals(targetProductReinv)) {
				findViewById(R.id.ic_div_option_dropdown).setVisibility(View.VISIBLE);
				findViewById(R.id.reinv_card).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final ArrayList<String> items = new ArrayList<>();
						items.add("Dividend Payout Only");
						items.add("Dividend Reinvestment Only");
						ListDialogFragment dialog = ListDialogFragment.newInstance("Dividend Option", "Please select Dividend Option to proceed", items);
						dialog.setListDialogListener(new ListDialogFragment.ListDialogListener() {
							@Override
							public void onItemSelected(int position) {
								// Position 0 maps to "N" and position 1 to "Y", matching the order
								// items were added; either clears "X" so validateData accepts the
								// switch.
								if (position == 0) {
									targetProductReinv = "N";
								} else {
									targetProductReinv = "Y";
								}
								((TextView) findViewById(R.id.reinv_flag_label)).setText(items.get(position));
							}
						});
						dialog.show(getFragmentManager(), "ListDialog");
					}
				});
			} else {
				findViewById(R.id.ic_div_option_dropdown).setVisibility(View.GONE);
				findViewById(R.id.reinv_card).setOnClickListener(null);
				if ("N".equals(targetProductReinv)) {
					((TextView) findViewById(R.id.reinv_flag_label)).setText("Dividend Payout Only");
				} else if ("Y".equals(targetProductReinv)) {
					((TextView) findViewById(R.id.reinv_flag_label)).setText("Dividend Reinvestment Only");
				} else if ("Z".equals(targetProductReinv)) {
					// For "Z" the card is hidden, and "Z" is still sent as tgt_reinv_flag.
					findViewById(R.id.reinv_card).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * validateData must run first because it stores amount and all, which prepareCommonParams
	 * reads.
	 */
	private void addItemToRedemptionCart() {
		if (validateData()) {
			if (NetworkUtil.isConnectedToInternet(this)) {
				Map<String, Object> params = prepareCommonParams();
				params.put("svc", "addcartredemption");
				addToCart(params);
			} else {
				Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Adds the target scheme fields to the common parameters; validateData has already required a
	 * target code and a flag other than "X".
	 */
	private void addItemToSwitchCart() {
		if (validateData()) {
			if (NetworkUtil.isConnectedToInternet(this)) {
				Map<String, Object> params = prepareCommonParams();
				params.put("svc", "addcartswitch");
				params.put("tgt_prod_code", targetProductCode);
				params.put("tgt_prod_name", targetProductName);
				params.put("tgt_reinv_flag", targetProductReinv);
				addToCart(params);
			} else {
				Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The cart service signals success with code 1, unlike the scheme lookup's 0. On success
	 * CartActivity opens on tab 2 for redemption or tab 3 for switch and this screen closes; on
	 * any other code the form comes back for another try.
	 */
	private void addToCart(Map<String, Object> params) {
		RestClient.callService(AddToRedeemSwitchCartActivity.this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				if (response.body() != null) {
					JSONObject responseJson = null;
					try {
						responseJson = new JSONObject(response.body());
						int code = responseJson.getInt("code");
						if (code == 1) {
							Intent cartIntent = new Intent(AddToRedeemSwitchCartActivity.this, CartActivity.class);
							if ("R".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
								cartIntent.putExtra("selectedTab", 2);
							} else {
								cartIntent.putExtra("selectedTab", 3);
							}
							startActivity(cartIntent);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Restores the form that prepareCommonParams hid; this runs for every non-null or
				// null body, including error codes.
				findViewById(R.id.page_container).setVisibility(View.VISIBLE);
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
			}

			@Override
			public void onResponseError() {
				findViewById(R.id.page_container).setVisibility(View.VISIBLE);
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				Toast.makeText(AddToRedeemSwitchCartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
				findViewById(R.id.page_container).setVisibility(View.VISIBLE);
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
			}
		}));
	}

	/**
	 * Hides the form and shows the progress bar as a side effect, so every caller must reach a
	 * callback of addToCart that shows the form again.
	 */
	private Map<String, Object> prepareCommonParams() {
		findViewById(R.id.page_container).setVisibility(View.GONE);
		findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

		Map<String, Object> params = new HashMap<>();
		// Credentials are added only when the session holds them.
		if (SessionUtil.hasKey(AddToRedeemSwitchCartActivity.this, "username")) {
			params.put("log", SessionUtil.getValueForKey(AddToRedeemSwitchCartActivity.this, "username"));
		}
		if (SessionUtil.hasKey(AddToRedeemSwitchCartActivity.this, "password")) {
			params.put("pwd", SessionUtil.getValueForKey(AddToRedeemSwitchCartActivity.this, "password"));
		}

		params.put("sub_txn_type", getIntent().getStringExtra("sub_txn_type"));
		params.put("folio", getIntent().getStringExtra("folio"));
		params.put("invid", SessionUtil.getValueForKey(this, "currentInvestorId"));

		// Example: all unchecked, tab 1 selected, field "12.5" gives all_units "N" and txn_units
		// "12.5". With all checked neither txn_amount nor txn_units is sent.
		if (all) {
			params.put("all_units", "Y");
		} else {
			params.put("all_units", "N");
			if (tabLayout.getSelectedTabPosition() == 0) {
				params.put("txn_amount", amount);
			} else {
				params.put("txn_units", amount);
			}
		}
		// If a key is missing, the keys put before it stay in the map and the request is still
		// returned.
		try {
			params.put("amc_code", result.getString("AMC_CODE"));
			params.put("amc_name", result.getString("AMC_NAME"));
			// Gateway "NSE" (any case) selects the NSE scheme code; any other gateway name selects
			// the BSE code.
			if ("NSE".equalsIgnoreCase((String) SessionUtil.getValueForKey(AddToRedeemSwitchCartActivity.this, "GWNAME"))) {
				params.put("prod_code", result.getString("NSE_SCHEME_CODE"));
			} else {
				params.put("prod_code", result.getString("BSE_SCHEME_CODE"));
			}
			params.put("prod_name", result.getString("SCHEME_NAME"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * Returns false after showing a toast for the first problem found. Without the all checkbox,
	 * it needs a non-empty value other than "." that does not exceed the balance for the selected
	 * tab. A switch also needs a target scheme and a resolved dividend option.
	 */
	private boolean validateData() {
		boolean valid = true;
		String msg = "";
		amount = ((EditText) findViewById(R.id.txn_amount)).getText().toString();
		all = ((CheckBox) findViewById(R.id.all_checkbox)).isChecked();

		if (!all) {
			// A lone "." counts as empty, so Double.parseDouble below gets a number.
			if (!TextUtils.isEmpty(amount) && !".".equals(amount)) {
				if (tabLayout.getSelectedTabPosition() == 0) {
					// The comparison is strict: with currentValue 5000, "5000" passes and
					// "5000.01" is rejected. A missing extra makes the limit 0.
					if (Double.parseDouble(amount) > getIntent().getDoubleExtra("currentValue", 0)) {
						valid = false;
						msg = "Please enter amount less than balance amount.";
					}
				} else {
					if (Double.parseDouble(amount) > getIntent().getDoubleExtra("balanceUnits", 0)) {
						valid = false;
						msg = "Please enter units less than balance units.";
					}
				}
			} else {
				valid = false;
				if (tabLayout.getSelectedTabPosition() == 0) {
					if ("R".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
						msg = "Please enter amount to be redeemed or select checkbox to redeem all amount.";
					} else {
						msg = "Please enter amount to be switched or select checkbox to switch all amount.";
					}
				} else {
					if ("R".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
						msg = "Please enter units to be redeemed or select checkbox to redeem all units.";
					} else {
						msg = "Please enter units to be switched or select checkbox to switch all units.";
					}
				}
			}

			if (!valid) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// These switch checks run even when the all checkbox is ticked, and only for a literal
		// "W".
		if ("W".equalsIgnoreCase(getIntent().getStringExtra("sub_txn_type"))) {
			if (TextUtils.isEmpty(targetProductCode)) {
                Toast.makeText(this, "Please select a target scheme to switch to.", Toast.LENGTH_SHORT).show();
                return false;
            }
            if ("X".equals(targetProductReinv)) {
                Toast.makeText(this, "Please select a dividend option.", Toast.LENGTH_SHORT).show();
                return false;
            }
		}
		return true;
	}
}
