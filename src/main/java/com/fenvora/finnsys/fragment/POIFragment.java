/*
 * Runs the identity-document step of a KYC flow: the user picks or shoots an image, the image is
 * uploaded, its URL is sent for automatic recognition, and the recognized name, father's name,
 * number and date of birth appear in an editable form that is checked and saved before
 * AddressKYCFragment is opened. Progress is tracked in documentState, which moves CAPTURE_IMAGE,
 * UPLOADING, UPLOADED, EXECUTED. setViews maps each state to the visible sections, and backPressed
 * steps the state back. The upload callback stores uploadDocumentResponse, which execute later
 * reads. mImageUri carries the camera output file from startCameraActivity to onActivityResult.
 * The host activity must be a VideoKYCActivity, because onResume and onFragmentVisible cast to it
 * without checking.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.POIFormData;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.ExecutePOIResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class POIFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback,
        IFragmentVisibleListener {

    /**
     * Holds the current step of the flow. setViews reads only this field, so assign it before
     * calling setViews. It starts at CAPTURE_IMAGE, so a new fragment shows just the upload card.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;

    private CardView cvUpload;
    private LinearLayout llUpload;

    private RelativeLayout rlUploadComplete;
    private ImageView imgUploadCompleted;
    private TextView tvChangeDocument;

    private RelativeLayout rlForm;
    private ImageView imgUploaded;
    private ImageView imgDelete;
    private TextInputLayout inputName;
    private TextInputLayout inputFathersName;
    private TextInputLayout inputPAN;
    private TextInputLayout inputDOB;


    private RelativeLayout rlUploading;
    private ProgressBar progressBar;

    private RelativeLayout rlProceed;
    private TextView tvProceed;

    /**
     * Holds the result of the last successful upload. execute reads its file's direct URL, so
     * recognition can only run after the upload callback has filled this field. The PROCEED button
     * appears only in UPLOADED, which is set in that same callback.
     */
    private UploadDocumentResponse uploadDocumentResponse;

    /**
     * Holds the file URI given to the camera as its output target. onActivityResult reads the
     * captured image back from this URI for request code 100.
     */
    private Uri mImageUri;

    public POIFragment() {

    }

    /**
     * Takes no arguments, so no Bundle is attached and all state lives in fields.
     */
    public static POIFragment newInstance() {
        POIFragment fragment = new POIFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageUri", mImageUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Chooses between two layouts based on the Config flags. Both layouts must contain every
        // id that init looks up, because init casts and uses the findViewById results without null
        // checks.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI)
            return inflater.inflate(R.layout.custom_fragment_poi, container, false);
        else
            return inflater.inflate(R.layout.fragment_poi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init calls getView(), which is non-null only after onCreateView has returned a view, so
        // it runs here rather than earlier in the lifecycle.
        init();
    }

    /**
     * Binds the views, wires the click handlers and finally calls setViews for the current
     * documentState. Because documentState is a field, recreating the view, for example when
     * returning from the back stack, renders the same step again.
     */
    private void init() {
        cvUpload = (CardView) getView().findViewById(R.id.cvUpload);
        llUpload = (LinearLayout) getView().findViewById(R.id.llUpload);

        rlUploadComplete = (RelativeLayout) getView().findViewById(R.id.rlUploadComplete);
        imgUploadCompleted = (ImageView) getView().findViewById(R.id.imgUploadCompleted);
        tvChangeDocument = (TextView) getView().findViewById(R.id.tvChangeDocument);

        rlForm = (RelativeLayout) getView().findViewById(R.id.rlForm);
        imgUploaded = (ImageView) getView().findViewById(R.id.imgUploaded);
        imgDelete = (ImageView) getView().findViewById(R.id.imgDelete);

        inputName = (TextInputLayout) getView().findViewById(R.id.inputName);
        inputFathersName = (TextInputLayout) getView().findViewById(R.id.inputFathersName);
        inputPAN = (TextInputLayout) getView().findViewById(R.id.inputPAN);
        inputDOB = (TextInputLayout) getView().findViewById(R.id.inputDOB);

        rlUploading = (RelativeLayout) getView().findViewById(R.id.rlUploading);
        rlProceed = (RelativeLayout) getView().findViewById(R.id.rlProceed);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        tvProceed = (TextView) getView().findViewById(R.id.tvProceed);

        tvChangeDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the change-document link and the upload area open the same chooser. This
                // fragment is passed as the callback, and its dialogResponse acts on a "Camera" or
                // "Gallery" answer.
                DialogUtil.dialogTakePhoto(getActivity(), "Image", POIFragment.this);
            }
        });

        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", POIFragment.this);
            }
        });

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The proceed button has two roles, told apart only by its label. "PROCEED" is set
                // by setViewsToDefaultState and kept in UPLOADED, and runs recognition. "VERIFY &
                // PROCEED" is set in EXECUTED, and validates and saves the form. Changing either
                // label's text without changing this comparison would send clicks down the wrong
                // branch.
                if (tvProceed.getText().toString().equalsIgnoreCase("PROCEED")) {
                    execute();
                } else {
                    if (isValidForm())
                        updateForm();
                }
            }
        });

        // Consumes clicks so they don't reach views underneath
        getView().findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        setViews();
    }

    /**
     * Turns the field into a picker-only field. TYPE_NULL keeps the soft keyboard away. The dialog
     * is built once, preset to the field's current text when that text parses with
     * VideoKYCActivity.dateFormat, or to today otherwise. execute calls this after filling the
     * recognized date of birth, so the dialog opens on that date.
     */
    private void setDatePicker(final TextInputLayout textInputLayout) {
        textInputLayout.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar newCalendar = null;

        if (!TextUtils.isEmpty(textInputLayout.getEditText().getText().toString())) {
            Date date = DateUtils.getDateFromString(textInputLayout.getEditText().getText().toString(),
                    VideoKYCActivity.dateFormat);

            if (date != null) {
                newCalendar = Calendar.getInstance();
                newCalendar.setTimeInMillis(date.getTime());
            }
        }

        // This covers both an empty field and text that getDateFromString could not parse into a
        // Date.
        if (newCalendar == null)
            newCalendar = Calendar.getInstance();

        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, matching the Calendar.MONTH value passed to the
                // constructor below, and it reaches DateUtils.getDate unchanged. The picked date
                // is written back in the same VideoKYCActivity.dateFormat that is used for
                // parsing.
                Calendar newDate = DateUtils.getDate(year, monthOfYear, dayOfMonth);
                textInputLayout.getEditText().setText(DateUtils.getFormattedDate(newDate.getTimeInMillis(), VideoKYCActivity.dateFormat));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));


        // Blocks future dates. The limit is the moment the dialog is built, not the moment it is
        // shown.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        textInputLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        // A focus listener is needed as well as the click listener because, on Android, the first
        // tap on an unfocused focusable field gives it focus instead of delivering a click.
        textInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    datePickerDialog.show();
                }
            }
        });
    }

    /**
     * Does nothing until init has bound cvUpload, so network callbacks or other callers that run
     * before the view exists leave the UI alone.
     */
    public void setViews() {
        if (cvUpload != null) {
            // Hides every section first and then shows only the sections of the current state, so
            // nothing from the previous state stays visible.
            setViewsToDefaultState();

            switch (documentState) {
                case CAPTURE_IMAGE:
                    cvUpload.setVisibility(View.VISIBLE);
                    llUpload.setVisibility(View.VISIBLE);

                    break;

                case UPLOADING:
                    rlUploading.setVisibility(View.VISIBLE);
                    break;

                case UPLOADED:
                    cvUpload.setVisibility(View.VISIBLE);
                    rlUploadComplete.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    break;

                case EXECUTED:
                    cvUpload.setVisibility(View.VISIBLE);
                    rlForm.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    // The new label switches the proceed button's click handler from recognition
                    // to validation and saving.
                    tvProceed.setText("VERIFY & PROCEED");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Besides hiding all sections, this restores the "PROCEED" label, which makes the proceed
     * click run execute again.
     */
    private void setViewsToDefaultState() {
        cvUpload.setVisibility(View.GONE);
        llUpload.setVisibility(View.GONE);
        rlUploadComplete.setVisibility(View.GONE);
        rlForm.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        tvProceed.setText("PROCEED");
    }

    /**
     * Steps one state back inside this fragment. EXECUTED goes to UPLOADED, and UPLOADED goes to
     * CAPTURE_IMAGE, each returning true to report that the press was consumed. CAPTURE_IMAGE and
     * UPLOADING return false and leave the press to the caller. The visible sections are set
     * directly here, mirroring setViews for the target state. For example, going back from
     * EXECUTED shows the uploaded preview with PROCEED again, while the form fields and
     * uploadDocumentResponse keep their values.
     */
    @Override
    public boolean backPressed() {
        setViewsToDefaultState();

        switch (documentState) {
            case UPLOADED:
                cvUpload.setVisibility(View.VISIBLE);
                llUpload.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                return true;

            case EXECUTED:
                cvUpload.setVisibility(View.VISIBLE);
                rlUploadComplete.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                documentState = DocumentState.UPLOADED;
                return true;

            default:
                return false;
        }
    }

    /**
     * The camera path needs only the CAMERA permission and requests it with code 15. The gallery
     * path needs both storage permissions. Each getter requests whatever is missing and returns
     * false, so in that case the gallery opens later from onRequestPermissionsResult instead of
     * here.
     */
    @Override
    public void dialogResponse(String response, String title) {
        if (response.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else
                requestPermissions(new String[]{
                        Manifest.permission.CAMERA}, AppConstants.Request_Camera);
        } else if (response.equalsIgnoreCase("Gallery")) {
            // The && short-circuits, so read permission is checked only when write permission is
            // already held. Request 14 from getWritePermission asks for both permissions anyway.
            if (getWritePermission() && getReadPermission()) {
                openGallery();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 15 comes from the camera request, 13 from getReadPermission and 14 from
        // getWritePermission. Only grantResults[0] is checked, which is the first permission in
        // each request: READ for 13 and WRITE for 14. The other permission is then checked through
        // its getter, which requests it again if it is still missing.
        switch (requestCode) {
            case AppConstants.Request_Camera:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCameraActivity();
                break;
            case 13:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getWritePermission()) {
                        openGallery();
                    }
                }
                break;
            case 14:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getReadPermission()) {
                        openGallery();
                    }
                }
                break;

        }
    }

    /**
     * The camera writes the full-size image to a fixed file name in the app's external pictures
     * directory, so each capture replaces the previous one. The result returns to onActivityResult
     * with request code 100.
     */
    public void startCameraActivity() {
        mImageUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "notification_image.png"));
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(cameraIntent, AppConstants.Action_Camera);
    }

    /**
     * Lets the user pick an image from the media store through a chooser. The result returns with
     * request code 101 and carries the picked content URI in its data.
     */
    public void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(galleryIntent, "Select File"), AppConstants.Action_Gallery);
    }

    /**
     * Returns true when read access is already held. Otherwise it requests both storage
     * permissions with code 13 and returns false.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    13);
            return false;
        }
    }

    /**
     * Returns true when write access is already held. Otherwise it requests both storage
     * permissions with code 14 and returns false.
     */
    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    14);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled capture or pick, is ignored and
        // leaves documentState unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AppConstants.Action_Camera:
                    // The image is read from mImageUri, not from the intent data, because with
                    // EXTRA_OUTPUT the camera saves the picture to that file. A null bitmap is
                    // skipped.
                    Bitmap bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);

                    if (bitmap != null)
                        setImage(bitmap);

                    break;

                case AppConstants.Action_Gallery:
                    if (null == data)
                        return;
                    Uri selectedImageUri = data.getData();

                    // Resolves the picked content URI to a file path through the DATA column, then
                    // decodes the bitmap from that path, or from the URI itself when that fails.
                    String selectedImagePath = Utility.getImagePath(getActivity(), selectedImageUri);

                    bitmap = selectedImagePath != null ? BitmapFactory.decodeFile(selectedImagePath) : null;
                    if (bitmap == null)
                        bitmap = Utility.getBitmapFromUri(getContext(), selectedImageUri);
                    if (bitmap != null)
                        setImage(bitmap);
                    break;
            }
        }
    }

    /**
     * Resizes the bitmap through Utility.getResizedBitmap with 500 and compresses it to JPEG at
     * quality 100. It writes the result to pan_image.jpg in the cache directory, replacing any
     * earlier copy, wraps it as the multipart part "file", and starts the upload. If any step
     * throws, the stack trace is printed, a toast is shown and documentState returns to CAPTURE_IMAGE.
     */
    private void setImage(Bitmap bitmap) {
        try {
            bitmap = Utility.getResizedBitmap(bitmap, 500);

            File imageFile = new File(getActivity().getCacheDir(), "pan_image.jpg");
            imageFile.createNewFile();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] bitMapData = stream.toByteArray();

            FileOutputStream fos = new FileOutputStream(imageFile);

            fos.write(bitMapData);
            fos.flush();
            fos.close();

            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), imageFile);

            // MultipartBody.Part is used to send also the actual file name
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);

            // The state changes before the request so the uploading section is visible while it
            // runs. The upload callbacks then move the state on to UPLOADED or back to
            // CAPTURE_IMAGE.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(body);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_IMAGE;
            setViews();
        }

        // This runs after the try block, so both preview image views get the resized bitmap
        // whenever it is non-null, whether or not the upload started.
        if (bitmap != null) {
            Bitmap finalBitmap = bitmap;
            imgUploadCompleted.setImageBitmap(finalBitmap);
            imgUploaded.setImageBitmap(finalBitmap);
        }
    }

    /**
     * Posts the file along with a second part named "ttl" with the text "3 years", authorized with
     * the session's authorization_token. A response with a body stores it and moves to UPLOADED.
     * An error response, or a network failure with a toast, returns the state to CAPTURE_IMAGE.
     * Every callback checks getActivity() first, so a detached fragment ignores late replies.
     */
    private void uploadDocument(MultipartBody.Part fileBody) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            RestClient.uploadDocument(SessionUtil.getValueForKey(getActivity(),
                    "authorization_token"), fileBody,
                    MultipartBody.Part.createFormData("ttl", null,
                            RequestBody.create(MediaType.parse("text/plain"), "3 years")),
                    new GenericCallBackWrapper<>(getActivity(),
                            new GenericResponseInterface<UploadDocumentResponse>() {
                                @Override
                                public void onResponse(Call<UploadDocumentResponse> call,
                                                       Response<UploadDocumentResponse> response) {
                                    if (getActivity() != null) {
                                        if (response.body() != null) {
                                            uploadDocumentResponse = response.body();
                                            documentState = DocumentState.UPLOADED;
                                            setViews();
                                        }
                                    }
                                }

                                @Override
                                public void onResponseError() {
                                    if (getActivity() != null) {
                                        documentState = DocumentState.CAPTURE_IMAGE;
                                        setViews();
                                    }
                                }

                                @Override
                                public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), getString(R.string.generic_error),
                                                Toast.LENGTH_LONG).show();
                                        documentState = DocumentState.CAPTURE_IMAGE;
                                        setViews();
                                    }
                                }
                            }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error),
                    Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_IMAGE;
            setViews();
        }
    }

    /**
     * Builds the recognition request with fixed service, type and task strings, a one-element
     * images list holding the uploaded file's direct URL, and empty objects for toVerifyData and
     * searchParam. The merchant, ARN and investor ids come from the session and Config. The
     * InputData and Data objects are taken from the request's getters, filled in and set back.
     */
    private void execute() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(),
                    "merchantId"));

            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();

            inputData.setService("identity");
            inputData.setType("individualPan");
            inputData.setTask("autoRecognition");

            List<String> list = new ArrayList<>();
            // Requires uploadDocumentResponse and its file to be set. This holds when the call
            // comes from the PROCEED button in UPLOADED, which only the upload success path
            // reaches.
            list.add(uploadDocumentResponse.getFile().getDirectURL());
            data.setImages(list);
            data.setProofType("identity");
            data.setToVerifyData(new Object());
            data.setSearchParam(new Object());

            inputData.setData(data);
            documentExecuteRequest.setInputData(inputData);
            documentExecuteRequest.setArn(Config.getArn(getActivity()));

            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(),
                    "investorId"));

            // The progress dialog shown here is dismissed at the start of both callbacks, before
            // the detached-fragment check, so it never outlives the request.
            Utility.showProgressDialog(getActivity());
            RestClient.executePOI(SessionUtil.getValueForKey(
                    getActivity(), "authorization_token"), documentExecuteRequest
                    , new Callback<ExecutePOIResponse>() {
                        @Override
                        public void onResponse(Call<ExecutePOIResponse> call, Response<ExecutePOIResponse> response) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    ExecutePOIResponse executePOIResponse = response.body();
                                    // A result is accepted only when isValidExecuteReponse finds
                                    // all four fields non-empty. An accepted result fills the
                                    // form, moves to EXECUTED and publishes the image URL.
                                    // Otherwise an explanatory dialog is shown and the state stays
                                    // UPLOADED.
                                    if ((executePOIResponse.getObject() != null) &&
                                            isValidExecuteReponse(executePOIResponse.getObject().getResult())) {
                                        ExecutePOIResponse.Result result =
                                                executePOIResponse.getObject().getResult();

                                        if (!TextUtils.isEmpty(result.getName())) {
                                            inputName.getEditText().setText(result.getName());
                                        }

                                        if (!TextUtils.isEmpty(result.getFatherName())) {
                                            inputFathersName.getEditText().setText(result.getFatherName());
                                        }

                                        if (!TextUtils.isEmpty(result.getNumber())) {
                                            inputPAN.getEditText().setText(result.getNumber());
                                        }

                                        if (!TextUtils.isEmpty(result.getDob())) {
                                            inputDOB.getEditText().setText(result.getDob());
                                        }

                                        documentState = DocumentState.EXECUTED;
                                        // Runs after the date of birth has been written, so the
                                        // picker's preset date is the recognized one rather than
                                        // today.
                                        setDatePicker(inputDOB);
                                        setViews();
                                        // Stores the URL in a static field of VideoKYCActivity,
                                        // and only once recognition has succeeded.
                                        VideoKYCActivity.panCardImageURL = uploadDocumentResponse.getFile().getDirectURL();
                                    } else {
                                        DialogUtil.showDialog(getActivity(), "Error in processing PAN card",
                                                "We are unable to process your PAN card. Please make sure that " +
                                                        "the image is not blurred and your Name, Father's Name," +
                                                        " PAN and Date of Birth are clearly visible.");
                                        // Keeps the proceed button visible so the user can retry
                                        // recognition or change the image.
                                        progressBar.setVisibility(View.GONE);
                                        rlProceed.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    rlProceed.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ExecutePOIResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the values as currently typed in the fields, not the recognized ones, as formData of
     * type identityProof with the individualPan document type. A non-empty object in the response
     * body moves on to the address step. An error body has its first detail message shown in a
     * dialog.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(),
                    "merchantId"));

            updateFormRequest.setSave("formData");
            updateFormRequest.setType("identityProof");

            POIFormData poiFormData = new POIFormData();
            poiFormData.setFatherName(inputFathersName.getEditText().getText().toString());
            poiFormData.setName(inputName.getEditText().getText().toString());
            poiFormData.setNumber(inputPAN.getEditText().getText().toString());
            poiFormData.setDob(inputDOB.getEditText().getText().toString());
            poiFormData.setType("individualPan");

            updateFormRequest.setData(poiFormData);
            updateFormRequest.setArn(Config.getArn(getActivity()));

            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(),
                    "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    updateFormRequest, new Callback<UpdateFormResponse>() {
                        @Override
                        public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    if (!TextUtils.isEmpty(response.body().getObject())) {
                                        // The next step is added on top of this fragment with add,
                                        // not replace, and pushed on the back stack. This fragment
                                        // stays underneath, and pressing back returns to it.
                                        AddressKYCFragment addressKYCFragment = AddressKYCFragment.newInstance();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        fragmentManager.beginTransaction().add(R.id.fragment_container, addressKYCFragment)
                                                .addToBackStack(AddressKYCFragment.class.getName()).setTransition(
                                                FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

                                        // Copies the confirmed values into the host's kycData.
                                        // Reading the fields right after commit() is fine because
                                        // commit runs the transaction later and this fragment's
                                        // views are untouched.
                                        if (getActivity() instanceof VideoKYCActivity) {
                                            ((VideoKYCActivity) getActivity()).kycData.invName = inputName.
                                                    getEditText().getText().toString();

                                            ((VideoKYCActivity) getActivity()).kycData.invDob = inputDOB.
                                                    getEditText().getText().toString();

                                            ((VideoKYCActivity) getActivity()).kycData.invPan = inputPAN.
                                                    getEditText().getText().toString();

                                            ((VideoKYCActivity) getActivity()).kycData.invFathersName = inputFathersName.
                                                    getEditText().getText().toString();
                                        }
                                    }
                                } else {
                                    // Expects a body shaped like
                                    // {"error":{"details":[{"message":"..."}]}} and shows that
                                    // message. A missing "error" key throws a JSONException, and a
                                    // missing details array leads to a NullPointerException. Both
                                    // are caught, and a generic error toast is shown instead.
                                    if (response.errorBody() != null) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                            DialogUtil.showDialog(getActivity(), "", jsonObject
                                                    .getJSONObject("error").optJSONArray("details").
                                                            optJSONObject(0).
                                                            optString("message"));
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), getString(R.string.generic_error),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes only when the PAN field is non-empty and equals the session's "pan" value, ignoring
     * case. For example, the field "ab12" matches a stored "AB12". Otherwise a toast shows the
     * expected number and the save is skipped.
     */
    private boolean isValidForm() {
        if (!TextUtils.isEmpty(inputPAN.getEditText().getText().toString()) && inputPAN.getEditText().
                getText().toString().equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(),
                        "pan"))) {
            return true;
        } else {
            Toast.makeText(getActivity(),"The pan Image uploaded does not match with the pan number in your profile please upload pan image for pan number "+
                    SessionUtil.getValueForKey(getActivity(),
                            "pan"),Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Requires all four recognized fields to be non-empty. For example, a result with name,
     * father's name and number but an empty date of birth is rejected, and execute then shows its
     * error dialog.
     */
    private boolean isValidExecuteReponse(ExecutePOIResponse.Result result) {
        return !TextUtils.isEmpty(result.getName()) && !TextUtils.isEmpty(result.getFatherName()) &&
                !TextUtils.isEmpty(result.getNumber()) && !TextUtils.isEmpty(result.getDob());
    }

    /**
     * Both this visibility hook and onResume mark step ONE on the host's state progress bar and
     * show it. The cast requires the host to be a VideoKYCActivity.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((VideoKYCActivity) getActivity()).showHideState(true);
    }

    @Override
    public void onResume() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((VideoKYCActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    /**
     * The values follow the forward order of the flow. backPressed walks EXECUTED and UPLOADED
     * back by one step each and leaves UPLOADING and CAPTURE_IMAGE to the caller.
     */
    public enum DocumentState {
        CAPTURE_IMAGE, UPLOADING, UPLOADED, EXECUTED
    }
}
