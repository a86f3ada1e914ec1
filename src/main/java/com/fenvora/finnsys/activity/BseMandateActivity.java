/*
 * Shows the client's existing mandates so one can be used for the purchase, or opens
 * BseCreateMandateActivity to make a new one. onCreate sums the selected products' amounts, then
 * starts getAccessToken. A good token reply feeds listMandates, which parses the mandate list into
 * otmDataList. displayOtm fills the detail views and sets mandateId and mandateType, which the
 * purchase button forwards to BSEActivity with the order extras. Replies are XML read with pull
 * parsers, and values are keyed by their prefixed tag names such as "b:Status".
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.bse.StarMFMandateDetailsRequest;
import com.fenvora.finnsys.model.bse.StarMFWebServiceGetPasswordRequest;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

public class BseMandateActivity extends AppCompatActivity {

	/**
	 * Null until listMandates receives a list; each map holds one mandate's child values keyed by
	 * raw tag name.
	 */
	private List<Map<String, String>> otmDataList = null;
	private String mandateId;
	/**
	 * Single-letter code set in displayOtm; both fields stay null if no mandate is shown, and the
	 * purchase button then forwards nulls.
	 */
	private String mandateType;
	/**
	 * Sum of txn_amount over the selected products; it is passed on as totalAmount so a new
	 * mandate's amount is checked against it.
	 */
	private double total = 0.0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
			setContentView(R.layout.activity_bse_mandate);
		} else {
			setContentView(R.layout.custom_activity_bse_mandate);
		}

		getSupportActionBar().setTitle("Select OTM");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

		try {
			// selectedProducts is a JSON array string. Example: amounts "1000" and "2500.50" give
			// a total of 3500.5. A JSON error stops the summing at that product, and total keeps
			// the partial sum.
			JSONArray products = new JSONArray(getIntent().getStringExtra("selectedProducts"));

			for (int i = 0; i < products.length(); i++) {
				JSONObject jsonObject = products.getJSONObject(i);
				total = total + Double.parseDouble(jsonObject.getString("txn_amount"));
				((TextView) findViewById(R.id.total_amount)).setText("Rs " + Utility.currencyFormat(total));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The list appears only after both the token request and the mandate request have
		// succeeded.
		getAccessToken();

		findViewById(R.id.create_otm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BseMandateActivity.this, BseCreateMandateActivity.class);
				intent.putExtra("iin", getIntent().getStringExtra("iin"));
				intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
				intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
				// On success BseCreateMandateActivity opens BSEActivity and finishes itself, so
				// this screen stays beneath it.
				intent.putExtra("totalAmount", total);
				startActivity(intent);
			}
		});

		findViewById(R.id.btn_purchase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BseMandateActivity.this, BSEActivity.class);
				intent.putExtra("iin", getIntent().getStringExtra("iin"));
				intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
				intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
				intent.putExtra("mandate_id", mandateId);
				intent.putExtra("mandateType", mandateType);
				startActivity(intent);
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

	private void getAccessToken() {
		StarMFWebServiceGetPasswordRequest accessToken = new StarMFWebServiceGetPasswordRequest();
		accessToken.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/GetAccessToken";
		accessToken.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";

		accessToken.body.object.param.aMemberId = SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
		accessToken.body.object.param.cPassword = SessionUtil.getValueForKey(this, "BSE_PWD");
		accessToken.body.object.param.eUserId = SessionUtil.getValueForKey(this, "BSE_USER_ID");

		RestClient.callStarMFWebService(accessToken, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				// The map holds the direct child values of the result element. A "b:Status" of
				// "100" makes b:ResponseString the token for the mandate request; otherwise that
				// string is shown as the error.
				Map<String, String> accessTokenResponse = parseGetAccessTokenResponse(response.body(), "GetAccessTokenResult");
				// An empty map, as after a parse error, shows a generic error and closes the screen.
				if (accessTokenResponse.size() > 0) {
					String message = accessTokenResponse.get("b:Status");
					if ("100".equalsIgnoreCase(message)) {
						String bPassword = accessTokenResponse.get("b:ResponseString");
						listMandates(bPassword);
					} else {
						String error = accessTokenResponse.get("b:ResponseString");
						DialogUtil.showErrorDialog(BseMandateActivity.this, "Error", error);
					}
				} else {
					Toast.makeText(BseMandateActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
					finish();
				}
			}

			@Override
			public void onResponseError() {
				finish();
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				Toast.makeText(BseMandateActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
				finish();
			}
		}));
	}

	private void listMandates(String bPassword) {
		StarMFMandateDetailsRequest mandateDetailsRequest = new StarMFMandateDetailsRequest();
		mandateDetailsRequest.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/MandateDetails";
		mandateDetailsRequest.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";
		String iin = getIntent().getStringExtra("iin");

		// The query's end date is tomorrow, formatted day/month/year.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String endDate = sdf.format(calendar.getTime());

		// The client code sent is the iin extra, and the token from getAccessToken goes in
		// bPassword.
		mandateDetailsRequest.body.object.param.aClientCode = iin;
		mandateDetailsRequest.body.object.param.bPassword = bPassword;
		mandateDetailsRequest.body.object.param.eMemberCode = SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
		mandateDetailsRequest.body.object.param.fToDate = endDate;

		RestClient.callStarMFWebService(mandateDetailsRequest, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				// A parse error returns null; both null and an empty map show a generic error and
				// close the screen.
				Map<String, Object> mandateDetailsResponse = parseMandateDetailsResponse(response.body());
				if (mandateDetailsResponse != null && mandateDetailsResponse.size() > 0) {
					if ("100".equalsIgnoreCase((String) mandateDetailsResponse.get("b:Status"))) {
						otmDataList = (List<Map<String, String>>) mandateDetailsResponse.get("MandateDetails");

						if (otmDataList != null && otmDataList.size() > 0) {
							// The first mandate is shown by default, so mandateId and mandateType
							// are set even if the dropdown is never opened.
							displayOtm(0);
							findViewById(R.id.otm_dropdown).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showSelectionDialog();
								}
							});

							findViewById(R.id.page_container).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.no_otm).setVisibility(View.VISIBLE);
						}
						findViewById(R.id.progress_bar).setVisibility(View.GONE);
					} else {
						// no_otm is shown both for an empty list and for a status other than
						// "100".
						findViewById(R.id.no_otm).setVisibility(View.VISIBLE);
						findViewById(R.id.progress_bar).setVisibility(View.GONE);
					}
				} else {
					Toast.makeText(BseMandateActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
					finish();
				}
			}

			@Override
			public void onResponseError() {
				finish();
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				Toast.makeText(BseMandateActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
				finish();
			}
		}));
	}

	private void showSelectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

		builder.setTitle("Select OTM");

		// Ids are added in list order, so a dialog position equals the otmDataList index that
		// displayOtm reads.
		for (Map<String, String> data : otmDataList) {
			String keyValue = data.get("b:MandateId");
			arrayAdapter.add(keyValue);
		}

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				displayOtm(which);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void displayOtm(int which) {
		Map<String, String> mandateData = otmDataList.get(which);
		((TextView) findViewById(R.id.umrn_num)).setText(mandateData.get("b:MandateId"));
		((TextView) findViewById(R.id.otm_trx_limit)).setText(Utility.currencyFormat(Double.parseDouble(mandateData.get("b:Amount"))));
		((TextView) findViewById(R.id.bankName)).setText(mandateData.get("b:BankName"));
		((TextView) findViewById(R.id.ac_num)).setText(mandateData.get("b:BankAccNo"));
		mandateId = mandateData.get("b:MandateId");
		mandateType = mandateData.get("b:MandateType");
		// Example: "XSIP" becomes "X" and "ISIP" becomes "I"; any other value, including a missing
		// one, becomes "E".
		if ("ISIP".equalsIgnoreCase(mandateType)) {
			mandateType = "I";
		} else if ("XSIP".equalsIgnoreCase(mandateType)) {
			mandateType = "X";
		} else {
			mandateType = "E";
		}

	}

	/*GET Access Token*/

	private Map<String, String> parseGetAccessTokenResponse(String responseXML, String responseTagName) {
		Map<String, String> dataMap = new HashMap<>();
		XmlPullParser parser = Xml.newPullParser();
		try {
			// With namespace processing off, getName returns prefixed names such as "b:Status",
			// which is why callers use those keys.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(responseXML));
			boolean isFlag = false;
			// isFlag toggles on every event carrying the result tag name, start and end. Example:
			// <GetAccessTokenResult><b:Status>100</b:Status></GetAccessTokenResult> yields
			// b:Status mapped to "100".
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				// Collect tag/text pairs only while inside the result element
				if (isFlag) {
					if (parser.getEventType() != XmlPullParser.END_TAG) {
						// The next event gives the element's text. A null text, such as a nested
						// start tag, skips storing; otherwise the second next consumes the
						// element's end tag.
						parser.next();
						String key = name;
						String value = parser.getText();
						if (value == null) {
							continue;
						}
						dataMap.put(key, value);
						parser.next();
					}

				}
				// This runs after collection, so the result start tag itself is never stored, and
				// its end tag turns the flag off.
				if (responseTagName.equals(name)) {
					isFlag = !isFlag;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			dataMap.clear();
		} catch (IOException e) {
			e.printStackTrace();
			dataMap.clear();
		}
		// Parse errors are printed and clear the map, so an empty map is returned.
		return dataMap;
	}

	protected Map<String, Object> parseMandateDetailsResponse(String responseXML) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(responseXML));
			// nextTag moves to the root start tag before reading.
			parser.nextTag();
			return readMandateDetailsResponse(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private Map<String, Object> readMandateDetailsResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
		Map<String, Object> mandateDetailsResponse = new HashMap<>();
		String tagName;
		// Only for the first b:MandateDetails entry, one extra event is consumed before its
		// children are read.
		boolean firstChild = true;
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			tagName = parser.getName();
			// Status and message are stored as the text after their start tag, then their end tag
			// is skipped.
			if ("b:Status".equalsIgnoreCase(tagName) || "b:Message".equalsIgnoreCase(tagName)) {
				parser.next();
				mandateDetailsResponse.put(tagName, parser.getText());
				parser.next();
			} else if ("b:MandateDetails".equals(tagName) && parser.getEventType() == XmlPullParser.START_TAG && !parser.isEmptyElementTag()) {
				if (firstChild) {
					firstChild = false;
					parser.next();
				}
				// Read the child tags of one mandate entry
				Map<String, String> mandateDetailsMap = new HashMap<>();
				// Each pass takes a child's name, then its text, and the next after storing
				// consumes that child's end tag, so the loop stops at the entry's own end tag;
				// null text is skipped.
				while (parser.next() != XmlPullParser.END_TAG) {
					String name = parser.getName();
					parser.next();
					String value = parser.getText();
					if (value == null) {
						continue;
					}
					mandateDetailsMap.put(name, value);
					parser.next();
				}

				// Entries build up under "MandateDetails" in document order, and the list is
				// created with the first entry.
				List<Map<String, String>> dataList = new ArrayList<>();
				if (mandateDetailsResponse.containsKey("MandateDetails")) {
					dataList = (List<Map<String, String>>) mandateDetailsResponse.get("MandateDetails");
				}
				dataList.add(mandateDetailsMap);
				mandateDetailsResponse.put("MandateDetails", dataList);

			}
		}
		// The map holds at most "b:Status", "b:Message" and "MandateDetails", and callers cast the
		// last to the list type.
		return mandateDetailsResponse;
	}

}
