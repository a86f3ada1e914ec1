/*
 * Runs a two-sided passport capture for an address-proof KYC step. The user picks each side from
 * the camera or gallery; each image is resized, written to a cache file and uploaded as a
 * multipart part, and the returned direct URL is kept for that side. Once both URLs exist, Proceed
 * sends two recognition requests in sequence (proof type address, then corrAddress) and fills an
 * editable form from the second result. Verify & Proceed then saves the form twice (addressProof,
 * then corrAddressProof) and on success opens KYCDetailsFragment. The shared state is
 * documentState and currentImageSide: setViews redraws the screen from documentState, and
 * backPressed moves it back one stage.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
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
import android.widget.ScrollView;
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
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.PassportFormData;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.PassportExecuteResponse;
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
 * Serves as the callback for the photo-source dialog and as the host's back-press handler, so both
 * the dialog choice and the back key reach this class.
 */
public class PassportKYCFragment extends Fragment implements IFragmentBackPressedListener,IDialogCallback {

    /**
     * Set by each upload tap before the dialog opens and read again when the upload response
     * arrives, so that the returned URL is stored for the right side. Only one side is in progress
     * at a time.
     */
    private CurrentImageSide currentImageSide = CurrentImageSide.FRONT;

    public enum CurrentImageSide{
        FRONT, BACK
    }
    /**
     * Stages of the screen: CAPTURE_IMAGE goes to UPLOADING on each picked image. It returns to
     * CAPTURE_IMAGE while a side is still missing, reaches UPLOADED once both URLs are set, and
     * becomes EXECUTED after recognition fills the form.
     */
    public enum DocumentState{
        CAPTURE_IMAGE,
        UPLOADING,
        UPLOADED,
        EXECUTED
    }

    private CardView cvUploadFront, cvUploadBack, cvForm;
    private LinearLayout llUploadFront, llUploadBack;
    private RelativeLayout rlUploadCompleteFront, rlUploadCompleteBack,rlForm, rlUploading;
    private RelativeLayout rlProceed;
    private ProgressBar progressBar;
    private ImageView imgUploadCompletedFront, imgUploadCompletedBack, imgUploadedFront, imgUploadedBack, imgDeleteFront, imgDeleteBack;
    private TextView tvChangeDocumentFront, tvChangeDocumentBack, tvProceed;

    private ScrollView scrollForm,mainScroll;
    private TextInputLayout inputName,inputIssueDate,inputExpiryDate,inputNumber,inputPinCode,inputAddress,inputDOB,inputCity,inputDistrict,inputState;
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;

    /**
     * Camera output target, built in startCameraActivity and read back in onActivityResult, so it
     * must survive between those two calls.
     */
    private Uri mImageUri;
    /**
     * A null value means that side has not been uploaded; only when both are non-null does the
     * upload callback move to UPLOADED.
     */
    private String frontImageUrl, backImageUrl;
    /**
     * Told to hide its dropdown once both sides are uploaded and to show it again when back
     * returns from UPLOADED to capture.
     */
    private IAddressKYCListener addressKYCListener;

