/*
 * Collects the signature images and the cancelled-cheque image for a new client and, on Proceed,
 * registers the client with the gateway named by the session key GWNAME, records the result
 * through RestClient.callService and then creates the account. Images come from an
 * UploadImageClickListener, which sets currentImage, and pass through dialogResponse and the
 * permission callbacks to the camera or gallery. From there onActivityResult and setImage store
 * them as base64 text, and setViews swaps each placeholder for its preview. Proceed runs
 * isValidForm, then createIin and saveNseIin for NSE or createBseCode and saveBseClientCode
 * otherwise, each ending in createAccount and createAccountCallBack. A separate chain
 * (getPurseInfo, getAccountList, fetchPlatformInvestorInfo, openNetBankingActivity) passes its
 * data along through schemeMasterResult, folio and iinList, while form values come from the
 * fragment's arguments bundle.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.NetBankingActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.InvestorIinBean;
import com.fenvora.finnsys.model.bse.MFUploadServiceGetPasswordRequest;
import com.fenvora.finnsys.model.bse.MFUploadServiceRequest;
import com.fenvora.finnsys.model.nse.CreateCustomerRequest;
import com.fenvora.finnsys.model.request.AccountRequest;
import com.fenvora.finnsys.model.response.AccountCreateResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds the final upload step of the create-client screens. The host activity must be a
 * CreateClientActivity, because the visibility hooks and the success callback cast getActivity()
 * to it.
 */
public class CreateClientSignatureUploadFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener, IDialogCallback {

    /**
     * Creates the fragment with no arguments bundle, so the host has to attach one. createIin,
     * createBseCode, saveNseIin and saveBseClientCode call getArguments() without a null check,
     * while createAccount, setViews and isValidForm do check it.
     */
    public static CreateClientSignatureUploadFragment newInstance() {
        CreateClientSignatureUploadFragment fragment = new CreateClientSignatureUploadFragment();
        return fragment;
    }

