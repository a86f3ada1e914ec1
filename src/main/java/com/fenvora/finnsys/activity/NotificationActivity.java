/*
 * Shows the user's notifications in a list fetched once in onCreate. fetchNotifications sends the
 * session login and password with svc notiflist. A code of 0 shows the empty message, and a code
 * of 1 replaces notificationArray with results and refreshes the adapter. The inner adapter reads
 * notificationArray directly for its count and rows. It styles each row by its isread flag and
 * shows a date heading only where senton changes from the row above.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.ColorConfig;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class NotificationActivity extends AppCompatActivity {
    /**
     * Created once in onCreate and kept so the response handler can tell it to rebind.
     */
    private NotificationAdapter notificationAdapter;
    /**
     * Starts as an empty array so the adapter reports zero rows before the response arrives;
     * fetchNotifications swaps in the results array.
     */
    private JSONArray notificationArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_notification);
        else
            setContentView(R.layout.custom_activity_notification);
        getSupportActionBar().setTitle("Notifications");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        RecyclerView notificationRecycler = findViewById(R.id.notification_recycler);
        notificationRecycler.setHasFixedSize(true);
        notificationRecycler.setLayoutManager(new LinearLayoutManager(this));

        notificationArray = new JSONArray();
        notificationAdapter = new NotificationAdapter();
        notificationRecycler.setAdapter(notificationAdapter);

        fetchNotifications();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void fetchNotifications(){
        if(NetworkUtil.isConnectedToInternet(this)){
            Map<String, Object> requestMap = new HashMap<>();
            // Credentials are added only when the session holds them; svc names the service being
            // called.
            if(SessionUtil.hasKey(this,"username"))
                requestMap.put("log", SessionUtil.getValueForKey(this,"username"));
            if(SessionUtil.hasKey(this,"password"))
                requestMap.put("pwd", SessionUtil.getValueForKey(this,"password"));
            requestMap.put("svc", "notiflist");

            RestClient.callService(this, requestMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponseError() {

                }

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // A null body changes nothing on screen.
                    if(response.body() != null) {
                        try {
                            JSONObject resObj = new JSONObject(response.body().toString());
                            // getInt throws JSONException if code is missing or not numeric, which
                            // lands in the catch below and shows the empty message.
                            int code = resObj.getInt("code");
                            // Any code other than 0 or 1 only hides the progress bar below.
                            if(code == 0){
                                findViewById(R.id.no_notifications).setVisibility(View.VISIBLE);
                            }
                            else if(code == 1){
                                findViewById(R.id.notification_recycler).setVisibility(View.VISIBLE);
                                // Reassigning the field is enough because the adapter reads
                                // notificationArray on every call; notifyDataSetChanged makes it
                                // rebind all rows.
                                notificationArray = resObj.getJSONArray("results");
                                notificationAdapter.notifyDataSetChanged();
                            }
                            findViewById(R.id.notification_progress).setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed response is shown as an empty list.
                            findViewById(R.id.notification_progress).setVisibility(View.GONE);
                            findViewById(R.id.no_notifications).setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // On failure only a toast is shown; the progress bar is left as is.
                    Toast.makeText(NotificationActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            // Offline, no request is sent and only a toast shows.
            Toast.makeText(this,getString(R.string.internet_connection_error),Toast.LENGTH_SHORT).show();
        }
    }
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
        @Override
        public int getItemCount() {
            return notificationArray.length();
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // The item layout follows the same Config flags as the activity layout.
            if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification,parent,false);
            else
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_notification,parent,false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            try {
                JSONObject jsonObject = notificationArray.getJSONObject(position);
                // An isread of 0 marks an unread row: primary-color title and dark body. Any other
                // value gives a black title and grey body. A missing isread throws and skips the
                // rest of this binding.
                if (jsonObject.getInt("isread") == 0) {
                    holder.title.setTextColor(ContextCompat.getColor(NotificationActivity.this, R.color.color_999));
                    if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                        holder.icon.setImageResource(R.drawable.ic_inbox);
                    else
                        holder.icon.setImageResource(R.drawable.custom_ic_notification);
                    holder.title.setTextColor(ContextCompat.getColor(NotificationActivity.this, ColorConfig.PRIMARY_COLOR));
                    holder.body.setTextColor(ContextCompat.getColor(NotificationActivity.this, R.color.color_404040));
                } else {
                    if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                        holder.icon.setImageResource(R.drawable.ic_inbox);
                    else
                        holder.icon.setImageResource(R.drawable.custom_ic_notification_grey);
                    holder.title.setTextColor(ContextCompat.getColor(NotificationActivity.this, R.color.black));
                    holder.body.setTextColor(ContextCompat.getColor(NotificationActivity.this, R.color.color_999));
                }
                // Entries whose senton does not parse as dd-MMM-yyyy hide tvDate.
                if (DateUtils.isValidDate(jsonObject.optString("senton"), "dd-MMM-yyyy")) {
                    // Visibility is set on every bind because a recycled holder may still carry
                    // GONE from an earlier row.
                    holder.tvDate.setVisibility(View.VISIBLE);
                    // The heading shows on the first row and on any row whose senton differs,
                    // ignoring case, from the row above. For example, rows 0 and 1 sharing a day
                    // and row 2 on another give headings at 0 and 2. The heading reformats
                    // dd-MMM-yyyy into a day-name form.
                    if (position == 0)
                        holder.tvDate.setText(DateUtils.changeDateFormat(jsonObject.optString("senton"), "dd-MMM-yyyy", "E dd MMM yyyy"));
                    else {
                        if (!jsonObject.optString("senton").equalsIgnoreCase(notificationArray.getJSONObject(position - 1).optString("senton")))
                            holder.tvDate.setText(DateUtils.changeDateFormat(jsonObject.optString("senton"), "dd-MMM-yyyy", "E dd MMM yyyy"));
                        else
                            holder.tvDate.setVisibility(View.GONE);
                    }
                } else {
                    holder.tvDate.setVisibility(View.GONE);
                }
                // The title is always the app name; the time line shows the raw senton string.
                holder.title.setText(R.string.app_name);
                holder.body.setText(jsonObject.optString("body"));
                holder.tvTime.setText(jsonObject.optString("senton"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the row's views, looked up once per inflated layout.
         */
        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            protected TextView title,body;
            protected ImageView icon;
            private TextView tvDate, tvTime;

            public NotificationViewHolder(View v) {
                super(v);

                title = (TextView) v.findViewById(R.id.notification_title);
                body = (TextView) v.findViewById(R.id.notification_body);
                icon = v.findViewById(R.id.imgView);
                tvDate = v.findViewById(R.id.tvDate);
                tvTime = v.findViewById(R.id.tvTime);
            }
        }
    }
}
