/*
 * Lets a user pick one investor from a list passed in as JSON, then logs in as that investor.
 * onCreate fills an advisor header from session values and parses the "userData" extra's "results"
 * array into userArray. It binds that array to a RecyclerView through UsersAdapter. Tapping a row
 * stores its position in selectedRadioIndex, which both the adapter's tick drawing and the proceed
 * button read. The proceed button sends that row's "invid" to selectUser, which posts the login
 * request with the phone number and OTP carried in the intent, saves the returned investor details
 * to the session and opens ProfileActivity.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ChooseUserActivity extends AppCompatActivity {
    private TextView tvAdvisorName, tvAddress, tvEmail, tvWebsite, tvMobile;
    /**
     * Parsed "results" array, where each element is expected to hold "invname" for display and
     * "invid" for login; it stays null if the extra cannot be parsed, and then neither the list
     * nor the proceed handler is set up.
     */
    private JSONArray userArray;
    /**
     * Position of the chosen row in userArray, or -1 while nothing has been chosen.
     */
    private int selectedRadioIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The row layout in UsersAdapter switches on the same two Config flags, so the screen
        // layout and its row layout always come from the same branch.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_choose_user);
        else
            setContentView(R.layout.custom_activity_choose_user);

        tvAdvisorName = (TextView) findViewById(R.id.tvAdvisorName);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        tvWebsite = (TextView) findViewById(R.id.tvWebsite);
        tvMobile = (TextView) findViewById(R.id.tvMobile);

        // These session keys are written by ConfirmARNActivity just before it opens the login
        // screen, so they describe the advisor confirmed earlier in the flow.
        tvAdvisorName.setText(SessionUtil.getValueForKey(ChooseUserActivity.this, "advisor_name"));
        tvAddress.setText(SessionUtil.getValueForKey(ChooseUserActivity.this, "advisor_address"));
        tvEmail.setText(SessionUtil.getValueForKey(ChooseUserActivity.this, "advisor_email"));
        tvWebsite.setText(SessionUtil.getValueForKey(ChooseUserActivity.this, "advisor_website"));
        tvMobile.setText(SessionUtil.getValueForKey(ChooseUserActivity.this, "advisor_mobile"));

        JSONObject userData = null;
        try {
            // A malformed extra, or one without a "results" array, lands in the catch and leaves
            // the screen with only the header filled.
            userData = new JSONObject(getIntent().getStringExtra("userData"));
            userArray = userData.getJSONArray("results");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both must be set; otherwise the list stays empty and tapping proceed does nothing.
        if (userData != null && userArray != null) {
            RecyclerView userList = (RecyclerView) findViewById(R.id.userList);
            userList.setHasFixedSize(true);
            userList.setLayoutManager(new LinearLayoutManager(this));
            userList.setAdapter(new UsersAdapter());

            findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: with three users and the second row tapped, selectedRadioIndex is 1
                    // and element 1's "invid" is sent; with no tap it stays -1 and a toast asks
                    // for a choice instead.
                    if (selectedRadioIndex != -1) {
                        try {
                            String invId = userArray.getJSONObject(selectedRadioIndex).getString("invid");
                            selectUser(invId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else
                        Toast.makeText(ChooseUserActivity.this, "Please select at least one user to proceed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Adapts userArray directly, one row per array element, and reads the activity's
     * selectedRadioIndex to decide which row shows the tick.
     */
    private class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;

        @Override
        public int getItemCount() {
            return userArray.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_list, parent, false));
            else
                return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_user_list, parent, false));
        }

        /**
         * Returns ITEM_VIEW for every position, and onCreateViewHolder builds a UserViewHolder
         * whatever the type, so every row is a user row.
         */
        @Override
        public int getItemViewType(int position) {
            return ITEM_VIEW;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
            if (vh instanceof UserViewHolder) {

                UserViewHolder holder = (UserViewHolder) vh;

                try {
                    JSONObject user = userArray.getJSONObject(position);
                    holder.userName.setText(user.getString("invname"));

                    // Visibility is set on every bind, both ways, because views are recycled;
                    // without the GONE branch a reused view could keep a stale tick, and with one
                    // index at most one row shows it.
                    if (selectedRadioIndex == position)
                        holder.imgTick.setVisibility(View.VISIBLE);
                    else
                        holder.imgTick.setVisibility(View.GONE);

                    holder.rlMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // position is the value captured at bind time; notifyDataSetChanged
                            // rebinds all visible rows so the old tick is cleared and the new one
                            // drawn.
                            selectedRadioIndex = position;
                            notifyDataSetChanged();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class UserViewHolder extends RecyclerView.ViewHolder {
            private TextView userName;
            private RelativeLayout rlMain;
            private ImageView imgTick;

            public UserViewHolder(View itemView) {
                super(itemView);
                userName = (TextView) itemView.findViewById(R.id.userName);
                rlMain = (RelativeLayout) itemView.findViewById(R.id.rlMain);
                imgTick = (ImageView) itemView.findViewById(R.id.imgTick);
            }
        }
    }

    /**
     * Sends the login request for the chosen investor; offline, only a toast is shown and no
     * request is made.
     */
    private void selectUser(String invId) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);

            Map<String, Object> params = new HashMap<>();
            // The phone number and OTP come from the intent that opened this screen and are resent
            // here together with the chosen "invid".
            params.put("mob", getIntent().getStringExtra("phoneNumber"));
            params.put("otp", getIntent().getStringExtra("otp"));
            params.put("dtyp", "A");
            params.put("dver", "6.1.8");
            params.put("dbn", 5);
            // The device's Firebase instance token is sent as "did".
            params.put("did", FirebaseInstanceId.getInstance().getToken());
            params.put("invid", invId);

            RestClient.callLogin(this, params,
                    new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // A null body skips parsing entirely and only dismisses the progress
                            // dialog below.
                            if (response.body() != null) {
                                try {
                                    JSONObject object = new JSONObject(response.body().toString());
                                    // Only code 1 counts as success; any other code, or a JSON
                                    // error, shows the generic error toast and leaves the user on
                                    // this list.
                                    if (object.getInt("code") == 1) {
                                        // The first element of "results" holds the investor that
                                        // was logged in.
                                        JSONObject result = object.getJSONArray("results").getJSONObject(0);

                                        SessionUtil.saveValueForKey(ChooseUserActivity.this, "individualPortfolioView", Boolean.toString(true));

                                        SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorId", result.getString("invid"));
                                        SessionUtil.saveValueForKey(ChooseUserActivity.this, "username", result.getString("usr"));
                                        SessionUtil.saveValueForKey(ChooseUserActivity.this, "password", result.getString("pwd"));
                                        SessionUtil.saveValueForKey(ChooseUserActivity.this, "kyc_stat", result.getString("kycstat"));

                                        // A "-" value marks a missing field, so that session key
                                        // is not written and keeps any earlier value; email and
                                        // date of birth below follow the same rule.
                                        if (!"-".equalsIgnoreCase(result.getString("invname"))) {
                                            String username = result.getString("invname");
                                            SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorName", username);
                                            // Stored with a suffix, so a name "Name" becomes "Name
                                            // (Group Head)".
                                            SessionUtil.saveValueForKey(ChooseUserActivity.this, "current_selected_user", username + " (Group Head)");
                                        }

                                        if (!"-".equalsIgnoreCase(result.getString("invemail"))) {
                                            String userEmail = result.getString("invemail");
                                            SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorEmail", userEmail);
                                        }

                                        if (!"-".equalsIgnoreCase(result.getString("invdob"))) {
                                            String userDOB = result.getString("invdob");
                                            SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorDob", userDOB);
                                        }

                                        // The launch is tagged with FROM set to LOGIN_FLOW, and
                                        // finish removes this screen so back does not return to
                                        // the user list.
                                        Intent intent = new Intent(ChooseUserActivity.this, ProfileActivity.class);
                                        intent.putExtra("FROM", "LOGIN_FLOW");
                                        startActivity(intent);
                                        finish();
                                    } else
                                        Toast.makeText(ChooseUserActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(ChooseUserActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            }

                            // Reached on every path of this handler that returns normally, so the
                            // progress dialog closes once a response arrives.
                            Utility.dismissProgressDialog();
                        }

                        @Override
                        public void onResponseError() {
                            Utility.dismissProgressDialog();
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Toast.makeText(ChooseUserActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            Utility.dismissProgressDialog();
                        }
                    }));
        } else
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
    }
}
