package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Only the first step of a multi-step flow. onResume and onFragmentVisible cast the host to
 * CreateClientActivity, so this fragment works only inside that activity.
 */
public class CreateClientInvestorDetailsFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {

    /**
     * The PAN field is locked when the session already holds a PAN. It is hidden for the minor tax
     * statuses.
     */
    private TextInputLayout inputPan, inputPlaceOfBirth, inputAnnualIncome;
    /**
     * These act as picker triggers rather than typed inputs. They show the chosen description,
     * while the matching code is kept in holdingNature and taxStatus.
     */
    private EditText holding_nature, tax_status;
    /**
     * The tax status and holding nature handlers toggle these sections. Their visibility also
     * decides whether the proceed handler starts a KYC check for each extra applicant.
     */
    private LinearLayout llApplicant2, llApplicant3, llGuardianDetails;
    private TextView tvNomineeLabel;
    private EditText name_1;
    /**
     * Set by updateScreenForTaxStatus and updateScreenForHoldingNature, read by isValidData, and
     * forwarded to the next fragment. The defaults apply until the user picks a tax status.
     */
    private boolean nomineeRequired = true, minor = false;

    /**
     * Most of these are captured from the views in isValidData just before leaving. dob2 and dob3
     * are set only by their date pickers, and the *ApiCode fields hold each master response's
     * service_return_code. countryOfBirth holds a code on NSE and a name on BSE.
     */
    private String applicantName1, pan1 = "", applicantName2 = "", pan2 = "",
            email2 = "", applicantName3 = "", pan3 = "", email3 = "", dob, dob2, dob3,
            guardianName = "", guardianPan = "", nomineeName = "", nomineeRelation = "",
            clientCode, gender, occupation, taxStatus, holdingNature, occupationApiCode,
            taxStatusApiCode, holdingNatureApiCode, countryOfBirth, countryApiCode, gwName,
            annualIncome;

    /**
     * Each code list runs parallel to its description list. The parsers add both entries or
     * neither, so an index the user picks in a dialog's description list finds the matching code
     * at the same index.
     */
    private List<String> holdingNatureCodeList;
    private List<String> holdingNatureDescriptionList;
    private List<String> taxStatusCodeList;
    private List<String> taxStatusDescriptionList;
    private List<String> occupationCodeList;
    private List<String> occupationDescriptionList;
    private List<String> countryCodeList;
    private List<String> countryNameList;
    /**
     * Rebuilt every time the income dialog opens. The selection handler reads it back by index.
     */
    private List<String> annualIncomeList;
    /**
     * The first record of the investor-details response, or null until that response arrives. It
     * is forwarded as "userInfo".
     */
    private JSONObject jsonObject;

    /**
     * Reset to false on each proceed. They become true either when a slot needs no check or when
     * its KYC status is not UNKNOWN, FAILED or REJECTED.
     */
    private boolean isSecondApplicantPanValid = false, isThirdApplicantPanValid = false;
    /**
     * Counts how many of the two extra-applicant slots have resolved. panCardsValidated acts only
     * at exactly 2, and then bumps the count to 3 so late callers cannot trigger navigation a
     * second time.
     */
    private int panResponseCount = 0;
    /**
     * The framework needs a public no-argument constructor to recreate the fragment. All setup
     * happens later, in init.
     */
    public CreateClientInvestorDetailsFragment() {
    }

    /**
     * Takes no arguments. Everything the screen needs comes from the session and from network
     * calls in init.
     */
    public static CreateClientInvestorDetailsFragment newInstance() {
        CreateClientInvestorDetailsFragment fragment = new CreateClientInvestorDetailsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The custom layout is used only when both Config flags are false. Either layout must
        // provide every id that init and the handlers look up.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_create_client_investor_details, container, false);
        }
        return inflater.inflate(R.layout.fragment_create_client_investor_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here, not in onCreateView, because every lookup goes through getView(), which
        // is null until onCreateView has returned.
        init();
    }

    /**
     * Binds views, seeds state from the session, and attaches all click handlers before starting
     * any network call. Because of this order, handlers exist before responses arrive, but the
     * pickers stay empty until the masters are parsed.
     */
    private void init() {

        inputPan = getView().findViewById(R.id.inputPAN);
        name_1 = getView().findViewById(R.id.name_1);
        holding_nature = getView().findViewById(R.id.holding_nature);
        tax_status = getView().findViewById(R.id.tax_status);
        llApplicant2 = getView().findViewById(R.id.llApplicant2);
        llApplicant3 = getView().findViewById(R.id.llApplicant3);
        llGuardianDetails = getView().findViewById(R.id.llGuardianDetails);
        tvNomineeLabel = getView().findViewById(R.id.tvNomineeLabel);
        inputPlaceOfBirth = getView().findViewById(R.id.inputPlaceOfBirth);
        inputAnnualIncome = getView().findViewById(R.id.inputAnnualIncome);

        // The gateway name picks the master route at the end of this method. It also decides
        // whether country stores a code or a name, and whether emails are required for applicants
        // 2 and 3.
        gwName = SessionUtil.getValueForKey(getActivity(), "GWNAME");

        // The lists start empty. Opening a picker before the master fetch has finished shows an
        // empty list, and the parsers add to these instances in place.
        taxStatusCodeList = new ArrayList<>();
        taxStatusDescriptionList = new ArrayList<>();
        holdingNatureCodeList = new ArrayList<>();
        holdingNatureDescriptionList = new ArrayList<>();
        occupationCodeList = new ArrayList<>();
        occupationDescriptionList = new ArrayList<>();
        countryCodeList = new ArrayList<>();
        countryNameList = new ArrayList<>();

        // A PAN stored in the session is shown and made non-editable, so the PAN is fixed for this
        // investor.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "pan"))) {
            inputPan.getEditText().setText(SessionUtil.getValueForKey(getActivity(), "pan"));
            inputPan.getEditText().setClickable(false);
            inputPan.getEditText().setFocusableInTouchMode(false);
            inputPan.getEditText().setFocusable(false);
        }

