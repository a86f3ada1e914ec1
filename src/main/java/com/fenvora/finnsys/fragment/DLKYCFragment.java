/*
 * Runs a driving-licence proof step as an Android fragment with four stages. The user captures or
 * picks an image, which is resized, written to a JPEG in the cache directory and uploaded as a
 * multipart request. Two recognition calls then run in a chain (proof types "address" and
 * "corrAddress"), and the second one fills the editable form. Two form-update calls, also chained,
 * save the edited fields as "addressProof" and "corrAddressProof" and then open
 * KYCDetailsFragment. The shared documentState field decides which panels setViews shows, and
 * backPressed steps it back one stage; each chained request starts only from the previous one's
 * success callback.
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
import com.fenvora.finnsys.common.IAddressKYCListener;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.DLFormData;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.DLExecuteResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;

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

/**
 * Implements IFragmentBackPressedListener so the host can offer it back presses, and
 * IDialogCallback so DialogUtil.dialogTakePhoto can report the user's camera or gallery choice
 * through dialogResponse.
 */
public class DLKYCFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback {

    private CardView cvUpload;
    private LinearLayout llUpload;
    private RelativeLayout rlUploadComplete;
    private ImageView imgUploadCompleted;
    private TextView tvChangeDocument;
    private RelativeLayout rlForm;
    private ImageView imgUploaded;
    private ImageView imgDelete;
    private TextInputLayout inputName;
    private TextInputLayout inputIssueDate;
    private TextInputLayout inputExpiryDate;
    private TextInputLayout inputNumber;
    private TextInputLayout inputPinCode;
    private TextInputLayout inputAddress;
    private TextInputLayout inputDOB;
    private RelativeLayout rlUploading;
    private RelativeLayout rlProceed;
    private ProgressBar progressBar;
    /**
     * Current stage of the flow. It is changed only by setImage, the upload callbacks, the second
     * recognition callback and backPressed, and each change is followed by a redraw of the panels.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;
    private TextView tvProceed;
    /**
     * Result of the last successful upload. Both recognition requests read its direct URL, so they
     * may only run after an upload has returned a body; the Proceed button is visible only in the
     * UPLOADED and EXECUTED stages.
     */
    private UploadDocumentResponse uploadDocumentResponse;
    /**
     * Must be set through setAddressKYCListener before an upload succeeds or back is pressed in
     * UPLOADED, because both paths call showHideDropdown on it without checking for null.
     */
    private IAddressKYCListener addressKYCListener;
    private TextInputLayout inputCity;
    private TextInputLayout inputDistrict;
    private TextInputLayout inputState;

    /**
     * Takes no arguments and sets no arguments bundle; the listener is supplied afterwards through
     * setAddressKYCListener.
     */
    public static DLKYCFragment newInstance() {
        DLKYCFragment dlkycFragment = new DLKYCFragment();
        return dlkycFragment;
    }

    public void setAddressKYCListener(IAddressKYCListener addressKYCListener) {
        this.addressKYCListener = addressKYCListener;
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
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom layout is used only when both flags are false, and the common layout
        // otherwise. Whichever layout is inflated must contain every id that init looks up.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_driving_licence, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_driving_licence, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init is called here rather than in onCreateView because it calls getView(), which
        // returns the inflated view only after onCreateView has returned.
        init();
    }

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
        inputIssueDate = (TextInputLayout) getView().findViewById(R.id.inputIssueDate);
        inputExpiryDate = (TextInputLayout) getView().findViewById(R.id.inputExpiryDate);
        inputNumber = (TextInputLayout) getView().findViewById(R.id.inputNumber);
        inputPinCode = (TextInputLayout) getView().findViewById(R.id.inputPinCode);
        inputAddress = (TextInputLayout) getView().findViewById(R.id.inputAddress);
        inputDOB = (TextInputLayout) getView().findViewById(R.id.inputDOB);
        rlUploading = (RelativeLayout) getView().findViewById(R.id.rlUploading);
        rlProceed = (RelativeLayout) getView().findViewById(R.id.rlProceed);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        tvProceed = (TextView) getView().findViewById(R.id.tvProceed);
        inputCity = (TextInputLayout) getView().findViewById(R.id.inputCity);
        inputDistrict = (TextInputLayout) getView().findViewById(R.id.inputDistrict);
        inputState = (TextInputLayout) getView().findViewById(R.id.inputState);