    public static PassportKYCFragment newInstance() {
        return new PassportKYCFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Config flags pick the layout; both layouts must contain every id that init looks up,
        // or findViewById returns null there.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            return inflater.inflate(R.layout.fragment_passport, container, false);
        else
            return inflater.inflate(R.layout.custom_passport_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads everything through getView(), which is only available once the view has been
        // created, so it runs here rather than in onCreateView.
        init();
    }

    private void init() {
        cvUploadFront = getView().findViewById(R.id.cvUploadFront);
        cvUploadBack = getView().findViewById(R.id.cvUploadBack);
        llUploadFront = getView().findViewById(R.id.llUploadFront);
        llUploadBack = getView().findViewById(R.id.llUploadBack);
        rlUploadCompleteFront = getView().findViewById(R.id.rlUploadCompleteFront);
        rlUploadCompleteBack = getView().findViewById(R.id.rlUploadCompleteBack);
        imgUploadCompletedFront = getView().findViewById(R.id.imgUploadCompletedFront);
        imgUploadCompletedBack = getView().findViewById(R.id.imgUploadCompletedBack);
        tvChangeDocumentFront = getView().findViewById(R.id.tvChangeDocumentFront);
        tvChangeDocumentBack = getView().findViewById(R.id.tvChangeDocumentBack);
        cvForm =  getView().findViewById(R.id.cvForm);
        rlForm =  getView().findViewById(R.id.rlForm);
        imgUploadedFront = getView().findViewById(R.id.imgUploadedFront);
        imgUploadedBack = getView().findViewById(R.id.imgUploadedBack);
        imgDeleteFront = getView().findViewById(R.id.imgDeleteFront);
        imgDeleteBack = getView().findViewById(R.id.imgDeleteBack);

        inputName = getView().findViewById(R.id.inputName);
        inputIssueDate = getView().findViewById(R.id.inputIssueDate);
        inputExpiryDate = getView().findViewById(R.id.inputExpiryDate);
        inputNumber = getView().findViewById(R.id.inputNumber);
        inputPinCode = getView().findViewById(R.id.inputPinCode);
        inputAddress = getView().findViewById(R.id.inputAddress);
        inputDOB = getView().findViewById(R.id.inputDOB);
        rlUploading = getView().findViewById(R.id.rlUploading);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);
        scrollForm = getView().findViewById(R.id.scrollForm);
        mainScroll = getView().findViewById(R.id.mainScroll);
        inputCity = getView().findViewById(R.id.inputCity);
        inputDistrict = getView().findViewById(R.id.inputDistrict);
        inputState = getView().findViewById(R.id.inputState);

        // Each of the four upload and change listeners records the side before opening the dialog;
        // the side stays fixed until the upload callback uses it.
        tvChangeDocumentFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.FRONT;
                DialogUtil.dialogTakePhoto(getActivity(),"Image",PassportKYCFragment.this);
            }
        });
        tvChangeDocumentBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.BACK;
                DialogUtil.dialogTakePhoto(getActivity(),"Image",PassportKYCFragment.this);
            }
        });
        llUploadFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.FRONT;
                DialogUtil.dialogTakePhoto(getActivity(),"Image",PassportKYCFragment.this);
            }
        });
        llUploadBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.BACK;
                DialogUtil.dialogTakePhoto(getActivity(),"Image",PassportKYCFragment.this);
            }
        });
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label doubles as the state check: setViewsToDefaultState sets
                // "PROCEED" and only EXECUTED relabels it, so recognition runs before the form is
                // shown and the form save runs after it.
                if(tvProceed.getText().toString().equalsIgnoreCase("PROCEED"))
                    execute();
                else {
                    updateForm();
                }
            }
        });
        // Draws the starting state (CAPTURE_IMAGE with no URLs, so both upload prompts show).
        setViews();
    }

    /**
     * Makes a date field picker-only. TYPE_NULL keeps the keyboard away, and the dialog opens on
     * the field's current date, parsed with VideoKYCActivity.dateFormat, or on today if the field
     * is empty or unparseable. It is called after recognition fills the fields, so the dialog
     * starts at the recognised date; each call installs fresh listeners in place of earlier ones.
     */
    private void setDatePicker(final TextInputLayout inputLayout) {
        inputLayout.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar newCalendar = Calendar.getInstance();
        // A value that does not parse gives a null date and leaves the calendar on today.
        if(!TextUtils.isEmpty(inputLayout.getEditText().getText().toString())){
            Date date = DateUtils.getDateFromString(inputLayout.getEditText().getText().toString(), VideoKYCActivity.dateFormat);
            if(date != null)
                newCalendar.setTimeInMillis(date.getTime());
        }
        if(newCalendar == null){
            newCalendar =  Calendar.getInstance();
        }
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // DatePicker months are zero-based; they are passed unchanged to DateUtils.getDate
                // and the result is written back in the same dateFormat used for parsing.
                Calendar newDate = DateUtils.getDate(year,monthOfYear,dayOfMonth);
                inputLayout.getEditText().setText(DateUtils.getFormattedDate(newDate.getTimeInMillis(), VideoKYCActivity.dateFormat));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // Compares EditText instances: the issue date and date of birth are capped at today, while
        // the expiry date may lie in the future.
        if(inputLayout.getEditText() != inputExpiryDate.getEditText())
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        // Both click and focus open the dialog, because a first tap on an unfocused field only
        // gives it focus and fires no click.
        inputLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
        inputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                if(b){
                    datePickerDialog.show();
                }
            }
        });
    }

    /**
     * Hides everything, then turns on only what the current state needs. The cvUploadBack null
     * check makes a call before init, when no views are bound, do nothing.
     */
    public void setViews() {
        if(cvUploadBack!=null){
            setViewsToDefaultState();
            switch (documentState) {
                case CAPTURE_IMAGE:
                    cvUploadFront.setVisibility(View.VISIBLE);
                    cvUploadBack.setVisibility(View.VISIBLE);
                    // A side with a stored URL shows its completed panel, otherwise its upload
                    // prompt. Example: front uploaded and back null gives the front thumbnail plus
                    // the back prompt.
                    if(frontImageUrl != null)
                        rlUploadCompleteFront.setVisibility(View.VISIBLE);
                    else
                        llUploadFront.setVisibility(View.VISIBLE);
                    if(backImageUrl != null)
                        rlUploadCompleteBack.setVisibility(View.VISIBLE);
                    else
                        llUploadBack.setVisibility(View.VISIBLE);
                    break;
                // While an upload is in flight only the uploading layout is visible, so neither
                // side can be tapped again.
                case UPLOADING:
                    rlUploading.setVisibility(View.VISIBLE);
                    break;
                case UPLOADED:
                    cvUploadFront.setVisibility(View.VISIBLE);
                    cvUploadBack.setVisibility(View.VISIBLE);
                    rlUploadCompleteFront.setVisibility(View.VISIBLE);
                    rlUploadCompleteBack.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    break;
                // Shows the recognised form, switches the button to the save path and scrolls both
                // scroll views to the top so the form starts at its first field.
                case EXECUTED:
                    cvForm.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    tvProceed.setText("VERIFY & PROCEED");
                    scrollForm.scrollTo(0,0);
                    mainScroll.scrollTo(0,0);
                    break;
            }
        }
    }

    /**
     * Resets every view that setViews toggles to GONE and the label to "PROCEED", so each state
     * branch only needs to turn on what it shows.
     */
    private void setViewsToDefaultState() {
        cvUploadFront.setVisibility(View.GONE);
        cvUploadBack.setVisibility(View.GONE);
        llUploadFront.setVisibility(View.GONE);
        llUploadBack.setVisibility(View.GONE);
        rlUploadCompleteFront.setVisibility(View.GONE);
        rlUploadCompleteBack.setVisibility(View.GONE);
        cvForm.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        tvProceed.setText("PROCEED");
    }

    /**
     * Returns true when the back press was used here. From UPLOADED it returns to capture and
     * clears both URLs, so both sides must be uploaded again. From EXECUTED it returns to UPLOADED
     * with the URLs and form text kept. Other states return false so the host handles back.
     */
    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        switch (documentState) {
            case UPLOADED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                llUploadFront.setVisibility(View.VISIBLE);
                llUploadBack.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                frontImageUrl = null;
                backImageUrl = null;
                // Shows the dropdown again, since reaching UPLOADED hid it.
                addressKYCListener.showHideDropdown(true);
                return true;
            case EXECUTED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                rlUploadCompleteFront.setVisibility(View.VISIBLE);
                rlUploadCompleteBack.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                documentState = DocumentState.UPLOADED;
                return true;
            default:
                return false;
        }
    }

    /**
     * The action name is matched case-insensitively. The camera starts at once if permission is
     * held; otherwise request code 15 resumes it from onRequestPermissionsResult.
     */
    @Override
    public void dialogResponse(String actionName, String selectedOption) {
        if(actionName.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, AppConstants.Request_Camera);
            }
        }else if(actionName.equalsIgnoreCase("Gallery")) {
            // The gallery needs both read and write permission, and each getter sends its own
            // request when that permission is missing. Because of short-circuiting, a missing read
            // permission requests only code 13 here, and write is requested later from that
            // callback.
            if(getReadPermission() && getWritePermission())
                openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes 13 (read), 14 (write) and 15 (camera). Example with neither storage permission:
        // the dialog requests 13; on grant, case 13 calls getWritePermission, which requests 14;
        // on grant, case 14 finds read held and opens the gallery. A denial or an empty result
        // does nothing.
        switch (requestCode) {
            case AppConstants.Request_Read_External_Storage:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getWritePermission()) {
                        openGallery();
                    }
                }
                break;
            case AppConstants.Request_Write_External_Storage:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getReadPermission()) {
                        openGallery();
                    }
                }
                break;
            case AppConstants.Request_Camera:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
        }
    }

    public void startCameraActivity() {
        // A fixed file name in the app's external pictures directory, so each capture overwrites
        // the last one.
        mImageUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "notification_image.png"));
        Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        in.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // 100 is the camera request code matched in onActivityResult.
        startActivityForResult(in, AppConstants.Action_Camera);
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // 101 is the gallery request code matched in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select File"), AppConstants.Action_Gallery);
    }

    /**
     * Returns true only if the permission is already held. Otherwise it fires the request and
     * returns false, so the caller waits for onRequestPermissionsResult.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, AppConstants.Request_Read_External_Storage);

        }
        return false;
    }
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
        // -1 is Activity.RESULT_OK, so cancelled captures and picks are ignored and the state is
        // unchanged.
        if (resultCode == -1) {
            Bitmap mPhoto=null;
            switch (requestCode) {
                case AppConstants.Action_Camera:
                    // The camera writes to EXTRA_OUTPUT instead of returning the image in the
                    // intent, so the bitmap is read back from mImageUri.
                    mPhoto = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if(mPhoto!=null)
                        setImage(mPhoto);
                    break;
                case AppConstants.Action_Gallery:
                    if (data != null) {
                        Uri imageUri = data.getData();
                        // Turns the picked content URI into a file path through the DATA column,
                        // then decodes that file directly, or reads the URI itself when no
                        // readable path is available.
                        String picturePath = Utility.getImagePath(getActivity(), imageUri);
                        if (picturePath != null)
                            mPhoto = BitmapFactory.decodeFile(picturePath);
                        if (mPhoto == null)
                            mPhoto = Utility.getBitmapFromUri(getContext(), imageUri);
                        if (mPhoto != null)
                            setImage(mPhoto);
                    }
                    break;
            }
        }
    }

    /**
     * Resizes with Utility.getResizedBitmap(photo, 500), writes the result as JPEG at quality 100
     * into a fixed cache file that is overwritten each time, and wraps it as form part "file" with
     * type image/jpg before starting the upload. If anything throws, the exception is only logged
     * and the state stays as it was.
     */
    private void setImage(Bitmap photo){
        try {
            photo = Utility.getResizedBitmap(photo,500);
            File photoFile = new File(getActivity().getCacheDir(), "pan_image.jpg");
            photoFile.createNewFile();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(photoFile);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            new MultipartBody.Builder().setType(MultipartBody.FORM);
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), photoFile);
            MultipartBody.Part body =  MultipartBody.Part.createFormData("file", photoFile.getName(), requestFile);
            // UPLOADING is drawn before the request starts, so the uploading layout shows while it
            // is in flight.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(body);
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
        // Thumbnails are set for currentImageSide whatever the upload outcome. They appear in the
        // completed panel once that side has a URL.
        if(photo!=null) {
            if (currentImageSide == CurrentImageSide.FRONT) {
                imgUploadCompletedFront.setImageBitmap(photo);
                imgUploadedFront.setImageBitmap(photo);
            } else {
                imgUploadCompletedBack.setImageBitmap(photo);
                imgUploadedBack.setImageBitmap(photo);
            }
        }
    }
    /**
     * Sends the image together with a plain-text "ttl" part of "3 years", using the session's
     * authorization token. When offline a toast is shown and the screen returns to capture.
     */
    private void uploadDocument(MultipartBody.Part body) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            MultipartBody.Part ttl =
                    MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"),"3 years"));
            RestClient.uploadDocument(authToken,body,ttl,new GenericCallBackWrapper<UploadDocumentResponse>(getActivity(), new GenericResponseInterface<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    // The fragment may already be detached when the callback runs; in that case no
                    // state or view is touched.
                    if (getActivity() != null) {
                        if(response.body() != null) {
                            // The URL goes to the side recorded when the user tapped, not to a
                            // side inferred from the response.
                            if(currentImageSide == CurrentImageSide.FRONT)
                            frontImageUrl = response.body().getFile().getDirectURL();
                            else
                                backImageUrl = response.body().getFile().getDirectURL();
                            // Example: the front returns first, so backImageUrl is null, the state
                            // goes back to CAPTURE_IMAGE and the back prompt shows. When the back
                            // returns, both are set, the state becomes UPLOADED and the dropdown
                            // is hidden.
                            if(frontImageUrl == null || backImageUrl == null){
                                documentState = DocumentState.CAPTURE_IMAGE;
                            }
                            else {
                                documentState = DocumentState.UPLOADED;
                                addressKYCListener.showHideDropdown(false);
                            }
                            setViews();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    //Show the ERROR UI
                    if (getActivity() != null) {
                        // A server error goes back to capture; URLs already stored are kept, so an
                        // uploaded side still shows as complete.
                        documentState = DocumentState.CAPTURE_IMAGE;
                        setViews();
                    }
                }

                @Override
                public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                    if (getActivity() != null) {
                        // A transport failure does the same reset, plus a generic error toast.
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        documentState = DocumentState.CAPTURE_IMAGE;
                        setViews();
                    }
                }
            }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_IMAGE;
            setViews();
        }
    }
    /**
     * Builds an identity/passport autoRecognition request with proof type "address" and images in
     * front-then-back order. It adds merchant and investor ids from the session and the ARN from
     * Config. The body of this first response is not read; any non-null body starts the
     * correspondence-address call, which is the one that fills the form.
     */
    private void execute() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest=new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            // The request supplies its own InputData and Data through getters; they are filled
            // here and set back explicitly.
            DocumentExecuteRequest.InputData inputData=documentExecuteRequest.getInputData();
            DocumentExecuteRequest.Data data=inputData.getData();

            inputData.setService("identity");
            inputData.setType("passport");
            inputData.setTask("autoRecognition");
            List<String> imageList = new ArrayList<>();
            imageList.add(frontImageUrl);
            imageList.add(backImageUrl);
            data.setImages(imageList);
            data.setProofType("address");
            // toVerifyData and searchParam are sent as empty objects.
            data.setToVerifyData(new Object());
            data.setSearchParam(new Object());
            inputData.setData(data);
            documentExecuteRequest.setInputData(inputData);
            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.executePassport(SessionUtil.getValueForKey(getActivity(), "authorization_token"), documentExecuteRequest, new Callback<PassportExecuteResponse>() {
                @Override
                public void onResponse(Call<PassportExecuteResponse> call, Response<PassportExecuteResponse> response) {
                    // The progress dialog is dismissed before the detach check, so it closes even
                    // if the fragment is gone.
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if(response.body() != null) {
                            // The second request starts only after the first succeeds, so the two
                            // calls never overlap.
                            executeCorrespondenceAddress();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<PassportExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same request as execute except for proof type "corrAddress"; its result fills the form and
     * moves the screen to EXECUTED.
     */
    private void executeCorrespondenceAddress() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest=new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData=documentExecuteRequest.getInputData();
            DocumentExecuteRequest.Data data=inputData.getData();

            inputData.setService("identity");
            inputData.setType("passport");
            inputData.setTask("autoRecognition");
            List<String> imageList = new ArrayList<>();
            imageList.add(frontImageUrl);
            imageList.add(backImageUrl);
            data.setImages(imageList);
            data.setProofType("corrAddress");
            data.setToVerifyData(new Object());
            data.setSearchParam(new Object());
            inputData.setData(data);
            documentExecuteRequest.setInputData(inputData);
            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.executePassport(SessionUtil.getValueForKey(getActivity(), "authorization_token"), documentExecuteRequest, new Callback<PassportExecuteResponse>() {
                @Override
                public void onResponse(Call<PassportExecuteResponse> call, Response<PassportExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if(response.body() != null) {
                            PassportExecuteResponse passportExecuteResponse = response.body();
                            // Each field is overwritten only when the recognised value is
                            // non-empty, so an empty result leaves whatever text the field already
                            // holds.
                            if(passportExecuteResponse.getObject() != null){
                                PassportExecuteResponse.Result data = passportExecuteResponse.getObject().getResult();
                                if(!TextUtils.isEmpty(data.getName()))
                                    inputName.getEditText().setText(data.getName());
                                if(!TextUtils.isEmpty(data.getExpiryDate()))
                                    inputExpiryDate.getEditText().setText(data.getExpiryDate());
                                if(!TextUtils.isEmpty(data.getIssueDate()))
                                    inputIssueDate.getEditText().setText(data.getIssueDate());
                                if(!TextUtils.isEmpty(data.getPassportNumber()))
                                    inputNumber.getEditText().setText(data.getPassportNumber());
                                if(!TextUtils.isEmpty(data.getBirthDate()))
                                    inputDOB.getEditText().setText(data.getBirthDate());
                                if(data.getSplitAddress() != null && !TextUtils.isEmpty(data.getSplitAddress().getPincode()))
                                    inputPinCode.getEditText().setText(data.getSplitAddress().getPincode());
                                if(data.getSplitAddress() != null) {
                                    // City and district come back as lists; only the first element
                                    // is used, cast to CharSequence.
                                    if(data.getSplitAddress().getCity() != null && data.getSplitAddress().getCity().size() > 0 && !TextUtils.isEmpty((CharSequence) data.getSplitAddress().getCity().get(0))){
                                        inputCity.getEditText().setText((CharSequence) data.getSplitAddress().getCity().get(0));
                                    }
                                    if(data.getSplitAddress().getDistrict() != null && data.getSplitAddress().getDistrict().size() > 0 && !TextUtils.isEmpty((CharSequence) data.getSplitAddress().getDistrict().get(0))){
                                        inputDistrict.getEditText().setText((CharSequence) data.getSplitAddress().getDistrict().get(0));
                                    }
                                    // State is nested one level deeper: the first element is
                                    // itself a list, and its first entry is used. Example: [["X"]]
                                    // puts "X" in the field.
                                    if(data.getSplitAddress().getState() != null && data.getSplitAddress().getState().size() > 0
                                            && data.getSplitAddress().getState().get(0) != null
                                            && ((List) data.getSplitAddress().getState().get(0)).size() > 0){
                                        inputState.getEditText().setText((CharSequence) ((List) data.getSplitAddress().getState().get(0)).get(0));
                                    }
                                }
                                if(!TextUtils.isEmpty(data.getAddress())) {
                                    String address = data.getAddress();
                                    inputAddress.getEditText().setText(address);
                                }
                            }
                            // Reached even when getObject() is null, in which case the form opens
                            // with its previous or empty contents.
                            documentState = DocumentState.EXECUTED;
                            // Pickers are attached after the text is filled, so each dialog opens
                            // at the recognised date; in EXECUTED the fields take no keyboard
                            // input.
                            setDatePicker(inputIssueDate);
                            setDatePicker(inputExpiryDate);
                            setDatePicker(inputDOB);
                            setViews();

                        }
                    }
                }

                @Override
                public void onFailure(Call<PassportExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Sends the form as PassportFormData with type "passport", save "formData" and type
     * "addressProof". State is passed through Utility.capitalizeString, and no field is checked
     * locally. On success it chains to updateFormCorrespondencePOA.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest<PassportFormData> createAccountRequest=new UpdateFormRequest<>();
            createAccountRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            createAccountRequest.setSave("formData");
            createAccountRequest.setType("addressProof");
            PassportFormData data=new PassportFormData();
            data.setName(inputName.getEditText().getText().toString());
            data.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
            data.setIssueDate(inputIssueDate.getEditText().getText().toString());
            data.setBirthDate(inputDOB.getEditText().getText().toString());
            data.setPassportNumber(inputNumber.getEditText().getText().toString());
            data.setAddress(inputAddress.getEditText().getText().toString());
            data.setPincode(inputPinCode.getEditText().getText().toString());
            data.setCity(inputCity.getEditText().getText().toString());
            data.setDistrict(inputDistrict.getEditText().getText().toString());
            data.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            data.setType("passport");
            createAccountRequest.setData(data);
            createAccountRequest.setArn(Config.getArn(getActivity()));
            createAccountRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), createAccountRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() == null) return;
                    if(response.body() != null) {
                        updateFormCorrespondencePOA();
                    }
                    else{
                        if(response.errorBody() != null){
                            try {
                                // Reads error.details[0].message. Example:
                                // {"error":{"details":[{"message":"m"}]}} shows "m" in a dialog. A
                                // body that is not JSON or lacks these keys throws into the catch,
                                // which shows a generic error toast.
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                String errorText = jObjError.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message");
                                DialogUtil.showDialog(getActivity(), "",errorText);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Resends the same field values with type "corrAddressProof". Success needs a non-empty object
     * string in the body; then KYCDetailsFragment is added and the address fields are copied to
     * the host. An empty object only dismisses the progress dialog.
     */
    private void updateFormCorrespondencePOA() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest<PassportFormData> createAccountRequest=new UpdateFormRequest<>();
            createAccountRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            createAccountRequest.setSave("formData");
            createAccountRequest.setType("corrAddressProof");
            PassportFormData data=new PassportFormData();
            data.setName(inputName.getEditText().getText().toString());
            data.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
            data.setIssueDate(inputIssueDate.getEditText().getText().toString());
            data.setBirthDate(inputDOB.getEditText().getText().toString());
            data.setPassportNumber(inputNumber.getEditText().getText().toString());
            data.setAddress(inputAddress.getEditText().getText().toString());
            data.setPincode(inputPinCode.getEditText().getText().toString());
            data.setCity(inputCity.getEditText().getText().toString());
            data.setDistrict(inputDistrict.getEditText().getText().toString());
            data.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            data.setType("passport");
            createAccountRequest.setData(data);
            createAccountRequest.setArn(Config.getArn(getActivity()));
            createAccountRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), createAccountRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() == null) return;
                    if(response.body() != null) {
                        if(!TextUtils.isEmpty(response.body().getObject())) {
                            KYCDetailsFragment kycDetailsFragment = KYCDetailsFragment.newInstance();
                            // The new fragment is added on top rather than replacing this one, and
                            // it is put on the back stack under its class name, so popping it
                            // returns to this fragment still in EXECUTED.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragment_container, kycDetailsFragment)
                                    .addToBackStack(KYCDetailsFragment.class.getName())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .commit();
                            // These fields are copied only when the host is VideoKYCActivity.
                            // State is copied as typed, without the capitalizeString applied to
                            // the request, and the Aadhaar digits field is set to an empty string.
                            if(getActivity() instanceof VideoKYCActivity){
                               ((VideoKYCActivity)getActivity()). kycData.invAddress = inputAddress.getEditText().getText().toString();
                                ((VideoKYCActivity)getActivity()). kycData.invCity = inputCity.getEditText().getText().toString();
                                ((VideoKYCActivity)getActivity()). kycData.invState = inputState.getEditText().getText().toString();
                                ((VideoKYCActivity)getActivity()). kycData.invPincode = inputPinCode.getEditText().getText().toString();
                                ((VideoKYCActivity)getActivity()). kycData.invLast4DigitsOfAadhaar = "";
                            }
                        }
                    }
                    else{
                        if(response.errorBody() != null){
                            try {
                                // Same error parsing as updateForm: details[0].message is shown in
                                // a dialog, and any parse failure shows a generic error toast.
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                String errorText = jObjError.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message");
                                DialogUtil.showDialog(getActivity(), "",errorText);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    // Transport failure shows a generic toast and leaves the form as it is for
                    // another attempt.
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }
}
