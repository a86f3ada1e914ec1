/*
 * Shows the current investor's goals as expandable cards, loads each goal's linked schemes only
 * when its card is first bound, and lets the user delete a goal, unlink a scheme, edit a goal or
 * open its investments. Loading goes init, then getAllGoals, then GoalsAdapter binding, and each
 * card that has no scheme entry yet starts getLinkedSchemes. The linkedSchemes map is shared
 * state: a missing or null entry means "fetch again", and an array means "loaded". selectedGoalId
 * and selectedPosition remember which card to refresh after returning from another screen or after
 * unlinking a scheme.
 */
package com.fenvora.finnsys.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Use the {@link GoalListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GoalListFragment extends Fragment implements IFragmentVisibleListener {

    /**
     * Cache of linked schemes keyed by goal id as a string. A null value makes the next bind fetch
     * again, and an empty array means the fetch ended with nothing to show.
     */
    private HashMap<String, JSONArray> linkedSchemes;
    private RecyclerView rvGoals;
    private RelativeLayout rlProceed;
    private CardView cvNoGoals;
    private GoalsAdapter goalsAdapter;
    /**
     * Replaced as a whole by each successful goal load. It stays null until then, and GoalsAdapter
     * and LinkedSchemesAdapter read it directly.
     */
    private List<JSONObject> goalsList;
    /**
     * Id of the goal whose card must be refreshed. It is set before opening investments or
     * unlinking a scheme, and it stays empty until the user picks a card.
     */
    private String selectedGoalId = "";
    /**
     * Adapter position paired with selectedGoalId; it is the row that onResume and the unlink
     * callback rebind.
     */
    private int selectedPosition = 0;
    /**
     * When true, the next bind of row 0 expands that card. getLinkedSchemes sets it back to true
     * so the card stays open after its schemes arrive.
     */
    private boolean isFirsttime = true;

    /**
     * Sets no arguments; all data comes from the session and the network when the view is created.
     */
    public static GoalListFragment newInstance() {
        GoalListFragment fragment = new GoalListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The custom layout is used only when neither Config flag is set, and the item layouts
        // below follow the same rule.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_goal_list, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_goal_list, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run first, because the goal callbacks use goalsAdapter, cvNoGoals and the
        // linkedSchemes map that init creates.
        init();
        getAllGoals();
    }

    /**
     * Looks up the views, fills the shared header, attaches an empty adapter and wires the
     * create-goal button.
     */
    private void init() {
        rvGoals = (RecyclerView) getView().findViewById(R.id.rvGoals);
        cvNoGoals = (CardView) getView().findViewById(R.id.cvNoGoals);
        rlProceed = (RelativeLayout) getView().findViewById(R.id.rlProceed);
        linkedSchemes = new HashMap<>();

        TextView tvGroupHeadName = (TextView) getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = (TextView) getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = (TextView) getView().findViewById(R.id.tvAdvisor);
        // The header views are filled by Utility.setHeader, so their text depends on the host
        // activity's session.
        Utility.setHeader(getActivity(), tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvGoals.setLayoutManager(linearLayoutManager);
        // The adapter starts empty because getItemCount returns 0 while goalsList is null, and it
        // fills in once a load calls notifyDataSetChanged.
        goalsAdapter = new GoalsAdapter();
        rvGoals.setAdapter(goalsAdapter);
        getAllGoals();

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateGoalFragment createGoalFragment = CreateGoalFragment.newInstance();
                // Uses add instead of replace, so this list stays in the container under the new
                // fragment and comes back when the back stack pops.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, createGoalFragment).addToBackStack(AddressKYCFragment.class.getName()).setTransition(
                        FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            }
        });
    }

    /**
     * Asks the "mygoals" service for the current investor's goals and shows either the list or the
     * no-goals card. When offline it only shows a toast.
     */
    private void getAllGoals() {

        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> paramsMap = new HashMap<>();

            // Credentials are sent only when the session holds them, so a session without them
            // sends a request without log or pwd.
            if (SessionUtil.hasKey(getActivity(), "username")) {
                paramsMap.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                paramsMap.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            paramsMap.put("svc", "mygoals");
            paramsMap.put("tojson", "1");
            paramsMap.put("investor_id", Utility.getCurrentInvestorId(getActivity()));

            // Each callback path below closes this dialog, so a request can't leave it open.
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), paramsMap, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {

                        try {
                            JSONObject responseObject = new JSONObject(response.body().toString());
                            // Code 1 carries results, code 0 means the investor has no goals, and
                            // any other code shows the generic error.
                            if (responseObject.getInt("code") == 1) {
                                // Assigns a new list to the field, and the adapter picks it up
                                // because it reads goalsList at bind time.
                                goalsList = ConversionHelper.convertToGoalsList(responseObject.getJSONArray("results"));
                                if (goalsList != null && goalsList.size() > 0) {

                                    if (getActivity() != null) {
                                        // The stored count feeds the action bar subtitle in
                                        // onResume and onFragmentVisible. If the fragment has
                                        // already detached, the count is skipped.
                                        SessionUtil.saveValueForKey(getActivity(), "goalCount", String.valueOf(goalsList.size()));
                                    }
                                    goalsAdapter.notifyDataSetChanged();
                                } else {
                                    cvNoGoals.setVisibility(View.VISIBLE);
                                }
                            } else if (responseObject.getInt("code") == 0) {
                                cvNoGoals.setVisibility(View.VISIBLE);
                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A malformed body leaves goalsList and the visible state as they
                            // were, with no message to the user.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            }));
        } else {
            // No request is sent and the progress dialog is never shown on this path.
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * position is the adapter position taken when the delete icon is tapped, and it is passed
     * through to deleteGoal unchanged.
     */
    private void confirmGoalDeletion(final int position) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Delete Goal");
        alertDialog.setMessage("Are you sure you want to delete this goal?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Delete", new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete request starts only on the positive button, and Cancel just closes
                // the dialog.
                deleteGoal(position);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Sends "deletegoal" for the goal at position. On code 1 it stores the server's goal total,
     * removes the row locally, and then shows the list or the no-goals card.
     */
    private void deleteGoal(final int position) {

        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> paramsMap = new HashMap<>();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                paramsMap.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                paramsMap.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            paramsMap.put("svc", "deletegoal");
            paramsMap.put("tojson", "1");
            paramsMap.put("deletegoal", "1");
            paramsMap.put("investor_id", Utility.getCurrentInvestorId(getActivity()));

            try {
                // If the goal has no integer gid, the exception is only logged and the request
                // still goes out without gid.
                paramsMap.put("gid", goalsList.get(position).getInt("gid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), paramsMap, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response.body().toString());
                            if (responseObject.getInt("code") == 1) {
                                // The subtitle count comes from the server's gtot, not from the
                                // local list size, so it matches the server even if the local list
                                // is out of step.
                                SessionUtil.saveValueForKey(getActivity(), "goalCount", responseObject.getString("gtot"));
                                // Removes by the position captured at tap time. For example,
                                // tapping delete on row 2 of 4 leaves 3 rows, and
                                // notifyDataSetChanged rebinds them all.
                                goalsList.remove(position);
                                goalsAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs whatever the response code was, so the no-goals card appears as soon as
                    // the last goal is gone.
                    if (goalsList.isEmpty())
                        cvNoGoals.setVisibility(View.VISIBLE);
                    else
                        rvGoals.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                    // Without a valid response nothing is removed, so this only restores list or
                    // empty-card visibility.
                    if (goalsList.isEmpty())
                        cvNoGoals.setVisibility(View.VISIBLE);
                    else
                        rvGoals.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    // Shows the same visibility as the success path, so a failed delete leaves the
                    // list on screen.
                    if (goalsList.isEmpty())
                        cvNoGoals.setVisibility(View.VISIBLE);
                    else
                        rvGoals.setVisibility(View.VISIBLE);
                }
            }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the schemes linked to one goal and caches them under goalId. It shows no progress
     * dialog, because every bound card may call it. position is the row to rebind when results
     * arrive.
     */
    private void getLinkedSchemes(final String goalId, final int position) {
        Map<String, Object> paramsMap = new HashMap<>();

        if (SessionUtil.hasKey(getActivity(), "username")) {
            paramsMap.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }

        if (SessionUtil.hasKey(getActivity(), "password")) {
            paramsMap.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        paramsMap.put("svc", "goalinvestments");
        paramsMap.put("gid", goalId);
        paramsMap.put("investor_id", Utility.getCurrentInvestorId(getActivity()));

        RestClient.callService(getActivity(), paramsMap, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {

                    try {
                        JSONObject responseObject = new JSONObject(response.body().toString());
                        if (responseObject.getInt("code") == 1) {
                            // The array is stored only when results is an actual JSON array. Any
                            // other shape falls through to the empty-array fallback below.
                            if (responseObject.optJSONArray("results") != null) {
                                linkedSchemes.put(goalId, responseObject.optJSONArray("results"));
                                // Rebinding row 0 would otherwise find the flag already cleared,
                                // and the first card could show collapsed after its schemes
                                // loaded.
                                if (position == 0) isFirsttime = true;
                                // The rebind now finds a non-null entry and takes the else branch
                                // in onBindViewHolder, so this request isn't sent again.
                                goalsAdapter.notifyItemChanged(position);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty array marks the goal as loaded so it is not requested again
                if (linkedSchemes.get(goalId) == null) linkedSchemes.put(goalId, new JSONArray());
            }

            // Neither error callback stores anything, so the entry stays null and the goal's next
            // bind asks again.
            @Override
            public void onResponseError() {
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        }));
    }

    @Override
    public void onFragmentVisible() {
        // Sets the same title and subtitle as onResume; the host must be a GoalsActivity for the
        // cast to work.
        getActivity().setTitle("Goals");

        String goalCount = SessionUtil.getValueForKey(getActivity(), "goalCount");
        // The subtitle is updated only for a stored count that is not empty and not "0". With a
        // count of "0", whatever subtitle was set before stays on screen.
        if (!TextUtils.isEmpty(goalCount) && !goalCount.equalsIgnoreCase("0")) {
            ((GoalsActivity) getActivity()).getSupportActionBar().setSubtitle(goalCount + " Goals Created");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again when returning from MyInvestmentsActivity, so the title and the linked
        // schemes of the selected card are brought up to date.
        getActivity().setTitle("Goals");

        String goalCount = SessionUtil.getValueForKey(getActivity(), "goalCount");
        if (!TextUtils.isEmpty(goalCount) && !goalCount.equalsIgnoreCase("0")) {
            ((GoalsActivity) getActivity()).getSupportActionBar().setSubtitle(goalCount + " Goals Created");
        }

        // Clearing the entry makes the adapter reload the linked schemes of the selected goal
        linkedSchemes.put(selectedGoalId, null);
        // Rebinding makes onBindViewHolder see a null entry and call getLinkedSchemes. Before any
        // card has been picked, this targets row 0 with the empty id.
        goalsAdapter.notifyItemChanged(selectedPosition);
    }

    /**
     * Binds goalsList into cards. Each bind also decides whether the card's linked schemes must be
     * fetched or can be shown from linkedSchemes.
     */
    private class GoalsAdapter extends RecyclerView.Adapter<GoalsAdapter.GoalViewHolder> {

        @Override
        public int getItemCount() {
            // Returns 0 until the first successful load assigns goalsList.
            if (goalsList != null)
                return goalsList.size();
            else
                return 0;
        }

        @Override
        public GoalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View recyclerItem;
            if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
                recyclerItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_goal, parent, false);
            } else {
                recyclerItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goal, parent, false);
            }
            return new GoalViewHolder(recyclerItem);
        }

        /**
         * A JSONException from any required field stops binding at that field. The text views set
         * before it keep their new values, and the rest keep whatever the recycled holder had.
         */
        @Override
        public void onBindViewHolder(final GoalViewHolder holder, final int position) {
            try {
                final JSONObject goalObj = goalsList.get(position);

                holder.tvGoalName.setText(goalObj.getString("goal_name"));

                // Dates are shown only when they parse with the dd-MMM-yyyy pattern, and they are
                // shown again as weekday, day, month and year. Invalid or missing dates leave the
                // view's earlier text unchanged.
                if (!TextUtils.isEmpty(goalObj.optString("start_date")) && DateUtils.isValidDate(goalObj.optString("start_date"), "dd-MMM-yyyy")) {
                    holder.tvGoalTime.setText("Created on " + DateUtils.changeDateFormat(goalObj.optString("start_date"), "dd-MMM-yyyy", "E, dd MMM yyyy"));
                }

                if (!TextUtils.isEmpty(goalObj.optString("target_date")) && DateUtils.isValidDate(goalObj.optString("target_date"), "dd-MMM-yyyy")) {
                    holder.tvGoalTargetDate.setText(DateUtils.changeDateFormat(goalObj.optString("target_date"), "dd-MMM-yyyy", "E, dd MMM yyyy"));
                }

                // net_future_value is multiplied by Utility.ONE_LAKH and passed to
                // currencySuffixFormat, while the savings fields below use currencyFormat with a
                // literal 100000.
                double amount = goalObj.getDouble("net_future_value");
                holder.tvGoalAmount.setText("\u20b9" +
                        " " + Utility.currencySuffixFormat((double) ((double) amount * Utility.ONE_LAKH)));

                // Savings amounts are multiplied by 100000 before formatting. For example,
                // monthly_invest 0.05 becomes 5000 and is shown after the rupee sign.
                holder.tvSavingsPerMonth.setText("\u20b9" +
                        Utility.currencyFormat((double) (goalObj.getDouble("monthly_invest") * 100000)));

                holder.tvSavingsPerYear.setText("\u20b9" +
                        Utility.currencyFormat((double) (goalObj.getDouble("annual_invest") * 100000)));

                // The one-time row is shown only when lumpsum_invest is present and not JSON null.
                // The else branch hides it again on a recycled holder.
                if (goalObj.has("lumpsum_invest") && !goalObj.isNull("lumpsum_invest")) {
                    holder.rlOneTimeDivider.setVisibility(View.VISIBLE);
                    holder.llSavingsOneTime.setVisibility(View.VISIBLE);
                    holder.tvSavingsOneTime.setText("\u20b9" +
                            Utility.currencyFormat((double) (goalObj.getDouble("lumpsum_invest") * 100000)));
                } else {
                    holder.rlOneTimeDivider.setVisibility(View.GONE);
                    holder.llSavingsOneTime.setVisibility(View.GONE);
                }

                int assumedROI = goalObj.getInt("roi");
                holder.tvAssumedROI.setText(assumedROI + "%");

                // Maps the whole-number ROI to a risk label: 8 to 10 is LOW, 11 to 15 is MODERATE
                // and 16 to 20 is HIGH. Any other value leaves the label's earlier text untouched.
                if (assumedROI >= 8 && assumedROI <= 10) {
                    holder.tvRiskApproach.setText("LOW");
                } else if (assumedROI >= 11 && assumedROI <= 15) {
                    holder.tvRiskApproach.setText("MODERATE");
                } else if (assumedROI >= 16 && assumedROI <= 20) {
                    holder.tvRiskApproach.setText("HIGH");
                }

                // Only goal_type 3 shows the post-retirement ROI row, and then roi_post_retirement
                // must be present or the bind stops here.
                if (goalObj.getInt("goal_type") == 3) {
                    holder.tvRetirementROI.setText(goalObj.getInt("roi_post_retirement") + "%");
                    holder.vwRetirementROI.setVisibility(View.VISIBLE);
                    holder.llRetirementROI.setVisibility(View.VISIBLE);
                } else {
                    holder.vwRetirementROI.setVisibility(View.GONE);
                    holder.llRetirementROI.setVisibility(View.GONE);
                }

                // Tapping the card toggles the details. The arrow is at 0 degrees when expanded
                // and 180 degrees when collapsed.
                holder.cvGoal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.rlExpandedView.getVisibility() == View.VISIBLE) {
                            holder.imgExpandCollapse.setRotation(180);
                            holder.rlExpandedView.setVisibility(View.GONE);
                        } else {
                            holder.imgExpandCollapse.setRotation(0);
                            holder.rlExpandedView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read at tap time, so after earlier deletions the
                        // right goal is still targeted rather than the position from bind time.
                        confirmGoalDeletion(holder.getAdapterPosition());
                    }
                });

                holder.imgModify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CreateNewGoalFragment createNewGoalFragment = CreateNewGoalFragment.newInstance();
                        Bundle arguments = new Bundle();
                        try {
                            // Reads the goal again by the current adapter position. It passes gid
                            // and goal_type to the edit screen and adds a "crorepati" flag when
                            // the goal name contains that word, ignoring case.
                            JSONObject goalObj = goalsList.get(holder.getAdapterPosition());
                            arguments.putInt("goalId", goalObj.getInt("gid"));
                            arguments.putInt("goalType", goalObj.getInt("goal_type"));

                            if (goalObj.getString("goal_name").toLowerCase().contains("crorepati")) {
                                arguments.putString("goal", "crorepati");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        createNewGoalFragment.setArguments(arguments);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, createNewGoalFragment).addToBackStack(CreateNewGoalFragment.class.getName()).setTransition(
                                FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    }
                });

                // A null entry means the schemes aren't loaded yet: the section is hidden and a
                // fetch starts, and that fetch later rebinds this row.
                if (linkedSchemes.get(goalObj.optString("gid")) == null) {
                    holder.llLinkedSchemes.setVisibility(View.GONE);
                    getLinkedSchemes(goalObj.optString("gid"), position);
                } else {
                    if (linkedSchemes.get(goalObj.optString("gid")).length() > 0) {
                        holder.llLinkedSchemes.setVisibility(View.VISIBLE);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        holder.rvLinkedSchemes.setLayoutManager(linearLayoutManager);
                        // A new inner adapter is made on every bind, and it reads linkedSchemes
                        // live, so it always shows the array now cached for this goal.
                        LinkedSchemesAdapter linkedSchemesAdapter = new LinkedSchemesAdapter(goalObj.optString("gid"), position);
                        holder.rvLinkedSchemes.setAdapter(linkedSchemesAdapter);
                    } else {
                        holder.llLinkedSchemes.setVisibility(View.GONE);
                    }
                }

                holder.rlProceed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Remembers this card so that onResume, after MyInvestmentsActivity
                        // closes, clears and reloads its linked schemes.
                        selectedGoalId = goalObj.optString("gid");
                        selectedPosition = position;
                        Intent intent = new Intent(getActivity(), MyInvestmentsActivity.class);
                        intent.putExtra("goal_id", goalObj.optString("gid"));
                        startActivity(intent);
                    }
                });

                // Only the first bind of row 0 after the flag is set expands that card. Later
                // binds keep whatever state the user chose.
                if (isFirsttime && position == 0) {
                    isFirsttime = false;
                    holder.imgExpandCollapse.setRotation(0);
                    holder.rlExpandedView.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the view references of one goal card. Both item layouts must contain these ids, or
         * findViewById returns null and binding fails.
         */
        public class GoalViewHolder extends RecyclerView.ViewHolder {
            private TextView tvGoalName;
            private TextView tvGoalTime;
            private TextView tvGoalTargetDate;
            private TextView tvGoalAmount;
            private TextView tvSavingsPerMonth;
            private TextView tvSavingsPerYear;
            private TextView tvSavingsOneTime;
            private TextView tvRiskApproach;
            private TextView tvAssumedROI;
            private TextView tvRetirementROI;
            private ImageView imgExpandCollapse;
            private ImageView imgDelete;
            private ImageView imgModify;
            private LinearLayout llSavingsOneTime;
            private RelativeLayout rlOneTimeDivider;
            private View vwRetirementROI;
            private LinearLayout llRetirementROI;
            private RelativeLayout rlExpandedView;
            private LinearLayout llLinkedSchemes;
            private RelativeLayout rlProceed;
            private RecyclerView rvLinkedSchemes;
            private CardView cvGoal;

            public GoalViewHolder(View itemView) {
                super(itemView);
                tvGoalName = (TextView) itemView.findViewById(R.id.tvGoalName);
                tvGoalTime = (TextView) itemView.findViewById(R.id.tvGoalTime);
                tvGoalTargetDate = (TextView) itemView.findViewById(R.id.tvGoalTargetDate);
                tvGoalAmount = (TextView) itemView.findViewById(R.id.tvGoalAmount);
                tvSavingsPerMonth = (TextView) itemView.findViewById(R.id.tvSavingsPerMonth);
                tvSavingsPerYear = (TextView) itemView.findViewById(R.id.tvSavingsPerYear);
                tvSavingsOneTime = (TextView) itemView.findViewById(R.id.tvSavingsOneTime);
                tvRiskApproach = (TextView) itemView.findViewById(R.id.tvRiskApproach);
                tvAssumedROI = (TextView) itemView.findViewById(R.id.tvAssumedROI);
                tvRetirementROI = (TextView) itemView.findViewById(R.id.tvRetirementROI);
                imgExpandCollapse = (ImageView) itemView.findViewById(R.id.imgExpandCollapse);
                imgDelete = (ImageView) itemView.findViewById(R.id.imgDelete);
                imgModify = (ImageView) itemView.findViewById(R.id.imgModify);
                llSavingsOneTime = (LinearLayout) itemView.findViewById(R.id.llSavingsOneTime);
                rlOneTimeDivider = (RelativeLayout) itemView.findViewById(R.id.rlOneTimeDivider);
                vwRetirementROI = itemView.findViewById(R.id.vwRetirementROI);
                llRetirementROI = (LinearLayout) itemView.findViewById(R.id.llRetirementROI);
                rlExpandedView = (RelativeLayout) itemView.findViewById(R.id.rlExpandedView);
                llLinkedSchemes = (LinearLayout) itemView.findViewById(R.id.llLinkedSchemes);
                rlProceed = (RelativeLayout) itemView.findViewById(R.id.rlProceed);
                rvLinkedSchemes = (RecyclerView) itemView.findViewById(R.id.rvLinkedSchemes);
                cvGoal = (CardView) itemView.findViewById(R.id.cvGoal);
            }
        }
    }

    /**
     * Lists the schemes linked to one goal straight from linkedSchemes. It keeps the goal's id and
     * row so an unlink can refresh the right card.
     */
    private class LinkedSchemesAdapter extends RecyclerView.Adapter<LinkedSchemesAdapter.LinkedSchemeViewHolder> {

        private String goalId;
        private int goalPosition;

        public LinkedSchemesAdapter(String goalId, int position) {
            this.goalId = goalId;
            this.goalPosition = position;
        }

        @Override
        public int getItemCount() {

            // Returns 0 while the goal's entry is null, for example right after an unlink has
            // cleared it.
            if (linkedSchemes.get(goalId) != null)
                return linkedSchemes.get(goalId).length();
            else
                return 0;
        }

        @Override
        public LinkedSchemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View recyclerItem;

            if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
                recyclerItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_goal, parent, false);
            } else {
                recyclerItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_linked_scheme, parent, false);
            }
            return new LinkedSchemeViewHolder(recyclerItem);
        }

        @Override
        public void onBindViewHolder(final LinkedSchemeViewHolder holder, int position) {

            // optJSONObject returns null for a non-object element, and that row is then left
            // unbound.
            final JSONObject jsonObject = linkedSchemes.get(goalId).optJSONObject(position);

            if (jsonObject != null) {
                holder.tvSchemeName.setText(jsonObject.optString("schemename"));
                holder.tvFolioNumber.setText(jsonObject.optString("actualfolio"));

                holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stores the selection before the request, because the success callback
                        // rebinds using selectedGoalId and selectedPosition instead of its own
                        // arguments.
                        selectedGoalId = goalId;
                        selectedPosition = goalPosition;
                        deleteLinkedScheme(goalId, jsonObject.optString("actualfolio"), jsonObject.optInt("schemeid", 0));
                    }
                });
            }
        }

        public class LinkedSchemeViewHolder extends RecyclerView.ViewHolder {

            private TextView tvSchemeName;
            private TextView tvFolioNumber;
            private ImageView imgDelete;

            public LinkedSchemeViewHolder(View itemView) {
                super(itemView);

                tvSchemeName = (TextView) itemView.findViewById(R.id.tvSchemeName);
                tvFolioNumber = (TextView) itemView.findViewById(R.id.tvFolioNumber);
                imgDelete = (ImageView) itemView.findViewById(R.id.imgDelete);
            }
        }

    }

    private void deleteLinkedScheme(String goalId, String folioNumber, int schemeId) {
        Map<String, Object> paramsMap = new HashMap<>();

        if (SessionUtil.hasKey(getActivity(), "username")) {
            paramsMap.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }

        if (SessionUtil.hasKey(getActivity(), "password")) {
            paramsMap.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        paramsMap.put("svc", "goalmapping");
        paramsMap.put("gid", goalId);
        paramsMap.put("folio", folioNumber);
        paramsMap.put("scheme_id", schemeId);
        paramsMap.put("todo", 2);

        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), paramsMap, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {

                    try {
                        JSONObject responseObject = new JSONObject(response.body().toString());
                        if (responseObject.getInt("code") == 1) {
                            // Setting the entry to null, not removing the scheme locally, makes
                            // the rebind load a fresh list from the server.
                            linkedSchemes.put(selectedGoalId, null);
                            goalsAdapter.notifyItemChanged(selectedPosition);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {
                // On error the cache and the list stay as they were, so the scheme is still shown
                // as linked.
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }));
    }
}
