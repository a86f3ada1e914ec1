/*
 * Collects bank details for a new mandate, checks them against the purchase total passed in, and
 * submits them through two chained service calls. The first call trades the stored session
 * credentials for a password. Only when that reply's first pipe-separated field is "100" does the
 * second call send the pipe-joined mandate parameters with that password. A matching second reply
 * forwards the order extras and the new mandate id to BSEActivity and closes this screen.
 * mAccountType is set only by the account-type dialog, while the other fields are re-read from the
 * inputs each time isValid runs.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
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
import com.fenvora.finnsys.model.bse.MFUploadServiceGetPasswordRequest;
import com.fenvora.finnsys.model.bse.MFUploadServiceRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Response;

public class BseCreateMandateActivity extends AbstractBSEActivity {

	/**
	 * Two-letter code chosen in showAccountTypeDialog; it stays null until a choice is made, which
	 * makes isValid reject the form.
	 */
	private String mAccountType;
	private String mIfscCode;
	private String mAccountNumber;
	private String mAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Build flags pick one of two layouts, and the ids looked up below are expected in
		// whichever one is chosen.
		if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
			setContentView(R.layout.activity_bse_create_mandate);
		} else {
			setContentView(R.layout.custom_activity_bse_create_mandate);
		}

		getSupportActionBar().setTitle("Create OTM");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

		findViewById(R.id.account_type_dropdown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAccountTypeDialog();
			}
		});

		findViewById(R.id.create_otm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation runs before the connectivity check, so field errors show even when
				// offline; isValid also refreshes the fields that createMandate reads.
				if (isValid()) {
					//Check Connectivity
					if (!NetworkUtil.isConnectedToInternet(BseCreateMandateActivity.this)) {
						Toast.makeText(BseCreateMandateActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
					} else {
						createMandate();
					}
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

	private void createMandate() {
		// Hiding the form and the create button while the requests run stops a second submission.
		findViewById(R.id.page_container).setVisibility(View.GONE);
		findViewById(R.id.create_otm).setVisibility(View.GONE);
		findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

		MFUploadServiceGetPasswordRequest mfUploadGetPasswordRequest = new MFUploadServiceGetPasswordRequest();
		mfUploadGetPasswordRequest.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/getPassword";
		mfUploadGetPasswordRequest.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";

		// The stored credentials only authenticate this first call; the password returned in its
		// reply, not the stored one, goes into the second request.
		mfUploadGetPasswordRequest.body.object.aUserId = SessionUtil.getValueForKey(this, "BSE_USER_ID");
		mfUploadGetPasswordRequest.body.object.bMemberId = SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
		mfUploadGetPasswordRequest.body.object.cPassword = SessionUtil.getValueForKey(this, "BSE_PWD");

		RestClient.callMFUploadService(mfUploadGetPasswordRequest, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				// Example: a result of "100|abc" splits into ["100","abc"], so "abc" becomes the
				// upload password; any other first field shows strings[1] as the error text.
				String getPasswordResult = parseResponse(response.body(), "getPasswordResult");
				if (!TextUtils.isEmpty(getPasswordResult)) {
					String[] strings = getPasswordResult.split("\\|");
					if ("100".equalsIgnoreCase(strings[0])) {
						MFUploadServiceRequest mfUploadServiceRequest = new MFUploadServiceRequest();
						mfUploadServiceRequest.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/MFAPI";
						mfUploadServiceRequest.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";

						mfUploadServiceRequest.body.object.bUserId = SessionUtil.getValueForKey(BseCreateMandateActivity.this, "BSE_USER_ID");
						mfUploadServiceRequest.body.object.cPassword = strings[1];
						mfUploadServiceRequest.body.object.aFlag = "06";

						// Today's date, day/month/year, is the start date; the end date is fixed.
						DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
						String currentDate = sdf.format(Calendar.getInstance().getTime());
						//PARAM-IIN|AMTLIMIT|CTYPE|BANKAC|BANKACTYPE|BANKIFSC|HOLDTYPE|STARTDATE|ENDDATE
						String param = getIntent().getStringExtra("iin") + "|" +
								mAmount + "|X|" +
								mAccountNumber + "|" +
								mAccountType + "|" +
								mIfscCode + "||" +
								currentDate + "|" + "31/12/2099";
						// Nine fields are joined by pipes in the order of the comment above, with
						// the holding type left empty, hence the doubled pipe. Example: iin "I1",
						// amount "5000", account "123", type "SB", IFSC "ABCD0001" gives
						// "I1|5000|X|123|SB|ABCD0001||" followed by today's date, a pipe and the
						// fixed end date.
						mfUploadServiceRequest.body.object.param = param;

						RestClient.callMFUploadService(mfUploadServiceRequest, new GenericCallBackWrapper<>(BseCreateMandateActivity.this, new GenericResponseInterface<String>() {
							@Override
							public void onResponse(Call<String> call, Response<String> response) {
								String mfUploadResult = parseResponse(response.body(), "MFAPIResult");
								if (!TextUtils.isEmpty(mfUploadResult)) {
									String[] resultStrings = mfUploadResult.split("\\|");
									// On a first field of "100" the third field is taken as the
									// new mandate id; otherwise the second field is shown as the
									// error.
									if ("100".equalsIgnoreCase(resultStrings[0])) {
										Intent intent = new Intent(BseCreateMandateActivity.this, BSEActivity.class);
										intent.putExtra("iin", getIntent().getStringExtra("iin"));
										intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
										intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
										// "X" is the same code BseMandateActivity assigns to an
										// "XSIP" mandate, so BSEActivity gets the same extras as
										// when an existing mandate is picked.
										intent.putExtra("mandateType", "X");
										intent.putExtra("mandate_id", resultStrings[2]);
										startActivity(intent);
										// Finishing removes the submitted form, so going back from
										// BSEActivity does not return to it.
										finish();
									} else {
										DialogUtil.showErrorDialog(BseCreateMandateActivity.this, "Error", resultStrings[1]);
									}
								}
							}

							@Override
							public void onResponseError() {
								// Both failure callbacks close the screen rather than showing the
								// hidden form again.
								finish();
							}

							@Override
							public void onFailure(Call<String> call, Throwable t) {
								Toast.makeText(BseCreateMandateActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
								finish();
							}
						}));

					} else {
						DialogUtil.showErrorDialog(BseCreateMandateActivity.this, "Error", strings[1]);
					}
				} else {
					showForm();
				}
			}

			@Override
			public void onResponseError() {
				finish();
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				Toast.makeText(BseCreateMandateActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
				finish();
			}
		}));
	}

	private void showAccountTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		builder.setTitle("Select Account Type");

		arrayAdapter.add("Savings Account");
		arrayAdapter.add("Current Account");
		arrayAdapter.add("NRE Account");
		arrayAdapter.add("NRO Account");

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog position maps to the code sent in the account-type field: position 0,
				// Savings, gives "SB" and position 3, NRO, gives "NO". The label shown comes from
				// the adapter at the same position.
				switch (which) {
					case 0:
						mAccountType = "SB";
						break;
					case 1:
						mAccountType = "CA";
						break;
					case 2:
						mAccountType = "NE";
						break;
					case 3:
						mAccountType = "NO";
						break;
				}
				((TextView) findViewById(R.id.account_type)).setText(arrayAdapter.getItem(which));
				dialog.dismiss();
			}
		});
		builder.show();

	}


	private boolean isValid() {
		// All three inputs are read before any check, and only the first failing check is
		// reported.
		mAccountNumber = ((EditText) findViewById(R.id.acc_no)).getText().toString();
		mIfscCode = ((EditText) findViewById(R.id.ifsc)).getText().toString();
		mAmount = ((EditText) findViewById(R.id.amount)).getText().toString();
		// Defaults to 0.0 when the extra is missing, in which case any amount passes the limit
		// check.
		double totalAmount = getIntent().getDoubleExtra("totalAmount", 0.0);
		if (TextUtils.isEmpty(mAccountNumber)) {
			Toast.makeText(this, "Account number is required.", Toast.LENGTH_SHORT).show();
			return false;
		} else if (TextUtils.isEmpty(mIfscCode)) {
			Toast.makeText(this, "IFSC code is required.", Toast.LENGTH_SHORT).show();
			return false;
		} else if (TextUtils.isEmpty(mAccountType)) {
			Toast.makeText(this, "Account Type is required.", Toast.LENGTH_SHORT).show();
			return false;
		} else if (TextUtils.isEmpty(mAmount)) {
			Toast.makeText(this, "Amount is required.", Toast.LENGTH_SHORT).show();
			return false;
		} else if (!Utility.isNumber(mAmount)) {
			Toast.makeText(this, "Amount is invalid.", Toast.LENGTH_SHORT).show();
			return false;
		} else if (totalAmount > Double.parseDouble(mAmount)) {
			Toast.makeText(this, "Mandate amount must be more than total amount.", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void showForm() {
		findViewById(R.id.page_container).setVisibility(View.VISIBLE);
		findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
		findViewById(R.id.progress_bar).setVisibility(View.GONE);
	}

}
