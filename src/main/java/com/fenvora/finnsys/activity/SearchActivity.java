/*
 * Lets the user narrow a scheme search by fund house, asset type, fund sub category and product
 * type, then opens SearchResultsActivity with the chosen ids as intent extras. onCreate picks the
 * layout, wires the proceed button, applies NFO mode from the launching intent and calls
 * getMasters. getMasters loads three master lists in parallel, filters them off the main thread
 * into the shared JSONArray fields, and then calls setupDropDown on the main thread. setupDropDown
 * attaches the dropdown handlers, applies any prefill from the intent and reveals the page. Each
 * dialog handler writes its choice into the selected fields, which the proceed handler reads.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.fragment.ListDialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

  /**
   * A value of -1 means nothing is chosen. The proceed handler adds an extra only for ids that
   * differ from -1, and outside NFO mode it refuses to continue while selectedAmcId is still -1.
   */
  private int selectedAssetId = -1, selectedSubAssetTypeId = -1, selectedAmcId = -1;
  /**
   * Written by getMasters on an io thread and read on the main thread afterwards; they stay null
   * unless all three responses report code 0. currentSubAssetTypeArray holds only the rows shown
   * in the latest sub category dialog, so a dialog index maps back to its row.
   */
  private JSONArray assetTypeArray, subAssetTypeArray, currentSubAssetTypeArray, amcArray;
  /**
   * Holds "G" or "D" from the product dialog, or null until one is picked; it is sent only when
   * not null.
   */
  private String selectedProductType;
  /**
   * Their backgrounds are cast to GradientDrawable so the stroke can turn green once a choice is
   * made, so the layout must give them that kind of background.
   */
  private ImageView imgAMC, imgAsset, imgFund, imgProduct;
  /**
   * Set only from the launching intent; when true, the AMC, sub category and product dropdowns are
   * hidden and proceed sends only the NFO flag and the asset type.
   */
  private boolean isInvestingInNFO = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both flags select the shared layout; any other configuration uses the custom one, which must
    // define the same view ids that this class looks up.
    if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
      setContentView(R.layout.activity_search);
    } else {
      setContentView(R.layout.custom_activity_search);
    }
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setTitle("Find Scheme");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(SearchActivity.this, R.drawable.ic_back_arrow_white));

    imgAMC = findViewById(R.id.imgAMC);
    imgAsset = findViewById(R.id.imgAsset);
    imgFund = findViewById(R.id.imgFund);
    imgProduct = findViewById(R.id.imgProduct);

    // Example outside NFO mode: AMC 5, asset 2, no sub category and Growth give the extras
    // amcId=5, assetTypeId=2 and productType="G", with no subAssetId.
    findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isInvestingInNFO) {
          Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
          intent.putExtra("invest_in_nfo", true);
          if (selectedAssetId != -1) {
            intent.putExtra("assetTypeId", selectedAssetId);
          }
          startActivity(intent);
        } else if (selectedAmcId == -1) {
          Toast.makeText(SearchActivity.this, "Please select an AMC/ Fund House", Toast.LENGTH_SHORT).show();
        } else {
          Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
          intent.putExtra("amcId", selectedAmcId);
          if (selectedAssetId != -1) {
            intent.putExtra("assetTypeId", selectedAssetId);
          }
          if (selectedSubAssetTypeId != -1) {
            intent.putExtra("subAssetId", selectedSubAssetTypeId);
          }
          if (selectedProductType != null) {
            intent.putExtra("productType", selectedProductType);
          }
          startActivity(intent);
        }
      }
    });

    // The extra must be both present and true; when it is present but false, all four dropdowns
    // stay in use.
    if (getIntent() != null && getIntent().hasExtra("invest_in_nfo")) {
      if (getIntent().getBooleanExtra("invest_in_nfo", false)) {
        findViewById(R.id.amc_dropdown).setVisibility(View.GONE);
        findViewById(R.id.fund_sub_category_dropdown).setVisibility(View.GONE);
        findViewById(R.id.product_type_dropdown).setVisibility(View.GONE);
        isInvestingInNFO = true;
      }
    }
    getMasters();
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
   * Without a connection, only a toast is shown, with no retry and no finish, so the dropdowns
   * never receive their handlers.
   */
  private void getMasters() {
    if (NetworkUtil.isConnectedToInternet(this)) {
      List<Observable<String>> observableList = new ArrayList<>();
      // master types: 1 = AMC, 2 = asset type, 3 = sub asset type
      observableList.add(RestClient.getMasters(1));
      observableList.add(RestClient.getMasters(2));
      observableList.add(RestClient.getMasters(3));
      Observable
          .zip(observableList, new Function<Object[], Object>() {
            @Override
            public Object apply(Object[] responses) throws Exception {
              JSONObject amcJson = new JSONObject((String) responses[0]);
              JSONObject assetJson = new JSONObject((String) responses[1]);
              JSONObject subAssetJson = new JSONObject((String) responses[2]);
              // When any code is non-zero, none of the arrays is assigned, so they stay null and
              // the subscriber closes the screen.
              if (amcJson.getInt("code") == 0 && assetJson.getInt("code") == 0 && subAssetJson.getInt("code") == 0) {
                // Asset types with these exact names are left out of the asset dialog; every other
                // name is kept.
                Set<String> assetsToIgnore = new HashSet<>();
                assetsToIgnore.add("Currency");
                assetsToIgnore.add("Others - Commodities");
                assetsToIgnore.add("Precious Metal");
                assetTypeArray = new JSONArray();
                for (int i = 0; i < assetJson.getJSONArray("result").length(); i++) {
                  JSONObject assetJsonObject = assetJson.getJSONArray("result").getJSONObject(i);
                  if (!assetsToIgnore.contains(assetJsonObject.getString("ASSET_TYPE_NAME"))) {
                    assetTypeArray.put(assetJsonObject);
                  }
                }
                amcArray = new JSONArray();
                for (int i = 0; i < amcJson.getJSONArray("result").length(); i++) {
                  JSONObject amcJsonObject = amcJson.getJSONArray("result").getJSONObject(i);
                  // The comparison ignores case, so an AMC named "bse / nse" is dropped as well.
                  if (!"BSE / NSE".equalsIgnoreCase(amcJsonObject.getString("AMC_NAME"))) {
                    amcArray.put(amcJsonObject);
                  }
                }
                // Sub asset types are kept whole here and filtered by the chosen asset each time
                // the sub category dialog opens.
                subAssetTypeArray = subAssetJson.getJSONArray("result");
              }
              // The returned object carries no data; the subscriber reads the fields instead.
              return new Object();
            }
          })
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object response) throws Exception {
              // Reached when a response code was non-zero: the arrays were never filled, so the
              // screen shows an error and closes.
              if (amcArray == null || assetTypeArray == null || subAssetTypeArray == null) {
                Toast.makeText(SearchActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                finish();
              } else {
                setupDropDown();
              }
            }
          }, new Consumer<Throwable>() {
            // Also catches JSON errors thrown inside the zip function, such as a missing "code"
            // key or a body that is not JSON.
            @Override
            public void accept(Throwable throwable) throws Exception {
              throwable.printStackTrace();
              Toast.makeText(SearchActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
              finish();
            }
          });
    } else {
      Toast.makeText(SearchActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
    }
  }

  private void setupDropDown() {
    findViewById(R.id.asset_dropdown).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showAssetSelectionDialog();
      }
    });

    // The sub category list is filtered by asset, so it cannot open until an asset is chosen.
    findViewById(R.id.fund_sub_category_dropdown).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (selectedAssetId != -1) {
          showSubAssetCategorySelectionDialog();
        } else {
          Toast.makeText(SearchActivity.this, "Please select an Asset Type.", Toast.LENGTH_LONG).show();
        }
      }
    });

    findViewById(R.id.product_type_dropdown).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showProductTypeSelectionDialog();
      }
    });

    findViewById(R.id.amc_dropdown).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showAmcSelectionDialog();
      }
    });
    // Prefill runs before the page is shown, so locked fields are hidden before the user can see
    // them.
    prefillIfNeeded();
    findViewById(R.id.page_container).setVisibility(View.VISIBLE);
    findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
    findViewById(R.id.progress_bar).setVisibility(View.GONE);
  }

  /**
   * Matches the "assetId" extra against ASSET_TYPE_ID; on a match it selects that asset and hides
   * its dropdown and caret so it cannot be changed. The "subCategoryId" extra is checked only when
   * "assetId" is present, and it is matched against every sub asset row rather than only those of
   * the chosen asset. An id with no match leaves its selection at -1.
   */
  private void prefillIfNeeded() {
    if (getIntent().hasExtra("assetId")) {
      int assetId = getIntent().getIntExtra("assetId", 0);
      try {
        for (int i = 0; i < assetTypeArray.length(); i++) {
          if (assetId == assetTypeArray.getJSONObject(i).getInt("ASSET_TYPE_ID")) {
            selectedAssetId = assetId;
            ((TextView) findViewById(R.id.asset)).setText(assetTypeArray.getJSONObject(i).getString("ASSET_TYPE_NAME"));
            findViewById(R.id.asset_dropdown).setVisibility(View.GONE);
            findViewById(R.id.asset_caret).setVisibility(View.GONE);
            break;
          }
        }

        if (getIntent().hasExtra("subCategoryId")) {
          int subAssetId = getIntent().getIntExtra("subCategoryId", 0);

          for (int i = 0; i < subAssetTypeArray.length(); i++) {
            if (subAssetId == subAssetTypeArray.getJSONObject(i).getInt("SUB_ASSET_ID")) {
              selectedSubAssetTypeId = subAssetId;
              ((TextView) findViewById(R.id.fund_sub_category)).setText(subAssetTypeArray.getJSONObject(i).getString("SUB_ASSET_NAME"));
              findViewById(R.id.fund_sub_category_dropdown).setVisibility(View.GONE);
              findViewById(R.id.fund_sub_category_caret).setVisibility(View.GONE);
              break;
            }
          }
        }
      } catch (JSONException exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Names are added in the same order as assetTypeArray, so the dialog's selected index is used
   * directly as an index into that array.
   */
  private void showAssetSelectionDialog() {
    ArrayList<String> assetList = new ArrayList<String>();
    for (int i = 0; i < assetTypeArray.length(); i++) {
      try {
        assetList.add(assetTypeArray.getJSONObject(i).getString("ASSET_TYPE_NAME"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    ListDialogFragment listDialogFragment = ListDialogFragment.newInstance("Asset Classification",
        "Please select Asset Classification", assetList);
    listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
      @Override
      public void onItemSelected(int which) {
        try {
          // Only a change of asset resets the sub category, because its choices belong to the
          // previous asset. Example: going from asset 2 to asset 3 clears the sub category and its
          // tick, while choosing asset 2 again leaves everything as it is.
          if (selectedAssetId != assetTypeArray.getJSONObject(which).getInt("ASSET_TYPE_ID")) {
            selectedAssetId = assetTypeArray.getJSONObject(which).getInt("ASSET_TYPE_ID");
            ((TextView) findViewById(R.id.asset)).setText(assetTypeArray.getJSONObject(which).getString("ASSET_TYPE_NAME"));
            selectedSubAssetTypeId = -1;
            ((TextView) findViewById(R.id.fund_sub_category)).setText("");
            ((TextView) findViewById(R.id.fund_sub_category)).setHint("Select Fund Sub Category (Optional)");
            ((GradientDrawable) imgAsset.getBackground()).setStroke(2, ContextCompat.getColor(SearchActivity.this, R.color.color_23BC26));
            findViewById(R.id.imgTickAsset).setVisibility(View.VISIBLE);
            findViewById(R.id.imgTickFund).setVisibility(View.GONE);
            ((GradientDrawable) imgFund.getBackground()).setStroke(2, ContextCompat.getColor(SearchActivity.this, R.color.color_999));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
    listDialogFragment.show(getFragmentManager(), "ListDialog");
  }

  /**
   * Keeps only rows whose ASSET_TYPE_ID equals selectedAssetId, excluding "Stocks / Shares"
   * regardless of case. Each kept row goes into subAssetList and currentSubAssetTypeArray
   * together, so the selected index points to the same row in both.
   */
  private void showSubAssetCategorySelectionDialog() {
    // Rebuilt on every opening, so the selection handler always reads the rows for the current
    // asset.
    currentSubAssetTypeArray = new JSONArray();
    ArrayList<String> subAssetList = new ArrayList<String>();
    for (int i = 0; i < subAssetTypeArray.length(); i++) {
      try {
        JSONObject subAssetObject = subAssetTypeArray.getJSONObject(i);
        if (subAssetObject.getInt("ASSET_TYPE_ID") == selectedAssetId
            && !"Stocks / Shares".equalsIgnoreCase(subAssetObject.getString("SUB_ASSET_NAME"))) {
          subAssetList.add(subAssetObject.getString("SUB_ASSET_NAME"));
          currentSubAssetTypeArray.put(subAssetTypeArray.get(i));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    ListDialogFragment listDialogFragment = ListDialogFragment.newInstance("Fund Sub Category",
        "Please select Fund Sub Category", subAssetList);
    listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
      @Override
      public void onItemSelected(int which) {
        try {
          selectedSubAssetTypeId = currentSubAssetTypeArray.getJSONObject(which).getInt("SUB_ASSET_ID");
          ((TextView) findViewById(R.id.fund_sub_category)).setText(currentSubAssetTypeArray.getJSONObject(which).getString("SUB_ASSET_NAME"));
          ((GradientDrawable) imgFund.getBackground()).setStroke(2, ContextCompat.getColor(SearchActivity.this, R.color.color_23BC26));
          findViewById(R.id.imgTickFund).setVisibility(View.VISIBLE);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
    listDialogFragment.show(getFragmentManager(), "ListDialog");
  }

  /**
   * Index 0 (Growth) maps to "G", and any other index maps to "D".
   */
  private void showProductTypeSelectionDialog() {
    final ArrayList<String> productList = new ArrayList<>();
    productList.add("Growth");
    productList.add("Dividend");
    ListDialogFragment listDialogFragment = ListDialogFragment.newInstance("Product Type",
        "Please select Product Type", productList);
    listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
      @Override
      public void onItemSelected(int which) {
        if (which == 0) {
          selectedProductType = "G";
        } else {
          selectedProductType = "D";
        }
        ((TextView) findViewById(R.id.product_type)).setText(productList.get(which));
        ((GradientDrawable) imgProduct.getBackground()).setStroke(2, ContextCompat.getColor(SearchActivity.this, R.color.color_23BC26));
        findViewById(R.id.imgTickProduct).setVisibility(View.VISIBLE);
      }
    });
    listDialogFragment.show(getFragmentManager(), "ListDialog");
  }

  /**
   * Choosing an AMC does not clear any other selection, and choosing the same AMC again simply
   * writes the same values back.
   */
  private void showAmcSelectionDialog() {
    ArrayList<String> amcList = new ArrayList<String>();
    for (int i = 0; i < amcArray.length(); i++) {
      try {
        amcList.add(amcArray.getJSONObject(i).getString("AMC_NAME"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    ListDialogFragment amcDialogFragment = ListDialogFragment.newInstance("AMC/Fund House", "Please select AMC/Fund House", amcList);
    amcDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
      @Override
      public void onItemSelected(int which) {
        try {
          ((GradientDrawable) imgAMC.getBackground()).setStroke(2, ContextCompat.getColor(SearchActivity.this, R.color.color_23BC26));
          findViewById(R.id.imgTickAMC).setVisibility(View.VISIBLE);
          selectedAmcId = amcArray.getJSONObject(which).getInt("AMC_ID");
          ((TextView) findViewById(R.id.amc)).setText(amcArray.getJSONObject(which).getString("AMC_NAME"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
    amcDialogFragment.show(getFragmentManager(), "ListDialog");
  }

}