    /**
     * The four image strings hold base64 JPEG text produced by setImage (or, for the first
     * signature, copied from the session) and stay null until filled; isValidForm and setViews
     * treat null and empty alike through TextUtils.isEmpty. nseClientCode and nseFormattedDob are
     * set only on the NSE path, by saveNseIin and createIin, and are read back by createAccount.
     */
    private String firstSignature, secondSignature, thirdSignature, cancelledCheque, gwName = "", nseClientCode = "", nseFormattedDob;
    /**
     * Target file for a camera capture. It must survive fragment recreation because the camera app
     * only writes to it, and onActivityResult reads the image back from this URI rather than from
     * the result intent.
     */
    private Uri mImageUri;
    private LinearLayout llUploadFirstSignature, llUploadSecondSignature, llUploadThirdSignature, llUploadCancelledCheque;
    private RelativeLayout rlFirstSignature, rlSecondSignature, rlThirdSignature, rlCancelledCheque, rlProceed, rlTransact;
    private ImageView imgFirstSignature, imgSecondSignature, imgThirdSignature, imgCancelledCheque;
    private TextView tvProceed, tvChangeFirstSignature, tvChangeSecondSignature, tvChangeThirdSignature, tvChangeCancelledCheque;
    /**
     * Slot that the next picked or captured image fills. It is a single field, written by
     * UploadImageClickListener before the source dialog opens and read later by setImage, so the
     * slot is always whichever entry point was tapped last.
     */
    private CurrentImage currentImage = CurrentImage.FIRST_SIGNATURE;
    /**
     * One card per upload slot. setViews hides the second and third cards when their applicant
     * names are absent, and a successful KYC-flow account creation hides all four.
     */
    private CardView cvUploadFirstSignature, cvUploadSecondSignature, cvUploadThirdSignature, cvUploadCancelledSignature;
    /**
     * Investor codes built by fetchPlatformInvestorInfo from the gateway's IIN or code list;
     * openNetBankingActivity passes on only the first entry's IIN.
     */
    List<InvestorIinBean> iinList;
    /**
     * First object of the scheme master result from getPurseInfo. getAccountList reads AMC_ID from
     * it, and openNetBankingActivity copies its AMC, scheme and reinvest fields into the selected
     * product.
     */
    private JSONObject schemeMasterResult;
    /**
     * First folio returned by getAccountList for that AMC, forwarded to NetBankingActivity inside
     * the selected product.
     */
    private String folio;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera URI so that a capture started before recreation can still be
        // read in onActivityResult.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads; a null URI is stored as null and restored
        // as null.
        outState.putParcelable("mImageUri", mImageUri);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both layouts back the same fragment, so each must define every view ID that init looks
        // up, including rlInvestInFund and rlInvestInOtherScheme.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_create_client_upload_signature, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_create_client_upload_signature, container, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here rather than in onCreateView because it calls getView(), which returns the
        // inflated layout only after onCreateView has returned.
        init();
    }

    /**
     * Binds the views of the four upload slots, the Proceed button and the transact area, then
     * wires their listeners and restores the first signature from the session. Every lookup goes
     * through getView(), so this must only run once the view exists.
     */
    private void init() {
        cvUploadFirstSignature = (CardView) getView().findViewById(R.id.cvUploadFirstSignature);
        llUploadFirstSignature = (LinearLayout) getView().findViewById(R.id.llUploadFirstSignature);
        rlFirstSignature = (RelativeLayout) getView().findViewById(R.id.rlFirstSignature);
        imgFirstSignature = (ImageView) getView().findViewById(R.id.imgFirstSignature);
        tvChangeFirstSignature = (TextView) getView().findViewById(R.id.tvChangeFirstSignature);

        cvUploadSecondSignature = (CardView) getView().findViewById(R.id.cvUploadSecondSignature);
        llUploadSecondSignature = (LinearLayout) getView().findViewById(R.id.llUploadSecondSignature);
        rlSecondSignature = (RelativeLayout) getView().findViewById(R.id.rlSecondSignature);
        imgSecondSignature = (ImageView) getView().findViewById(R.id.imgSecondSignature);
        tvChangeSecondSignature = (TextView) getView().findViewById(R.id.tvChangeSecondSignature);

        cvUploadThirdSignature = (CardView) getView().findViewById(R.id.cvUploadThirdSignature);
        llUploadThirdSignature = (LinearLayout) getView().findViewById(R.id.llUploadThirdSignature);
        rlThirdSignature = (RelativeLayout) getView().findViewById(R.id.rlThirdSignature);
        imgThirdSignature = (ImageView) getView().findViewById(R.id.imgThirdSignature);
        tvChangeThirdSignature = (TextView) getView().findViewById(R.id.tvChangeThirdSignature);

        cvUploadCancelledSignature = (CardView) getView().findViewById(R.id.cvUploadCancelledCheque);
        llUploadCancelledCheque = (LinearLayout) getView().findViewById(R.id.llUploadCancelledCheque);
        rlCancelledCheque = (RelativeLayout) getView().findViewById(R.id.rlCancelledCheque);
        imgCancelledCheque = (ImageView) getView().findViewById(R.id.imgCancelledCheque);
        tvChangeCancelledCheque = (TextView) getView().findViewById(R.id.tvChangeCancelledCheque);

        rlProceed = (RelativeLayout) getView().findViewById(R.id.rlProceed);
        tvProceed = (TextView) getView().findViewById(R.id.tvProceed);

        rlTransact = (RelativeLayout) getView().findViewById(R.id.rlTransact);

        // Each slot has two entry points: the empty upload area and the change link shown with the
        // preview. Both carry the same CurrentImage, so either one refills the same slot.
        llUploadFirstSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.FIRST_SIGNATURE));
        tvChangeFirstSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.FIRST_SIGNATURE));

        llUploadSecondSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.SECOND_SIGNATURE));
        tvChangeSecondSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.SECOND_SIGNATURE));

        llUploadThirdSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.THIRD_SIGNATURE));
        tvChangeThirdSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.THIRD_SIGNATURE));

        llUploadCancelledCheque.setOnClickListener(new UploadImageClickListener(CurrentImage.CANCELLED_CHEQUE));
        tvChangeCancelledCheque.setOnClickListener(new UploadImageClickListener(CurrentImage.CANCELLED_CHEQUE));

        // The gateway name is read once here. It drives both the Proceed branch and the success
        // message in createAccountCallBack, so a value changed in the session later is not seen by
        // this fragment.
        gwName = SessionUtil.getValueForKey(getActivity(), "GWNAME");
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs first so that no network call starts with a missing image. Any
                // gwName other than NSE, compared without case, goes down the BSE path, and that
                // includes an empty or missing value.
                if (isValidForm()) {
                    if (NetworkUtil.isConnectedToInternet(getActivity())) {
                        if ("NSE".equalsIgnoreCase(gwName)) {
                            createIin();
                        } else {
                            createBseCode();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Starts the chain getPurseInfo, getAccountList, fetchPlatformInvestorInfo and
        // openNetBankingActivity, which ends by opening NetBankingActivity and finishing this
        // activity.
        getView().findViewById(R.id.rlInvestInFund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPurseInfo();
            }
        });
        getView().findViewById(R.id.rlInvestInOtherScheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the flow through Utility.goToHome without making any request.
                Utility.goToHome(getActivity());
            }
        });

        // A signature already in the session is reused. The same base64 string is decoded for the
        // preview and kept as firstSignature, so isValidForm accepts it without a new upload and
        // createAccount sends it unchanged.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "signature_image"))) {
            byte[] decodedString = Base64.decode(SessionUtil.getValueForKey(getActivity(), "signature_image"), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imgFirstSignature.setImageBitmap(decodedByte);
            firstSignature = SessionUtil.getValueForKey(getActivity(), "signature_image");
        }

        // Called after the session restore so that the first slot already shows its preview
        // instead of the upload placeholder.
        setViews();
    }

    /**
     * Registers the investor through RestClient.callCreateCustomer, using the credentials stored
     * in the session under NSE_BROK_CODE, NSE_APPL_ID and NSE_PWD plus the form values in the
     * arguments bundle. parseCreateCustomer turns the XML reply into a map, and a code of "0"
     * hands the returned identifier to saveNseIin, which continues the chain.
     */
    private void createIin() {
        String brokerCode = SessionUtil.getValueForKey(getActivity(), "NSE_BROK_CODE");
        String userId = SessionUtil.getValueForKey(getActivity(), "NSE_APPL_ID");
        String password = SessionUtil.getValueForKey(getActivity(), "NSE_PWD");

        CreateCustomerRequest request = new CreateCustomerRequest();
        CreateCustomerRequest.ServiceRequest serviceRequest = new CreateCustomerRequest.ServiceRequest();
        serviceRequest.setApplicationId(userId);
        serviceRequest.setPassword(password);
        serviceRequest.setBrokerCode(brokerCode);

        serviceRequest.investorName = getArguments().getString("applicantName1");
        serviceRequest.pan = getArguments().getString("pan1");

        // The form date is dd/MM/yyyy and is resent as dd-MMM-yyyy; for example, 07/02/1990
        // becomes 07-Feb-1990. Locale.ENGLISH keeps the month abbreviation English on any device.
        // If parsing fails, the request goes out without dob and nseFormattedDob keeps its earlier
        // value, which is null on first use.
        String originalDob = getArguments().getString("dob");
        DateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        try {
            serviceRequest.dob = outputFormat.format(inputFormat.parse(originalDob));
            nseFormattedDob = serviceRequest.dob;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        serviceRequest.holdingNature = getArguments().getString("holdingNature");
        serviceRequest.taxStatus = getArguments().getString("taxStatus");
        serviceRequest.occupation = getArguments().getString("occupation");

        serviceRequest.addr1 = getArguments().getString("address1");
        serviceRequest.addr2 = getArguments().getString("address2");
        serviceRequest.city = getArguments().getString("city");
        serviceRequest.state = getArguments().getString("state");
        serviceRequest.pincode = getArguments().getString("pin");
        serviceRequest.mobileNo = getArguments().getString("mobile");
        serviceRequest.email = getArguments().getString("email");

        // The bank name field here takes the bankCode argument, while createAccount later sends
        // the bankName argument, so the two requests read different keys for the bank.
        serviceRequest.bankName = getArguments().getString("bankCode");
        serviceRequest.accNo = getArguments().getString("accountNum");
        serviceRequest.accountType = getArguments().getString("accountType");

        serviceRequest.ifscCode = getArguments().getString("ifscCode");
        serviceRequest.branchName = getArguments().getString("branchName");
        serviceRequest.branchAddr1 = getArguments().getString("branchName");

        // Joint-holder fields are filled only for holding nature JO, AS or ES. The nominee block
        // is filled only when the holding nature is none of these and nomineeRequired is true, so
        // a joint holding never carries nominee data here. The second joint holder is added only
        // when applicantName3 has text, and joint-holder mobile numbers are always sent empty.
        if ("JO".equalsIgnoreCase(serviceRequest.holdingNature) || "AS".equalsIgnoreCase(serviceRequest.holdingNature) || "ES".equalsIgnoreCase(serviceRequest.holdingNature)) {
            serviceRequest.jh1Name = getArguments().getString("applicantName2");
            serviceRequest.jh1Pan = getArguments().getString("pan2");
            serviceRequest.jh1ValidPan = "Y";
            serviceRequest.jh1Exemption = "N";
            serviceRequest.jh1Kyc = "Y";
            serviceRequest.jh1Email = getArguments().getString("email2");
            serviceRequest.jh1MobileNo = "";

            serviceRequest.jh2Name = getArguments().getString("applicantName3");
            serviceRequest.jh2Pan = getArguments().getString("pan3");
            if (serviceRequest.jh2Name.length() > 0) {
                serviceRequest.jh2ValidPan = "Y";
                serviceRequest.jh2Exemption = "N";
                serviceRequest.jh2Kyc = "Y";
                serviceRequest.jh2Email = getArguments().getString("email3");
                serviceRequest.jh2MobileNo = "";
            }
        } else if (getArguments().getBoolean("nomineeRequired", false)) {
            // A single nominee is sent with the whole 100 percent share.
            serviceRequest.noOfNominee = "1";
            serviceRequest.nominee1Type = "N";
            serviceRequest.nominee1Name = getArguments().getString("nomineeName");
            serviceRequest.nominee1Relation = getArguments().getString("nomineeRelation");
            serviceRequest.nominee1Percent = "100";
        }

        // NRI address and guardian details exclude each other. When nriDetailsRequired is true the
        // minor flag is not consulted, so guardian fields are only sent for non-NRI forms.
        if (getArguments().getBoolean("nriDetailsRequired", false)) {
            serviceRequest.nriAddr1 = getArguments().getString("nriAddress1");
            serviceRequest.nriAddr2 = getArguments().getString("nriAddress2");

            serviceRequest.nriCity = getArguments().getString("nriCity");
            serviceRequest.nriPincode = getArguments().getString("nriPin");
            serviceRequest.nriState = getArguments().getString("nriState");
            serviceRequest.nriCountry = getArguments().getString("nriCountry");
        } else if (getArguments().getBoolean("minor", false)) {
            serviceRequest.guardianName = getArguments().getString("guardianName");
            serviceRequest.guardianPan = getArguments().getString("guardianPan");
            serviceRequest.guardianValidPan = "Y";
            serviceRequest.guardianExemption = "N";
            serviceRequest.guardianKyc = "Y";
        }

        request.setRequest(serviceRequest);

        String baseUrl = URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", "");
        try {
            baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        new ArrayList<>();
        // The map carries the app login from the session, the encoded base URL and the fixed
        // apiName CREATE_CUSTOMER, and travels alongside the XML request built above.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
        requestMap.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
        requestMap.put("baseUrl", baseUrl);
        requestMap.put("apiName", "CREATE_CUSTOMER");

        // Each of the three callbacks below dismisses this dialog before doing anything else.
        Utility.showProgressDialog(getActivity());
        RestClient.callCreateCustomer(request, requestMap, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // A missing body is handled like an unparsable one: both give a null map and a
                // generic error toast.
                Map<String, Object> responseMap = response.body() != null ? parseCreateCustomer(response.body()) : null;
                if (responseMap == null) {
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    return;
                }
                // Return code "0" is the success case for this reply. The identifier is the
                // trimmed text after the first colon of the first message: "Label : AB123" gives
                // "AB123", and "A:B:C" gives only "B". With no message at all, nothing further
                // happens and the chain stops.
                if ("0".equals(responseMap.get("code"))) {
                    if (responseMap.containsKey("messages")) {
                        List<String> messages = (List) responseMap.get("messages");
                        String message = messages.get(0);
                        saveNseIin(message.split(":")[1].trim());
                    }
                } else {
                    // Every returned message becomes one bullet in a single dialog; a failure
                    // reply without messages shows nothing.
                    if (responseMap.containsKey("messages")) {
                        StringBuffer errorMessages = new StringBuffer("");
                        List<String> messages = (List) responseMap.get("messages");
                        Iterator iterator = messages.iterator();
                        while (iterator.hasNext()) {
                            String message = (String) iterator.next();
                            errorMessages.append("\n- " + message + "\n");
                        }
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                                .setTitle("Request failed!")
                                .setMessage(errorMessages)
                                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialogBuilder.show();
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
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Records the new identifier through RestClient.callService (svc savenseiin), together with
     * the names and statuses from the arguments, and moves on to createAccount only on code 1. The
     * identifier is also kept in nseClientCode because createAccount sends it as the client code
     * on the NSE path.
     */
    private void saveNseIin(String clientId) {
        nseClientCode = clientId;
        Map<String, Object> params = new HashMap<>();
        // The app login is added only when the session has it, so a missing key leaves log or pwd
        // out of the request rather than sending null.
        if (SessionUtil.hasKey(getActivity(), "username"))
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password"))
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        params.put("svc", "savenseiin");

        params.put("iin", clientId);
        params.put("tax_status", getArguments().getString("taxStatus"));
        params.put("holding_nature", getArguments().getString("holdingNature"));
        params.put("primary_name", getArguments().getString("applicantName1"));
        params.put("jh1_name", getArguments().getString("applicantName2"));
        params.put("jh2_name", getArguments().getString("applicantName3"));
        params.put("guardian_name", getArguments().getString("guardianName"));

        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // A null body ends the chain silently after the dialog is dismissed. A body that
                // is not JSON, or has no integer code, goes to the catch and shows the generic
                // error.
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        if (jsonObject.getInt("code") == 1) {
                            createAccount();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Parses the create-customer reply. Namespace processing is off, so elements are matched by
     * their raw tag names, and nextTag moves onto the root element that readCreateCustomerResponse
     * requires. Any XML or IO error yields null, which the caller reports as a generic error.
     */
    protected Map<String, Object> parseCreateCustomer(String responseBody) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseBody));
            parser.nextTag();
            return this.readCreateCustomerResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks every remaining event of the document. Text events have no name, so only tags match;
     * for a matched tag the following event is read as its text, and one more next() skips the
     * closing tag. return_msg values are appended to one list in document order, so several
     * messages become several entries, and the map stays empty when neither tag appears.
     */
    private Map<String, Object> readCreateCustomerResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> responseMap = new HashMap<>();
        // A root element other than DataSet makes require throw, which parseCreateCustomer turns
        // into a null result.
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                responseMap.put("code", parser.getText());
                parser.next();
            } else if ("return_msg".equals(name)) {
                List<String> messages = new ArrayList<>();
                if (responseMap.containsKey("messages")) {
                    messages = (List<String>) responseMap.get("messages");
                }
                parser.next();
                messages.add(parser.getText());
                parser.next();
                responseMap.put("messages", messages);
            }
        }
        return responseMap;
    }

    /**
     * Wraps an address into lines at spaces so that each line's text, not counting its trailing
     * space, is at most 40 characters. Lines built from words keep one trailing space, and a
     * single word longer than 40 is cut into 40-character pieces. Example: a 30-letter word then a
     * 15-letter word gives lines of 31 and 16 characters, and one 95-letter word gives 40, 40,
     * then 15 plus a space. Null or empty input gives an empty list.
     */
    private ArrayList<String> getSplittedAddressLine(String address) {
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(address)) {
            // Splitting on a single space means doubled spaces yield empty words, each adding one
            // more space to the current line.
            String[] words = address.split(" ");
            StringBuilder builder = new StringBuilder();
            for (String word : words) {
                String str = new StringBuilder().append(builder.toString()).append(word).toString();
                // When a word does not fit, the current line is emitted and the word is retried
                // alone. Only a word that is too long for an empty line gets hard-cut, which keeps
                // this loop finite.
                while (str.length() > 40) {
                    if (builder.length() == 0) {
                        list.add(str.substring(0, 40));
                        str = str.substring(40);
                    } else {
                        list.add(builder.toString());
                        builder = new StringBuilder();
                        str = word;
                    }
                }
                builder = new StringBuilder();
                builder.append(str).append(" ");
            }
            if (builder.length() > 0) {
                list.add(builder.toString());
            }
        }
        return list;
    }

    /**
     * Runs the BSE registration as two calls to the same upload service. getPassword, sent with
     * the session's BSE user, member and password, returns a pipe-separated result whose first
     * field must be 100; its second field then serves as the password for the MFAPI call that
     * submits the client record. When both succeed, saveBseClientCode records the client code and
     * continues to createAccount; a status other than 100 shows the second field as the error.
     */
    private void createBseCode() {
        MFUploadServiceGetPasswordRequest request = new MFUploadServiceGetPasswordRequest();
        request.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/getPassword";
        request.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";
        request.body.object.aUserId = SessionUtil.getValueForKey(getActivity(), "BSE_USER_ID");
        request.body.object.bMemberId = SessionUtil.getValueForKey(getActivity(), "BSE_MEMBER_ID");
        request.body.object.cPassword = SessionUtil.getValueForKey(getActivity(), "BSE_PWD");

        Utility.showProgressDialog(getActivity());
        RestClient.callMFUploadService(request, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // Only the text of the first getPasswordResult element is used. A missing element
                // gives null, which skips everything else and leaves just the dismissed dialog.
                String result = parseResponse(response.body(), "getPasswordResult");
                if (!TextUtils.isEmpty(result)) {
                    ArrayList<String> addLines = getSplittedAddressLine(getArguments().getString("address1"));
                    // The pipe is escaped because split takes a regex; for "100|abc" the status is
                    // "100" and the password is "abc".
                    String[] rvalues = result.split("\\|");
                    if ("100".equalsIgnoreCase(rvalues[0])) {
                        MFUploadServiceRequest request = new MFUploadServiceRequest();
                        request.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/MFAPI";
                        request.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";
                        request.body.object.bUserId = SessionUtil.getValueForKey(getActivity(), "BSE_USER_ID");
                        request.body.object.cPassword = rvalues[1];
                        request.body.object.aFlag = "02";
                        // Positional record: fields are separated by pipes, and empty positions
                        // are sent blank. Each [[NAME]] marker is replaced below through
                        // replaceAll, whose regex pattern is why the brackets are escaped; the
                        // literal values in the template stay as written.
                        String param = "[[BSE_CLIENT_CODE]]|[[BSE_CLIENT_HOLDING]]|[[BSE_CLIENT_TAXSTATUS]]|[[BSE_CLIENT_OCCUPATIONCODE]]|[[BSE_CLIENT_APPNAME1]]|[[BSE_CLIENT_APPNAME2]]|[[BSE_CLIENT_APPNAME3]]|[[BSE_CLIENT_DOB]]|[[BSE_CLIENT_GENDER]]|[[BSE_CLIENT_GUARDIAN]]|[[BSE_CLIENT_PAN]]|[[BSE_CLIENT_NOMINEE]]|[[BSE_CLIENT_NOMINEE_RELATION]]|[[BSE_CLIENT_GUARDIANPAN]]|P||||||[[BSE_CLIENT_ACCTYPE_1]]|[[BSE_CLIENT_ACCNO_1]]||[[BSE_CLIENT_NEFT/IFSCCODE_1]]|Y||||||||||||||||||||||[[BSE_CLIENT_ADD1]]|[[BSE_CLIENT_ADD2]]||[[BSE_CLIENT_CITY]]|[[BSE_CLIENT_STATE]]|[[BSE_CLIENT_PINCODE]]|India|||||[[BSE_CLIENT_EMAIL]]|M|02|[[BSE_CLIENT_PAN2]]|[[BSE_CLIENT_PAN3]]||[[BSE_CM_FORADD1]]|[[BSE_CM_FORADD2]]||[[BSE_CM_FORCITY]]|[[BSE_CM_FORPINCODE]]|[[BSE_CM_FORSTATE]]|[[BSE_CM_FORCOUNTRY]]|||||[[BSE_CM_MOBILE]]";
                        // Every marker replaced here occurs in the template, so a null bundle
                        // value would reach replaceAll as a null replacement and throw. Each of
                        // these argument keys has to be present.
                        param = param.replaceAll("\\[\\[BSE_CLIENT_CODE\\]\\]", getArguments().getString("clientCode"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_HOLDING\\]\\]", getArguments().getString("holdingNature"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_TAXSTATUS\\]\\]", getArguments().getString("taxStatus"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_OCCUPATIONCODE\\]\\]", getArguments().getString("occupation"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_APPNAME1\\]\\]", getArguments().getString("applicantName1"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_APPNAME2\\]\\]", getArguments().getString("applicantName2"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_APPNAME3\\]\\]", getArguments().getString("applicantName3"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_DOB\\]\\]", getArguments().getString("dob"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_GENDER\\]\\]", getArguments().getString("gender"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_GUARDIAN\\]\\]", getArguments().getString("guardianName"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_PAN\\]\\]", getArguments().getString("pan1"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_NOMINEE\\]\\]", getArguments().getString("nomineeName"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_NOMINEE_RELATION\\]\\]", getArguments().getString("nomineeRelation"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_GUARDIANPAN\\]\\]", getArguments().getString("guardianPan"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_PAN2\\]\\]", getArguments().getString("pan2"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_PAN3\\]\\]", getArguments().getString("pan3"));
                        // ADD1 takes the first wrapped line of address1, and ADD2 takes the second
                        // wrapped line when there is one, otherwise the address2 argument.
                        // Example: a 60-character address1 always wraps into at least two lines,
                        // so address2 is then not sent in ADD2.
                        if (addLines.size() > 0)
                            param = param.replaceAll("\\[\\[BSE_CLIENT_ADD1\\]\\]", addLines.get(0));
                        if (addLines.size() > 1)
                            param = param.replaceAll("\\[\\[BSE_CLIENT_ADD2\\]\\]", addLines.get(1));
                        else
                            param = param.replaceAll("\\[\\[BSE_CLIENT_ADD2\\]\\]", getArguments().getString("address2", ""));
                        if (addLines.size() > 2)
                            param = param.replaceAll("\\[\\[BSE_CLIENT_ADD3\\]\\]", addLines.get(2));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_CITY\\]\\]", getArguments().getString("city"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_STATE\\]\\]", getArguments().getString("state"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_PINCODE\\]\\]", getArguments().getString("pin"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_EMAIL\\]\\]", getArguments().getString("email"));
                        param = param.replaceAll("\\[\\[BSE_CM_MOBILE\\]\\]", getArguments().getString("mobile"));

                        // For tax status 21 or 24, the foreign-address fields repeat the unwrapped
                        // local address, city, pin and state, with country India. For every other
                        // status these markers are blanked, so no marker text is sent.
                        if ("21".equalsIgnoreCase(getArguments().getString("taxStatus")) || "24".equalsIgnoreCase(getArguments().getString("taxStatus"))) {
                            param = param.replaceAll("\\[\\[BSE_CM_FORADD1\\]\\]", getArguments().getString("address1"));
                            param = param.replaceAll("\\[\\[BSE_CM_FORADD2\\]\\]", getArguments().getString("address2"));
                            param = param.replaceAll("\\[\\[BSE_CM_FORCITY\\]\\]", getArguments().getString("city"));
                            param = param.replaceAll("\\[\\[BSE_CM_FORPINCODE\\]\\]", getArguments().getString("pin"));
                            param = param.replaceAll("\\[\\[BSE_CM_FORSTATE\\]\\]", getArguments().getString("state"));
                            param = param.replaceAll("\\[\\[BSE_CM_FORCOUNTRY\\]\\]", "India");
                        } else {
                            param = param.replaceAll("\\[\\[BSE_CM_FORADD1\\]\\]", "");
                            param = param.replaceAll("\\[\\[BSE_CM_FORADD2\\]\\]", "");
                            param = param.replaceAll("\\[\\[BSE_CM_FORCITY\\]\\]", "");
                            param = param.replaceAll("\\[\\[BSE_CM_FORPINCODE\\]\\]", "");
                            param = param.replaceAll("\\[\\[BSE_CM_FORSTATE\\]\\]", "");
                            param = param.replaceAll("\\[\\[BSE_CM_FORCOUNTRY\\]\\]", "");
                        }

                        param = param.replaceAll("\\[\\[BSE_CLIENT_ACCTYPE_1\\]\\]", getArguments().getString("accountType"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_ACCNO_1\\]\\]", getArguments().getString("accountNum"));
                        param = param.replaceAll("\\[\\[BSE_CLIENT_NEFT/IFSCCODE_1\\]\\]", getArguments().getString("ifscCode"));
                        request.body.object.param = param;

                        // A fresh dialog is needed because the getPassword callback already
                        // dismissed the first one.
                        Utility.showProgressDialog(getActivity());
                        RestClient.callMFUploadService(request, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                Utility.dismissProgressDialog();
                                // The MFAPI reply uses the same status|message layout. On 100 the
                                // chain moves on to saving the client code; otherwise the message
                                // in the second field is shown.
                                String result = parseResponse(response.body(), "MFAPIResult");
                                if (!TextUtils.isEmpty(result)) {
                                    String[] rvalues = result.split("\\|");
                                    if ("100".equalsIgnoreCase(rvalues[0])) {
                                        saveBseClientCode();
                                    } else {
                                        DialogUtil.showDialog(getActivity(), "Error", rvalues[1]);
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                Utility.dismissProgressDialog();
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                Utility.dismissProgressDialog();
                            }
                        }));

                    } else {
                        DialogUtil.showErrorDialog(getActivity(), "Error", rvalues[1]);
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
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Returns the text of the first element named tag anywhere in the document, or null if there
     * is none or the XML cannot be read. Only the event right after the start tag is taken, so an
     * element whose content begins with a child tag yields null. responseBody must not be null:
     * StringReader rejects null with a NullPointerException that neither catch handles.
     */
    protected String parseResponse(String responseBody, String tag) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseBody));
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (tag.equals(name)) {
                    parser.next();
                    return parser.getText();
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Records the BSE client code from the arguments through RestClient.callService (svc
     * savebsecode), together with the applicant names, statuses and bank account. On code 1 it
     * continues to createAccount, and the reply is otherwise handled exactly as in saveNseIin.
     */
    private void saveBseClientCode() {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username"))
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password"))
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        params.put("svc", "savebsecode");

        params.put("bsecode", getArguments().getString("clientCode"));
        params.put("tax_status", getArguments().getString("taxStatus"));
        params.put("holding_nature", getArguments().getString("holdingNature"));
        params.put("primary_name", getArguments().getString("applicantName1"));
        params.put("jh1_name", getArguments().getString("applicantName2"));
        params.put("jh2_name", getArguments().getString("applicantName3"));
        params.put("guardian_name", getArguments().getString("guardianName"));

        params.put("bank_ac_no", getArguments().getString("accountNum"));
        params.put("bank_ifsc", getArguments().getString("ifscCode"));
        params.put("bank_ac_type", getArguments().getString("accountType"));

        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        if (jsonObject.getInt("code") == 1) {
                            createAccount();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Shared result handler for createTxnAccount. A success inside the KYC flow, signalled by the
     * isKycFlow intent extra, keeps the user on this screen: the upload cards and Proceed
     * disappear, rlTransact appears and the step indicator is hidden. Outside that flow, a
     * non-cancelable dialog shows a gateway-specific text, and closing it returns home.
     */
    private GenericCallBackWrapper createAccountCallBack = new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<AccountCreateResponse>() {
        @Override
        public void onResponse(Call<AccountCreateResponse> call, Response<AccountCreateResponse> response) {
            Utility.dismissProgressDialog();
            if (response.body() != null) {
                if (response.body().isSuccess()) {
                    if (getActivity().getIntent().getBooleanExtra("isKycFlow", false)) {
                        cvUploadFirstSignature.setVisibility(View.GONE);
                        cvUploadSecondSignature.setVisibility(View.GONE);
                        cvUploadThirdSignature.setVisibility(View.GONE);
                        cvUploadCancelledSignature.setVisibility(View.GONE);
                        rlTransact.setVisibility(View.VISIBLE);
                        rlProceed.setVisibility(View.GONE);
                        ((CreateClientActivity) getActivity()).showHideState(false);
                    } else {
                        String message = "";
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        if ("NSE".equalsIgnoreCase(gwName)) {
                            message = "Account created successfully!";
                        } else {
                            message = "Great ! It’s almost done ! Please verify the link sent in your email by BSE Star MF to get going";
                        }
                        builder.setTitle("Success").setMessage(message)
                                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Utility.goToHome(getActivity());
                                    }
                                }).show();
                    }
                } else {
                    // A failure reply shows the server's own message, and closing it also leads
                    // home, so a retry starts over from there.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle("Error").setMessage(response.body().getMessage())
                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Utility.goToHome(getActivity());
                                }
                            }).show();
                }
            } else {
                // Without a body only the toast appears, and the screen stays as it was, with
                // Proceed still visible.
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onResponseError() {
            Utility.dismissProgressDialog();
        }

        @Override
        public void onFailure(Call<AccountCreateResponse> call, Throwable t) {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
    });

    /**
     * Sends the complete account record, including the four base64 images, through
     * RestClient.createTxnAccount, and createAccountCallBack handles the reply. It runs only after
     * saveNseIin or saveBseClientCode report code 1. Every bundle read here supplies an empty
     * default, so absent keys become empty strings, and without an arguments bundle nothing is
     * sent.
     */
    private void createAccount() {
        if (getArguments() != null) {
            AccountRequest request = new AccountRequest();
            request.setUserName(SessionUtil.getValueForKey(getActivity(), "username"));
            request.setPassword(SessionUtil.getValueForKey(getActivity(), "password"));
            // Unlike createIin, this request sends the stripped base URL without percent-encoding.
            request.setBaseUrl(URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", ""));

            request.setApplicantPan(getArguments().getString("pan1", ""));
            request.setApplicantName(getArguments().getString("applicantName1", ""));
            request.setApplicantDob(getArguments().getString("dob", ""));
            request.setApplicantAddressLine1(getArguments().getString("address1", ""));
            request.setApplicantCity(getArguments().getString("city", ""));
            // This record reads state_text, holdingNature_text and accountType_text rather than
            // the state, holdingNature and accountType keys used in the gateway requests.
            request.setApplicantState(getArguments().getString("state_text", ""));
            request.setApplicantPinCode(getArguments().getString("pin", ""));
            request.setApplicantEmail(getArguments().getString("email", ""));
            request.setApplicantMobile(getArguments().getString("mobile", ""));
            request.setTaxStatus(getArguments().getString("taxStatus", ""));
            request.setPlaceOfBirth(getArguments().getString("placeOfBirth", ""));
            request.setCountryOfBirth(getArguments().getString("countryOfBirth", ""));
            request.setSourceOfWealth("01");
            request.setIncomeSlab(getArguments().getString("annualIncome", ""));

            // Map the occupation code to its occupation type
            String occupationCode = getArguments().getString("occupation", "");
            // Any code not listed, including the empty default, keeps X; for example, 43 maps to
            // B, 09 to S and 99 to O. getString with a default never returns null, so the switch
            // always receives a string.
            String occupationType = "X";
            switch (occupationCode) {
                case "01":
                case "43":
                    occupationType = "B";
                    break;

                case "02":
                case "03":
                case "04":
                case "09":
                case "41":
                case "42":
                case "44":
                    occupationType = "S";
                    break;

                case "05":
                case "06":
                case "07":
                case "08":
                case "99":
                    occupationType = "O";
                    break;
            }
            request.setOccupationType(occupationType);

            request.setOccupationCode(getArguments().getString("occupation", ""));
            request.setHoldingNature(getArguments().getString("holdingNature_text", ""));
            request.setSecondApplicantName(getArguments().getString("applicantName2", ""));
            request.setSecondApplicantPan(getArguments().getString("pan2", ""));
            request.setThirdApplicantName(getArguments().getString("applicantName3", ""));
            request.setThirdApplicantPan(getArguments().getString("pan3", ""));
            request.setBankName(getArguments().getString("bankName", ""));
            request.setBankBranch(getArguments().getString("branchName", ""));
            request.setBankAccNo(getArguments().getString("accountNum", ""));
            request.setBankAccType(getArguments().getString("accountType_text", ""));
            request.setBankIfscCode(getArguments().getString("ifscCode", ""));

            request.setClientCode(getArguments().getString("clientCode", ""));
            request.setNomineeName(getArguments().getString("nomineeName", ""));
            request.setNomineeRelation(getArguments().getString("nomineeRelation", ""));
            // The images are sent exactly as setImage or the session restore left them. Second and
            // third stay null when those applicants are absent, since isValidForm requires them
            // only when the names are filled.
            request.setApplicantSignature(firstSignature);
            request.setSecondApplicantSignature(secondSignature);
            request.setThirdApplicantSignature(thirdSignature);
            request.setCancelledChequeImage(cancelledCheque);


            // On the NSE path these setters overwrite earlier values, so their order matters.
            // taxStatus becomes the description while the code moves to taxStatusCode, and the
            // client code and date of birth become the IIN kept by saveNseIin and the dd-MMM-yyyy
            // date from createIin.
            if ("NSE".equalsIgnoreCase(gwName)) {
                request.setTaxStatusCode(getArguments().getString("taxStatus", ""));
                request.setTaxStatus(getArguments().getString("taxStatusDesc", ""));
                request.setOccupation(getArguments().getString("occupationDesc", ""));
                request.setSecondApplicantDob(getArguments().getString("secondApplicantDob", ""));
                request.setThirdApplicantDob(getArguments().getString("thirdApplicantDob", ""));
                request.setClientCode(nseClientCode);
                request.setApplicantDob(nseFormattedDob);
            }

            Utility.showProgressDialog(getActivity());
            // The gateway read in init picks between the nse and bse account paths on the same
            // host.
            String url = "NSE".equalsIgnoreCase(gwName)
                    ? "https://api.fundportal.example:81" + "/nse/v1/account"
                    : "https://api.fundportal.example:81" + "/bse/v1/account";
            RestClient.createTxnAccount(url, request, createAccountCallBack);
        }
    }

    /**
     * Receives the choice from the dialog opened by UploadImageClickListener. Camera needs only
     * the CAMERA permission, while Gallery needs both storage permissions. Because && stops at the
     * first false, a missing read permission is requested first, and the write check waits for its
     * result. Any other option does nothing.
     */
    @Override
    public void dialogResponse(String option, String option1) {
        if (option.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, AppConstants.Request_Camera);
            }
        } else if (option.equalsIgnoreCase("Gallery")) {
            if (getReadPermission() && getWritePermission()) {
                openGallery();
            }
        }
    }

    /**
     * Continues the pending action after the system prompt. Each request asks for one permission,
     * so only grantResults[0] is checked, and a denial or an empty result simply ends the action.
     * Gallery trace with neither permission held: read is requested; its grant here calls
     * getWritePermission, which requests write; that grant checks read again and opens the
     * gallery.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case AppConstants.Request_Camera:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
            case AppConstants.Request_Read_External_Storage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getWritePermission()) {
                        openGallery();
                    }
                }
                break;
            case AppConstants.Request_Write_External_Storage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getReadPermission()) {
                        openGallery();
                    }
                }
                break;
        }
    }

    public void startCameraActivity() {
        // Each capture targets the same file in the app-specific external pictures folder,
        // replacing the previous one. The URI is kept in mImageUri because the image is not read
        // from the camera's result intent.
        mImageUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "notification_image.png"));
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(cameraIntent, AppConstants.Action_Camera);
    }

    public void openGallery() {
        // Uses ACTION_PICK on the external images collection, wrapped in a chooser;
        // onActivityResult resolves the returned URI to a file path.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(galleryIntent, "Select File"), AppConstants.Action_Gallery);
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts the asynchronous
     * request and returns false, and the outcome arrives in onRequestPermissionsResult under
     * Request_Read_External_Storage.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, AppConstants.Request_Read_External_Storage);
        }
        return false;
    }

    /**
     * Same contract as getReadPermission, with the outcome arriving under
     * Request_Write_External_Storage.
     */
    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConstants.Request_Write_External_Storage);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, leaving the slot unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AppConstants.Action_Gallery:
                    // A gallery result is used only if it resolves to a file path that decodes to
                    // a bitmap; anything else is dropped without a message.
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        String picturePath = Utility.getImagePath(getActivity(), selectedImage);
                        Bitmap bitmap = picturePath != null ? BitmapFactory.decodeFile(picturePath) : null;
                        if (bitmap != null) {
                            setImage(bitmap);
                        }
                    }
                    break;
                case AppConstants.Action_Camera:
                    // The camera result intent is not consulted. The image is read from mImageUri,
                    // which onCreate restores if the fragment was recreated while the camera was
                    // open.
                    Bitmap bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (bitmap != null) {
                        setImage(bitmap);
                    }
                    break;
            }
        }
    }

    /**
     * Turns a picked or captured bitmap into its stored form. It is resized with
     * Utility.getResizedBitmap, compressed to JPEG at quality 100 and base64-encoded with
     * Base64.DEFAULT, which wraps the text into lines. currentImage chooses the slot, and the
     * preview shows the resized bitmap, so what is seen matches what is sent.
     */
    private void setImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap = Utility.getResizedBitmap(bitmap, 500);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        switch (currentImage) {
            case FIRST_SIGNATURE:
                firstSignature = Base64.encodeToString(b, Base64.DEFAULT);
                imgFirstSignature.setImageBitmap(bitmap);
                break;
            case SECOND_SIGNATURE:
                secondSignature = Base64.encodeToString(b, Base64.DEFAULT);
                imgSecondSignature.setImageBitmap(bitmap);
                break;
            case THIRD_SIGNATURE:
                thirdSignature = Base64.encodeToString(b, Base64.DEFAULT);
                imgThirdSignature.setImageBitmap(bitmap);
                break;
            case CANCELLED_CHEQUE:
                cancelledCheque = Base64.encodeToString(b, Base64.DEFAULT);
                imgCancelledCheque.setImageBitmap(bitmap);
                break;
        }
        // Refreshes every slot so that the one just filled switches from its upload area to its
        // preview.
        setViews();
    }

    /**
     * Recomputes slot visibility from scratch: every upload area is shown and every preview
     * hidden, then each slot whose string is non-empty flips to its preview. The second and third
     * cards are hidden when their names are empty but are never shown again here.
     */
    private void setViews() {
        if (getArguments() != null) {
            if (TextUtils.isEmpty(getArguments().getString("applicantName2", ""))) {
                cvUploadSecondSignature.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(getArguments().getString("applicantName3", ""))) {
                cvUploadThirdSignature.setVisibility(View.GONE);
            }
        }

        llUploadFirstSignature.setVisibility(View.VISIBLE);
        llUploadSecondSignature.setVisibility(View.VISIBLE);
        llUploadThirdSignature.setVisibility(View.VISIBLE);
        llUploadCancelledCheque.setVisibility(View.VISIBLE);

        rlFirstSignature.setVisibility(View.GONE);
        rlSecondSignature.setVisibility(View.GONE);
        rlThirdSignature.setVisibility(View.GONE);
        rlCancelledCheque.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(firstSignature)) {
            llUploadFirstSignature.setVisibility(View.GONE);
            rlFirstSignature.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(secondSignature)) {
            llUploadSecondSignature.setVisibility(View.GONE);
            rlSecondSignature.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(thirdSignature)) {
            llUploadThirdSignature.setVisibility(View.GONE);
            rlThirdSignature.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(cancelledCheque)) {
            llUploadCancelledCheque.setVisibility(View.GONE);
            rlCancelledCheque.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks the slots in a fixed order and reports only the first missing one: first signature;
     * second and third only when applicantName2 or applicantName3 has text; then the cancelled
     * cheque. Example: with applicantName3 empty and everything uploaded except the cheque, the
     * cheque message is shown and false is returned.
     */
    private boolean isValidForm() {
        if (TextUtils.isEmpty(firstSignature)) {
            Toast.makeText(getActivity(), "Please upload Signature Image", Toast.LENGTH_LONG).show();
            return false;
        }

        if (getArguments() != null) {
            if (!TextUtils.isEmpty(getArguments().getString("applicantName2", "")) && TextUtils.isEmpty(secondSignature)) {
                Toast.makeText(getActivity(), "Please upload Second Applicant Signature Image", Toast.LENGTH_LONG).show();
                return false;
            }

            if (!TextUtils.isEmpty(getArguments().getString("applicantName3", "")) && TextUtils.isEmpty(thirdSignature)) {
                Toast.makeText(getActivity(), "Please upload Third Applicant Signature Image", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        if (TextUtils.isEmpty(cancelledCheque)) {
            Toast.makeText(getActivity(), "Please upload Cancelled Cheque Image", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Marks step four of the create-client progress bar and shows the bar; the cast requires
     * CreateClientActivity as host.
     */
    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    /**
     * Repeats the step update on every resume, so the indicator is shown again here even after a
     * KYC-flow success hid it.
     */
    @Override
    public void onResume() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((CreateClientActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    /**
     * One listener per entry point, remembering its slot. On click it sets the fragment's
     * currentImage and opens the camera-or-gallery dialog, whose answer comes back through
     * dialogResponse.
     */
    private class UploadImageClickListener implements View.OnClickListener {

        private CurrentImage currentSelection;

        public UploadImageClickListener(CurrentImage currentSelection) {
            this.currentSelection = currentSelection;
        }

        @Override
        public void onClick(View view) {
            currentImage = currentSelection;
            DialogUtil.dialogTakePhoto(getActivity(), "Image", CreateClientSignatureUploadFragment.this);
        }
    }

    /**
     * Returns false for every back press.
     */
    @Override
    public boolean backPressed() {
        return false;
    }

    /**
     * First call of the invest-in-fund chain, which asks the scheme master service about the
     * current gateway. Here code 0 means success, unlike the svc calls that expect 1, and only the
     * first result object is kept. The progress dialog stays open on success, because
     * getAccountList and fetchPlatformInvestorInfo run next and the last of them dismisses it.
     */
    private void getPurseInfo() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("sid", "15587");
            paramsMap.put("gwname", SessionUtil.getValueForKey(getActivity(), "GWNAME"));
            Utility.showProgressDialog(getActivity());
            RestClient.callFinnsysParent("master.scheme.php", paramsMap, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    // A response that arrives after the fragment has lost its activity is ignored.
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonDetailObject = new JSONObject(response.body().toString());
                                if (jsonDetailObject.getInt("code") == 0) {
                                    JSONArray jsonResultArray = jsonDetailObject.getJSONArray("result");
                                    if (jsonResultArray.length() > 0) {
                                        schemeMasterResult = jsonResultArray.getJSONObject(0);
                                        getAccountList();
                                    } else {
                                        Utility.dismissProgressDialog();
                                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Utility.dismissProgressDialog();
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utility.dismissProgressDialog();
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            // Offline: no request is made, and only the connectivity toast is shown.
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the folio list (svc mypursefoliomaster) of the AMC in schemeMasterResult and keeps
     * the first folio. It then calls fetchPlatformInvestorInfo without closing the dialog;
     * failures close it and show the generic error.
     */
    private void getAccountList() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username"))
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            if (SessionUtil.hasKey(getActivity(), "password"))
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("svc", "mypursefoliomaster");
            params.put("amcid", schemeMasterResult.optString("AMC_ID", ""));
            params.put("tojson", "1");

            // The investor filter is added only when the session flag reads true.
            // Boolean.parseBoolean treats a missing value, or any text other than true ignoring
            // case, as false.
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                params.put("invid", Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId")));
            }

            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonDetailObject = new JSONObject(response.body().toString());
                            if (jsonDetailObject.getInt("code") == 1) {
                                JSONArray jsonResultArray = jsonDetailObject.getJSONArray("results");
                                if (jsonResultArray != null && jsonResultArray.length() > 0) {
                                    folio = jsonResultArray.getJSONObject(0).optString("folio");
                                    fetchPlatformInvestorInfo();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                    Utility.dismissProgressDialog();
                                }
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                Utility.dismissProgressDialog();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            Utility.dismissProgressDialog();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the transaction gateway for the current investor (svc gettxngw). From the first result
     * it stores that gateway's credentials in the session under the keys that createIin and
     * createBseCode read, then builds iinList from the gateway's list. A non-empty list opens
     * NetBankingActivity; any code other than 1 ends silently after the dialog is dismissed.
     */
    private void fetchPlatformInvestorInfo() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username"))
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            if (SessionUtil.hasKey(getActivity(), "password"))
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("svc", "gettxngw");
            params.put("invid", SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));

            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject jsonDetailObject = new JSONObject(response.body());
                            if (jsonDetailObject.getInt("code") == 1) {
                                JSONArray jsonResultArray = jsonDetailObject.getJSONArray("results");
                                JSONObject jsonObject = jsonResultArray.getJSONObject(0);
                                String gatewayName = jsonObject.getString("GWNAME");

                                if ("NSE".equalsIgnoreCase(gatewayName)) {
                                    SessionUtil.saveValueForKey(getActivity(), "NSE_BROK_CODE", jsonObject.getString("NSE_BROK_CODE"));
                                    SessionUtil.saveValueForKey(getActivity(), "NSE_APPL_ID", jsonObject.getString("NSE_APPL_ID"));
                                    SessionUtil.saveValueForKey(getActivity(), "NSE_PWD", jsonObject.getString("NSE_PWD"));
                                    SessionUtil.saveValueForKey(getActivity(), "NSE_EUIN", jsonObject.getString("NSE_EUIN"));

                                    // getString doubles as a presence check: an absent key throws
                                    // JSONException into the catch, and an empty string skips the
                                    // conversion.
                                    if (!TextUtils.isEmpty(jsonObject.getString("INV_IIN_LIST"))) {
                                        iinList = ConversionHelper.convertToInvestorIinList(gatewayName, jsonObject.getJSONArray("INV_IIN_LIST"));
                                    }
                                } else {
                                    SessionUtil.saveValueForKey(getActivity(), "BSE_USER_ID", jsonObject.getString("BSE_USER_ID"));
                                    SessionUtil.saveValueForKey(getActivity(), "BSE_MEMBER_ID", jsonObject.getString("BSE_MEMBER_ID"));
                                    SessionUtil.saveValueForKey(getActivity(), "BSE_PWD", jsonObject.getString("BSE_PWD"));
                                    SessionUtil.saveValueForKey(getActivity(), "BSE_EUIN", jsonObject.getString("BSE_EUIN"));

                                    if (!TextUtils.isEmpty(jsonObject.getString("INV_CODE_LIST"))) {
                                        iinList = ConversionHelper.convertToInvestorIinList(gatewayName, jsonObject.getJSONArray("INV_CODE_LIST"));
                                    }
                                }

                                // An empty conversion result, or no list at all, ends with the
                                // generic error instead of opening NetBankingActivity.
                                if (iinList != null && iinList.size() > 0) {
                                    openNetBankingActivity();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Packs one selected product from schemeMasterResult and folio into a JSON array, with a fixed
     * amount, sub-transaction type N and id -1, and passes the first IIN. It then starts
     * NetBankingActivity and finishes the host, so back navigation does not return to this flow.
     * Any exception, such as a missing key or an empty iinList, ends in the generic error toast.
     */
    private void openNetBankingActivity() {
        try {
            Intent intent = new Intent(getActivity(), NetBankingActivity.class);
            JSONArray selectedProductArray = new JSONArray();
            JSONObject selectedProduct = new JSONObject();
            selectedProduct.put("amc_code", schemeMasterResult.get("AMC_CODE"));
            selectedProduct.put("amc_name", schemeMasterResult.get("AMC_NAME"));
            // The scheme code follows the session GWNAME, which fetchPlatformInvestorInfo does not
            // change, rather than the gateway name it received.
            if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "GWNAME"))) {
                selectedProduct.put("prod_code", schemeMasterResult.getString("NSE_SCHEME_CODE"));
            } else {
                selectedProduct.put("prod_code", schemeMasterResult.getString("BSE_SCHEME_CODE"));
            }
            selectedProduct.put("prod_name", schemeMasterResult.get("SCHEME_NAME"));
            selectedProduct.put("reinv_flag", schemeMasterResult.get("REINVEST_TAG"));
            selectedProduct.put("folio", folio);
            selectedProduct.put("txn_amount", "100");
            selectedProduct.put("sub_txn_type", "N");
            selectedProduct.put("id", "-1");
            selectedProductArray.put(selectedProduct);

            intent.putExtra("iin", iinList.get(0).getIin());
            intent.putExtra("selectedProducts", selectedProductArray.toString());
            intent.putExtra("subTxnType", "N");

            startActivity(intent);
            getActivity().finish();
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The four upload slots. setImage and the click listeners switch on these names to pick the
     * matching base64 field and views.
     */
    public enum CurrentImage {
        FIRST_SIGNATURE,
        SECOND_SIGNATURE,
        THIRD_SIGNATURE,
        CANCELLED_CHEQUE
    }
}
