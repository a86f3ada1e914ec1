/*
 * Collects a new client's postal address and contact details, plus an overseas address for certain
 * tax statuses, as one step of a multi-step client-creation flow hosted by CreateClientActivity.
 * On view creation it fetches a state master list from the server, choosing one of two request and
 * XML formats by the session's gateway name. The parsed lists feed the state picker, and the form
 * is revealed only when the response's return code is "0"; any failure shows an error and finishes
 * the activity. Fields may be pre-filled from a "userInfo" JSON argument. Proceeding validates the
 * input, merges it with the incoming arguments into a new Bundle and pushes the bank-details
 * fragment onto the back stack.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.kofigyan.stateprogressbar.StateProgressBar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements both listener interfaces so the host activity can mark this as step two of its
 * progress bar and ask it about back presses.
 */
public class CreateClientContactDetailsFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {

    /**
     * stateCodeList and stateList are parallel lists, where index i of one belongs with index i of
     * the other; showStateDialog relies on this to turn a picked name into its code.
     */
    private List<String> stateCodeList;
    private List<String> stateList;
    /**
     * Set only by the state picker, never from a text field or from userInfo, so the user must
     * always pick a state before validation passes.
     */
    private String stateCode;
    private List<String> cityList;
    private List<String> pincodeList;
    /**
     * city and pinCode are overwritten from their text fields by isValidData just before they are
     * sent on.
     */
    private String city;
    private String pinCode;

    private String gwName;
    private JSONObject jsonObject;

    private String address1;
    private String address2 = "";
    private String mobile;
    private String email;

    /**
     * These start empty but are always re-read from their views in isValidData and forwarded to
     * the next step, whether or not nriDetailsRequired is set.
     */
    private String nriAddress1 = "";
    private String nriAddress2 = "";
    private String nriCity = "";
    private String nriState = "";
    private String nriPincode = "";
    private String nriCountry = "";

    /**
     * Set in init from the tax status argument; it gates the overseas-address checks in
     * isValidData and is forwarded in the bundle.
     */
    private boolean nriDetailsRequired = false;

    /**
     * code holds the service_return_code text from whichever state master response was parsed
     * last; both fetch paths compare it with "0" to decide between showing the form and finishing.
     */
    private String code, cityApiCode;

    /**
     * Holds the running state master subscription so onDestroyView can cancel it if the view goes
     * away before the response arrives.
     */
    private Disposable mastersDisposable;

    public static CreateClientContactDetailsFragment newInstance() {
        return new CreateClientContactDetailsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The custom layout is used only when both Config flags are false; either layout must
        // define every view id this class later looks up.
        return !Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI ? inflater.inflate(R.layout.custom_fragment_create_client_contact_details, container, false) :
                inflater.inflate(R.layout.fragment_create_client_contact_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here rather than in onCreateView because it works through getView(), which
        // only returns the view after onCreateView has returned.
        init();
    }

    private void init() {
        // gwName decides both which state master request is made and which pair of city and pin
        // views is filled and read.
        gwName = SessionUtil.getValueForKey(getActivity(), "GWNAME");
        // Fresh lists on every view creation, so a recreated view refetches into empty lists
        // instead of appending to old entries.
        stateCodeList = new ArrayList<>();
        stateList = new ArrayList<>();

        getView().findViewById(R.id.state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStateDialog();
            }
        });

