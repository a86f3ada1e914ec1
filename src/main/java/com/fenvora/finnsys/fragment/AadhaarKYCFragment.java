/*
 * Guides a user through capturing both sides of an Aadhaar card, uploading each image, sending the
 * two uploaded URLs for automatic recognition, and then confirming and saving the extracted
 * address details. The flow is a small state machine held in documentState (CAPTURE_IMAGE,
 * UPLOADING, UPLOADED, EXECUTED). Every callback changes that state and then calls setViews, which
 * hides all sections and shows only those for the current state. currentImageSide is shared by the
 * photo buttons, the image preview and the upload callback, so it decides which side a captured
 * image and its returned URL belong to. Recognition and saving each run as two chained requests,
 * first for the address proof and then for the correspondence address proof, and a successful save
 * opens KYCDetailsFragment.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.fenvora.finnsys.model.request.AadhaarFormData;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.AadhaarExecuteResponse;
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
 * Serves the host as a back-press handler through IFragmentBackPressedListener, and serves
 * DialogUtil.dialogTakePhoto as the photo-source callback through IDialogCallback.
 */
public class AadhaarKYCFragment extends Fragment implements IFragmentBackPressedListener,IDialogCallback {
    private CardView cvUploadFront, cvUploadBack;
    private LinearLayout llUploadFront, llUploadBack;
    private RelativeLayout rlUploadCompleteFront, rlUploadCompleteBack, rlUploading, rlForm, rlProceed;
    private ImageView imgUploadedFront, imgUploadedBack, imgUploadCompletedFront, imgUploadCompletedBack;
    private ImageView imgDeleteFront, imgDeleteBack;
    private TextView tvChangeDocumentFront, tvChangeDocumentBack, tvProceed;
    /**
     * Current stage of the flow. It starts at CAPTURE_IMAGE and is read by setViews and
     * backPressed to decide which sections are visible.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;
    /**
     * Side the next captured image belongs to. The four upload and change-document clicks set it;
     * the preview and the upload response read it later. A response is therefore filed under
     * whatever side this holds when it arrives.
     */
    private CurrentImageSide currentImageSide = CurrentImageSide.FRONT;
    private CardView cvForm;
    private TextInputLayout inputName, inputPinCode, inputAddress, inputDOB,
            inputCity, inputDistrict, inputState;
    private ScrollView scrollForm, mainScroll;
    private ProgressBar progressBar;
    /**
     * File URI handed to the camera app as its output in startCameraActivity, and read back in
     * onActivityResult for request code 100.
     */
    private Uri mImageUri;
    /**
     * Direct URLs returned by the upload service. Both must be non-null to reach UPLOADED, and
     * recognition sends them in the order front, then back.
     */
    private String frontImageUrl, backImageUrl;
    /**
     * Told to hide its dropdown once both sides are uploaded, and to show it again when back press
     * returns to capture. It is dereferenced without a check, so it must be set before either
     * point is reached.
     */
    private IAddressKYCListener addressKYCListener;
    /**
     * The four digit boxes in display order. TextChangeListener uses each box's index here to move
     * focus, and getAadhaar joins them in this order.
     */
    private List<EditText> etAadhaarList;

    /**
     * Creates the fragment with no arguments; the listener is attached separately through
     * setAddressKYCListener.
     */
    public static AadhaarKYCFragment newInstance() {
        AadhaarKYCFragment fragment = new AadhaarKYCFragment();
        return fragment;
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

    /**
     * Picks the custom layout only when neither Config.IS_COMMON nor
     * Config.IS_CUSTOM_WITH_COMMON_UI is set. Both layouts must define every view id that init
     * looks up.
     */
    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_aadhaar, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_aadhaar, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads getView(), which is non-null only once onCreateView has returned a view, so
        // binding happens here.
        init();
    }

    /**
     * Binds every view, wires the digit boxes and click handlers, then renders the current state.
     * Because documentState and both URLs live in fields, a rebuilt view shows the stage the
     * fragment had already reached.
     */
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

