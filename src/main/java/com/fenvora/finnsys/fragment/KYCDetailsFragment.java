/*
 * Collects the investor's KYC details on a form and submits them as two chained form-update calls,
 * then opens the signature step. Tapping Proceed runs isValidForm, then updateForm posts a kycdata
 * payload built from form fields, session values and fixed codes. Only when that call returns a
 * body does updateFatcaForm post a fatca payload with fixed answers. A fatca response with a
 * non-empty object adds SignatureFragment and copies place of birth, income code and gender into
 * the hosting VideoKYCActivity's kycData. The occupation and income maps back both the pick-list
 * dialogs and the label-to-code lookup at submit, so a field's text is used as a key in the same
 * map.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.model.request.KYCFormData;
import com.fenvora.finnsys.model.request.KycFatcaData;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements IFragmentVisibleListener so the host can notify it on becoming visible; that callback
 * and onResume both put the host's step bar on step two.
 */
public class KYCDetailsFragment extends Fragment implements IFragmentVisibleListener {

    private RadioGroup rgGender, rgMaritalStatus;
    private TextInputLayout inputFathersName, inputMotherName, inputPAN, inputEmailID, inputMobile, inputOccupation,
            inputAnnualIncome, inputPlaceOfBirth, inputLast4DigitsOfAadhaar;
    private RelativeLayout rlProceed;
    private ProgressBar progressBar;
    /**
     * Single-letter gender code that updateForm records from the checked radio button. The fatca
     * success callback later copies it into the activity's kycData. It starts as "M".
     */
    private String gender = "M";