        // The tax status picker is the entry point for layout changes, because its selection calls
        // updateScreenForTaxStatus.
        getView().findViewById(R.id.tax_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaxStatusDialog();
            }
        });

        // This listener lasts only until the first tax status pick. updateScreenForTaxStatus
        // removes it and re-attaches it only for the statuses that let the user choose.
        holding_nature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHoldingNatureDialog();
            }
        });

        // Each calendar remembers the last date picked for its field, so reopening a picker starts
        // there instead of at today.
        final Calendar myCalendar = Calendar.getInstance();
        final Calendar myCalendar2 = Calendar.getInstance();
        final Calendar myCalendar3 = Calendar.getInstance();

        // Seeds the first picker from the stored investorDob, parsed as dd-MMM-yyyy in English;
        // "05-Jan-1990" opens the picker at 5 January 1990. On a parse failure the calendar stays
        // at today.
        if(SessionUtil.hasKey(getActivity(), "investorDob")){
            DateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            try {
                myCalendar.setTime(formatter.parse(SessionUtil.getValueForKey(getActivity(),"investorDob")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The first applicant's date lives only in the dob text field, which isValidData later
        // reads back. The picker's month is zero-based like Calendar's, so picking 5 January 1990
        // sets (1990, 0, 5) and shows "05/01/1990".
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month,
                                  int day) {
                // A fresh calendar starts at the current time before the date is set. Only the
                // day, month and year reach the formatter, so the time of day has no effect.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                myCalendar.set(year, month, day);
                Date chosenDate = calendar.getTime();
                // The same dd/MM/yyyy shape is produced when getInvestorDetails converts a server
                // date, so both sources fill the field in one format.
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                ((TextView) getView().findViewById(R.id.dob)).setText(formatter.format(chosenDate));
            }

        };

        // getInvestorDetails removes this listener when the server supplies a date of birth, so a
        // prefilled date cannot be changed.
        getView().findViewById(R.id.dob).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), dateListener, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Unlike the first picker, this one also stores the formatted date in dob2. isValidData
        // checks dob2 directly and never reads the dob2 view.
        final DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month,
                                  int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                myCalendar2.set(year, month, day);
                Date chosenDate = calendar.getTime();
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                ((TextView) getView().findViewById(R.id.dob2)).setText(formatter.format(chosenDate));
                // The same dd/MM/yyyy string goes to the next fragment as "secondApplicantDob".
                dob2 = formatter.format(chosenDate);
            }

        };

        getView().findViewById(R.id.dob2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), dateListener2, myCalendar2.get(Calendar.YEAR),
                        myCalendar2.get(Calendar.MONTH), myCalendar2.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Mirrors the second picker for applicant 3, writing both the dob3 view and the dob3
        // field.
        final DatePickerDialog.OnDateSetListener dateListener3 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month,
                                  int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                myCalendar3.set(year, month, day);
                Date chosenDate = calendar.getTime();
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                ((TextView) getView().findViewById(R.id.dob3)).setText(formatter.format(chosenDate));
                // Read by isValidData's applicant-3 check and forwarded as "thirdApplicantDob".
                dob3 = formatter.format(chosenDate);
            }

        };

        getView().findViewById(R.id.dob3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), dateListener3, myCalendar3.get(Calendar.YEAR),
                        myCalendar3.get(Calendar.MONTH), myCalendar3.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        getView().findViewById(R.id.occupation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOccupationDialog();
            }
        });

        getView().findViewById(R.id.countryOfBirth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryOfBirthDialog();
            }
        });

        // The listener goes on the EditText inside the layout, which is the view that actually
        // receives the tap.
        inputAnnualIncome.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnnualIncomeDialog();
            }
        });

        // Validation comes first and also captures every field into members. The two applicant
        // slots are then resolved either at once or through asynchronous KYC checks, and
        // panCardsValidated moves on once both have resolved.
        getView().findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isValidData()) {
                    // Clearing these on every tap means an earlier attempt's counts or results
                    // cannot leak into this one.
                    panResponseCount = 0;
                    isSecondApplicantPanValid = false;
                    isThirdApplicantPanValid = false;
                    // A hidden section, or a visible one with an empty PAN, counts as resolved and
                    // valid at once with no network call.
                    if (llApplicant2.getVisibility() == View.VISIBLE) {
                        if (!TextUtils.isEmpty(pan2)) {
                            // arePanCardsValid checks the formats of both PANs. A bad format
                            // aborts the whole proceed here, before any check for this slot
                            // starts.
                            if (!arePanCardsValid()) return;
                            // Each KYC check that starts shows the progress dialog.
                            // panCardsValidated dismisses it when both slots have resolved.
                            Utility.showProgressDialog(getActivity());
                            checkKYCStatus(2, pan2);
                        } else {
                            isSecondApplicantPanValid = true;
                            panResponseCount++;
                        }
                    } else {
                        isSecondApplicantPanValid = true;
                        panResponseCount++;
                    }

                    if (llApplicant3.getVisibility() == View.VISIBLE) {
                        if (!TextUtils.isEmpty(pan3)) {
                            // Checks both PANs again, because slot 2 may have skipped the check
                            // when its section was hidden or its PAN was empty.
                            if (!arePanCardsValid()) return;
                            Utility.showProgressDialog(getActivity());
                            checkKYCStatus(3, pan3);
                        } else {
                            isThirdApplicantPanValid = true;
                            panResponseCount++;
                        }
                    } else {
                        isThirdApplicantPanValid = true;
                        panResponseCount++;
                    }
                    // Ends the flow only when neither check started. Then the count is already 2;
                    // for example, hidden sections 2 and 3 move on at once. With a pending check
                    // the count is 1 or 0 and this call does nothing, leaving the callbacks to
                    // finish.
                    panCardsValidated();
                }
            }
        });

        ((TextView) getView().findViewById(R.id.name_1)).setText(SessionUtil.getValueForKey(getActivity(), "investorName"));
        // Runs after the session name is set, so a name returned by the server replaces it.
        getInvestorDetails();

        // NSE sets countryOfBirth to the code "IND" and fetches the NSE masters. Any other gateway
        // uses the name "India", hides the extra emails, asks for a client code and fetches the
        // BSE masters. This matches how the country dialog stores its choice.
        if ("NSE".equalsIgnoreCase(gwName)) {
            countryOfBirth = "IND";
            fetchNSEMasters();
        } else {
            getView().findViewById(R.id.inputEmail2).setVisibility(View.GONE);
            getView().findViewById(R.id.inputEmail3).setVisibility(View.GONE);
            countryOfBirth = "India";
            generateClientCode();
            fetchBseMasters();
        }
    }

    /**
     * Empty PANs pass this check. The second applicant is checked before the third, and only the
     * first failure is shown.
     */
    private boolean arePanCardsValid() {
        if (!TextUtils.isEmpty(pan2) && !Utility.isValidPanNumber(pan2)) {
            Toast.makeText(getActivity(), "2nd Applicant Pan is invalid", Toast.LENGTH_LONG).show();
            return false;
        } else if (!TextUtils.isEmpty(pan3) && !Utility.isValidPanNumber(pan3)) {
            Toast.makeText(getActivity(), "3rd Applicant Pan is invalid", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The applicant number picks which validity flag the response sets. Every path, including no
     * connection and failure, bumps the shared count and calls panCardsValidated, so the two-slot
     * wait always completes.
     */
    private void checkKYCStatus(final int applicantNo, String pan) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            RestClient.checkKYCStatus(Config.getArn(getActivity()), SessionUtil.getValueForKey(getActivity(), "investorId"), pan, new Callback<CheckKycResponse>() {
                @Override
                public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                    // Counted before the body is examined, so a slot resolves even when the body
                    // is null.
                    panResponseCount++;
                    CheckKycResponse kycResponse = response.body();
                    // When the body is missing or not successful, the flag keeps the false set by
                    // the proceed handler, and the applicant is treated as not KYC-compliant.
                    if (kycResponse != null && kycResponse.isSuccess()) {
                        String kycStatus = kycResponse.getData().getKycStatus();
                        // Compared case-insensitively against the enum constant names. Any other
                        // status, including ones this code does not list, counts as valid.
                        if (kycStatus.equalsIgnoreCase(KycStatusEnum.UNKNOWN.name()) ||
                                kycStatus.equalsIgnoreCase(KycStatusEnum.FAILED.name()) ||
                                kycStatus.equalsIgnoreCase(KycStatusEnum.REJECTED.name())) {
                            if (applicantNo == 2) {
                                isSecondApplicantPanValid = false;
                            } else if (applicantNo == 3) {
                                isThirdApplicantPanValid = false;
                            }
                        } else {
                            if (applicantNo == 2) {
                                isSecondApplicantPanValid = true;
                            } else if (applicantNo == 3) {
                                isThirdApplicantPanValid = true;
                            }
                        }
                    }
                    panCardsValidated();
                }

                @Override
                public void onFailure(Call<CheckKycResponse> call, Throwable t) {
                    // A failed call counts the slot as resolved with its flag still false, so the
                    // user is still asked whether to continue.
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    panResponseCount++;
                    panCardsValidated();
                }
            });
        } else {
            // Without a connection the slot resolves on the spot as invalid, before the other slot
            // is looked at.
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            panResponseCount++;
            panCardsValidated();
        }
    }

    /**
     * Both slots resolved moves straight to contact details when both flags are true; otherwise
     * the user chooses in a dialog. For example, with applicant 2 rejected and applicant 3 hidden,
     * the count reaches 2 with one false flag, and the dialog appears.
     */
    private void panCardsValidated() {
        if (panResponseCount == 2) {
            // Moving past 2 means any later call for this attempt does nothing, so navigation
            // happens at most once per tap.
            panResponseCount++;
            Utility.dismissProgressDialog();
            if (isSecondApplicantPanValid && isThirdApplicantPanValid) {
                moveToContactDetails();
            } else {
                showPanInvalidDialog();
            }
        }
    }

    /**
     * The message names whichever applicants failed. When both flags are true this method is never
     * reached, so the empty default is not shown.
     */
    private void showPanInvalidDialog() {
        String message = "";
        if (!isSecondApplicantPanValid && !isThirdApplicantPanValid) {
            message = "2nd and 3rd applicants are not KYC complaint. KYC & FATCA of additional applicant are mandatory for account to be approved";
        } else if (!isThirdApplicantPanValid) {
            message = "3rd applicant is not KYC complaint. KYC & FATCA of additional applicant are mandatory for account to be approved";
        } else if (!isSecondApplicantPanValid) {
            message = "2nd applicant is not KYC complaint. KYC & FATCA of additional applicant are mandatory for account to be approved";
        }
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        moveToContactDetails();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Sends everything captured by isValidData, plus a few live view values, as a Bundle to the
     * next fragment. It must run only after isValidData has returned true, or the captured fields
     * are stale. Renaming a key changes what the receiving fragment finds under that name.
     */
    private void moveToContactDetails() {
        Bundle args = new Bundle();
        args.putString("clientCode", clientCode);
        args.putString("taxStatus", taxStatus);
        args.putString("holdingNature", holdingNature);
        // Sends the shown label alongside the holdingNature code under "holdingNature".
        args.putString("holdingNature_text", holding_nature.getText().toString());
        args.putString("gender", gender);
        args.putString("occupation", occupation);
        args.putString("applicantName1", applicantName1);
        args.putString("pan1", pan1);
        args.putString("dob", dob);
        args.putString("applicantName2", applicantName2);
        args.putString("pan2", pan2);
        args.putString("email2", email2);
        args.putString("applicantName3", applicantName3);
        args.putString("pan3", pan3);
        args.putString("email3", email3);
        args.putString("guardianName", guardianName);
        args.putString("guardianPan", guardianPan);
        args.putString("nomineeName", nomineeName);
        args.putString("nomineeRelation", nomineeRelation);
        args.putBoolean("nomineeRequired", nomineeRequired);
        args.putBoolean("minor", minor);
        // Read live from the view, because isValidData checks this field but does not copy it into
        // a member.
        args.putString("placeOfBirth",inputPlaceOfBirth.getEditText().getText().toString());
        args.putString("countryOfBirth", countryOfBirth);
        args.putString("annualIncome", annualIncome);
        // Falls back to an empty JSON object, so the key is always present even when investor
        // details never loaded.
        args.putString("userInfo", jsonObject != null ? jsonObject.toString() : new JSONObject().toString());
        // The descriptions come from the view texts, while the codes travel under "occupation" and
        // "taxStatus".
        args.putString("occupationDesc",((TextView)getView().findViewById(R.id.occupation)).getText().toString());
        args.putString("taxStatusDesc", ((TextView)getView().findViewById(R.id.tax_status)).getText().toString());
        args.putString("secondApplicantDob", dob2);
        args.putString("thirdApplicantDob", dob3);
        CreateClientContactDetailsFragment fragment = CreateClientContactDetailsFragment.newInstance();
        fragment.setArguments(args);
        // add keeps this fragment and its entered state beneath the new one. The back stack entry,
        // named after the class, lets the user return here.
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(CreateClientContactDetailsFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * Prefills and locks fields from the investor's stored profile. It also sets defaults for tax
     * status, holding nature and country, but not the picker side effects that selecting them
     * would cause.
     */
    private void getInvestorDetails() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            // Credentials are added only when the session has them.
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            params.put("svc", "getinvestordetails");
            params.put("tojson", 1);
            // Asks for a specific investor only in individual portfolio view, where
            // currentInvestorId is read as a long.
            if(Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                params.put("invid", Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId")));
            }
            // This progress dialog is dismissed on every callback path of this request. The master
            // fetch started right after it also dismisses one when it succeeds.
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {

                            // A code of 1 marks success, and only the first entry in "results" is
                            // used. Any other code, or an empty array, leaves the form as it is.
                            JSONObject jsonObject = new JSONObject(response.body());
                            if (jsonObject.getInt("code") == 1) {
                                JSONArray array = jsonObject.getJSONArray("results");
                                if (array.length() > 0) {
                                    // Stored on the fragment field rather than the local of the
                                    // same name, so moveToContactDetails can forward it as
                                    // "userInfo".
                                    CreateClientInvestorDetailsFragment.this.jsonObject = array.getJSONObject(0);
                                    // The fragment may have lost its view by the time the response
                                    // arrives. In that case the record is kept but nothing is
                                    // filled in.
                                    if (getView() != null) {
                                        // A non-empty server name overwrites the session name and
                                        // makes the field read-only.
                                        if (!TextUtils.isEmpty(CreateClientInvestorDetailsFragment.this.jsonObject.optString("name"))) {
                                            ((EditText) getView().findViewById(R.id.name_1)).setText(CreateClientInvestorDetailsFragment.this.jsonObject.optString("name"));
                                            getView().findViewById(R.id.name_1).setClickable(false);
                                            getView().findViewById(R.id.name_1).setFocusable(false);
                                            getView().findViewById(R.id.name_1).setFocusableInTouchMode(false);
                                        }

                                        if (!TextUtils.isEmpty(CreateClientInvestorDetailsFragment.this.jsonObject.optString("dob"))) {
                                            // Converted from the server's dd-MMM-yyyy to the
                                            // picker's dd/MM/yyyy, so "05-Jan-1990" becomes
                                            // "05/01/1990". Removing the listener keeps the date
                                            // picker from opening.
                                            String dob = DateUtils.changeDateFormat(CreateClientInvestorDetailsFragment.this.jsonObject.optString("dob"), "dd-MMM-yyyy", "dd/MM/yyyy");
                                            ((EditText) getView().findViewById(R.id.dob)).setText(dob);
                                            getView().findViewById(R.id.dob).setClickable(false);
                                            getView().findViewById(R.id.dob).setFocusable(false);
                                            getView().findViewById(R.id.dob).setFocusableInTouchMode(false);
                                            getView().findViewById(R.id.dob).setOnClickListener(null);
                                        }

                                        if(!TextUtils.isEmpty(CreateClientInvestorDetailsFragment.this.jsonObject.optString("birth_place"))) {
                                            // Birth place is prefilled but left editable.
                                            inputPlaceOfBirth.getEditText().setText(CreateClientInvestorDetailsFragment.this.jsonObject.optString("birth_place"));
                                        }

                                        if(!TextUtils.isEmpty(CreateClientInvestorDetailsFragment.this.jsonObject.optString("income"))) {
                                            // The raw code is kept for the next fragment. The
                                            // switch only produces the label shown, so an unlisted
                                            // code keeps the code but shows an empty field.
                                            CreateClientInvestorDetailsFragment.this.annualIncome = CreateClientInvestorDetailsFragment.this.jsonObject.optString("income");
                                            String income = "";
                                            // Runs the dialog's label-to-code mapping in reverse.
                                            // Both mappings must change together or a prefilled
                                            // value and a picked one will disagree.
                                            switch (CreateClientInvestorDetailsFragment.this.jsonObject.optString("income")){
                                                case "31":
                                                    income = "Below 1 Lakh";
                                                    break;
                                                case "32":
                                                    income = "1 Lac to 5 Lacs";
                                                    break;
                                                case "33":
                                                    income = "5 Lacs to 10 Lacs";
                                                    break;
                                                case "34":
                                                    income = "10 Lacs to 25 Lacs";
                                                    break;
                                                case "35":
                                                    income = "25 Lacs to 1 Crore";
                                                    break;
                                                case "36":
                                                    income = "Above 1 Crore";
                                                    break;
                                            }
                                            inputAnnualIncome.getEditText().setText(income);
                                        }

                                        ((EditText) getView().findViewById(R.id.countryOfBirth)).setText("India");

                                        // Tax status "01" with holding "SI" is set directly,
                                        // replacing any earlier choice. Since
                                        // updateScreenForTaxStatus is not called, the section
                                        // visibilities and flags stay as they were, and the
                                        // holding nature picker keeps its listener.
                                        tax_status.setText("Individual");
                                        taxStatus = "01";

                                        holdingNature = "SI";
                                        holding_nature.setText("Single");

                                        // Gender is looked up through the activity's view tree.
                                        // Values other than "M" and "F" leave the radio group
                                        // unchecked, so validation will then ask for gender.
                                        if (CreateClientInvestorDetailsFragment.this.jsonObject.has("gender")) {
                                            switch (CreateClientInvestorDetailsFragment.this.jsonObject.optString("gender")) {
                                                case "M":
                                                    ((RadioButton) getActivity().findViewById(R.id.rdMale)).setChecked(true);
                                                    break;
                                                case "F":
                                                    ((RadioButton) getActivity().findViewById(R.id.rdFemale)).setChecked(true);
                                                    break;
                                            }
                                        }


                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed body is only logged, leaving whatever was filled before
                            // the error.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // An error response only closes the progress dialog and keeps any values
                    // already on the form.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Four BSE master requests are zipped, so the combiner runs once, after all four have emitted.
     * The results array follows apiList's order, which is why index 0 is tax, 1 holding, 2
     * occupation and 3 country. The parsed lists are filled before the subscriber checks the
     * return codes.
     */
    private void fetchBseMasters() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            List<Observable<String>> apiList = new ArrayList<>();
            apiList.add(RestClient.getBseMaster("bse.tax.asp"));
            apiList.add(RestClient.getBseMaster("bse.holding.asp"));
            apiList.add(RestClient.getBseMaster("bse.occupation.asp"));
            apiList.add(RestClient.getBseMaster("bse.country.asp"));

            Observable<Object> o = Observable.zip(apiList, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] objects) throws Exception {
                    parseTax((String) objects[0]);
                    parseHoldingNature((String) objects[1]);
                    parseOccupation((String) objects[2]);
                    parseCountry((String) objects[3]);

                    // The emitted value is a placeholder. All results reach the fragment through
                    // the lists and api-code fields that the parse methods set.
                    return new Object();
                }
            });

            o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    // The page is shown only when all four responses carried a service_return_code
                    // of "0". A null code, which is what a failed parse leaves, or any other value
                    // closes the activity.
                    if(taxStatusApiCode != null && holdingNatureApiCode != null && occupationApiCode != null && countryApiCode != null && "0".equals(taxStatusApiCode) && "0".equals(holdingNatureApiCode) && "0".equals(occupationApiCode) && "0".equals(countryApiCode)) {
                        Utility.dismissProgressDialog();
                        if(getView() != null) {
                            getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        // Without master data the pickers cannot work, so the whole activity
                        // closes instead of showing an empty form.
                        getActivity().finish();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            });
        } else {
            // Without a connection the masters cannot load, so the activity is closed at once.
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Same zip-and-parse flow as the BSE route, but each NSE request carries the session
     * credentials, an encoded base URL, and the master's apiName. The four results are parsed by
     * the same XML methods, so both routes must return the same element names.
     */
    private void fetchNSEMasters() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {

            // The app path suffix is removed from the configured base URL before it is URL-encoded
            // and sent as a parameter.
            String baseUrl = URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", "");
            try {
                baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Map<String, Object> params = new HashMap<>();
            params.put("userName",SessionUtil.getValueForKey(getActivity(),"username"));
            params.put("password",SessionUtil.getValueForKey(getActivity(),"password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "TAX");

            List<Observable<String>> apiList = new ArrayList<>();
            apiList.add(RestClient.fetchNseMaster(params));

            // Each request gets a new map rather than changing the map already handed to the
            // previous fetchNseMaster call.
            params = new HashMap<>();
            params.put("userName",SessionUtil.getValueForKey(getActivity(),"username"));
            params.put("password",SessionUtil.getValueForKey(getActivity(),"password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "HOLDING_NATURE");
            apiList.add(RestClient.fetchNseMaster(params));

            params = new HashMap<>();
            params.put("userName",SessionUtil.getValueForKey(getActivity(),"username"));
            params.put("password",SessionUtil.getValueForKey(getActivity(),"password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "OCCUPATION");
            apiList.add(RestClient.fetchNseMaster(params));

            params = new HashMap<>();
            params.put("userName",SessionUtil.getValueForKey(getActivity(),"username"));
            params.put("password",SessionUtil.getValueForKey(getActivity(),"password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "COUNTRY");
            apiList.add(RestClient.fetchNseMaster(params));

            Observable<Object> o = Observable.zip(apiList, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] objects) throws Exception {
                    parseTax((String) objects[0]);
                    parseHoldingNature((String) objects[1]);
                    parseOccupation((String) objects[2]);
                    parseCountry((String) objects[3]);

                    return new Object();
                }
            });

            o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    // The same all-"0" rule as the BSE route: any missing or non-zero return code
                    // closes the activity.
                    if(taxStatusApiCode != null && holdingNatureApiCode != null && occupationApiCode != null && countryApiCode != null && "0".equals(taxStatusApiCode) && "0".equals(holdingNatureApiCode) && "0".equals(occupationApiCode) && "0".equals(countryApiCode)) {
                        Utility.dismissProgressDialog();
                        if(getView() != null) {
                            getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Fills the tax lists and taxStatusApiCode. Parse errors are only logged, and they may leave
     * the code null and the lists partial. The subscriber then treats the null code as a failed
     * load.
     */
    private void parseTax(String xml) {
        XmlPullParser xmlPullParser = Xml.newPullParser();

        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(xml));
            // Moves to the root element, so the read loop starts inside the document.
            xmlPullParser.nextTag();
            readTaxResponse(xmlPullParser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every event until the end of the document. A service_return_code element sets the api
     * code, and each tax_master element becomes one pair of list entries. Other elements are
     * skipped.
     */
    private void readTaxResponse(XmlPullParser parser) throws XmlPullParserException, IOException {

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String tag = parser.getName();

            // Matched case-sensitively, unlike the record tags. Reading the start tag takes its
            // text, and the extra next() moves past the end tag, so that end tag does not match
            // this check a second time.
            if ("service_return_code".equals(tag)) {
                parser.next();
                taxStatusApiCode = parser.getText();
                parser.next();
            } else if ("tax_master".equalsIgnoreCase(tag) && parser.getEventType() == XmlPullParser.START_TAG) {
                String taxStatusCode = null, taxStatusName = null;
                // Reads children until this record's own END_TAG. For example, a record with
                // tax_status_code "01" and tax_status_desc "Individual" adds "01" to the code list
                // and "Individual" to the description list.
                while (parser.next() != XmlPullParser.END_TAG || !"tax_master".equalsIgnoreCase(parser.getName())) {
                    String key = parser.getName();
                    if ("tax_status_code".equalsIgnoreCase(key)) {
                        taxStatusCode = getText(parser);
                    } else if ("tax_status_desc".equalsIgnoreCase(key)) {
                        taxStatusName = getText(parser);
                    }
                }
                // A record missing either child is dropped entirely, which keeps the code and
                // description lists the same length.
                if (taxStatusCode != null && taxStatusName != null) {
                    taxStatusCodeList.add(taxStatusCode);
                    taxStatusDescriptionList.add(taxStatusName);
                }
            }
        }
    }

    private void parseHoldingNature(String xml) {
        XmlPullParser xmlPullParser = Xml.newPullParser();

        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(xml));
            xmlPullParser.nextTag();
            readHoldingNatureResponse(xmlPullParser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same walk as the tax reader, but for holding_nature records with hold_nature_code and
     * hold_nature_desc children. Those codes are what updateScreenForHoldingNature compares with
     * "SI".
     */
    private void readHoldingNatureResponse(XmlPullParser parser) throws XmlPullParserException, IOException {

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String tag = parser.getName();

            if ("service_return_code".equals(tag)) {
                parser.next();
                holdingNatureApiCode = parser.getText();
                parser.next();
            } else if ("holding_nature".equalsIgnoreCase(tag) && parser.getEventType() == XmlPullParser.START_TAG) {
                String holdingNatureCode = null, holdingNatureName = null;
                // The loop ends only on the record's own closing holding_nature tag, so child end
                // tags are passed over.
                while (parser.next() != XmlPullParser.END_TAG || !"holding_nature".equalsIgnoreCase(parser.getName())) {
                    String key = parser.getName();
                    if ("hold_nature_code".equalsIgnoreCase(key)) {
                        holdingNatureCode = getText(parser);
                    } else if ("hold_nature_desc".equalsIgnoreCase(key)) {
                        holdingNatureName = getText(parser);
                    }
                }
                // Both values must be present, or the dialog's index would point at the wrong
                // code.
                if (holdingNatureCode != null && holdingNatureName != null) {
                    holdingNatureCodeList.add(holdingNatureCode);
                    holdingNatureDescriptionList.add(holdingNatureName);
                }
            }
        }
    }

    private void parseOccupation(String xml) {
        XmlPullParser xmlPullParser = Xml.newPullParser();

        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(xml));
            xmlPullParser.nextTag();
            readOccupationResponse(xmlPullParser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same walk for occupation_master records. The parsed code becomes the occupation field that
     * isValidData requires.
     */
    private void readOccupationResponse(XmlPullParser parser) throws XmlPullParserException, IOException {

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String tag = parser.getName();

            if ("service_return_code".equals(tag)) {
                parser.next();
                occupationApiCode = parser.getText();
                parser.next();
            } else if ("occupation_master".equalsIgnoreCase(tag) && parser.getEventType() == XmlPullParser.START_TAG) {
                String occcpationCode = null, occupationName = null;
                while (parser.next() != XmlPullParser.END_TAG || !"occupation_master".equalsIgnoreCase(parser.getName())) {
                    String key = parser.getName();
                    if ("occupation_code".equalsIgnoreCase(key)) {
                        occcpationCode = getText(parser);
                    } else if ("occupation_desc".equalsIgnoreCase(key)) {
                        occupationName = getText(parser);
                    }
                }
                // Keeps the two occupation lists aligned for showOccupationDialog's index lookup.
                if (occcpationCode != null && occupationName != null) {
                    occupationCodeList.add(occcpationCode);
                    occupationDescriptionList.add(occupationName);
                }
            }
        }
    }

    private void parseCountry(String xml) {
        XmlPullParser xmlPullParser = Xml.newPullParser();

        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(xml));
            xmlPullParser.nextTag();
            readCountryResponse(xmlPullParser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same walk for country_master records. On NSE the dialog stores the code from here; on BSE it
     * stores the name.
     */
    private void readCountryResponse(XmlPullParser parser) throws XmlPullParserException, IOException {

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String tag = parser.getName();

            if ("service_return_code".equals(tag)) {
                parser.next();
                countryApiCode = parser.getText();
                parser.next();
            } else if ("country_master".equalsIgnoreCase(tag) && parser.getEventType() == XmlPullParser.START_TAG) {
                String countryCode = null, countryName = null;
                while (parser.next() != XmlPullParser.END_TAG || !"country_master".equalsIgnoreCase(parser.getName())) {
                    String key = parser.getName();
                    if ("country_code".equalsIgnoreCase(key)) {
                        countryCode = getText(parser);
                    } else if ("country_name".equalsIgnoreCase(key)) {
                        countryName = getText(parser);
                    }
                }
                // A country missing its code or its name is left out of both lists.
                if (countryCode != null && countryName != null) {
                    countryCodeList.add(countryCode);
                    countryNameList.add(countryName);
                }
            }
        }
    }

    /**
     * Called on a child's start tag. If a TEXT event follows, it returns the text and steps onto
     * the end tag, so the caller's loop continues from there. An empty element returns null
     * without moving past its end tag.
     */
    private String getText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = null;
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.next();
        }
        return text;
    }

    /**
     * BSE only. The generated client code goes to the next fragment as "clientCode". No progress
     * dialog is shown, and a failed call or error response closes the activity, because the flow
     * cannot continue without the code.
     */
    private void generateClientCode() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            params.put("svc", "generatebseclientcode");

            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {

                            JSONObject jsonObject = new JSONObject(response.body());
                            // A code of 1 marks success. Otherwise, or when the body will not
                            // parse, clientCode stays null and nothing else happens.
                            if (jsonObject.getInt("code") == 1) {
                                clientCode = jsonObject.getString("bsecode");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }

                @Override
                public void onResponseError() {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

            }));
        } else {
            // Unlike the other calls, no connection here shows a dialog and leaves the activity
            // open.
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * Lists the descriptions and maps the chosen index back to the parallel code list. With an
     * empty list the dialog shows only its title and Cancel.
     */
    private void showTaxStatusDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select Tax Status");
        arrayAdapter.addAll(taxStatusDescriptionList);
        builderSingle.setNegativeButton("Cancel", new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setAdapter(arrayAdapter, new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The code must be stored before updateScreenForTaxStatus runs, because
                        // that method branches on taxStatus.
                        taxStatus = taxStatusCodeList.get(which);
                        updateScreenForTaxStatus();
                        ((TextView) getView().findViewById(R.id.tax_status)).setText(arrayAdapter.getItem(which));
                        dialog.dismiss();
                    }
                });
        builderSingle.show();
    }

    /**
     * Same pattern for holding nature. The code is stored first, because
     * updateScreenForHoldingNature reads holdingNature.
     */
    private void showHoldingNatureDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select Holding Nature");
        arrayAdapter.addAll(holdingNatureDescriptionList);
        builderSingle.setNegativeButton("Cancel", new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setAdapter(arrayAdapter, new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        holdingNature = holdingNatureCodeList.get(which);
                        updateScreenForHoldingNature();
                        // Sets the label after updateScreenForHoldingNature, which does not touch
                        // this text.
                        holding_nature.setText(arrayAdapter.getItem(which));
                        dialog.dismiss();
                    }
                });
        builderSingle.show();
    }

    /**
     * Stores the occupation code, which isValidData requires. Unlike tax status and holding
     * nature, nothing on the screen depends on it.
     */
    private void showOccupationDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select Occupation");
        arrayAdapter.addAll(occupationDescriptionList);
        builderSingle.setNegativeButton("Cancel", new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setAdapter(arrayAdapter, new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        occupation = occupationCodeList.get(which);
                        ((TextView) getView().findViewById(R.id.occupation)).setText(arrayAdapter.getItem(which));
                        dialog.dismiss();
                    }
                });
        builderSingle.show();
    }

    /**
     * The stored value depends on the gateway, to match the defaults set in init.
     */
    private void showCountryOfBirthDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select Country of Birth");
        arrayAdapter.addAll(countryNameList);
        builderSingle.setNegativeButton("Cancel", new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setAdapter(arrayAdapter, new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NSE stores the country code and BSE the country name. The field keeps
                        // its own label either way.
                        if("NSE".equalsIgnoreCase(gwName)) {
                            countryOfBirth = countryCodeList.get(which);
                        } else {
                            countryOfBirth = countryNameList.get(which);
                        }
                        ((TextView) getView().findViewById(R.id.countryOfBirth)).setText(arrayAdapter.getItem(which));
                        dialog.dismiss();
                    }
                });
        builderSingle.show();
    }

    /**
     * Offers a fixed set of income bands and stores a two-digit code for the chosen label. The
     * labels must match getInvestorDetails' reverse mapping exactly, because the switch compares
     * strings.
     */
    private void showAnnualIncomeDialog() {
        //31, 'BELOW 1 Lakh'
        //32, '1 Lac to 5 Lacs'
        //33, '5 Lacs to 10 Lacs'
        //34, '10 Lacs to 25 Lacs'
        //35, '25 Lacs to 1 Crore'
        //36, 'ABOVE 1 CRORE'
        annualIncomeList = new ArrayList<>();
        annualIncomeList.add("Below 1 Lakh");
        annualIncomeList.add("1 Lac to 5 Lacs");
        annualIncomeList.add("5 Lacs to 10 Lacs");
        annualIncomeList.add("10 Lacs to 25 Lacs");
        annualIncomeList.add("25 Lacs to 1 Crore");
        annualIncomeList.add("Above 1 Crore");
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select Annual Income");
        arrayAdapter.addAll(annualIncomeList);
        builderSingle.setNegativeButton("Cancel", new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setAdapter(arrayAdapter, new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps by label rather than by index. For example, picking index 2, "5
                        // Lacs to 10 Lacs", stores "33".
                        switch (annualIncomeList.get(which)){
                            case "Below 1 Lakh":
                                annualIncome = "31";
                                break;
                            case "1 Lac to 5 Lacs":
                                annualIncome = "32";
                                break;
                            case "5 Lacs to 10 Lacs":
                                annualIncome = "33";
                                break;
                            case "10 Lacs to 25 Lacs":
                                annualIncome = "34";
                                break;
                            case "25 Lacs to 1 Crore":
                                annualIncome = "35";
                                break;
                            case "Above 1 Crore":
                                annualIncome = "36";
                                break;
                        }
                        inputAnnualIncome.getEditText().setText(annualIncomeList.get(which));
                        dialog.dismiss();
                    }
                });
        builderSingle.show();
    }

    /**
     * Each tax status branch sets the holding nature, the labels and the visible sections
     * together. The listener is removed first; only the last two branches restore it, so for every
     * other status the holding nature is fixed at "SI". The specific code groups are listed here
     * without any other meaning attached.
     */
    private void updateScreenForTaxStatus() {
        holding_nature.setOnClickListener(null);
        // Minor branch: the PAN field and applicants 2 and 3 are hidden, guardian details are
        // shown, and the nominee becomes optional. isValidData then requires guardian name and PAN
        // but not the first applicant's PAN.
        if ("02".equalsIgnoreCase(taxStatus) || "26".equalsIgnoreCase(taxStatus)
                || "28".equalsIgnoreCase(taxStatus) || "42".equalsIgnoreCase(taxStatus)) {
            holdingNature = "SI";
            holding_nature.setText("Single");
            name_1.setHint("Minor Investor Name");
            inputPan.setVisibility(View.GONE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.VISIBLE);
            tvNomineeLabel.setText("Nominee Details (Optional)");
            nomineeRequired = false;
            minor = true;
        } else if ("03".equalsIgnoreCase(taxStatus) || "05".equalsIgnoreCase(taxStatus)
                || "12".equalsIgnoreCase(taxStatus) || "07".equalsIgnoreCase(taxStatus)
                || "04".equalsIgnoreCase(taxStatus) || "23".equalsIgnoreCase(taxStatus)
                || "38".equalsIgnoreCase(taxStatus) || "72".equalsIgnoreCase(taxStatus)
                || "33".equalsIgnoreCase(taxStatus) || "47".equalsIgnoreCase(taxStatus)
                || "35".equalsIgnoreCase(taxStatus) || "36".equalsIgnoreCase(taxStatus)
                || "37".equalsIgnoreCase(taxStatus) || "27".equalsIgnoreCase(taxStatus)
                || "48".equalsIgnoreCase(taxStatus) || "10".equalsIgnoreCase(taxStatus)
                || "22".equalsIgnoreCase(taxStatus) || "06".equalsIgnoreCase(taxStatus)
                || "34".equalsIgnoreCase(taxStatus) || "31".equalsIgnoreCase(taxStatus)
                || "43".equalsIgnoreCase(taxStatus) || "45".equalsIgnoreCase(taxStatus)
                || "46".equalsIgnoreCase(taxStatus) || "44".equalsIgnoreCase(taxStatus)
                || "09".equalsIgnoreCase(taxStatus) || "32".equalsIgnoreCase(taxStatus)
                || "08".equalsIgnoreCase(taxStatus)) {
            // Adult single-holder branch with an optional nominee. Showing the PAN field again
            // undoes the minor branch's hiding if the user switches tax status.
            holdingNature = "SI";
            holding_nature.setText("Single");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details (Optional)");
            nomineeRequired = false;
            minor = false;
        } else if ("13".equalsIgnoreCase(taxStatus)) {
            // Same as the previous branch, except that the nominee is required.
            holdingNature = "SI";
            holding_nature.setText("Single");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details");
            nomineeRequired = true;
            minor = false;
        } else if ("41".equalsIgnoreCase(taxStatus)) {
            holding_nature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHoldingNatureDialog();
                }
            });
            // Clearing the holding nature forces a fresh pick, since isValidData rejects an empty
            // value. The nominee stays optional until updateScreenForHoldingNature sets it.
            holdingNature = null;
            holding_nature.setText("Select Holding Nature");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details (Optional)");
            nomineeRequired = false;
            minor = false;
        } else {
            holding_nature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHoldingNatureDialog();
                }
            });
            // Leaves nomineeRequired as it was. The holding nature pick that must follow sets it
            // through updateScreenForHoldingNature.
            holdingNature = null;
            holding_nature.setText("Select Holding Nature");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details");
            minor = false;
        }
    }

    /**
     * "SI" hides both extra applicants and makes the nominee required. Any other holding nature
     * shows applicants 2 and 3 and makes the nominee optional. Guardian details are hidden in both
     * cases, so picking a holding nature after a minor status would hide them.
     */
    private void updateScreenForHoldingNature() {
        if("SI".equalsIgnoreCase(holdingNature)) {
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            nomineeRequired = true;
        } else {
            llApplicant2.setVisibility(View.VISIBLE);
            llApplicant3.setVisibility(View.VISIBLE);
            llGuardianDetails.setVisibility(View.GONE);
            nomineeRequired = false;
        }
    }

    /**
     * Captures every text field into its member before checking, which is a side effect
     * moveToContactDetails relies on. Checks run in a fixed order, and the first failure shows a
     * toast and returns false.
     */
    private boolean isValidData() {
        // Runs before anything is captured. When the host says a single-holder user already
        // exists, the "SI" holding nature is refused outright.
        if(getActivity() instanceof CreateClientActivity && getActivity().getIntent() != null && getActivity().getIntent().getBooleanExtra("single_user_present", false) && "SI".equalsIgnoreCase(holdingNature)) {
            DialogUtil.showDialog(getActivity(), "", "Multiple account with holding nature single cannot be created.");
            return false;
        }
        applicantName1 = ((EditText) getView().findViewById(R.id.name_1)).getText().toString();
        pan1 = ((EditText) getView().findViewById(R.id.pan_1)).getText().toString();
        dob = ((EditText) getView().findViewById(R.id.dob)).getText().toString();
        applicantName2 = ((EditText) getView().findViewById(R.id.name_2)).getText().toString();
        pan2 = ((EditText) getView().findViewById(R.id.pan_2)).getText().toString();
        email2 = ((EditText) getView().findViewById(R.id.email2)).getText().toString();
        applicantName3 = ((EditText) getView().findViewById(R.id.name_3)).getText().toString();
        pan3 = ((EditText) getView().findViewById(R.id.pan_3)).getText().toString();
        email3 = ((EditText) getView().findViewById(R.id.email3)).getText().toString();
        guardianName = ((EditText) getView().findViewById(R.id.guardian_name)).getText().toString();
        guardianPan = ((EditText) getView().findViewById(R.id.guardian_pan)).getText().toString();
        nomineeName = ((EditText) getView().findViewById(R.id.nominee_name)).getText().toString();
        nomineeRelation = ((EditText) getView().findViewById(R.id.relation)).getText().toString();

        if (TextUtils.isEmpty(taxStatus)) {
            Toast.makeText(getActivity(), "Tax Status is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(holdingNature)) {
            Toast.makeText(getActivity(), "Holding Nature is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(applicantName1)) {
            Toast.makeText(getActivity(), "Applicant 1 Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!minor && TextUtils.isEmpty(pan1)) {
            Toast.makeText(getActivity(), "Applicant 1 PAN is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(dob)) {
            Toast.makeText(getActivity(), "Date of Birth is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Also refreshes the gender field from the radio group, which is how gender reaches the
        // Bundle.
        if (TextUtils.isEmpty(getGender())) {
            Toast.makeText(getActivity(), "Gender is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(occupation)) {
            Toast.makeText(getActivity(), "Occupation is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Applicant 2 is checked only for joint holdings and only when a name was typed. The name
        // then needs a PAN and a picked date, plus an email on NSE. For example, name and PAN with
        // no date fails, while a blank name skips the check entirely.
        if (!"SI".equalsIgnoreCase(holdingNature) && !TextUtils.isEmpty(applicantName2) && (TextUtils.isEmpty(pan2) || TextUtils.isEmpty(dob2) || ("NSE".equalsIgnoreCase(gwName) && TextUtils.isEmpty(email2)))) {
            Toast.makeText(getActivity(), "Applicant 2 details are incomplete.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The same rule for applicant 3, using dob3 from its picker and email3 only on NSE.
        if (!"SI".equalsIgnoreCase(holdingNature) && !TextUtils.isEmpty(applicantName3) && (TextUtils.isEmpty(pan3) || TextUtils.isEmpty(dob3) || ("NSE".equalsIgnoreCase(gwName) && TextUtils.isEmpty(email3)))) {
            Toast.makeText(getActivity(), "Applicant 3 details are incomplete.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (minor && TextUtils.isEmpty(guardianName)) {
            Toast.makeText(getActivity(), "Guardian Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (minor && TextUtils.isEmpty(guardianPan)) {
            Toast.makeText(getActivity(), "Guardian PAN is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (nomineeRequired && TextUtils.isEmpty(nomineeName)) {
            Toast.makeText(getActivity(), "Nominee name is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (nomineeRequired && TextUtils.isEmpty(nomineeRelation)) {
            Toast.makeText(getActivity(), "Nominee relation is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Whether or not a nominee is required, name and relation must both be filled or both left
        // empty.
        if ((!TextUtils.isEmpty(nomineeName) && TextUtils.isEmpty(nomineeRelation)) || (TextUtils.isEmpty(nomineeName) && !TextUtils.isEmpty(nomineeRelation))) {
            Toast.makeText(getActivity(), "Nominee details are incomplete.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(inputPlaceOfBirth.getEditText().getText().toString())) {
            Toast.makeText(getActivity(), "Place of Birth is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Normally passes, because init gives countryOfBirth a default on both routes.
        if (TextUtils.isEmpty(countryOfBirth)) {
            Toast.makeText(getActivity(), "Country of Birth is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Filled by the income dialog or by the investor-details prefill.
        if (TextUtils.isEmpty(annualIncome)) {
            Toast.makeText(getActivity(), "Annual Income is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Shows state one on the host's progress bar. The cast requires a CreateClientActivity host.
     */
    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    /**
     * Repeats the progress-bar update on resume, so the step indicator is correct when this
     * fragment comes back into view after the next step is popped.
     */
    @Override
    public void onResume() {

        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((CreateClientActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    @Override
    public boolean backPressed() {
        return false;
    }


    /**
     * Turns the checked radio button's label into "M" or "F". The mapping depends on the layout's
     * button texts being exactly "Male" and "Female". Any other label leaves the previous gender
     * unchanged.
     */
    private String getGender() {
        int checkedId = ((RadioGroup) getView().findViewById(R.id.rgGender)).getCheckedRadioButtonId();
        // Nothing selected yet; the caller reports the missing gender
        if (checkedId == View.NO_ID) {
            return gender;
        }
        String selectedGender = ((RadioButton) (getView().findViewById(checkedId))).getText().toString();
        switch (selectedGender) {
            case "Male":
                gender = "M";
                break;
            case "Female":
                gender = "F";
                break;
        }
        return gender;
    }
}
