/*
 * Shows a portfolio summary: a header of totals and consolidated XIRR, then one row per asset type
 * with its summed current value and its own XIRR. onCreate starts two independent requests. The
 * "portfolio" response fills assetList and the "pandl" response accumulates the header totals, and
 * each then notifies the adapter. The two may arrive in either order, so the header shows zeros
 * until setData runs. XIRR is fetched lazily as each row binds, then cached in assetXirrMap and
 * redrawn. Every request sends session credentials and is scoped either to one investor or to a
 * group, depending on individualPortfolioView.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.fenvora.finnsys.model.AssetBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AssetAllocationActivity extends AppCompatActivity {

	private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;
	private List<AssetBean> assetList;
	private AssetAdapter adapter;
	private RecyclerView mRecyclerView;
	/**
	 * When true, every request is scoped by "invid" with currentInvestorId; otherwise it is scoped
	 * by the session's "groupId" sent as "group_id".
	 */
	private boolean individualPortfolioView;
	private long currentInvestorId;
	/**
	 * XIRR cache keyed by asset type name, or by "cons_xirr" for the header's consolidated figure.
	 * Once a key is present, binding that row paints from the cache instead of requesting again.
	 */
	private Map<String,String> assetXirrMap;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same two Config flags also choose between the common and custom row layouts in
		// AssetAdapter.
		if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
			setContentView(R.layout.activity_asset_allocation);
		}
		else {
			setContentView(R.layout.custom_activity_asset_allocation);
		}
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("Portfolio Summary");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(AssetAllocationActivity.this, R.drawable
				.ic_back_arrow_white));

		tvGroupHeadName = (TextView) findViewById(R.id.tvGroupHeadName);
		tvGroupHeadEmail = (TextView) findViewById(R.id.tvGroupHeadEmail);
		tvAdvisor = (TextView) findViewById(R.id.tvAdvisor);

		Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

		// Both values come from the session as strings. If the stored investor id is not a valid
		// long, Long.parseLong throws NumberFormatException and onCreate does not complete.
		individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(this, "individualPortfolioView"));
		currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(this, "currentInvestorId"));
		mRecyclerView = (RecyclerView) findViewById(R.id.asset_recycler);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		assetList = new ArrayList<>();
		assetXirrMap = new HashMap<>();
		// The adapter is attached while assetList is empty. getItemCount adds one for the header,
		// so the header row exists before any data arrives.
		adapter = new AssetAdapter();
		mRecyclerView.setAdapter(adapter);
		// The two requests are independent and their callbacks can run in either order. Each
		// callback only touches its own state before notifying the adapter.
		loadDashboard();
		getProfitAndLossDetails();
		findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AssetAllocationActivity.this, MyInvestmentsActivity.class);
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
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A response code of 0 hides the progress bar and shows the empty-investments view. Code 1
	 * hands the first element of "results" to showAssets. Any other code leaves the progress bar
	 * showing. When offline, a dialog is shown instead of a toast.
	 */
	private void loadDashboard() {
		if (NetworkUtil.isConnectedToInternet(this)) {
			Map<String, Object> params = new HashMap<>();
			if (SessionUtil.hasKey(this, "username")) {
				params.put("log", SessionUtil.getValueForKey(this, "username"));
			}
			if (SessionUtil.hasKey(this, "password")) {
				params.put("pwd", SessionUtil.getValueForKey(this, "password"));
			}
			params.put("svc", "portfolio");
			params.put("tojson", "1");
			params.put("rep", "f");
			params.put("retperc", 0);
			if (individualPortfolioView) {
				params.put("invid", currentInvestorId);
			}
			else {
				params.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
			}
			RestClient.callService(this, 120, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					if (response.body() != null) {
						try {
							JSONObject jsonObject = new JSONObject(response.body().toString());
							if (jsonObject.getInt("code") == 0) {
								findViewById(R.id.progress_bar).setVisibility(View.GONE);
								findViewById(R.id.no_investments_container).setVisibility(View.VISIBLE);
							}
							else if (jsonObject.getInt("code") == 1) {
								JSONArray jResults = jsonObject.getJSONArray("results");
								// Only index 0 of "results" is read; further elements are ignored.
								JSONObject result = jResults.getJSONObject(0);
								showAssets(result);
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
							findViewById(R.id.progress_bar).setVisibility(View.GONE);
							Toast.makeText(AssetAllocationActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
						}
					}
				}

				@Override
				public void onResponseError() {

				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					Toast.makeText(AssetAllocationActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
				}
			}));
		}
		else {
			DialogUtil.showNoInternetConnectionDialog(this);
		}
	}

	/**
	 * Sums "cval" per "assettype" across every "subdata" entry of every "data" element. Commas are
	 * stripped before parsing. For example, Equity entries "1,200.50" and "300" give Equity =
	 * 1500.5. A JSONException hides the progress bar and shows a generic error instead of the
	 * list.
	 */
	private void showAssets(JSONObject result) {
		try {
			Map<String, Double> assetMap = new HashMap<>();
			JSONArray assetArray = result.getJSONArray("data");
			for (int i = 0; i < assetArray.length(); i++) {
				JSONObject object = assetArray.getJSONObject(i);
				JSONArray subArray = object.getJSONArray("subdata");
				for (int j = 0; j < subArray.length(); j++) {
					JSONObject subData = subArray.getJSONObject(j);
					double currentValue = Double.parseDouble(subData.getString("cval").replace(",", ""));
					String assetType = subData.getString("assettype");
					double cost = 0.0;
					// The first value seen for a type starts from 0.0; later ones are added to the
					// running total.
					if (assetMap.containsKey(assetType)) {
						cost = assetMap.get(assetType);
					}
					assetMap.put(assetType, cost + currentValue);
				}
			}
			// A new list replaces the field. The adapter reads assetList on every call, so it
			// picks up the new reference when notified.
			assetList = new ArrayList<>();
			Set<Map.Entry<String, Double>> entrySet = assetMap.entrySet();
			for (Map.Entry<String, Double> entry : entrySet) {
				AssetBean assetBean = new AssetBean(entry.getKey(), entry.getValue());
				assetList.add(assetBean);
			}
			// The order comes from AssetBean's own compareTo.
			Collections.sort(assetList);
			adapter.notifyDataSetChanged();
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
			findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
			findViewById(R.id.asset_recycler).setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.VISIBLE);
		}
		catch (JSONException e) {
			e.printStackTrace();
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
			Toast.makeText(AssetAllocationActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The header passes a null assetName, and every row passes its asset type. On a cache hit, the
	 * raw name (possibly null) goes to displayXirrForAssetType, which treats null as the header.
	 * On a miss, an "xirr" request is built with the same credential and scope rules as the other
	 * requests.
	 */
	private void displayXirr(String assetName, RecyclerView.ViewHolder holder, int position) {
		// The header row (null asset name) uses the consolidated XIRR
		String assetKey =assetName!=null?assetName:"cons_xirr";
		if (assetXirrMap.containsKey(assetKey)) {
			displayXirrForAssetType(assetName,holder);
		}
		else {
			Map<String, Object> map = new HashMap<>();
			if (SessionUtil.hasKey(this, "username")) {
				map.put("log", SessionUtil.getValueForKey(this, "username"));
			}
			if (SessionUtil.hasKey(this, "password")) {
				map.put("pwd", SessionUtil.getValueForKey(this, "password"));
			}
			map.put("svc", "xirr");
			map.put("constyp", "1");
			if (individualPortfolioView) {
				map.put("invid", currentInvestorId);
			} else {
				map.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
			}
			// Only asset rows send "asset_type". fetchXirr uses its absence to store the result
			// under "cons_xirr".
			if(assetName!=null)
			map.put("asset_type", assetName);
			Map<String, Object> params = new HashMap<>(map);
			fetchXirr(params, position);
		}
	}

	/**
	 * On code 1, the returned "xirr" string is cached and the adapter position is rebound, which
	 * then hits the cache in displayXirr. Any other code, a failure, or no connection caches
	 * nothing, so the next bind of that row requests again.
	 */
	private void fetchXirr(final Map<String, Object> params, final int position) {
		if (NetworkUtil.isConnectedToInternet(this)) {
			RestClient.callService(this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					if (response.body() != null) {
						try {
							JSONObject jsonObject = new JSONObject(response.body().toString());
							if (jsonObject.getInt("code") == 1) {
								// Recomputes the cache key from the request parameters, so it
								// matches the key displayXirr checked.
								String assetName =params.containsKey("asset_type")?params.get("asset_type").toString():"cons_xirr";
								assetXirrMap.put(assetName, jsonObject.getString("xirr"));
								adapter.notifyItemChanged(position);
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onResponseError() {

				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {

				}
			}));
		}
	}

	/**
	 * Position 0 is the header, and positions 1..n map to assetList[position - 1]. For example,
	 * three asset types give four items, and position 3 shows assetList.get(2).
	 */
	private class AssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * HEADER_VIEW is also compared against the position in getItemViewType, so its value 0
		 * must match the header's position.
		 */
		private static final int HEADER_VIEW = 0, ITEM_VIEW = 1;

		@Override
		public int getItemCount() {
			return assetList.size() + 1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == HEADER_VIEW) {
				View itemView;
				if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
					itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_asset_list, parent,
							false);
				}
				else {
					itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_header_asset_list,
							parent,
							false);
				}
				return new HeaderViewHolder(itemView);
			}
			else {
				View itemView;
				if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
					itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset, parent, false);
				}
				else {
					itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_asset, parent,
							false);
				}
				return new AssetViewHolder(itemView);
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof AssetViewHolder) {
				AssetViewHolder assetViewHolder = (AssetViewHolder) holder;
				// Subtracts one to skip the header row.
				AssetBean assetBean = assetList.get(position - 1);
				assetViewHolder.assetName.setText(assetBean.getAssetName());
				assetViewHolder.assetValue.setText("\u20b9" + Utility.currencyFormat(assetBean
						.getValue()));

				// Runs on every bind, including rebinds after recycling. The cache stops repeated
				// network calls once a value has been stored.
				displayXirr(assetBean.getAssetName(),assetViewHolder,position);

			}
			else {
				HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
				// These totals stay at 0.0 until the "pandl" response arrives; setData then
				// refreshes the whole list.
				headerViewHolder.tvCurrentValue.setText("\u20b9" + Utility.currencyFormat
						(currentValue));
				headerViewHolder.tvCost.setText("\u20b9" + Utility.currencyFormat(purchaseCost));
				headerViewHolder.tvBonus.setText("\u20b9" + Utility.currencyFormat(divReinv));
				headerViewHolder.tvDividend.setText("\u20b9" + Utility.currencyFormat(divPaid));

				// A total of exactly zero is shown as a gain.
				if (pandl >= 0) {
					headerViewHolder.imgProfitLoss.setImageResource(R.drawable.ic_profit);
					headerViewHolder.tvProfitLoss.setText("Net Gain in the Porfolio");
					headerViewHolder.tvProfitLossAmount.setTextColor(ContextCompat.getColor(AssetAllocationActivity.this, R
							.color.color_23BC26));
				}
				else {
					headerViewHolder.imgProfitLoss.setImageResource(R.drawable.ic_loss_new);
					headerViewHolder.tvProfitLoss.setText("Net Loss in the Porfolio");
					headerViewHolder.tvProfitLossAmount.setTextColor(ContextCompat.getColor(AssetAllocationActivity
							.this, R
							.color.app_red));
				}

				headerViewHolder.tvProfitLossAmount.setText("\u20b9" + Utility.currencyFormat
						(pandl));

				// Passing null selects the consolidated "cons_xirr" value for the header.
				displayXirr(null,headerViewHolder,position);
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (position == HEADER_VIEW) {
				return HEADER_VIEW;
			}
			else {
				return ITEM_VIEW;
			}
		}

		public class AssetViewHolder extends RecyclerView.ViewHolder {

			protected TextView assetName, assetValue, xirr;
			protected ProgressBar xirrProgress;

			public AssetViewHolder(View itemView) {
				super(itemView);
				assetName = (TextView) itemView.findViewById(R.id.asset_name);
				assetValue = (TextView) itemView.findViewById(R.id.asset_value);
				xirr = (TextView) itemView.findViewById(R.id.xirr);
				xirrProgress = (ProgressBar) itemView.findViewById(R.id.xirr_progress);
			}
		}

		public class HeaderViewHolder extends RecyclerView.ViewHolder {
			private TextView tvCurrentValue, tvXIRR, tvCost, tvBonus, tvDividend, tvProfitLoss, tvProfitLossAmount;
			private ImageView imgProfitLoss;

			public HeaderViewHolder(View itemView) {
				super(itemView);
				tvCurrentValue = (TextView) itemView.findViewById(R.id.tvCurrentValue);
				tvXIRR = (TextView) itemView.findViewById(R.id.tvXIRR);
				tvCost = (TextView) itemView.findViewById(R.id.tvCost);
				tvBonus = (TextView) itemView.findViewById(R.id.tvBonus);
				tvDividend = (TextView) itemView.findViewById(R.id.tvDividend);
				tvProfitLoss = (TextView) itemView.findViewById(R.id.tvProfitLoss);
				tvProfitLossAmount = (TextView) itemView.findViewById(R.id.tvProfitLossAmount);
				imgProfitLoss = (ImageView) itemView.findViewById(R.id.imgProfitLoss);
			}
		}
	}

	/**
	 * Header totals start at 0.0 and setData only ever adds to them. A second call would add on
	 * top of the earlier sums.
	 */
	private double purchaseCost = 0.0;
	private double divReinv = 0.0;
	private double divPaid = 0.0;
	private double pandl = 0.0;
	private double currentValue = 0.0;

	/**
	 * Requests "pandl" totals for the same scope as the portfolio request. Only code 1 reaches
	 * setData, and other codes leave the header at zeros. When offline, a short toast is shown
	 * rather than the no-connection dialog used by loadDashboard.
	 */
	private void getProfitAndLossDetails() {

		if (NetworkUtil.isConnectedToInternet(this)) {
			final Map<String, Object> params = new HashMap<>();
			if (SessionUtil.hasKey(this, "username")) {
				params.put("log", SessionUtil.getValueForKey(this, "username"));
			}

			if (SessionUtil.hasKey(this, "password")) {
				params.put("pwd", SessionUtil.getValueForKey(this, "password"));
			}
			params.put("svc", "pandl");
			params.put("tojson", 1);
			params.put("retperc", 0);

			if (individualPortfolioView) {
				params.put("invid", currentInvestorId);
			} else {
				params.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
			}

			RestClient.callService(this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					if (response.body() != null) {
						try {
							JSONObject jsonObject = new JSONObject(response.body().toString());
							if (jsonObject.getInt("code") == 1) {
								setData(jsonObject);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}

				@Override
				public void onResponseError() {


				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					Toast.makeText(AssetAllocationActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
				}
			}));
		} else {
			Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();

		}


	}

	/**
	 * Adds each "results" entry's five comma-stripped figures into the running fields. For
	 * example, entries with "pl" of "1,000" and "-250" give pandl = 750, so the header shows a
	 * gain. A parse error partway leaves the earlier entries already added and skips the adapter
	 * refresh.
	 */
	private void setData(JSONObject jsonObject) {
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("results");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				double myCurrentValue = Double.parseDouble(object.getString("currval").replaceAll(",", ""));
				currentValue += myCurrentValue;
				purchaseCost += Double.parseDouble(object.getString("purcost").replaceAll(",", ""));
				divReinv += Double.parseDouble(object.getString("divreinv").replaceAll(",", ""));
				divPaid += Double.parseDouble(object.getString("divpaid").replaceAll(",", ""));
				pandl += Double.parseDouble(object.getString("pl").replaceAll(",", ""));
			}
			// Rebinds the header so it shows the new totals; asset rows are rebound too.
			adapter.notifyDataSetChanged();
		}
		catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-null, cached name is treated as an asset row: its XIRR text is shown with " pa" and
	 * its progress spinner is hidden. Otherwise the holder is treated as the header and shows
	 * "cons_xirr" with " P.A". An empty cached string shows "-" in both cases.
	 */
	private void displayXirrForAssetType(String assetName, RecyclerView.ViewHolder viewHolder) {
		if(assetName!=null && assetXirrMap.containsKey(assetName)) {
			AssetAdapter.AssetViewHolder assetViewHolder=(AssetAdapter.AssetViewHolder)viewHolder;
			String xirr = assetXirrMap.get(assetName);
			if (!TextUtils.isEmpty(xirr)) {
				assetViewHolder.xirr.setText("XIRR : " + xirr + " pa");
			} else {
				assetViewHolder.xirr.setText("XIRR : " + "-");
			}
			assetViewHolder.xirr.setVisibility(View.VISIBLE);
			assetViewHolder.xirrProgress.setVisibility(View.GONE);
		}
		else if(assetXirrMap.containsKey("cons_xirr")){
			AssetAdapter.HeaderViewHolder assetViewHolder=(AssetAdapter.HeaderViewHolder)viewHolder;
			String xirr = assetXirrMap.get("cons_xirr");
			if (!TextUtils.isEmpty(xirr)) {
				assetViewHolder.tvXIRR.setText("XIRR : " + xirr + " P.A");
			} else {
				assetViewHolder.tvXIRR.setText("XIRR : " + "-");
			}
			assetViewHolder.tvXIRR.setVisibility(View.VISIBLE);
		}




	}
}
