/*
 * Collects a new client's bank details as step three of client creation and then opens the
 * signature-upload step. The session's gateway name picks one of two flows. For "NSE", bank and
 * account-type masters are fetched together and the bank is picked from a list. For any other
 * gateway, the bank is typed in and only a BSE account-type master is fetched. The XML parsers
 * fill shared fields: the return code, the bank map and two position-matched account-type lists.
 * The two dialogs read those fields, and Proceed validates the inputs before passing them on in a
 * Bundle.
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

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CreateClientBankDetailsFragment extends Fragment
        implements IFragmentBackPressedListener, IFragmentVisibleListener {

    /**
     * bankCode and accountType are set only by the selection dialogs. The other input fields are
     * re-read from the views by isValidData. code holds the service_return_code text from the most
     * recent account-type parse, and it is the field the fetch callbacks test for "0".
     */
    private String gwName, bankCode, ifscCode, accountNum, branchName, branchAddress, accountType, code;
    /**
     * Parallel lists: index i of descriptionList is the label shown in the account-type dialog,
     * and index i of accountTypeList is the value stored when that label is picked.
     */
    private List<String> accountTypeList, descriptionList;
    /**
     * Result of parseBank: "code" maps to the bank service_return_code, and "BANK_MASTER" maps to
     * a list of maps, each with "bank_code" and "bank_name". It is null when parsing threw.
     */
    private Map<String, Object> bankMaster;
    /**
     * Holds whichever master request is running so that onDestroyView can cancel it.
     */
    private Disposable mastersDisposable;

    public static CreateClientBankDetailsFragment newInstance() {
        CreateClientBankDetailsFragment createClientBankDetailsFragment = new CreateClientBankDetailsFragment();
        return createClientBankDetailsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The layout depends on the Config flags, but init and the other methods look up the same
        // view ids in either case.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            view = inflater.inflate(R.layout.fragment_create_client_bank_details, container, false);
        else
            view = inflater.inflate(R.layout.custom_fragment_create_client_bank_details, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {

        // The gateway name read from the session decides the whole flow. The match against "NSE"
        // here is exact and case-sensitive.
        gwName = SessionUtil.getValueForKey(getActivity(), "GWNAME");
        getView().findViewById(R.id.acc_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountTypeDialog();
            }
        });
        getView().findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createClient();
            }
        });
        getView().findViewById(R.id.bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBankDialog();
            }
        });
        // The lists are recreated on every view creation before any fetch appends to them, so a
        // rebuilt view does not keep entries from an earlier load.
        accountTypeList = new ArrayList<>();
        descriptionList = new ArrayList<>();
        // The bank click listener set above is removed on the non-NSE path, so showBankDialog,
        // which needs bankMaster, only opens in the NSE flow.
        if ("NSE".equals(gwName)) {
            fetchNSEMasters();
        } else {
            // Outside NSE the bank is typed in freely instead of picked from a list
            ((EditText)getView().findViewById(R.id.bank)).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            ((EditText)getView().findViewById(R.id.bank)).setOnClickListener(null);
            ((EditText)getView().findViewById(R.id.bank)).setFocusable(true);
            ((EditText)getView().findViewById(R.id.bank)).setFocusableInTouchMode(true);
            ((EditText)getView().findViewById(R.id.bank)).setCursorVisible(true);
            ((EditText)getView().findViewById(R.id.bank)).setText("");
            // On this path only account types are fetched, and bankCode stays null.
            fetchBseMaster();
        }
    }

    private void fetchNSEMasters() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String baseUrl = URLConstants.getBaseUrl(getActivity());
            // The app path suffix is removed from the configured base URL, which is then
            // URL-encoded as UTF-8 and sent as a request parameter. If encoding fails, the
            // unencoded string is sent.
            baseUrl = baseUrl.replace("/finnsys/app/", "");
            try {
                baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Map<String, Object> params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "BANK");

            // Two requests with the same credentials, differing only in apiName. Their order in
            // this list fixes which response lands in objects[0] (BANK) and which in objects[1]
            // (ACCOUNT_TYPE).
            List<Observable<String>> list = new ArrayList<>();
            list.add(RestClient.fetchNseMaster(params));

            Map<String, Object> params2 = new HashMap<>();
            params2.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params2.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params2.put("baseUrl", baseUrl);
            params2.put("apiName", "ACCOUNT_TYPE");

            list.add(RestClient.fetchNseMaster(params2));

            // The progress dialog is dismissed in both callbacks. The error path also finishes
            // the activity.
            Utility.showProgressDialog(getActivity());
            // zip waits for both responses and calls apply once with both bodies. Parsing happens
            // inside apply, before observeOn moves delivery to the main thread. If either request
            // fails, only the error consumer runs.
            mastersDisposable = Observable.zip(list, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] objects) throws Exception {
                    bankMaster = parseBank((String) objects[0]);
                    // The returned map is not used. This call works through side effects: it sets
                    // code and appends to the two account-type lists.
                    parseAccountType((String) objects[1]);
                    return new Object();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object objects) throws Exception {
                            Utility.dismissProgressDialog();
                            // Both masters must report return code "0". For example, a bank reply
                            // with code "0" and an account-type reply with code "1" fails the
                            // check and closes the activity. A bank reply whose root is not
                            // DataSet leaves bankMaster null and also fails.
                            if (bankMaster == null || code == null ||
                                    !"0".equals(bankMaster.get("code")) ||
                                    !"0".equals(code)) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                getActivity().finish();
                            } else {
                                getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.nse_section).setVisibility(View.VISIBLE);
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

    private void fetchBseMaster() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            // Fetches the BSE account-type master. Its XML is read by parseBseAccountTypeMaster
            // into the same fields the NSE flow uses.
            mastersDisposable = RestClient.getBseMaster("bse.actype.asp")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object s) throws Exception {
                            Utility.dismissProgressDialog();
                            // A null result only dismisses the progress dialog and leaves the page
                            // hidden.
                            if (s != null) {
                                parseBseAccountTypeMaster((String) s);
                                // The check ignores case, and a null code fails it. That happens
                                // when the reply had no service_return_code element or parsing
                                // stopped before reaching one.
                                if ("0".equalsIgnoreCase(code)) {
                                    getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                    getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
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

    private void parseBseAccountTypeMaster(String s) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(s));
            // Moves to the root start tag. Unlike the NSE readers, this reader accepts any root
            // element name.
            parser.nextTag();
            readBseAccountTypeMaster(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readBseAccountTypeMaster(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Walks every parser event. getName is null for text events, so only start and end tags
        // can match the names below.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                // Moves onto the element's text, reads it, and then steps onto the end tag. Every
                // occurrence overwrites code, so the last one wins.
                parser.next();
                code = parser.getText();
                parser.next();
            } else if ("ACC_TYPE".equals(name)) {
                // ACC_TYPE and DESCRIPTION values are appended in document order. The two lists
                // stay matched by position only if each ACC_TYPE has a DESCRIPTION in the same
                // order.
                parser.next();
                accountTypeList.add(parser.getText());
                parser.next();
            } else if ("DESCRIPTION".equals(name)) {
                parser.next();
                descriptionList.add(parser.getText());
                parser.next();
            }
        }
    }

    private void createClient() {
        // isValidData must run first, because it stores the entered field values that
        // goToUploadSignature puts into the Bundle.
        if (isValidData()) {
            goToUploadSignature();
        }
    }

    private void showBankDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        b.setTitle("Select Bank");
        // Unchecked cast of the list built by readBankResponse. The adapter below is filled in the
        // same order, so adapter position equals list position.
        final List<Map<String, String>> bankList = (List<Map<String, String>>) bankMaster.get("BANK_MASTER");
        for (Map<String, String> bank : bankList) {
            arrayAdapter.add(bank.get("bank_name"));
        }

        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This uses the same index into bankList, which ties the chosen display name to
                // its code.
                bankCode = bankList.get(which).get("bank_code");
                ((TextView) getView().findViewById(R.id.bank)).setText(arrayAdapter.getItem(which));
                dialog.dismiss();
            }
        });
        b.show();
    }

    private void showAccountTypeDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        b.setTitle("Select Account Type");
        // Only the descriptions are shown. The chosen position picks the matching code from
        // accountTypeList.
        arrayAdapter.addAll(descriptionList);

        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This relies on both lists being matched by position; the value stored is the
                // code, and the view shows the description.
                accountType = accountTypeList.get(which);
                ((TextView) getView().findViewById(R.id.acc_type)).setText(arrayAdapter.getItem(which));
                dialog.dismiss();
            }
        });
        b.show();
    }

    private Map<String, Object> parseBank(String s) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(s));
            parser.nextTag();
            // If the root is not DataSet, or the XML is malformed, the exception is caught below
            // and the method returns null. The NSE callback treats that as an error.
            return readBankResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Map<String, Object> readBankResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> bankDetails = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                bankDetails.put("code", parser.getText());
                parser.next();
            } else if ("BANK_MASTER".equalsIgnoreCase(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                // These locals shadow the bankCode field. They start as "", so a missing BANK_CODE
                // or BANK_NAME element still yields an entry with an empty value.
                String bankCode = "", bankName = "";
                // Reads child elements until the matching BANK_MASTER end tag. getText leaves the
                // parser on each child's end tag, so the loop's next call moves past it.
                while (!(parser.next() == XmlPullParser.END_TAG && "BANK_MASTER".equalsIgnoreCase(parser.getName()))) {
                    name = parser.getName();
                    if ("BANK_CODE".equalsIgnoreCase(name)) {
                        bankCode = getText(parser);
                    } else if ("BANK_NAME".equalsIgnoreCase(name)) {
                        bankName = getText(parser);
                    }
                }
                // getText returns null for an empty element, so an entry whose BANK_CODE or
                // BANK_NAME element is empty is dropped.
                if (bankCode != null && bankName != null) {
                    List<Map<String, String>> bankObjects = new ArrayList<>();
                    // The list is created on the first entry and reused after that, so entries
                    // keep document order.
                    if (bankDetails.containsKey("BANK_MASTER")) {
                        bankObjects = (List<Map<String, String>>) bankDetails.get("BANK_MASTER");
                    }
                    Map<String, String> obj = new HashMap<>();
                    obj.put("bank_code", bankCode);
                    obj.put("bank_name", bankName);
                    bankObjects.add(obj);
                    bankDetails.put("BANK_MASTER", bankObjects);
                }
            }
        }
        return bankDetails;
    }

    private Map<String, Object> parseAccountType(String s) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(s));
            parser.nextTag();
            // This reads the ACCOUNT_TYPE response using the same DataSet-root rule as
            // readBankResponse.
            return readAccountTypeResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Map<String, Object> readAccountTypeResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> accountTypeResponse = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                // This writes the shared code field, which the NSE callback tests alongside the
                // bank map's code.
                code = parser.getText();
                parser.next();
            } else if ("account_type".equalsIgnoreCase(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                String accountType = "", description = "";
                while (!(parser.next() == XmlPullParser.END_TAG && "account_type".equalsIgnoreCase(parser.getName()))) {
                    name = parser.getName();
                    if ("acc_type".equalsIgnoreCase(name)) {
                        accountType = getText(parser);
                    } else if ("description".equalsIgnoreCase(name)) {
                        description = getText(parser);
                    }
                }
                // If either child element is empty, the whole pair is skipped, which keeps the two
                // lists the same length.
                if (accountType != null && description != null) {
                    accountTypeList.add(accountType);
                    descriptionList.add(description);
                }
            }
        }
        return accountTypeResponse;
    }

    /**
     * This assumes the element contains at most one text node. It returns that text, or null for
     * an empty element, and leaves the parser on the element's end tag.
     */
    private String getText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String value = null;
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.next();
        }
        return value;
    }

    private boolean isValidData() {
        // The field values are stored before any check, so goToUploadSignature sends exactly what
        // was validated here.
        accountNum = ((EditText) getView().findViewById(R.id.acc_no)).getText().toString();
        ifscCode = ((EditText) getView().findViewById(R.id.ifsc_code)).getText().toString();
        branchName = ((EditText) getView().findViewById(R.id.branch_name)).getText().toString();
        branchAddress = ((EditText) getView().findViewById(R.id.branch_address)).getText().toString();

        // This gateway test ignores case. Under NSE the bank must have been picked from the
        // dialog, because only that sets bankCode. Otherwise the typed bank name must be
        // non-empty.
        if ("NSE".equalsIgnoreCase(gwName)) {
            if (TextUtils.isEmpty(bankCode)) {
                Toast.makeText(getActivity(), "Please select a bank.", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            String bankName = ((EditText) getView().findViewById(R.id.bank)).getText().toString();
            if (TextUtils.isEmpty(bankName)) {
                Toast.makeText(getActivity(), "Bank is required.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Checks run in a fixed order and stop at the first empty field with one toast. Branch
        // address is never required.
        if (TextUtils.isEmpty(branchName)) {
            Toast.makeText(getActivity(), "Branch Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(accountType)) {
            Toast.makeText(getActivity(), "Account type is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(accountNum)) {
            Toast.makeText(getActivity(), "Account number is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(ifscCode)) {
            Toast.makeText(getActivity(), "IFSC code is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * This always returns false and takes no other action.
     */
    @Override
    public boolean backPressed() {
        return false;
    }

    /**
     * Both this method and onResume set the progress bar to step three and show it. Both cast the
     * host, so the host must be a CreateClientActivity.
     */
    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.THREE);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    @Override
    public void onResume() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.THREE);
        ((CreateClientActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The request is cancelled only if it is still running. After dispose, neither callback
        // runs, so none of them touches getView or getActivity after the view is gone. The
        // progress dialog is closed here instead.
        if (mastersDisposable != null && !mastersDisposable.isDisposed()) {
            mastersDisposable.dispose();
            Utility.dismissProgressDialog();
        }
        super.onDestroyView();
    }

    private void goToUploadSignature() {
        Bundle bundle = new Bundle();
        // Copies the arguments this fragment received so earlier steps' data reaches the next
        // step. Bank fields are added under fixed keys. bankCode is null outside NSE.
        bundle.putAll(getArguments());
        bundle.putString("bankCode", bankCode);
        bundle.putString("bankName", ((EditText) getView().findViewById(R.id.bank)).getText().toString());
        bundle.putString("accountNum", accountNum);
        bundle.putString("accountType", accountType);
        // Both the account-type code and the description shown in the view are passed on.
        bundle.putString("accountType_text", ((TextView) getView().findViewById(R.id.acc_type)).getText().toString());
        bundle.putString("ifscCode", ifscCode);
        bundle.putString("branchName", branchName);
        bundle.putString("branchAddress", branchAddress);

        CreateClientSignatureUploadFragment fragment = CreateClientSignatureUploadFragment.newInstance();
        fragment.setArguments(bundle);

        // The next step is added on top of this fragment rather than replacing it. The back stack
        // entry is named after this class, so back navigation returns here with the entered
        // fields.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack(CreateClientBankDetailsFragment.class.getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }
}