        cvForm = getView().findViewById(R.id.cvForm);
        rlForm = getView().findViewById(R.id.rlForm);
        imgUploadedFront = getView().findViewById(R.id.imgUploadedFront);
        imgUploadedBack = getView().findViewById(R.id.imgUploadedBack);
        imgDeleteFront = getView().findViewById(R.id.imgDeleteFront);
        imgDeleteBack = getView().findViewById(R.id.imgDeleteBack);

        inputName = getView().findViewById(R.id.inputName);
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

        etAadhaarList = new ArrayList<>();
        etAadhaarList.add((EditText) getView().findViewById(R.id.etAadhar1));
        etAadhaarList.add((EditText) getView().findViewById(R.id.etAadhar2));
        etAadhaarList.add((EditText) getView().findViewById(R.id.etAadhar3));
        etAadhaarList.add((EditText) getView().findViewById(R.id.etAadhar4));

        // Each watcher keeps its box's index so that typing or deleting can move focus to the
        // neighbouring box.
        for (int i = 0; i < etAadhaarList.size(); i++) {
            etAadhaarList.get(i).addTextChangedListener(new TextChangeListener(i, etAadhaarList.get(i)));
        }


        // All four photo triggers record the side before opening the dialog, because the preview
        // and the upload callback read currentImageSide later. The fragment itself is passed as
        // the callback, and its dialogResponse handles the chosen source.
        tvChangeDocumentFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.FRONT;
                DialogUtil.dialogTakePhoto(getActivity(), "Image", AadhaarKYCFragment.this);
            }
        });

        tvChangeDocumentBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.BACK;
                DialogUtil.dialogTakePhoto(getActivity(), "Image", AadhaarKYCFragment.this);
            }
        });

        llUploadFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.FRONT;
                DialogUtil.dialogTakePhoto(getActivity(), "Image", AadhaarKYCFragment.this);
            }
        });

        llUploadBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.BACK;
                DialogUtil.dialogTakePhoto(getActivity(), "Image", AadhaarKYCFragment.this);
            }
        });

        // The button label doubles as the step marker. setViewsToDefaultState resets it to
        // "PROCEED", which starts recognition. Only the EXECUTED state changes it to "VERIFY &
        // PROCEED", which opens the confirmation dialog instead.
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvProceed.getText().toString().equalsIgnoreCase("PROCEED")) {
                    execute();
                } else {
                    showVerificationDialog();
                }
            }
        });

        setViews();
    }

    /**
     * Turns the field into a date picker: TYPE_NULL blocks typed input, and the dialog opens on
     * click or when the field gains focus. The dialog is built once. It starts on the date already
     * in the field if that parses with VideoKYCActivity.dateFormat, and on today otherwise.
     */
    private void setDatePicker(TextInputLayout inputLayout) {
        inputLayout.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar calender = Calendar.getInstance();
        if(!TextUtils.isEmpty(inputLayout.getEditText().getText().toString())) {
            Date date = DateUtils.getDateFromString(inputLayout.getEditText().getText().toString(), VideoKYCActivity.dateFormat);
            if(date != null) {
                calender.setTimeInMillis(date.getTime());
            }
        }
        if (calender == null) calender = Calendar.getInstance();
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's month is zero-based, as in Calendar, and is passed to
                // DateUtils.getDate as given; the result is written back in
                // VideoKYCActivity.dateFormat.
                Calendar newDate = DateUtils.getDate(year, month, dayOfMonth);
                inputLayout.getEditText().setText(DateUtils.getFormattedDate(newDate.getTimeInMillis(), VideoKYCActivity.dateFormat));
            }
        }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
        // Caps selection at the moment the dialog is built, so a date of birth in the future
        // cannot be picked.
        dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        inputLayout.getEditText().setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.show();
            }
        });
        inputLayout.getEditText().setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                if(hasFocus) {
                    dialog.show();
                }
            }
        });

    }

    /**
     * Rebuilds visibility from scratch for the current state. The null check skips calls made
     * before init has bound the views. Example: in CAPTURE_IMAGE with only frontImageUrl set, the
     * front card shows its completed panel and the back card shows its upload prompt.
     */
    public void setViews() {
        if(cvUploadBack != null) {
            setViewsToDefaultState();
            switch (documentState) {
                case CAPTURE_IMAGE:
                    cvUploadFront.setVisibility(android.view.View.VISIBLE);
                    cvUploadBack.setVisibility(android.view.View.VISIBLE);
                    if(frontImageUrl != null) {
                        rlUploadCompleteFront.setVisibility(android.view.View.VISIBLE);
                    } else {
                        llUploadFront.setVisibility(android.view.View.VISIBLE);
                    }
                    if(backImageUrl != null) {
                        rlUploadCompleteBack.setVisibility(android.view.View.VISIBLE);
                    } else {
                        llUploadBack.setVisibility(android.view.View.VISIBLE);
                    }
                    break;
                case UPLOADING:
                    rlUploading.setVisibility(android.view.View.VISIBLE);
                    break;
                case UPLOADED:
                    cvUploadFront.setVisibility(android.view.View.VISIBLE);
                    cvUploadBack.setVisibility(android.view.View.VISIBLE);
                    rlUploadCompleteFront.setVisibility(android.view.View.VISIBLE);
                    rlUploadCompleteBack.setVisibility(android.view.View.VISIBLE);
                    rlProceed.setVisibility(android.view.View.VISIBLE);
                    break;
                case EXECUTED:
                    cvForm.setVisibility(android.view.View.VISIBLE);
                    rlProceed.setVisibility(android.view.View.VISIBLE);
                    tvProceed.setText("VERIFY & PROCEED");
                    // Both scroll views go back to the top so the freshly filled form is seen from
                    // its start.
                    scrollForm.scrollTo(0,0);
                    mainScroll.scrollTo(0,0);
                    break;
            }
        }
    }

    /**
     * Hides every section and restores the "PROCEED" label, so each branch in setViews and
     * backPressed only has to turn on what it needs.
     */
    private void setViewsToDefaultState() {
        cvUploadFront.setVisibility(android.view.View.GONE);
        cvUploadBack.setVisibility(android.view.View.GONE);
        llUploadFront.setVisibility(android.view.View.GONE);
        llUploadBack.setVisibility(android.view.View.GONE);
        rlUploadCompleteFront.setVisibility(android.view.View.GONE);
        rlUploadCompleteBack.setVisibility(android.view.View.GONE);
        cvForm.setVisibility(android.view.View.GONE);
        rlUploading.setVisibility(android.view.View.GONE);
        rlProceed.setVisibility(android.view.View.GONE);
        progressBar.setVisibility(android.view.View.GONE);
        rlProceed.setVisibility(android.view.View.GONE);
        tvProceed.setText("PROCEED");
    }

    /**
     * Steps back one stage and returns true when it did, so the host can leave back handling to
     * this fragment. In CAPTURE_IMAGE or UPLOADING it returns false. It sets visibility directly
     * instead of going through setViews.
     */
    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        switch (documentState) {
            case UPLOADED:
                cvUploadFront.setVisibility(android.view.View.VISIBLE);
                cvUploadBack.setVisibility(android.view.View.VISIBLE);
                llUploadFront.setVisibility(android.view.View.VISIBLE);
                llUploadBack.setVisibility(android.view.View.VISIBLE);
                // Going back from UPLOADED clears both URLs, so both sides have to be captured and
                // uploaded again.
                documentState = DocumentState.CAPTURE_IMAGE;
                addressKYCListener.showHideDropdown(true);
                frontImageUrl = null;
                backImageUrl = null;
                return true;
            case EXECUTED:
                cvUploadFront.setVisibility(android.view.View.VISIBLE);
                cvUploadBack.setVisibility(android.view.View.VISIBLE);
                rlUploadCompleteFront.setVisibility(android.view.View.VISIBLE);
                rlUploadCompleteBack.setVisibility(android.view.View.VISIBLE);
                rlProceed.setVisibility(android.view.View.VISIBLE);
                // Going back from EXECUTED keeps both URLs and the form fields. Pressing PROCEED
                // then runs recognition again and overwrites only those fields that get a
                // non-empty value.
                documentState = DocumentState.UPLOADED;
                return true;
            default:
                return false;

        }
    }

    /**
     * Handles the source chosen in the photo dialog. The camera needs only the camera permission
     * (request code 15). The gallery needs both storage permissions. Because of the short-circuit,
     * read is requested first (13), and write is requested (14) only after read is granted.
     */
    @Override
    public void dialogResponse(String response, String position) {
        if(response.equalsIgnoreCase("Camera")) {
            if(Utility.hasPermission(getActivity(),Manifest.permission.CAMERA)){
                startCameraActivity();
            }else{
                requestPermissions(new String[]{Manifest.permission.CAMERA},AppConstants.Request_Camera);
            }
        }else if(response.equalsIgnoreCase("Gallery")){
            if(getReadPermission() && getWritePermission())
                openGallery();
        }
    }

    /**
     * Points the camera app at one fixed file in the app's external pictures folder, so each
     * capture overwrites the last. The result comes back under request code 100.
     */
    public void startCameraActivity() {
        mImageUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "notification_image.png"));
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(takePictureIntent, AppConstants.Action_Camera);
    }

    /**
     * Opens a chooser for an image from the media store; the result comes back under request code
     * 101.
     */
    public void openGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), AppConstants.Action_Gallery);
    }

    /**
     * Returns true when the permission is already held. Otherwise it starts a request with code 13
     * and returns false, leaving the follow-up to onRequestPermissionsResult.
     */
    public Boolean getReadPermission(){
        if(Utility.hasPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE)){
            return true;
        }else{
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},AppConstants.Request_Read_External_Storage);
            return false;
        }
    }

    /**
     * Same pattern as getReadPermission for write access, using request code 14.
     */
    public Boolean getWritePermission(){
        if(Utility.hasPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            return true;
        }else{
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},AppConstants.Request_Write_External_Storage);
            return false;
        }
    }

    /**
     * Resumes the action that was waiting on a permission. A read grant (13) checks write, and a
     * write grant (14) checks read, so the gallery opens only once both are held. A denial or an
     * empty result array ends the attempt without any message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case AppConstants.Request_Read_External_Storage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(getWritePermission())
                        openGallery();
                }
                break;
            case AppConstants.Request_Write_External_Storage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(getReadPermission())
                        openGallery();
                }
                break;
            case AppConstants.Request_Camera:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
        }
    }

    /**
     * Only RESULT_OK results are used, so a cancelled capture or pick leaves the state and views
     * untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( resultCode== Activity.RESULT_OK) {
            switch (requestCode) {
                case AppConstants.Action_Gallery:
                    // Resolves the picked content URI to a file path through the media store's
                    // DATA column, then decodes the bitmap from that path.
                    if(data != null) {
                        Uri selectedImageUri = data.getData();
                        String filePath = Utility.getImagePath(getActivity(), selectedImageUri);
                        Bitmap yourSelectedImage = filePath != null ? BitmapFactory.decodeFile(filePath) : null;
                        setImage(yourSelectedImage);
                    }
                    break;
                case AppConstants.Action_Camera :
                    // Decodes the file the camera wrote to mImageUri; a null bitmap skips the
                    // upload entirely.
                    Bitmap bmp = Utility.getBitmapFromUri(getContext(), mImageUri);

                    if(bmp != null) {
                        setImage(bmp);
                    }
                    break;

            }
        }
    }

    /**
     * Turns a captured or picked bitmap into an upload. It passes the bitmap and 500 to
     * Utility.getResizedBitmap, and writes the result as JPEG at quality 100 into a fixed cache
     * file that each call overwrites. It then wraps that file as the multipart form field "file"
     * and starts the upload. Afterwards the bitmap is shown in both image views of the current
     * side.
     */
    private void setImage(Bitmap bitmap) {
        try {
            bitmap = Utility.getResizedBitmap(bitmap, 500);
            File file = new File(getActivity().getCacheDir(), "pan_image.jpg");
            file.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), file);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
            // The state switches before the request starts, so the uploading view is visible while
            // the call runs.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(body);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
        if(bitmap != null) {
            if(currentImageSide == CurrentImageSide.FRONT) {
                imgUploadCompletedFront.setImageBitmap(bitmap);
                imgUploadedFront.setImageBitmap(bitmap);
            } else {
                imgUploadCompletedBack.setImageBitmap(bitmap);
                imgUploadedBack.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * Sends one image along with a "ttl" text part of "3 years". On success, the returned direct
     * URL is stored for the current side. If both URLs now exist, the state moves to UPLOADED;
     * otherwise it returns to CAPTURE_IMAGE so the other side can be taken. Errors, failures and a
     * missing connection all return to CAPTURE_IMAGE and keep any URL already stored.
     */
    private void uploadDocument(MultipartBody.Part part) {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            MultipartBody.Part ttl = MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"), "3 years"));
            RestClient.uploadDocument(authToken, part, ttl, new GenericCallBackWrapper<UploadDocumentResponse>(getActivity(), new GenericResponseInterface<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    // Callbacks can arrive after the fragment is detached, and the getActivity()
                    // check skips all UI work in that case.
                    if(getActivity() != null) {
                        // A response without a body leaves the state at UPLOADING.
                        if(response.body() != null) {
                            if(currentImageSide == CurrentImageSide.FRONT) {
                                frontImageUrl = response.body().getFile().getDirectURL();
                            } else {
                                backImageUrl = response.body().getFile().getDirectURL();
                            }
                            // Example: after the front upload only frontImageUrl is set, so the
                            // state returns to CAPTURE_IMAGE. After the back upload both are set,
                            // and the state becomes UPLOADED.
                            if(frontImageUrl != null && backImageUrl != null) {
                                documentState = DocumentState.UPLOADED;
                                addressKYCListener.showHideDropdown(false);
                            } else {
                                documentState = DocumentState.CAPTURE_IMAGE;
                            }
                            setViews();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    if(getActivity() != null) {
                        documentState = DocumentState.CAPTURE_IMAGE;
                        setViews();
                    }
                }

                @Override
                public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                    if(getActivity() != null) {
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
     * First of two chained recognition requests. It sends both uploaded URLs, front then back,
     * with proof type "address". Its response is checked only for a body, which triggers
     * executeCorrespondencePOA; the form is filled from that second response. A response without a
     * body only closes the progress dialog.
     */
    private void execute() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest executeRequest = new DocumentExecuteRequest();
            executeRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = executeRequest.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();
            inputData.setService("identity");
            inputData.setType("aadhaar");
            inputData.setTask("autoRecognition");
            List<String> images = new ArrayList<>();
            images.add(frontImageUrl);
            images.add(backImageUrl);
            data.setImages(images);
            data.setProofType("address");
            data.setToVerifyData(new Object());
            data.setSearchParam(new Object());
            inputData.setData(data);
            executeRequest.setInputData(inputData);
            executeRequest.setArn(Config.getArn(getActivity()));
            executeRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            // The progress dialog is dismissed in both callbacks before the activity check, so it
            // closes even if the fragment has gone.
            Utility.showProgressDialog(getActivity());
            RestClient.executeAadhaar(SessionUtil.getValueForKey(getActivity(), "authorization_token"), executeRequest, new Callback<AadhaarExecuteResponse>() {
                @Override
                public void onResponse(Call<AadhaarExecuteResponse> call, Response<AadhaarExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        if(response.body() != null) {
                            executeCorrespondencePOA();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<AadhaarExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second recognition request, identical except for proof type "corrAddress". Its result is
     * accepted only when the front check (name, gender, uid) and the back check (address, pincode)
     * both pass. Each field is then filled only from a non-empty value, so a field the result
     * lacks keeps what it held. After filling, the state becomes EXECUTED.
     */
    private void executeCorrespondencePOA() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest executeRequest = new DocumentExecuteRequest();
            executeRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = executeRequest.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();
            inputData.setService("identity");
            inputData.setType("aadhaar");
            inputData.setTask("autoRecognition");
            List<String> images = new ArrayList<>();
            images.add(frontImageUrl);
            images.add(backImageUrl);
            data.setImages(images);
            data.setProofType("corrAddress");
            data.setToVerifyData(new Object());
            data.setSearchParam(new Object());
            inputData.setData(data);
            executeRequest.setInputData(inputData);
            executeRequest.setArn(Config.getArn(getActivity()));
            executeRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            Utility.showProgressDialog(getActivity());
            RestClient.executeAadhaar(SessionUtil.getValueForKey(getActivity(), "authorization_token"), executeRequest, new Callback<AadhaarExecuteResponse>() {
                @Override
                public void onResponse(Call<AadhaarExecuteResponse> call, Response<AadhaarExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        if(response.body() != null) {
                            AadhaarExecuteResponse aadhaarExecuteResponse = response.body();
                            if(aadhaarExecuteResponse.getObject() != null) {
                                AadhaarExecuteResponse.Result result = aadhaarExecuteResponse.getObject().getResult();
                                boolean isValidAadharFront = isValidAadharFrontExecuteReponse(result);
                                boolean isValidAadharBack = isValidAadharBackExecuteReponse(result);

                                if(isValidAadharFront && isValidAadharBack) {
                                    if(!TextUtils.isEmpty(result.getName())) {
                                        inputName.getEditText().setText(result.getName());
                                    }
                                    // Only the last four digits of the Aadhaar number are shown
                                    if(!TextUtils.isEmpty(result.getUid()) && result.getUid().length() == 12) {
                                        // Example: a uid of "123456789012" puts 9, 0, 1 and 2 into
                                        // the four boxes. A uid of any other length leaves the
                                        // boxes as they were.
                                        etAadhaarList.get(0).setText(result.getUid().charAt(8) + "");
                                        etAadhaarList.get(1).setText(result.getUid().charAt(9) + "");
                                        etAadhaarList.get(2).setText(result.getUid().charAt(10) + "");
                                        etAadhaarList.get(3).setText(result.getUid().charAt(11) + "");
                                    }
                                    // The pincode is used only when it is non-blank after
                                    // trimming, and it is then written as received.
                                    if(result.getSplitAddress() != null && !TextUtils.isEmpty(result.getSplitAddress().getPincode()) && !TextUtils.isEmpty(result.getSplitAddress().getPincode().trim())) {
                                        inputPinCode.getEditText().setText(result.getSplitAddress().getPincode());
                                    }
                                    if(!TextUtils.isEmpty(result.getDob())) {
                                        // A date of birth that does not parse with
                                        // VideoKYCActivity.dateFormat is dropped, which leaves the
                                        // field for the user to pick.
                                        if(DateUtils.isValidDate(result.getDob(), VideoKYCActivity.dateFormat)) {
                                            inputDOB.getEditText().setText(result.getDob());
                                        }
                                    }
                                    if(result.getSplitAddress() != null) {
                                        // City and district take the first entry of their lists.
                                        // State comes from a nested list and uses the first entry
                                        // of its first inner list.
                                        if (result.getSplitAddress().getCity() != null && result.getSplitAddress().getCity() != null && result.getSplitAddress().getCity().size() > 0 && !TextUtils.isEmpty(result.getSplitAddress().getCity().get(0))) {
                                            inputCity.getEditText().setText(result.getSplitAddress().getCity().get(0));
                                        }
                                        if (result.getSplitAddress().getDistrict() != null && result.getSplitAddress().getDistrict().size() > 0 && !TextUtils.isEmpty(result.getSplitAddress().getDistrict().get(0))) {
                                            inputDistrict.getEditText().setText(result.getSplitAddress().getDistrict().get(0));
                                        }
                                        if (result.getSplitAddress().getState() != null && result.getSplitAddress().getState().size() > 0 && result.getSplitAddress().getState().get(0) != null && result.getSplitAddress().getState().get(0).size() > 0) {
                                            inputState.getEditText().setText(result.getSplitAddress().getState().get(0).get(0));
                                        }
                                    }
                                    if(!TextUtils.isEmpty(result.getAddress())) {
                                        String address = result.getAddress();
                                        inputAddress.getEditText().setText(address);
                                    }
                                    documentState = DocumentState.EXECUTED;
                                    // setDatePicker must run after the DOB text is set, because
                                    // the dialog reads the field once when it is built and opens
                                    // on that date.
                                    setDatePicker(inputDOB);
                                    setViews();

                                } else {
                                    // When both checks fail, only the front message is shown.
                                    // setViews then redraws the UPLOADED stage so the user can go
                                    // back and retake the images.
                                    if(!isValidAadharFront) {
                                        DialogUtil.showDialog(getActivity(), "Error in processing Aadhar FRONT image", "We are unable to process your Aadhar FRONT image. Please make sure that the image is not blurred and your Name, Gender and Aadhar Number are clearly visible.");
                                    } else if(!isValidAadharBack) {
                                        DialogUtil.showDialog(getActivity(), "Error in processing Aadhar BACK image", "We are unable to process your Aadhar BACK image. Please make sure that the image is not blurred and your Address is clearly visible.");
                                    }
                                    setViews();
                                }
                            } else {
                                // With no result object the dialog is shown but the views are not
                                // redrawn, so the UPLOADED screen stays as it was.
                                DialogUtil.showDialog(getActivity(), "Error in processing Aadhar", "We are unable to process your Aadhar. Please make sure that the image is not blurred all information is clearly visible.");
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<AadhaarExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First of two chained save requests. It sends the form as "addressProof", and a response with
     * a body triggers updateFormCorrespondencePOA with the same fields as "corrAddressProof".
     */
    private void updateForm() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("addressProof");
            AadhaarFormData data = new AadhaarFormData();
            data.setName(inputName.getEditText().getText().toString());
            data.setAddress(inputAddress.getEditText().getText().toString());
            data.setDob(inputDOB.getEditText().getText().toString());
            data.setPincode(inputPinCode.getEditText().getText().toString());
            data.setCity(inputCity.getEditText().getText().toString());
            data.setDistrict(inputDistrict.getEditText().getText().toString());
            // The state text goes through Utility.capitalizeString before sending; the other
            // fields are sent as typed.
            data.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            // The uid is eight zeros followed by the entered digits. Example: boxes 1, 2, 3, 4
            // give "000000001234". An empty box is skipped, so three filled boxes give only eleven
            // characters.
            data.setUid("00000000" + getAadhaar());
            data.setType("aadhaar");
            updateFormRequest.setData(data);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        if(response.body() != null) {
                            updateFormCorrespondencePOA();
                        } else {
                            // An error body is parsed as JSON, and the message of error.details[0]
                            // is shown. Any parsing problem shows the generic error message
                            // instead.
                            if(response.errorBody() != null){
                                try {
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    DialogUtil.showDialog(getActivity(), "", jObjError.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                                } catch (Exception e){
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second save request. When its response object is non-empty, it adds KYCDetailsFragment on
     * the back stack. If the host is a VideoKYCActivity, it also copies address, city, state,
     * pincode and the entered digits into the host's kycData. An empty object shows nothing.
     */
    private void updateFormCorrespondencePOA() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("corrAddressProof");
            AadhaarFormData data = new AadhaarFormData();
            data.setName(inputName.getEditText().getText().toString());
            data.setAddress(inputAddress.getEditText().getText().toString());
            data.setDob(inputDOB.getEditText().getText().toString());
            data.setPincode(inputPinCode.getEditText().getText().toString());
            data.setCity(inputCity.getEditText().getText().toString());
            data.setDistrict(inputDistrict.getEditText().getText().toString());
            data.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            data.setUid("00000000" + getAadhaar());
            data.setType("aadhaar");
            updateFormRequest.setData(data);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        if(response.body() != null) {
                            if(!TextUtils.isEmpty(response.body().getObject())) {
                                KYCDetailsFragment kycDetailsFragment = KYCDetailsFragment.newInstance();
                                // Using add rather than replace keeps this fragment under the new
                                // one, so popping the back stack returns to the filled form.
                                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, kycDetailsFragment).addToBackStack(KYCDetailsFragment.class.getName())
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

                                if(getActivity() instanceof VideoKYCActivity) {
                                    ((VideoKYCActivity) getActivity()).kycData.invAddress = inputAddress.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invCity = inputCity.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invState = inputState.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invPincode = inputPinCode.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invLast4DigitsOfAadhaar = getAadhaar();
                                }
                            }
                        } else {
                            if(response.errorBody() != null){
                                try {
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    DialogUtil.showDialog(getActivity(), "", jObjError.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                                } catch (Exception e){
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a non-cancellable confirmation that lists address, city, state and pincode as
     * currently typed. Only the positive button saves. "Edit Address" just closes the dialog so
     * the fields can be changed before pressing the button again.
     */
    private void showVerificationDialog() {
        String dataToDisplay = "Please validate your ADDRESS, CITY, STATE and PIN CODE with your AADHAR CARD. In case of mismatch, your KYC will be REJECTED. \n\n";
        dataToDisplay += "ADDRESS:\n" + inputAddress.getEditText().getText();
        dataToDisplay += "\n\nCITY:\n" + inputCity.getEditText().getText();
        dataToDisplay += "\n\nSTATE:\n" + inputState.getEditText().getText();
        dataToDisplay += "\n\nPIN CODE:\n" + inputPinCode.getEditText().getText();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Verify Details")
                .setMessage(dataToDisplay)
                .setPositiveButton("Yes, This is correct!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateForm();
                    }
                })
                .setNegativeButton("Edit Address", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Moves focus between the four digit boxes. Entering a character jumps to the next box, and
     * clearing a box jumps to the previous one. The last box never advances and the first never
     * goes back.
     */
    private class TextChangeListener implements TextWatcher {
        private int position = 0;
        private EditText editText;
        public TextChangeListener(int position, EditText editText) {
            this.position = position;
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // Length is read from the box itself rather than from the callback arguments, so the
            // decision depends on the box's whole content after the change.
            if(editText.getText().length() == 1) {
                if(position < etAadhaarList.size()-1) {
                    etAadhaarList.get(position+1).requestFocus();
                }
            }
            else if(editText.getText().length() == 0) {
                if(position != 0) {
                    etAadhaarList.get(position-1).requestFocus();
                    // Placing the cursor at index 1 puts it after the previous box's first
                    // character, so a further delete removes that character.
                    if(!TextUtils.isEmpty(etAadhaarList.get(position-1).getText())) {
                        etAadhaarList.get(position-1).setSelection(1);
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * Joins the non-empty boxes in display order. Empty boxes are skipped rather than padded, so a
     * gap shortens the result instead of leaving a placeholder.
     */
    private String getAadhaar() {
        String aadhaar = "";
        for (EditText editText: etAadhaarList) {
            if(!TextUtils.isEmpty(editText.getText())){
                aadhaar += editText.getText();
            }
        }
        return aadhaar;
    }


    /**
     * The front image counts as read only when name, gender and uid are all non-empty.
     */
    private boolean isValidAadharFrontExecuteReponse(AadhaarExecuteResponse.Result result) {
        return !TextUtils.isEmpty(result.getName()) && !TextUtils.isEmpty(result.getGender()) && !TextUtils.isEmpty(result.getUid());
    }

    /**
     * The back image counts as read only when address and pincode are both non-empty.
     */
    private boolean isValidAadharBackExecuteReponse(AadhaarExecuteResponse.Result result) {
        return !TextUtils.isEmpty(result.getAddress()) && !TextUtils.isEmpty(result.getPincode());
    }

    /**
     * Which side of the card a pending capture and its upload response belong to.
     */
    public enum CurrentImageSide {
        FRONT,
        BACK
    }

    /**
     * Stages in order: choosing images, one upload in flight, both sides uploaded, and recognition
     * done with the form shown.
     */
    public enum DocumentState {
        CAPTURE_IMAGE,
        UPLOADING,
        UPLOADED,
        EXECUTED
    }
}