    public static KYCDetailsFragment newInstance() {
        KYCDetailsFragment fragment = new KYCDetailsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Either layout must contain every view ID that init looks up, because the findViewById
        // results are used without null checks.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            return inflater.inflate(R.layout.fragment_kyc_details, container, false);
        else
            return inflater.inflate(R.layout.custom_fragment_kyc_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads views through getView(), which only returns the inflated view once
        // onCreateView has returned, so it runs here rather than in onCreateView.
        init();
    }

    private void init() {
        rgGender = getView().findViewById(R.id.rgGender);
        rgMaritalStatus = getView().findViewById(R.id.rgMaritalStatus);
        inputFathersName = getView().findViewById(R.id.inputFathersName);
        inputMotherName = getView().findViewById(R.id.inputMotherName);
        inputPAN = getView().findViewById(R.id.inputPAN);
        inputEmailID = getView().findViewById(R.id.inputEmailID);
        inputMobile = getView().findViewById(R.id.inputMobile);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        inputOccupation = getView().findViewById(R.id.inputOccupation);
        inputAnnualIncome = getView().findViewById(R.id.inputAnnualIncome);
        inputPlaceOfBirth = getView().findViewById(R.id.inputPlaceOfBirth);
        inputLast4DigitsOfAadhaar = getView().findViewById(R.id.inputLast4DigitsOfAadhaar);

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a mother's name is required. Other fields may be left empty, and an empty
                // pick-list field then gives a null code at submit.
                if (isValidForm()) {
                    updateForm();
                }
            }
        });

        // The occupation and income fields act as pick lists: a tap opens a dialog over the
        // matching map.
        setClickListener(inputOccupation, getOccupationMap());
        setClickListener(inputAnnualIncome, getAnnualIncomeMap());

        // The PAN is only displayed here. updateForm reads the session value again, so edits to
        // this field are not sent.
        inputPAN.getEditText().setText(SessionUtil.getValueForKey(getActivity(), "pan"));

        // Later steps are added over this fragment with add(), not replace(). This empty listener
        // stops touches on blank areas from reaching the fragment underneath.
        getView().findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Just for event consuming to the above layout
            }
        });

        // The Aadhaar digits are prefilled from the activity's kycData when present. Otherwise the
        // field is made visible so the user can type them. When prefilled, its visibility stays as
        // the layout sets it.
        if(getActivity() instanceof VideoKYCActivity) {
            if(!TextUtils.isEmpty(((VideoKYCActivity)getActivity()).kycData.invLast4DigitsOfAadhaar)) {
                inputLast4DigitsOfAadhaar.getEditText().setText(((VideoKYCActivity)getActivity()).kycData.invLast4DigitsOfAadhaar);
            } else
                inputLast4DigitsOfAadhaar.setVisibility(View.VISIBLE);
        } else
            inputLast4DigitsOfAadhaar.setVisibility(View.VISIBLE);

        // The email is prefilled from the session, but updateForm sends this field's text, so user
        // edits do go out.
        inputEmailID.getEditText().setText(SessionUtil.getValueForKey(getActivity(), "investorEmail"));
    }

    /**
     * Builds and posts the kycdata update. Offline it only shows a toast; the Proceed button is
     * still visible because it has not been hidden yet.
     */
    private void updateForm() {

        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("kycdata");

            KYCFormData kycFormData = new KYCFormData();
            KYCFormData.KycData kycData =  kycFormData.getKycData();
            // The gender label becomes a single letter, e.g. "Female" gives "F". A label outside
            // the three cases calls no setter.
            RadioButton radioButton = getView().findViewById(rgGender.getCheckedRadioButtonId());
            switch (radioButton.getText().toString()) {
                case "Male":
                    kycData.setGender("M");
                    break;
                case "Female":
                    kycData.setGender("F");
                    break;
                case "Transgender":
                    kycData.setGender("T");
                    break;
            }
            // Kept in a field because the fatca callback, not this method, hands the gender to the
            // activity.
            gender = kycData.getGender();
            radioButton = getView().findViewById(rgMaritalStatus.getCheckedRadioButtonId());
            // Sent uppercased, e.g. "Married" becomes "MARRIED".
            kycData.setMaritalStatus(radioButton.getText().toString().toUpperCase());
            kycData.setEmailId(inputEmailID.getEditText().getText().toString());

            // Looks up the selected label in the income map, e.g. "5-10 Lacs" gives "33". An empty
            // or unknown text gives null.
            kycData.setAnnualIncome(getAnnualIncomeMap().get(inputAnnualIncome.getEditText().getText().toString()));

            kycData.setNomineeRelationShip("FATHER");

            // The father's name comes from the activity's kycData when hosted by VideoKYCActivity;
            // the inputFathersName field is never read.
            if(getActivity() instanceof VideoKYCActivity) {
                kycData.setFatherName(((VideoKYCActivity)getActivity()).kycData.invFathersName);
            } else
                kycData.setFatherName("");

            kycData.setFatherTitle("Mr.");
            // For gender F, the session investor name is sent as maiden name. Its title is Mrs.
            // when the marital radio text equals Married, ignoring case, else Ms. The raw radio
            // text is compared because the payload holds the uppercased copy.
            if("F".equalsIgnoreCase(kycData.getGender())) {
                kycData.setMaidenName(SessionUtil.getValueForKey(getActivity(), "investorName"));
                if("Married".equalsIgnoreCase(((RadioButton)getView().findViewById(rgMaritalStatus.getCheckedRadioButtonId())).getText().toString())) {
                    kycData.setMaidenTitle("Mrs.");
                } else {
                    kycData.setMaidenTitle("Ms.");
                }
            }

            kycData.setMotherName(inputMotherName.getEditText().getText().toString());
            kycData.setMotherTitle("Mrs.");

            kycData.setPanNumber(SessionUtil.getValueForKey(getActivity(), "pan"));

            // The entered digits get a fixed eight-zero prefix, e.g. "1234" becomes
            // "000000001234". An empty field sends an empty string.
            if(!TextUtils.isEmpty(inputLast4DigitsOfAadhaar.getEditText().getText().toString()))
                kycData.setAadhaarNumber("00000000"+inputLast4DigitsOfAadhaar.getEditText().getText().toString());
            else
                kycData.setAadhaarNumber("");

            kycData.setCitizenshipCountryCode("101");
            kycData.setCitizenshipCountry("India");
            kycData.setResidentialStatus("Resident Individual");
            // The occupation code comes from the map, e.g. "Student" gives "08", while the
            // description sends the label itself.
            kycData.setOccupationCode(getOccupationMap().get(inputOccupation.getEditText().getText().toString()));
            kycData.setOccupationDescription(inputOccupation.getEditText().getText().toString());

            kycData.setCountryCode(91);
            kycData.setMobileNumber(SessionUtil.getValueForKey(getActivity(), "mobile"));

            kycData.setPermanentAddressCode("02");
            kycData.setPermanentAddressType("Residential");
            kycData.setCommunicationAddressCode("02");
            kycData.setCommunicationAddressType("Residential");
            kycData.setApplicationStatusCode("R");
            kycData.setApplicationStatusDescription("Resident Indian");
            kycData.setKycAccountCode("01");
            kycData.setKycAccountDescription("New");

            kycData.setPlaceOfBirth(inputPlaceOfBirth.getEditText().getText().toString());

            kycFormData.setType("kycdata");

            updateFormRequest.setData(kycFormData);

            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            // Proceed is hidden while the request runs. On success it stays hidden, and
            // updateFatcaForm takes over restoring it.
            rlProceed.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    if (response.body() != null) {
                        // Stops if the fragment was detached during the request, since
                        // updateFatcaForm needs the activity for session and network access.
                        if (getActivity() == null)
                            return;
                        updateFatcaForm();
                    } else {
                        // Error bodies are read as error.details[0].message. Any parse failure
                        // shows a generic error, and the button is still restored below.
                        if (response.errorBody() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                DialogUtil.showDialog(getActivity(), "",
                                        jsonObject.getJSONObject("error").optJSONArray("details")
                                                .optJSONObject(0).optString("message"));
                            } catch (Exception e) {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                        rlProceed.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    // The attach check comes before touching views or resources, because getString
                    // needs an attached fragment.
                    if (getActivity() == null)
                        return;
                    progressBar.setVisibility(View.GONE);
                    rlProceed.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            });
        } else
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Second call of the chain, reached only after the kycdata call returns a body. It sends fixed
     * "NO" answers for the four declarations; nothing typed into the form goes into this payload.
     */
    private void updateFatcaForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("fatca");

            KycFatcaData kycFatcaData = new KycFatcaData();
            kycFatcaData.setType("fatca");


            KycFatcaData.KycData kycData = kycFatcaData.getKycData();
            kycData.setPep("NO");
            kycData.setRpep("NO");
            kycData.setResidentForTaxInIndia("NO");
            kycData.setRelatedPerson("NO");
            kycFatcaData.setKycData(kycData);

            updateFormRequest.setData(kycFatcaData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            rlProceed.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    if (response.body() != null) {
                        if (getActivity() == null)
                            return;
                        rlProceed.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // Navigation happens only when the response object string is non-empty.
                        // Otherwise the button is restored and the user stays on this form.
                        if (!TextUtils.isEmpty(response.body().getObject())) {
                            SignatureFragment signatureFragment = SignatureFragment.newInstance();
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragment_container, signatureFragment)
                                    .addToBackStack(SignatureFragment.class.getName())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .commit();

                            // Runs after the signature step is added. It reads fields of this
                            // fragment, which stays under it on the back stack. Income is stored
                            // as its code, e.g. "33", not the label.
                            if (getActivity() instanceof VideoKYCActivity) {
                                ((VideoKYCActivity) getActivity()).kycData.invBirthPlace = inputPlaceOfBirth.getEditText().getText().toString();
                                ((VideoKYCActivity) getActivity()).kycData.invIncome = getAnnualIncomeMap().get(inputAnnualIncome.getEditText().getText().toString());
                                ((VideoKYCActivity) getActivity()).kycData.invGender = gender;
                            }
                        }
                    } else {
                        // Same error-body handling as the kycdata call: the message is read from
                        // error.details[0].message, and a parse failure shows a generic toast.
                        if (response.errorBody() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                DialogUtil.showDialog(getActivity(), "",
                                        jsonObject.getJSONObject("error").optJSONArray("details")
                                                .optJSONObject(0).optString("message"));
                            } catch (Exception e) {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                        rlProceed.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    if (getActivity() == null)
                        return;
                    progressBar.setVisibility(View.GONE);
                    rlProceed.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // The button must be restored here because updateForm hid it before chaining to this
            // method.
            progressBar.setVisibility(View.GONE);
            rlProceed.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Casts the host to VideoKYCActivity, marks step two on its progress bar and shows the step
     * bar.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
        ((VideoKYCActivity) getActivity()).showHideState(true);
    }

    /**
     * Repeats the step-bar update so the state is restored when the user returns to this fragment.
     */
    @Override
    public void onResume() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
        ((VideoKYCActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    /**
     * Checks only the mother's name and shows a toast naming it when it is empty.
     */
    private boolean isValidForm() {
        if (TextUtils.isEmpty(inputMotherName.getEditText().getText().toString())) {
            Toast.makeText(getActivity(), "Please enter Mother's Name", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Maps occupation labels to codes. LinkedHashMap keeps the order written here, e.g. "Others"
     * (99) before "Self Employed" (11). A new map is built on each call.
     */
    public HashMap<String, String> getOccupationMap() {
        HashMap<String, String> hashMap = new LinkedHashMap<>();

        hashMap.put("Private Sector", "01");
        hashMap.put("Public Sector", "02");
        hashMap.put("Business", "03");
        hashMap.put("Professional", "04");
        hashMap.put("Retired", "06");
        hashMap.put("Housewife", "07");
        hashMap.put("Student", "08");
        hashMap.put("Government Sector", "10");
        hashMap.put("Others", "99");
        hashMap.put("Self Employed", "11");
        hashMap.put("Not Categorized", "12");

        return hashMap;
    }

    /**
     * Maps income labels to codes in the order written, from "Below 1 Lac" (31) to "1 crore" (36).
     * A new map is built on each call.
     */
    public HashMap<String, String> getAnnualIncomeMap() {
        HashMap<String, String> hashMap = new LinkedHashMap<>();

        hashMap.put("Below 1 Lac", "31");
        hashMap.put("1-5 Lacs", "32");
        hashMap.put("5-10 Lacs", "33");
        hashMap.put("10-25 Lacs", "34");
        hashMap.put("25 Lacs-1 crore", "35");
        hashMap.put("1 crore", "36");

        return hashMap;
    }

    /**
     * Sets the same listener on the layout and its EditText, so a tap on either opens the dialog
     * titled with the layout's hint. The chosen item is written into the EditText, where submit
     * reads it back as a map key. The dialog is shown through the platform fragment manager, not
     * the support one.
     */
    private void setClickListener(final TextInputLayout inputLayout, final HashMap<String, String> hashMap) {
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MapDialogFragment listDialogFragment = MapDialogFragment.newInstance(inputLayout.getHint().toString(), "");
                listDialogFragment.setData(hashMap);
                listDialogFragment.setListDialogListener(new MapDialogFragment.ListDialogListener() {
                    @Override
                    public void onItemSelected(String item) {
                        inputLayout.getEditText().setText(item);
                    }
                });
                listDialogFragment.show(getActivity().getFragmentManager(), "MapDialog");
            }
        };

        inputLayout.setOnClickListener(clickListener);
        inputLayout.getEditText().setOnClickListener(clickListener);
    }
}
