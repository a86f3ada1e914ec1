/*
 * Displays one content post, parsed from the "current_article" JSON extra, as HTML in a WebView.
 * Below it runs a list of other posts from the optional "all_articles" extra that share its
 * category. init parses the extras and wires the proceed button and the list, then populateData
 * fills the title, the page and the related list. Tapping a related post makes it current and runs
 * populateData again inside the same activity. The proceed button decides by what the current post
 * carries: a scheme id fetches scheme details and opens SchemeDetailActivity, a category id opens
 * SearchResultsActivity from stored recommended funds, and otherwise SearchActivity opens.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ArticleDetailsActivity extends AppCompatActivity {

    /**
     * Every post from the extra, kept so the related list can be rebuilt whenever a different post
     * becomes current.
     */
    private JSONArray allArticles;
    /**
     * Posts from allArticles with the current post's category but a different post_id; it stays
     * null until populateData runs with a parsed article.
     */
    private JSONArray relatedArticles;
    private WebView webView;
    private RecyclerView rvRelatedArticles;
    private RelatedArticlesAdapter relatedArticlesAdapter;
    /**
     * Replaced when a related post is tapped, so the proceed button and the title follow the post
     * on screen.
     */
    private JSONObject currentArticle;
    /**
     * Both ids start empty and are overwritten from the current post in populateData; an empty
     * value makes the proceed button skip that branch.
     */
    private String schemeId = "";
    private String categoryId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config flags pick the screen layout. Both layouts must provide the toolbar, webView,
        // rvRelatedArticles, rlProceed and tvRelatedArticles views, since they are looked up
        // without null checks.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_article);
        else
            setContentView(R.layout.custom_activity_calculator);


        Toolbar pToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(pToolbar);
        // This title is a placeholder until populateData sets one from the post type.
        setTitle("Article");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow acts as back, returning to whichever screen opened this one.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {

        rvRelatedArticles = (RecyclerView) findViewById(R.id.rvRelatedArticles);

        try {
            // Malformed JSON in either extra is logged and leaves that field null. A failure in
            // the first parse also skips the second, so populateData then shows no article.
            currentArticle = new JSONObject(getIntent().getStringExtra("current_article"));
            if (getIntent().hasExtra("all_articles")) {
                allArticles = new JSONArray(getIntent().getStringExtra("all_articles"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The scheme id takes precedence over the category id, and SearchActivity is the
                // fallback when the post has neither.
                if (!TextUtils.isEmpty(schemeId)) {
                    getSchemeDetails();
                } else if (!TextUtils.isEmpty(categoryId)) {
                    showAvailableSchemes(categoryId);
                } else {
                    Intent intent = new Intent(ArticleDetailsActivity.this, SearchActivity.class);
                    startActivity(intent);
                }
            }
        });

        LinearLayoutManager layoutManagerForCategory = new LinearLayoutManager(this);
        rvRelatedArticles.setLayoutManager(layoutManagerForCategory);

        relatedArticlesAdapter = new RelatedArticlesAdapter();
        rvRelatedArticles.setAdapter(relatedArticlesAdapter);

        populateData();
    }

    private void getSchemeDetails() {

        // When offline, no request is made and only a toast is shown.
        if (NetworkUtil.isConnectedToInternet(this)) {

            Map<String, Object> params = new HashMap<>();
            params.put("sid", schemeId);
            // The request carries the scheme id and the GWNAME value stored in the session.
            params.put("gwname", SessionUtil.getValueForKey(ArticleDetailsActivity.this, "GWNAME"));

            Utility.showProgressDialog(ArticleDetailsActivity.this);
            // The body is parsed as JSON; code 0 means success, and the first row of "result"
            // supplies the extras. A null body or a non-zero code only closes the progress dialog.
            RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<String>(ArticleDetailsActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        JSONObject responseObject = null;
                        try {
                            responseObject = new JSONObject(response.body().toString());
                            if (responseObject.getInt("code") == 0) {

                                JSONArray array = responseObject.getJSONArray("result");
                                if (array.length() > 0) {

                                    JSONObject detail = array.getJSONObject(0);
                                    Intent intent = new Intent(ArticleDetailsActivity.this, SchemeDetailActivity.class);
                                    intent.putExtra("schemeName", detail.optString("SCHEME_NAME"));
                                    intent.putExtra("amcId", detail.optString("AMC_ID"));
                                    intent.putExtra("assetType", detail.optString("ASSET_TYPE"));
                                    intent.putExtra("schemeType", detail.optString("SCHEME_TYPE"));
                                    // CHANGE is passed only when it is not JSON null, because
                                    // optString would turn null into the text "null";
                                    // SchemeDetailActivity then simply gets no "change" extra.
                                    if (!detail.isNull("CHANGE")) {
                                        intent.putExtra("change", detail.optString("CHANGE"));
                                    }
                                    intent.putExtra("nav", detail.optString("NAV"));
                                    intent.putExtra("navDate", detail.optString("NAV_DATE"));
                                    intent.putExtra("riskName", detail.optString("RISK_NAME"));
                                    intent.putExtra("sid", schemeId);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ArticleDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ArticleDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // Both error paths close this screen rather than leaving the article open.
                    finish();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(ArticleDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    finish();
                }
            }));

        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(ArticleDetailsActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void showAvailableSchemes(String id) {

        // Reads the cached "recommended_funds" JSON array from the session; without that key the
        // tap does nothing.
        if (SessionUtil.hasKey(ArticleDetailsActivity.this, "recommended_funds")) {
            try {
                JSONArray recommendedFunds = new JSONArray(SessionUtil.getValueForKey(ArticleDetailsActivity.this, "recommended_funds"));
                for (int i = 0; i < recommendedFunds.length(); i++) {
                    JSONObject category = recommendedFunds.getJSONObject(i);
                    // Category ids are compared case-insensitively. On a match, the category's
                    // schemelist is sent to the results screen only if a risk_id is stored. For
                    // example, a post with catg_id "7" opens results for the schemes listed under
                    // catg_id "7".
                    if (category.optString("catg_id").equalsIgnoreCase(id)) {
                        JSONArray schemes = category.optJSONArray("schemelist");
                        if (schemes != null && !TextUtils.isEmpty(SessionUtil.getValueForKey(ArticleDetailsActivity.this, "risk_id"))) {
                            Intent intent = new Intent(this, SearchResultsActivity.class);
                            intent.putExtra("scheme_ids", schemes.toString());
                            startActivity(intent);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any parse or lookup error is logged, and the tap has no visible effect.
                ex.printStackTrace();
            }
        }
    }

    private void populateData() {

        if (currentArticle != null) {
            // Both ids fall back to "", so a post lacking them reaches the SearchActivity branch
            // of the proceed button.
            schemeId = currentArticle.optString("scheme_id", "");
            categoryId = currentArticle.optString("catg_id", "");

            // Types 1 to 4 map to titles. Any other value keeps the title already shown, which
            // after a re-population is the previous post's title.
            switch (currentArticle.optInt("post_type_id")) {
                case 1:
                    setTitle("Article");
                    break;
                case 2:
                    setTitle("News");
                    break;
                case 3:
                    setTitle("Tips");
                    break;
                case 4:
                    setTitle("Announcement");
                    break;
            }

            webView = (WebView) findViewById(R.id.webView);
            // Shown here and dismissed by the client's onPageFinished below.
            Utility.showProgressDialog(ArticleDetailsActivity.this);
            // The size is given in pixels converted from 16 dp, for example 32 at density 2.0.
            webView.getSettings().setDefaultFontSize(Utility.dp2px(this, 16));
            // The post's "html" field is loaded as inline content with an empty base URL; a
            // missing field loads an empty page.
            webView.loadDataWithBaseURL("", currentArticle.optString("html"), "text/html", "UTF-8", "");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Utility.dismissProgressDialog();
                }
            });

            // Rebuilt from scratch on each call, so a tapped post drops out of the list and the
            // previous one can appear. With posts A, B and C in one category and A current, the
            // list is B and C; tapping B makes it A and C.
            relatedArticles = new JSONArray();

            if (allArticles != null) {
                // This local shadows the field, so the comparisons below use this.currentArticle
                // for the post on screen.
                JSONObject currentArticle;
                for (int i = 0; i < allArticles.length(); i++) {
                    currentArticle = allArticles.optJSONObject(i);
                    // Posts without a catg_id never join the list, and neither does one whose
                    // post_id matches the current post's, case-insensitively.
                    if (currentArticle != null && !TextUtils.isEmpty(currentArticle.optString("catg_id"))) {
                        if (currentArticle.optString("catg_id").equalsIgnoreCase(this.currentArticle.optString("catg_id"))) {
                            if (!currentArticle.optString("post_id").equalsIgnoreCase(this.currentArticle.optString("post_id"))) {
                                relatedArticles.put(currentArticle);
                            }
                        }
                    }
                }
            }
        }

        // The header is hidden only for an empty list; when no article was parsed the list stays
        // null, so the header stays visible while the adapter reports zero rows.
        if (relatedArticles != null && relatedArticles.length() == 0) {
            findViewById(R.id.tvRelatedArticles).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvRelatedArticles).setVisibility(View.VISIBLE);
        }

        // Refreshes the list after every rebuild, including the rebuild started from a row click.
        relatedArticlesAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the activity's relatedArticles directly instead of holding its own data, so it depends
     * on populateData calling notifyDataSetChanged.
     */
    private class RelatedArticlesAdapter extends RecyclerView.Adapter<RelatedArticlesAdapter.RelatedArticleViewHolder> {

        @Override
        public int getItemCount() {

            if (relatedArticles != null) {
                return relatedArticles.length();
            }

            return 0;
        }

        @Override
        public RelatedArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the same Config test as onCreate, so the row layout matches the chosen screen
            // layout.
            if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_article, parent, false);
                return new RelatedArticleViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.custom_item_related_article, parent, false);
                return new RelatedArticleViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RelatedArticleViewHolder viewHolder, int position) {

            try {
                final JSONObject jsonObject = relatedArticles.getJSONObject(position);

                viewHolder.tvTitle.setText(jsonObject.optString("title"));

                viewHolder.imgNews.setImageDrawable(null);
                if (!TextUtils.isEmpty(jsonObject.optString("thumbnail"))) {
                    // Thumbnails arrive as Base64 image bytes; if decoding fails the view stays
                    // empty, since recycled holders are cleared above.
                    byte[] decodedString = Base64.decode(jsonObject.optString("thumbnail"), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    if (bitmap != null) {
                        viewHolder.imgNews.setImageBitmap(bitmap);
                    }
                }

                // jsonObject is final and captured on each bind, so each row opens the post it
                // showed when it was bound.
                viewHolder.cvRelatedArticle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Swaps the displayed post in place without starting a new activity, so
                        // back leaves the screen instead of returning to the earlier post.
                        currentArticle = jsonObject;
                        populateData();
                    }
                });
            } catch (Exception ex) {
                // A row whose JSON cannot be read is logged and keeps whatever it showed before,
                // apart from any fields already set.
                ex.printStackTrace();
            }
        }

        /**
         * Holds the view lookups for one row; both row layouts must define imgNews, tvTitle and
         * cvRelatedArticle.
         */
        public class RelatedArticleViewHolder extends RecyclerView.ViewHolder {

            private ImageView imgNews;
            private TextView tvTitle;
            private CardView cvRelatedArticle;

            public RelatedArticleViewHolder(View view) {
                super(view);
                imgNews = (ImageView) view.findViewById(R.id.imgNews);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                cvRelatedArticle = (CardView) view.findViewById(R.id.cvRelatedArticle);
            }
        }
    }
}