        // Both the change-document link and the upload area open the same camera/gallery chooser;
        // the user's choice comes back through dialogResponse.
        tvChangeDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", DLKYCFragment.this);
            }
        });
        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", DLKYCFragment.this);
            }
        });
        // The handler looks only at the button label, so setViews and setViewsToDefaultState must
        // keep that label in step with documentState.
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before extraction the button reads "PROCEED"; afterwards it submits the form
                if (tvProceed.getText().toString().equalsIgnoreCase("PROCEED")) {
                    execute();
                } else {
                    updateForm();
                }
            }
        });

        // Applies the current documentState to the newly bound views, so a recreated view shows
        // the stage this fragment instance was already in.
        setViews();
    }

    /**
     * Makes a date field open a DatePickerDialog instead of accepting typed text. The dialog
     * starts on the date already in the field, parsed with VideoKYCActivity.dateFormat, or on
     * today if the field is empty or cannot be parsed. The dialog is built once per call, so it is
     * seeded from the field text at that moment, which is after recognition has filled the field.
     */
    private void setDatePicker(final TextInputLayout inputLayout) {
        // TYPE_NULL suppresses the soft keyboard, so normally the value comes only from the
        // dialog.
        inputLayout.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(inputLayout.getEditText().getText().toString())) {
            // If parsing returns null, the calendar keeps the current time and the dialog opens on
            // today.
            Date date = DateUtils.getDateFromString(inputLayout.getEditText().getText().toString(), VideoKYCActivity.dateFormat);
            if (date != null) {
                calendar.setTimeInMillis(date.getTime());
            }

        }
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar calendar = DateUtils.getDate(year, month, dayOfMonth);
                // The chosen date is written back in the same format that is used for parsing, so
                // the next time the dialog opens from this text it can parse it again.
                inputLayout.getEditText().setText(DateUtils.getFormattedDate(calendar.getTimeInMillis(), VideoKYCActivity.dateFormat));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Comparing the EditText references picks out the expiry field. An expiry date may be in
        // the future, while issue date and date of birth are capped at today.
        if (inputLayout.getEditText() != inputExpiryDate.getEditText()) {
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }
        // The click listener handles taps while the field already has focus. The focus listener
        // below handles the first tap, which moves focus to the field and may not deliver a click.
        inputLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });
        inputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    datePickerDialog.show();
                }
            }
        });
    }

    /**
     * Hides every panel first and then shows only the panels that belong to documentState. The
     * null check makes the method do nothing until init has bound the views, since it is public
     * and may be called earlier.
     */
    public void setViews() {
        if (cvUpload != null) {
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
                    // Changing the label moves the Proceed click handler from execute to
                    // updateForm.
                    tvProceed.setText("VERIFY & PROCEED");
                    break;
            }
        }
    }

    /**
     * Every stage is drawn from this baseline, which has all panels hidden and the label
     * "PROCEED", so no panel or label from the previous stage is left behind.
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

    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        switch (documentState) {
            case UPLOADED:
                cvUpload.setVisibility(View.VISIBLE);
                llUpload.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                // Reverses the showHideDropdown(false) sent when the upload succeeded.
                addressKYCListener.showHideDropdown(true);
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

    @Override
    public void dialogResponse(String title, String element) {
        if (title.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, AppConstants.Request_Camera);
            }
        } else if (title.equalsIgnoreCase("Gallery") &&
                getReadPermission() &&
                getWritePermission()) {
            openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes match the ones used in getReadPermission (13), getWritePermission (14) and
        // dialogResponse (15). Trace for Gallery with neither permission granted: read is
        // requested as 13; once granted, getWritePermission requests 14; once that is granted,
        // getReadPermission now returns true and the gallery opens.
        switch (requestCode) {

            case AppConstants.Request_Read_External_Storage:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (getWritePermission()) {
                        openGallery();
                    }
                }
                break;

            case AppConstants.Request_Write_External_Storage:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (getReadPermission()) {
                        openGallery();
                    }
                }
                break;

            case AppConstants.Request_Camera:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startCameraActivity();
                }
                break;
        }
    }

    /**
     * File the camera writes to when code 100 is used. It is kept in a field because, when
     * EXTRA_OUTPUT is set, the result Intent is not relied on to carry the image.
     */
    private Uri mImageUri;

    public void startCameraActivity() {
        // The file name is fixed and lives in the app-specific pictures directory, so each capture
        // overwrites the previous one.
        mImageUri = Uri.fromFile(new File((getActivity()).getExternalFilesDir(Environment.DIRECTORY_PICTURES), "notification_image.png"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // Request code 100 sends the result to the camera branch of onActivityResult.
        startActivityForResult(intent, AppConstants.Action_Camera);
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Request code 101 sends the result to the gallery branch of onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select File"), AppConstants.Action_Gallery);
    }

    /**
     * Returns true at once if the permission is granted. Otherwise it starts an asynchronous
     * request with code 13 and returns false, so the caller stops and onRequestPermissionsResult
     * resumes the flow.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, AppConstants.Request_Read_External_Storage);
            return false;
        }
    }

    /**
     * Same pattern as getReadPermission for write storage, using request code 14.
     */
    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConstants.Request_Write_External_Storage);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick returns a result other than RESULT_OK, which leaves
        // documentState and the panels unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                case AppConstants.Action_Camera:

                    // Decodes the image from the file the camera wrote to mImageUri. A null bitmap
                    // means nothing is uploaded.
                    bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);

                    if (bitmap != null) {
                        setImage(bitmap);
                    }
                    break;

                case AppConstants.Action_Gallery:
                    if (data == null) {
                        return;
                    }

                    Uri selectedImage = data.getData();
                    // The gallery branch turns the picked content URI into a file path through the
                    // MediaStore DATA column, then decodes that path.
                    String picturePath = Utility.getImagePath(getActivity(), selectedImage);
                    if (picturePath == null) {
                        return;
                    }
                    Bitmap btmp = BitmapFactory.decodeFile(picturePath);
                    setImage(btmp);
                    break;
            }
        }
    }

    /**
     * Resizes the bitmap, writes it as a JPEG file in the cache directory, wraps the file as a
     * multipart part named "file", moves the flow to UPLOADING and starts the upload. An exception
     * is only printed; if it happens before the state change, the stage stays where it was. The
     * preview images are set whether or not the upload started.
     */
    private void setImage(Bitmap bitmap) {
        try {
            // Reassigns bitmap so that both the uploaded file and the previews below use the
            // resized image.
            bitmap = Utility.getResizedBitmap(bitmap, 500);
            File compressed = new File(getActivity().getCacheDir(), "pan_image" + ".jpg");
            //noinspection ResultOfMethodCallIgnored
            compressed.createNewFile();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The JPEG is compressed at quality 100 into memory first, then written to the file in
            // a single write.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            FileOutputStream fileOutputStream = new FileOutputStream(compressed);
            fileOutputStream.write(byteArray);
            fileOutputStream.flush();
            fileOutputStream.close();


            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            // This RequestBody reads the file when the request is sent, so the file must already
            // be fully written and closed, as done above.
            RequestBody fileRequestBody = RequestBody.create(MediaType.parse("image/jpg"), compressed);
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", compressed.getName(), fileRequestBody);
            // The stage changes before the request is sent, so only the uploading panel is visible
            // while waiting.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(part);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
        // The previews sit inside panels that are shown only in UPLOADED or EXECUTED, so setting
        // them early has no visible effect until the upload succeeds.
        if (bitmap != null) {
            imgUploadCompleted.setImageBitmap(bitmap);
            imgUploaded.setImageBitmap(bitmap);
        }
    }

    /**
     * Sends the image part together with a "ttl" text part. A non-null body stores the response,
     * moves to UPLOADED and tells the listener to hide the dropdown. The wrapper's error path and
     * a network failure both return to CAPTURE_IMAGE.
     */
    private void uploadDocument(MultipartBody.Part part) {
        // No request is sent while offline; a toast is shown and the flow returns to CAPTURE_IMAGE.
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_IMAGE;
            setViews();
            return;
        }

        RequestBody valueTTL = RequestBody.create(
                MediaType.parse("text/plain"), "3 years");
        // A null filename makes this a plain form field rather than a file part.
        MultipartBody.Part partTTL = MultipartBody.Part.createFormData("ttl", null, valueTTL);

        RestClient.uploadDocument(SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                part, partTTL, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<UploadDocumentResponse>() {
                    @Override
                    public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                        // The fragment may have been detached while the request was running. UI
                        // updates and getString need an attached fragment, so the callback does
                        // nothing in that case.
                        if (getActivity() == null) {
                            return;
                        }
                        // Only a non-null body advances the stage.
                        if (response.body() != null) {
                            uploadDocumentResponse = response.body();
                            documentState = DocumentState.UPLOADED;
                            addressKYCListener.showHideDropdown(false);
                            setViews();
                        }
                    }

                    @Override
                    public void onResponseError() {
                        if (getActivity() == null) {
                            return;
                        }
                        documentState = DocumentState.CAPTURE_IMAGE;
                        setViews();
                    }

                    @Override
                    public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        documentState = DocumentState.CAPTURE_IMAGE;
                        setViews();
                    }
                }));
    }

    /**
     * First of two recognition requests, using proof type "address". Any non-null response body
     * starts executeCorrespondencePOA; the body is not otherwise read, because the form is filled
     * from the second response. A failure shows a toast and leaves the stage at UPLOADED.
     */
    private void execute() {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }
        DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
        documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
        DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
        DocumentExecuteRequest.Data data = inputData.getData();
        inputData.setService("identity");
        inputData.setType("drivingLicence");
        inputData.setTask("autoRecognition");

        // The request always carries a single image: the direct URL returned by the upload.
        List<String> images = new ArrayList<>();
        images.add(uploadDocumentResponse.getFile().getDirectURL());
        data.setImages(images);
        data.setProofType("address");
        data.setToVerifyData(new Object());
        data.setSearchParam(new Object());
        inputData.setData(data);
        documentExecuteRequest.setInputData(inputData);

        documentExecuteRequest.setArn(Config.getArn(getActivity()));
        documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

        // The progress dialog is dismissed first in both callbacks, before the detached check, so
        // it closes even if the fragment has gone.
        Utility.showProgressDialog(getActivity());
        RestClient.executeDL(SessionUtil.getValueForKey(getActivity(),
                "authorization_token"), documentExecuteRequest, new Callback<DLExecuteResponse>() {
            @Override
            public void onResponse(Call<DLExecuteResponse> call, Response<DLExecuteResponse> response) {

                Utility.dismissProgressDialog();

                if (getActivity() == null) {
                    return;
                }

                if (response.body() != null) {
                    // The second request starts only after this one has returned a body, so the
                    // two calls never overlap.
                    executeCorrespondencePOA();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<DLExecuteResponse> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same request as execute but with proof type "corrAddress". Its result fills the form. Each
     * field is written only when the recognised value is non-empty, so an empty value leaves the
     * field's current text in place. Afterwards the flow moves to EXECUTED.
     */
    private void executeCorrespondencePOA() {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }
        DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
        documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
        DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
        DocumentExecuteRequest.Data data = inputData.getData();
        inputData.setService("identity");
        inputData.setType("drivingLicence");
        inputData.setTask("autoRecognition");

        List<String> images = new ArrayList<>();
        images.add(uploadDocumentResponse.getFile().getDirectURL());
        data.setImages(images);
        data.setProofType("corrAddress");
        data.setToVerifyData(new Object());
        data.setSearchParam(new Object());
        inputData.setData(data);
        documentExecuteRequest.setInputData(inputData);
        documentExecuteRequest.setArn(Config.getArn(getActivity()));
        documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

        Utility.showProgressDialog(getActivity());
        RestClient.executeDL(SessionUtil.getValueForKey(getActivity(),
                "authorization_token"), documentExecuteRequest, new Callback<DLExecuteResponse>() {
            @Override
            public void onResponse(Call<DLExecuteResponse> call, Response<DLExecuteResponse> response) {

                Utility.dismissProgressDialog();

                if (getActivity() == null) {
                    return;
                }

                if (response.body() != null) {
                    DLExecuteResponse dlExecuteResponse = response.body();
                    if (dlExecuteResponse.getObject() != null) {
                        DLExecuteResponse.Result result = dlExecuteResponse.getObject().getResult();
                        if (!TextUtils.isEmpty(result.getName())) {
                            inputName.getEditText().setText(result.getName());
                        }
                        if (!TextUtils.isEmpty(result.getExpiryDate())) {
                            inputExpiryDate.getEditText().setText(result.getExpiryDate());
                        }
                        if (!TextUtils.isEmpty(result.getIssueDate())) {
                            inputIssueDate.getEditText().setText(result.getIssueDate());
                        }
                        if (!TextUtils.isEmpty(result.getNumber())) {
                            inputNumber.getEditText().setText(result.getNumber());
                        }
                        if (!TextUtils.isEmpty(result.getDob())) {
                            inputDOB.getEditText().setText(result.getDob());
                        }

                        // Pincode is a plain string. City and district are lists, and only their
                        // first element is used.
                        if (result.getSplitAddress() != null
                                && !TextUtils.isEmpty(result.getSplitAddress().getPincode())) {
                            inputPinCode.getEditText().setText(result.getSplitAddress().getPincode());
                        }

                        if (result.getSplitAddress() != null) {
                            if (result.getSplitAddress().getCity() != null && result.getSplitAddress().getCity().size() > 0 && !TextUtils.isEmpty(result.getSplitAddress().getCity().get(0))) {
                                inputCity.getEditText().setText(result.getSplitAddress().getCity().get(0));
                            }
                            if (result.getSplitAddress().getDistrict() != null && result.getSplitAddress().getDistrict().size() > 0 && !TextUtils.isEmpty(result.getSplitAddress().getDistrict().get(0))) {
                                inputDistrict.getEditText().setText(result.getSplitAddress().getDistrict().get(0));
                            }
                            // State is a list of lists, and the first element of the first inner
                            // list is used. For example [["a","b"],["c"]] gives "a". Unlike city
                            // and district, this value is not checked for emptiness.
                            if (result.getSplitAddress().getState() != null && result.getSplitAddress().getState().size() > 0 && result.getSplitAddress().getState().get(0) != null && result.getSplitAddress().getState().get(0).size() > 0) {
                                inputState.getEditText().setText(result.getSplitAddress().getState().get(0).get(0));
                            }
                        }

                        if (!TextUtils.isEmpty(result.getAddress())) {
                            String str = result.getAddress();
                            inputAddress.getEditText().setText(str);
                        }
                    }
                    // EXECUTED is set even when getObject() is null, so the form still appears
                    // with whatever its fields already contain.
                    documentState = DocumentState.EXECUTED;
                    // The date pickers are attached after the fields are filled, so each dialog
                    // opens on the recognised date.
                    setDatePicker(inputIssueDate);
                    setDatePicker(inputExpiryDate);
                    setDatePicker(inputDOB);
                    setViews();
                }
            }

            @Override
            public void onFailure(Call<DLExecuteResponse> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Saves the form as "addressProof", using the current field text including any edits. A body
     * starts updateFormCorrespondencePOA. On an error body, error.details[0].message is shown in a
     * dialog; for example {"error":{"details":[{"message":"m"}]}} shows "m". If the error body
     * does not have that shape, the exception is caught and a generic error toast is shown.
     */
    private void updateForm() {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }
        UpdateFormRequest<DLFormData> updateFormRequest = new UpdateFormRequest<>();
        updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
        updateFormRequest.setSave("formData");
        updateFormRequest.setType("addressProof");

        DLFormData dlFormData = new DLFormData();
        dlFormData.setName(inputName.getEditText().getText().toString());
        dlFormData.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
        dlFormData.setIssueDate(inputIssueDate.getEditText().getText().toString());
        dlFormData.setDob(inputDOB.getEditText().getText().toString());
        dlFormData.setNumber(inputNumber.getEditText().getText().toString());
        dlFormData.setAddress(inputAddress.getEditText().getText().toString());
        dlFormData.setPincode(inputPinCode.getEditText().getText().toString());
        dlFormData.setCity(inputCity.getEditText().getText().toString());
        dlFormData.setDistrict(inputDistrict.getEditText().getText().toString());
        // Only the state value goes through Utility.capitalizeString; all other fields are sent
        // exactly as typed.
        dlFormData.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
        dlFormData.setType("drivingLicence");

        updateFormRequest.setData(dlFormData);
        updateFormRequest.setArn(Config.getArn(getActivity()));
        updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
        Utility.showProgressDialog(getActivity());
        RestClient.updateForm(SessionUtil.getValueForKey(getActivity(),
                "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
            @Override
            public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {

                Utility.dismissProgressDialog();

                if (getActivity() == null) {
                    return;
                }

                if (response.body() != null) {
                    updateFormCorrespondencePOA();
                } else if (response.errorBody() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        String message = jsonObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message");
                        DialogUtil.showDialog(getActivity(), "", message);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the same payload as updateForm but with type "corrAddressProof". Only a body whose
     * object is non-empty moves on: KYCDetailsFragment is opened and the address values are copied
     * to the host activity. An empty object leaves the screen unchanged. Errors are handled as in
     * updateForm.
     */
    private void updateFormCorrespondencePOA() {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }
        UpdateFormRequest<DLFormData> updateFormRequest = new UpdateFormRequest<>();
        updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
        updateFormRequest.setSave("formData");
        updateFormRequest.setType("corrAddressProof");

        DLFormData dlFormData = new DLFormData();
        dlFormData.setName(inputName.getEditText().getText().toString());
        dlFormData.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
        dlFormData.setIssueDate(inputIssueDate.getEditText().getText().toString());
        dlFormData.setDob(inputDOB.getEditText().getText().toString());
        dlFormData.setNumber(inputNumber.getEditText().getText().toString());
        dlFormData.setAddress(inputAddress.getEditText().getText().toString());
        dlFormData.setPincode(inputPinCode.getEditText().getText().toString());
        dlFormData.setCity(inputCity.getEditText().getText().toString());
        dlFormData.setDistrict(inputDistrict.getEditText().getText().toString());
        dlFormData.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
        dlFormData.setType("drivingLicence");

        updateFormRequest.setData(dlFormData);
        updateFormRequest.setArn(Config.getArn(getActivity()));
        updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
        Utility.showProgressDialog(getActivity());
        RestClient.updateForm(SessionUtil.getValueForKey(getActivity(),
                "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
            @Override
            public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {

                Utility.dismissProgressDialog();

                if (getActivity() == null) {
                    return;
                }

                if (response.body() != null) {
                    if (!TextUtils.isEmpty(response.body().getObject())) {
                        KYCDetailsFragment fragment = KYCDetailsFragment.newInstance();
                        // add plus addToBackStack keeps this fragment underneath, so back from
                        // KYCDetailsFragment returns here in the EXECUTED stage.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.fragment_container, fragment)
                                .addToBackStack(KYCDetailsFragment.class.getName())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();

                        // The values are copied only when the host is VideoKYCActivity. invState
                        // receives the text as typed, not the capitalised value that was sent in
                        // the request.
                        if (getActivity() instanceof VideoKYCActivity) {
                            ((VideoKYCActivity) getActivity()).kycData.invAddress = inputAddress.getEditText().getText().toString();
                            ((VideoKYCActivity) getActivity()).kycData.invCity = inputCity.getEditText().getText().toString();
                            ((VideoKYCActivity) getActivity()).kycData.invState = inputState.getEditText().getText().toString();
                            ((VideoKYCActivity) getActivity()).kycData.invPincode = inputPinCode.getEditText().getText().toString();
                            ((VideoKYCActivity) getActivity()).kycData.invLast4DigitsOfAadhaar = "";
                        }
                    }
                } else if (response.errorBody() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        String message = jsonObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message");
                        DialogUtil.showDialog(getActivity(), "", message);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Stages in flow order. Each stage maps to one set of visible panels in setViews, and
     * backPressed moves EXECUTED to UPLOADED and UPLOADED to CAPTURE_IMAGE.
     */
    public enum DocumentState {
        CAPTURE_IMAGE,
        UPLOADING,
        UPLOADED,
        EXECUTED;
    }
}
