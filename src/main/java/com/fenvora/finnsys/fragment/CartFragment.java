/*
 * Shows the cart items of one transaction sub-type in a list, lets the user tick items, and then
 * either deletes the ticked items through a service call or passes them on to investor selection.
 * The sub-type string and the full cart JSON arrive as fragment arguments. filterResults keeps
 * only entries whose sub_txn_type matches and marks each kept id as selected, so every shown item
 * starts ticked. The results array and the selectedProductIds set are shared by the adapter, the
 * Next button handler, deleteSelectedItems and reloadFragment. After a delete, the server's new
 * cart list comes back through reloadFragment, which rebuilds both the list and the selection.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.listener.OnCartFragmentReloadListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the reload listener so that code outside the fragment can push a fresh cart array
 * into it.
 */
public class CartFragment extends Fragment implements OnCartFragmentReloadListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private CartAdapter cartAdapter;
    /**
     * Cart entries already narrowed to this fragment's sub-type. onCreate fills it, reloadFragment
     * replaces it, and the adapter reads it on every count and bind.
     */
    private JSONArray results;
    /**
     * Ids of ticked cart entries, taken from each entry's id field. Because it is a set, ticking
     * the same row twice keeps one id, and its iteration order is not the list order.
     */
    private Set<Long> selectedProductIds = new HashSet<>();

    public CartFragment() {
    }

    /**
     * Stores the JSON array in its string form, because a Bundle holds strings and not JSONArray
     * objects; onCreate parses it back. A null param2 throws here.
     */
    public static CartFragment newInstance(String param1, JSONArray param2) {
        CartFragment fragment = new CartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // Parsing and filtering happen once here. filterResults also seeds
                // selectedProductIds, so every matching item is pre-selected before the view
                // exists. If the stored text fails to parse, results stays null.
                results = filterResults(getArguments().getString(ARG_PARAM1), new JSONArray(getArguments().getString(ARG_PARAM2)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;
        // The custom layout is used only when both flags are false; any other combination uses the
        // common layout. The adapter uses the same rule to pick the row layout.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI){
            view = inflater.inflate(R.layout.custom_fragment_cart, container, false);
        }else {
            view = inflater.inflate(R.layout.fragment_cart, container, false);
        }

        RecyclerView cartRecycler = (RecyclerView)view.findViewById(R.id.cart_recycler);
        // With no matching items, the list and the Next button are hidden and an empty-cart
        // message is shown instead, so the Next listener is attached only when there is something
        // to proceed with.
        if (results.length() > 0) {
            cartRecycler.setHasFixedSize(true);
            cartRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

            cartRecycler.setAdapter(cartAdapter = new CartAdapter());

            // Set OnClickListener on Next Button
            view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String gwName = Utility.getGwName(getActivity());
                    // An empty gateway name from Utility sends the user to PAN details first,
                    // before any selection check is made.
                    if (TextUtils.isEmpty(gwName)){
                        // OPEN PAN DETAILS ACTIVITY
                        Intent i = new Intent(getActivity(), PanDetailsActivity.class);
                        startActivity(i);
                    }else{
                        if (selectedProductIds.isEmpty()) {
                            Toast.makeText(getActivity(), "Please select at least one item to proceed.", Toast.LENGTH_LONG).show();
                        } else {
                            // Joint Holding Validation - start
                            JSONArray selectedProducts =new JSONArray();
                            String jointNamesForAll ="";
                            // Each selected id is matched against every entry in results, so the
                            // cost is the selected count times the cart size. Matching entries are
                            // collected into selectedProducts in set order, not list order.
                            for (Long productId : selectedProductIds){
                                for (int i = 0; i < results.length(); i++){
                                    try {
                                        JSONObject product = results.getJSONObject(i);
                                        if (productId.equals(product.getLong("id"))){
                                            // Only entries with a folio are checked for joint
                                            // holders. Entries without a folio are added with no
                                            // comparison.
                                            if (!TextUtils.isEmpty(product.optString("folio"))){
                                                // Builds a holder key from the trimmed current
                                                // selected user, followed by " joint " and each
                                                // non-empty joint name. For example, user X with
                                                // joint_name1 Y and no joint_name2 gives "X joint
                                                // Y".
                                                String jointNames ="";
                                                if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_selected_user"))) {
                                                    jointNames = SessionUtil.getValueForKey(getActivity(), "current_selected_user").trim();
                                                }

                                                if (!TextUtils.isEmpty(product.optString("joint_name1",""))){
                                                    jointNames +=" joint "+product.optString("joint_name1","");
                                                }
                                                if (!TextUtils.isEmpty(product.optString("joint_name2",""))){
                                                    jointNames +=" joint "+product.optString("joint_name2","");
                                                }
                                                // The first non-empty key becomes the reference. An
                                                // empty key leaves the reference unset, so the next
                                                // key takes its place. Once the reference is set,
                                                // any key that differs from it ignoring case,
                                                // including an empty one, shows the dialog and
                                                // returns without starting the next screen.
                                                if (TextUtils.isEmpty(jointNamesForAll)){
                                                    jointNamesForAll = jointNames;
                                                }else{
                                                    if (!jointNames.equalsIgnoreCase(jointNamesForAll)){
                                                        DialogUtil.showDialog(getActivity(), "", "The items selected have different joint holders. Please select items with same joint holders at one time to transact.");
                                                        return;
                                                    }
                                                }
                                            }
                                            selectedProducts.put(product);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Joint Holding Validation - end

                            Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
                            // The next screen receives the chosen entries as JSON text, the
                            // sub-type from the arguments, and the common holder key. That key is
                            // empty when no selected entry had a folio or when every key was
                            // empty.
                            intent.putExtra("selectedProducts",selectedProducts.toString());
                            intent.putExtra("subTxnType", getArguments().getString(ARG_PARAM1));
                            intent.putExtra("joint_names",jointNamesForAll);
                            startActivity(intent);
                        }
                    }

                }
            });


        } else {
            cartRecycler.setVisibility(View.GONE);
            view.findViewById(R.id.btn_next).setVisibility(View.GONE);
            view.findViewById(R.id.no_cart_items).setVisibility(View.VISIBLE);
        }

        // Setting on click listener on add products button.
        view.findViewById(R.id.btn_add_products).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.goToHome(getActivity(), "home_invest");
            }
        });

        // This runs after the earlier visibility choices and overrides them: Next stays visible
        // only when the current investor id equals the logged-in investor id, ignoring case.
        if (!Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(Utility.getInvestorId(getActivity()))){
            view.findViewById(R.id.btn_next).setVisibility(View.GONE);
        }


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView is already set by the time onViewCreated runs, so the header fields can be
        // looked up here and filled through Utility.setHeader.
        TextView tvGroupHeadName = (TextView)getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = (TextView)getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = (TextView)getView().findViewById(R.id.tvAdvisor);

        Utility.setHeader(getActivity(), tvGroupHeadName,tvGroupHeadEmail,tvAdvisor);
    }

    @Override
    public void reloadFragment(JSONArray results) {
        // The selection is cleared first because filterResults re-adds every matching id. The
        // selection then becomes exactly the reloaded items, all ticked, and no ids of removed
        // entries remain.
        selectedProductIds.clear();
        this.results = filterResults(getArguments().getString(ARG_PARAM1), results);
        cartAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps entries whose sub_txn_type equals subTxnType and, as a side effect, adds each kept id
     * to selectedProductIds. An entry without sub_txn_type is dropped by the catch. If
     * sub_txn_type matches but id is missing, the entry is already in the output but is not
     * selected.
     */
    private JSONArray filterResults(String subTxnType, JSONArray results) {
        JSONArray filteredArray = new JSONArray();
        for (int i = 0; i < results.length(); i++) {
            try {
                JSONObject obj = results.getJSONObject(i);
                if (subTxnType.equals(obj.getString("sub_txn_type"))) {
                    filteredArray.put(obj);
                    selectedProductIds.add(obj.getLong("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return filteredArray;
    }

    //delete selected items from cart
    public void deleteSelectedItems() {
        // Nothing is sent when no item is ticked; only a message is shown.
        if (selectedProductIds.size() == 0) {
            Toast.makeText(getActivity(), "Please select any item to delete.",
                    Toast.LENGTH_LONG).show();
        } else {
            if (NetworkUtil.isConnectedToInternet(getActivity())) {
                // Joins the ids with commas, using an empty builder to detect the first id. For
                // example, ids 12 and 7 give "12,7" or "7,12", depending on set order.
                StringBuilder delIds = new StringBuilder();
                for (Long productId : selectedProductIds){
                    if (TextUtils.isEmpty(delIds.toString())){
                        delIds.append(productId+"");
                    }else{
                        delIds.append(","+productId);
                    }
                }

                Utility.showProgressDialog(getActivity());
                // The request carries the session login fields when they are present, the service
                // name, the current investor id and the joined id list.
                Map<String, Object> params = new HashMap<>();
                if (SessionUtil.hasKey(getActivity(), "username")) {
                    params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
                }
                if (SessionUtil.hasKey(getActivity(), "password")) {
                    params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
                }
                params.put("svc", "deletecart");
                params.put("invid", SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));
                params.put("del", delIds);
                RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Utility.dismissProgressDialog();
                        // The activity check skips the update if the fragment was detached while
                        // the call was in flight.
                        if (response.body() != null && getActivity() != null) {
                            try {
                                JSONObject resultJSON = new JSONObject(response.body().toString());
                                // Code 1 means the server returned the remaining cart in results.
                                // Code 0 reloads with an empty array, which clears the list. Any
                                // other code leaves the cart unchanged and shows no message.
                                if (resultJSON.getInt("code") == 1){
                                    Toast.makeText(getActivity(), "Product has been deleted from your cart successfully.", Toast.LENGTH_LONG).show();
                                    reloadFragment(resultJSON.getJSONArray("results"));
                                }else if (resultJSON.getInt("code") == 0){
                                    Toast.makeText(getActivity(), "Product has been deleted from your cart successfully.", Toast.LENGTH_LONG).show();
                                    reloadFragment(new JSONArray());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onResponseError() {
                        // Every outcome dismisses the progress dialog shown before the call, so it
                        // never stays open after a reply or a failure.
                        Utility.dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Utility.dismissProgressDialog();
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), getString(R.string.generic_error),Toast.LENGTH_LONG).show();
                    }
                }));
            } else {
                DialogUtil.showNoInternetConnectionDialog(getActivity());
            }
        }
    }

    /**
     * Adapter over the fragment's results field. It reads the field on each call and keeps no
     * copy, so reloadFragment only needs to replace the array and call notifyDataSetChanged.
     */
    private class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

        @Override
        public int getItemCount() {
            return results.length();
        }

        @Override
        public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            if (!com.fenvora.finnsys.common.Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI){
                v =LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_cart, parent, false);
            }else {
                v =LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_cart, parent, false);
            }
            return new CartViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CartViewHolder holder, int position) {
            try {
                final JSONObject obj = results.getJSONObject(position);

                holder.target_scheme.setText(obj.optString("prod_name"));
                holder.tvFolio.setText("Folio #   "+obj.optString("folio"));
                // Row fields depend on the sub-type: N and W show an amount, S shows a day and an
                // amount, and R shows units or an amount. Any other value leaves the label views
                // as inflated.
                switch (getArguments().getString(ARG_PARAM1, "")) {
                    case "N":
                        holder.tvLabel1.setText("Investment Amount");
                        holder.tvValue1.setText("Rs " + obj.optString("txn_amount"));
                        holder.tvLabel2.setVisibility(View.GONE);
                        holder.tvValue2.setVisibility(View.GONE);
                        break;
                    case "S":
                        holder.tvLabel1.setText("SIP Day");
                        holder.tvValue1.setText(obj.optString("sip_day"));
                        holder.tvLabel2.setText("SIP Amount");
                        holder.tvValue2.setText(obj.optString("sip_amt"));
                        break;
                    case "R":
                        // For R, all_units "N" with an empty txn_amount shows units, "N" with an
                        // amount shows the amount, and any other all_units value shows All Units.
                        // A missing all_units makes getString throw, and the catch then skips the
                        // rest of this bind, including the checkbox.
                        if ("N".equalsIgnoreCase(obj.getString("all_units"))) {
                            if ("".equalsIgnoreCase(obj.optString("txn_amount"))) {
                                holder.tvLabel1.setText("Units");
                                holder.tvValue1.setText(obj.optString("txn_units"));
                            } else {
                                holder.tvLabel1.setText("Investment Amount");
                                holder.tvValue1.setText("Rs " + obj.optString("txn_amount"));
                            }
                        } else {
                            holder.tvLabel1.setText("Units");
                            holder.tvValue1.setText("All Units");
                        }
                        holder.tvLabel2.setVisibility(View.GONE);
                        holder.tvValue2.setVisibility(View.GONE);
                        break;
                    case "W":
                        holder.tvLabel1.setText("Investment Amount");
                        holder.tvValue1.setText("Rs " + obj.optString("txn_amount"));
                        holder.tvLabel2.setVisibility(View.GONE);
                        holder.tvValue2.setVisibility(View.GONE);
                        //Switch section
                        holder.tvSwitchFrom.setVisibility(View.VISIBLE);
                        holder.rlSwitchTo.setVisibility(View.VISIBLE);
                        holder.new_target_scheme.setText(obj.optString("tgt_prod_name"));
                        break;
                }

                // Remove previous listener
                holder.cart_checkbox.setOnCheckedChangeListener(null);

                // Re-set checked state based on the selected product ids
                if (selectedProductIds.contains(obj.getLong("id"))) {
                    holder.cart_checkbox.setChecked(true);
                } else {
                    holder.cart_checkbox.setChecked(false);
                }
                // The new listener is attached only after the checked state is set. A recycled
                // holder still carrying the previous row's listener would otherwise add or remove
                // that row's id when setChecked runs.
                holder.cart_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        try {
                            if (b) {
                                // obj is captured per bind, so a toggle always updates the id of
                                // the row currently shown in this holder.
                                selectedProductIds.add(obj.getLong("id"));
                            } else {
                                selectedProductIds.remove(obj.getLong("id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Set Joint Name1 and Joint Name2 -- joint name 2 is shown only when joint name 1 is not empty.
                holder.tvJoint1.setVisibility(View.GONE);
                // Both joint views are hidden first, so a recycled row never keeps the names of a
                // previous entry. The second name appears only when the first is non-empty.
                holder.tvJoint2.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(obj.optString("joint_name1"))){
                    holder.tvJoint1.setText("JointName 1: "+obj.optString("joint_name1"));
                    holder.tvJoint1.setVisibility(View.VISIBLE);

                    // set joint2 if it's not empty
                    if (!TextUtils.isEmpty(obj.optString("joint_name2"))){
                        holder.tvJoint2.setText("JointName 2: "+obj.optString("joint_name2"));
                        holder.tvJoint2.setVisibility(View.VISIBLE);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up each row view once, when the row is inflated, so binding does not search the
         * view tree again for every position.
         */
        public class CartViewHolder extends RecyclerView.ViewHolder {
            private CheckBox cart_checkbox;
            private RelativeLayout rlSwitchTo;
            private TextView tvSwitchFrom;
            private TextView target_scheme;
            private TextView tvFolio;
            private TextView tvLabel1;
            private TextView tvValue1;
            private TextView tvLabel2;
            private TextView tvValue2;
            private TextView new_target_scheme;
            private TextView tvJoint1;
            private TextView tvJoint2;


            public CartViewHolder(View itemView) {
                super(itemView);
                cart_checkbox = (CheckBox)itemView.findViewById(R.id.cart_checkbox);
                rlSwitchTo = (RelativeLayout) itemView.findViewById(R.id.rlSwitchTo);
                tvSwitchFrom = (TextView) itemView.findViewById(R.id.tvSwitchFrom);
                target_scheme = (TextView) itemView.findViewById(R.id.target_scheme);
                tvFolio = (TextView) itemView.findViewById(R.id.tvFolio);

                tvLabel1 = (TextView) itemView.findViewById(R.id.tvLabel1);
                tvValue1 = (TextView) itemView.findViewById(R.id.tvValue1);
                tvLabel2 = (TextView) itemView.findViewById(R.id.tvLabel2);
                tvValue2 = (TextView) itemView.findViewById(R.id.tvValue2);

                new_target_scheme = itemView.findViewById(R.id.new_target_scheme);
                tvJoint1 = itemView.findViewById(R.id.tvJoint1);
                tvJoint2 = itemView.findViewById(R.id.tvJoint2);
            }
        }
    }
}