        getView().findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValidData also copies the form text into the fields, so the bundle below
                // carries exactly the values that were just checked.
                if (isValidData()) {
                    Bundle bundle = new Bundle();
                    // Copying the incoming arguments first carries earlier steps' values forward;
                    // any key put below replaces an incoming key of the same name.
                    bundle.putAll(getArguments());
                    bundle.putString("address1", address1);
                    bundle.putString("address2", address2);
                    bundle.putString("city", city);
                    bundle.putString("state", stateCode);
                    // The display name is sent alongside the code held in stateCode, since the
                    // state view shows the name.
                    bundle.putString("state_text", ((TextView) getView().findViewById(R.id.state)).getText().toString());
                    bundle.putString("pin", pinCode);
                    bundle.putString("mobile", mobile);
                    bundle.putString("email", email);
                    bundle.putString("nriAddress1", nriAddress1);
                    bundle.putString("nriAddress2", nriAddress2);
                    bundle.putString("nriCity", nriCity);
                    bundle.putString("nriState", nriState);
                    bundle.putString("nriPin", nriPincode);
                    bundle.putString("nriCountry", nriCountry);
                    bundle.putBoolean("nriDetailsRequired", nriDetailsRequired);

                    CreateClientBankDetailsFragment fragment = CreateClientBankDetailsFragment.newInstance();
                    fragment.setArguments(bundle);

                    // add rather than replace keeps this fragment and its entered text underneath,
                    // and the back-stack entry lets back return to it.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, fragment).addToBackStack(CreateClientBankDetailsFragment.class.getName())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                }
            }
        });

        ((TextView) getView().findViewById(R.id.email)).setText(SessionUtil.getValueForKey(getActivity(), "investorEmail"));

        // These tax statuses need an overseas address as well
        String taxStatus = getArguments().getString("taxStatus");
        // The tax status is matched as an exact string, ignoring case; a null or unlisted value
        // matches nothing, so the section stays hidden and the flag stays false.
        if ("21".equalsIgnoreCase(taxStatus) || "24".equalsIgnoreCase(taxStatus) || "23".equalsIgnoreCase(taxStatus) || "35".equalsIgnoreCase(taxStatus) ||
                "36".equalsIgnoreCase(taxStatus) || "26".equalsIgnoreCase(taxStatus) || "28".equalsIgnoreCase(taxStatus) || "11".equalsIgnoreCase(taxStatus) ||
                "27".equalsIgnoreCase(taxStatus) || "62".equalsIgnoreCase(taxStatus) || "61".equalsIgnoreCase(taxStatus) || "22".equalsIgnoreCase(taxStatus) ||
                "70".equalsIgnoreCase(taxStatus) || "43".equalsIgnoreCase(taxStatus) || "45".equalsIgnoreCase(taxStatus) || "41".equalsIgnoreCase(taxStatus) ||
                "42".equalsIgnoreCase(taxStatus) || "46".equalsIgnoreCase(taxStatus) || "44".equalsIgnoreCase(taxStatus)) {
            // Showing the section and setting the flag together keeps the visible fields and the
            // validation rules in step.
            getView().findViewById(R.id.nri_section).setVisibility(View.VISIBLE);
            nriDetailsRequired = true;
        }

        // Any gateway name other than "NSE", including null, takes the BSE state master path.
        if ("NSE".equalsIgnoreCase(gwName)) {
            fetchNSEMasters();
        } else {
            fetchStateMaster();
        }

        // Pre-fill runs only for a present, non-empty userInfo string; optString returns "" for a
        // missing key, so each field is set only when its key has a value, and otherwise keeps its
        // layout or session default.
        if (getArguments() != null && getArguments().containsKey("userInfo") &&
                !TextUtils.isEmpty(getArguments().getString("userInfo"))) {
            try {
                jsonObject = new JSONObject(getArguments().getString("userInfo"));
                if (!TextUtils.isEmpty(jsonObject.optString("add1"))) {
                    ((EditText) getView().findViewById(R.id.address_1)).setText(jsonObject.optString("add1"));
                }
                if (!TextUtils.isEmpty(jsonObject.optString("add2"))) {
                    ((EditText) getView().findViewById(R.id.address_2)).setText(jsonObject.optString("add2"));
                }

                if (!TextUtils.isEmpty(jsonObject.optString("mobile"))) {
                    ((EditText) getView().findViewById(R.id.mobile)).setText(jsonObject.optString("mobile"));
                    // A mobile number from userInfo is locked: the view cannot be clicked or
                    // focused, so isValidData reads the pre-filled value unchanged.
                    getView().findViewById(R.id.mobile).setClickable(false);
                    getView().findViewById(R.id.mobile).setFocusable(false);
                    getView().findViewById(R.id.mobile).setFocusableInTouchMode(false);
                }

                // An email from userInfo replaces the session email set a few lines above.
                if (!TextUtils.isEmpty(jsonObject.optString("email"))) {
                    ((EditText) getView().findViewById(R.id.email)).setText(jsonObject.optString("email"));
                }

                if (!TextUtils.isEmpty(jsonObject.optString("city"))) {
                    // The city goes to the BSE view only when gwName is "BSE" and otherwise to the
                    // NSE view, matching the choice isValidData makes when reading it back.
                    if ("BSE".equalsIgnoreCase(gwName)) {
                        ((EditText) getView().findViewById(R.id.city)).setText(jsonObject.optString("city"));
                    } else {
                        ((EditText) getView().findViewById(R.id.city_nse)).setText(jsonObject.optString("city"));
                    }
                }

                if (!TextUtils.isEmpty(jsonObject.optString("pincode"))) {
                    if ("BSE".equalsIgnoreCase(gwName)) {
                        ((EditText) getView().findViewById(R.id.pin_code)).setText(jsonObject.optString("pincode"));
                    } else {
                        ((EditText) getView().findViewById(R.id.pin_code_nse)).setText(jsonObject.optString("pincode"));
                    }
                }
            } catch (Exception e) {
                // If userInfo is not valid JSON the constructor throws here, nothing is
                // pre-filled, and the form stays usable with its defaults.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the session credentials, the server root URL and apiName "STATE" to the NSE master
     * service; on return code "0" it reveals the page container, the NSE section and the proceed
     * button.
     */
    private void fetchNSEMasters() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            // Removing "/finnsys/app/" from the base URL leaves the server root, which is
            // URL-encoded because it travels as a parameter value; UTF-8 is always supported on
            // Java, so the catch below does not fire in practice.
            String url = URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", "");
            try {
                url = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Map<String, Object> params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", url);
            params.put("apiName", "STATE");

            // The progress dialog is dismissed in both callbacks, and in onDestroyView if the
            // request is still running then.
            Utility.showProgressDialog(getActivity());
            // subscribeOn(io) keeps the network call off the main thread, and
            // observeOn(mainThread) lets the callbacks touch views and show toasts.
            mastersDisposable = RestClient.fetchNseMaster(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    Utility.dismissProgressDialog();
                    // parseState fills stateCodeList, stateList and code as side effects; its
                    // returned map is not used here.
                    parseState(((String) o));

                    // code stays null when the response cannot be parsed or has no
                    // service_return_code, and that case takes the error branch like any non-"0"
                    // code.
                    if (code != null && "0".equals(code)) {
                        getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.nse_section).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Utility.dismissProgressDialog();
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Namespace processing is off, so tags are compared by plain name, and nextTag moves to the
     * root element that readStateResponse requires to be DataSet; a parse error is logged and null
     * returned, keeping any entries added before the failure.
     */
    private Map<String, Object> parseState(String response) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();

            return readStateResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Map<String, Object> readStateResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> map = new HashMap<>();

        // Throws when the root element is not DataSet; parseState catches that and no entries are
        // added.
        parser.require(XmlPullParser.START_TAG, null, "DataSet");

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            // next() moves to the text event, which getText reads, and the second next() moves
            // onto the element's end tag.
            if ("service_return_code".equals(name)) {
                parser.next();
                code = parser.getText();
                parser.next();
            } else if ("state_master".equalsIgnoreCase(name)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // These locals shadow the stateCode field, so parsing never changes the state
                    // the user picked.
                    String stateCode = "", stateName = "";

                    // Scans the children until this element's own end tag; only state_code and
                    // state_name are read, and other children are passed over. For example, a
                    // state_master with state_code "A" and state_name "N" appends "A" and "N" at
                    // the same index.
                    while (parser.next() != XmlPullParser.END_TAG || !"state_master".equalsIgnoreCase(parser.getName())) {
                        String subParamName = parser.getName();
                        if ("state_code".equalsIgnoreCase(subParamName)) {
                            stateCode = getText(parser);
                        } else if ("state_name".equalsIgnoreCase(subParamName)) {
                            stateName = getText(parser);
                        }
                    }

                    // getText returns null for a child element with no text, so such an entry is
                    // dropped from both lists together; a child that is absent altogether leaves
                    // "" and the entry is still added.
                    if (stateName != null && stateCode != null) {
                        stateCodeList.add(stateCode);
                        stateList.add(stateName);
                    }
                }
            }
        }

        // Entries are delivered through the shared fields, so this map is returned empty.
        return map;
    }

    private void parseCity(String response) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();

            readCityResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readCityResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "DataSet");

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            if ("service_return_code".equals(name)) {
                parser.next();
                cityApiCode = parser.getText();
                parser.next();
            } else if ("city_master".equalsIgnoreCase(name)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String city = null, pin = null;

                    while (parser.next() != XmlPullParser.END_TAG || !"city_master".equalsIgnoreCase(parser.getName())) {
                        String subParamName = parser.getName();
                        if ("city".equalsIgnoreCase(subParamName)) {
                            city = getText(parser);
                        } else if ("pincode".equalsIgnoreCase(subParamName)) {
                            pin = getText(parser);
                        }
                    }

                    if (city != null && pin != null) {
                        cityList.add(city);
                        pincodeList.add(pin);
                    }
                }
            }
        }
    }

    /**
     * Reads the current element's text by stepping one event. If that event is text, it returns
     * the text and steps onto the end tag; otherwise, as with an empty element, it returns null
     * and leaves the parser on that event. The calling loops then see that end tag and continue.
     */
    private String getText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.next();
        }
        return result;
    }

    /**
     * Builds a fresh adapter from the current stateList each time, so it shows whatever the last
     * fetch parsed, in the same order.
     */
    private void showStateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);

        builder.setTitle("Select State");

        arrayAdapter.addAll(stateList);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The clicked position indexes the adapter, which was filled from stateList in
                // order, so the same index finds the matching code.
                stateCode = stateCodeList.get(which);
                ((TextView) getView().findViewById(R.id.state)).setText(arrayAdapter.getItem(which));

                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showCityDialog() {
        if (stateCode != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);

            builder.setTitle("Select City");

            List<String> selCityList = new ArrayList<>();
            for (int i = 0; i < cityList.size(); i++) {
                if (!selCityList.contains(cityList.get(i))) {
                    selCityList.add(cityList.get(i));
                }
            }

            arrayAdapter.addAll(selCityList);

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    city = arrayAdapter.getItem(which);
                    pinCode = null;

                    ((TextView) getView().findViewById(R.id.city_nse)).setText(arrayAdapter.getItem(which));
                    ((TextView) getView().findViewById(R.id.pin_code_nse)).setText("Select Pin Code");

                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            Toast.makeText(getActivity(), "Please select a state first.", Toast.LENGTH_LONG).show();
        }
    }

    private void showPincodeDialog() {
        if (city != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);

            builder.setTitle("Select Pin Code");

            List<String> selList = new ArrayList<>();
            for (int i = 0; i < cityList.size(); i++) {
                if (city.equalsIgnoreCase(cityList.get(i)) && !selList.contains(pincodeList.get(i))) {
                    selList.add(pincodeList.get(i));
                }
            }

            arrayAdapter.addAll(selList);

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pinCode = arrayAdapter.getItem(which);
                    ((TextView) getView().findViewById(R.id.pin_code_nse)).setText(arrayAdapter.getItem(which));

                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            Toast.makeText(getActivity(), "Please select a city first.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The BSE path requests the "bse.state.asp" master with no parameters; on return code "0" it
     * reveals the page container, the proceed button and both BSE sections.
     */
    private void fetchStateMaster() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            mastersDisposable = RestClient.getBseMaster("bse.state.asp").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    Utility.dismissProgressDialog();
                    if (o != null) {
                        parseBseStateMaster(((String) o));
                        // equalsIgnoreCase with a null argument returns false, so a response
                        // without a return code takes the error branch and finishes the activity.
                        if ("0".equalsIgnoreCase(code)) {
                            getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.bse_section_1).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.bse_section_2).setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Utility.dismissProgressDialog();
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Uses the same parser setup as parseState; parse errors are logged, and any codes and names
     * added before the failure stay in the lists.
     */
    private void parseBseStateMaster(String response) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            readBseStateMaster(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the whole document flat, with no DataSet check and no grouping by parent element. Each
     * STATE_CODE text is appended to stateCodeList and each STATE_NAME text to stateList, with tag
     * names matched case-sensitively. Pairing therefore rests on order: codes A, B and names N1,
     * N2 give A with N1 at index 0 and B with N2 at index 1.
     */
    private void readBseStateMaster(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            if ("service_return_code".equals(name)) {
                // Steps onto the text, reads it, then steps onto the end tag so the outer loop
                // carries on after this element.
                parser.next();
                code = parser.getText();
                parser.next();
            } else if ("STATE_CODE".equals(name)) {
                parser.next();
                stateCodeList.add(parser.getText());
                parser.next();
            } else if ("STATE_NAME".equals(name)) {
                parser.next();
                stateList.add(parser.getText());
                parser.next();
            }
        }
    }

    private boolean isValidData() {
        address1 = ((EditText) getView().findViewById(R.id.address_1)).getText().toString();
        address2 = ((EditText) getView().findViewById(R.id.address_2)).getText().toString();
        // Reads the same city and pin views that init pre-filled for this gateway.
        if ("BSE".equalsIgnoreCase(gwName)) {
            city = ((EditText) getView().findViewById(R.id.city)).getText().toString();
            pinCode = ((EditText) getView().findViewById(R.id.pin_code)).getText().toString();
        } else {
            city = ((EditText) getView().findViewById(R.id.city_nse)).getText().toString();
            pinCode = ((EditText) getView().findViewById(R.id.pin_code_nse)).getText().toString();
        }
        mobile = ((EditText) getView().findViewById(R.id.mobile)).getText().toString();
        email = ((EditText) getView().findViewById(R.id.email)).getText().toString();

        // The overseas views are read even when their section is hidden, so the layout must
        // contain them in every case.
        nriAddress1 = ((EditText) getView().findViewById(R.id.nri_address_1)).getText().toString();
        nriAddress2 = ((EditText) getView().findViewById(R.id.nri_address_2)).getText().toString();
        nriCity = ((EditText) getView().findViewById(R.id.nri_city)).getText().toString();
        nriState = ((EditText) getView().findViewById(R.id.nri_state)).getText().toString();
        nriCountry = ((EditText) getView().findViewById(R.id.nri_country)).getText().toString();
        nriPincode = ((EditText) getView().findViewById(R.id.nri_pin_code)).getText().toString();

        if (TextUtils.isEmpty(address1)) {
            Toast.makeText(getActivity(), "Address Line 1 is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(city)) {
            Toast.makeText(getActivity(), "City is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(stateCode)) {
            Toast.makeText(getActivity(), "State is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(pinCode)) {
            Toast.makeText(getActivity(), "Pin code is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(getActivity(), "Mobile number is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), "Email is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (nriDetailsRequired) {
            if (TextUtils.isEmpty(nriAddress1)) {
                Toast.makeText(getActivity(), "NRI Address Line 1 is required.", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (TextUtils.isEmpty(nriCity)) {
                Toast.makeText(getActivity(), "NRI City is required.", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (TextUtils.isEmpty(nriState)) {
                Toast.makeText(getActivity(), "NRI State is required.", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (TextUtils.isEmpty(nriPincode)) {
                Toast.makeText(getActivity(), "NRI Pin Code is required.", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (TextUtils.isEmpty(nriCountry)) {
                Toast.makeText(getActivity(), "NRI Country is required.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean backPressed() {
        // Always returns false, leaving the back press to whatever called this.
        return false;
    }

    /**
     * Marks step two on the host's progress bar and shows it; the cast requires the host to be
     * CreateClientActivity.
     */
    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    @Override
    public void onResume() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
        ((CreateClientActivity) getActivity()).showHideState(true);
        // The same progress-bar update as onFragmentVisible, so step two is also shown when this
        // screen comes back on top through the back stack or the activity resumes.
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Disposing a running fetch keeps its callbacks from touching the destroyed view or
        // finishing the activity, and since those callbacks would have closed the progress dialog,
        // it is dismissed here instead.
        if (mastersDisposable != null && !mastersDisposable.isDisposed()) {
            mastersDisposable.dispose();
            Utility.dismissProgressDialog();
        }
        super.onDestroyView();
    }
}
