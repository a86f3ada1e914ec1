/*
 * Lets the user supply a photo of themselves from the camera or the gallery, uploads it, and then
 * records the uploaded photo's URL in a form update before moving on to the video KYC step. A
 * picked or captured image flows through onActivityResult into setImage, which resizes it, writes
 * it as a JPEG to the cache directory and passes it as a multipart part to uploadDocument. The
 * shared documentState field records progress and setViews turns it into panel visibility. Once an
 * upload succeeds, the proceed button calls updateForm with the stored upload response. Camera and
 * gallery access first pass through runtime permission requests, which resume in
 * onRequestPermissionsResult.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.request.UpdatePhotoFormData;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements three callbacks: the host activity asks it to handle back presses, DialogUtil reports
 * the camera-or-gallery choice, and the host reports when it becomes visible.
 */
public class UserPhotoKYCFragment extends Fragment implements IFragmentBackPressedListener,
        IDialogCallback, IFragmentVisibleListener {

    private CardView cvUpload;
    private LinearLayout llUpload;
    private RelativeLayout rlUploadComplete;
    private ImageView imgUploadCompleted;
    private TextView tvChangeDocument;
    private RelativeLayout rlUploading;
    private ProgressBar progressBar;
    private RelativeLayout rlProceed;
    private TextView tvProceed;

    /**
     * Drives which panel setViews shows. setImage moves it from CAPTURE_IMAGE to UPLOADING, and a
     * successful upload response moves it to UPLOADED. An upload error, a failure, having no
     * network or a back press from UPLOADED returns it to CAPTURE_IMAGE.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;

    /**
     * Set only in the successful upload callback, at the same moment the state becomes UPLOADED.
     * updateForm reads the file's direct URL from it, and the proceed button that calls updateForm
     * is shown only in that state.
     */
    private UploadDocumentResponse uploadDocumentResponse;

    /**
     * Output location handed to the camera app. The captured picture is read back from this URI
     * rather than from the result intent, so it must survive fragment recreation while the camera
     * is open.
     */
    private Uri mImageUri;

    public static UserPhotoKYCFragment newInstance() {
        return new UserPhotoKYCFragment();
    }

    public UserPhotoKYCFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output URI saved in onSaveInstanceState, so a camera result that
        // arrives after the fragment is recreated can still be read.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageUri", mImageUri);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the common layout when either IS_COMMON or IS_CUSTOM_WITH_COMMON_UI is set, and the
        // custom layout otherwise. Both layouts must contain every id that init looks up.
        return Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI ? inflater.inflate(R.layout.fragment_user_photo_kyc, container, false) :
                inflater.inflate(R.layout.custom_fragment_user_photo_kyc, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init reads views through getView(), which returns the view only after onCreateView has
        // returned it, so init is called from here.
        init();
    }

    /**
     * Binds the views, attaches the click handlers and then applies the current documentState. A
     * recreated view therefore shows the panel for whatever state the fragment already holds.
     */
    private void init() {
        cvUpload = getView().findViewById(R.id.cvUpload);
        llUpload = getView().findViewById(R.id.llUpload);
        rlUploadComplete = getView().findViewById(R.id.rlUploadComplete);
        imgUploadCompleted = getView().findViewById(R.id.imgUploadCompleted);
        tvChangeDocument = getView().findViewById(R.id.tvChangeDocument);
        rlUploading = getView().findViewById(R.id.rlUploading);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);

        tvChangeDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog calls back into dialogResponse with the user's choice, because this
                // fragment is passed as the callback.
                DialogUtil.dialogTakePhoto(getActivity(), "Image", UserPhotoKYCFragment.this);
            }
        });

        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same chooser as the change-document link, shown from the empty upload area.
                DialogUtil.dialogTakePhoto(getActivity(), "Image", UserPhotoKYCFragment.this);
            }
        });

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only while the proceed panel is visible, which setViews allows only in
                // the UPLOADED state.
                updateForm();
            }
        });

        setViews();

        // Consumes clicks so they don't reach the views underneath
        getView().findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Does nothing until init has bound cvUpload, so calls made before the view exists are
     * ignored. It hides every panel and then shows only those for the current state: CAPTURE_IMAGE
     * shows the card with the upload area, UPLOADING shows only the uploading panel, and UPLOADED
     * shows the card with the completed preview plus the proceed button.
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
            }
        }
    }

    /**
     * Common reset used by setViews and backPressed; it also restores the proceed label to
     * "PROCEED".
     */
    private void setViewsToDefaultState() {
        cvUpload.setVisibility(View.GONE);
        llUpload.setVisibility(View.GONE);
        rlUploadComplete.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);

        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        tvProceed.setText("PROCEED");
    }

    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        if (documentState == DocumentState.UPLOADED) {
            cvUpload.setVisibility(View.VISIBLE);
            llUpload.setVisibility(View.VISIBLE);
            documentState = DocumentState.CAPTURE_IMAGE;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void dialogResponse(String response, String type) {
        // Compares the choice ignoring case, and any other value is ignored. If camera permission
        // is missing, the request result arrives in onRequestPermissionsResult, which opens the
        // camera on grant.
        if (response.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, AppConstants.Request_Camera);
            }
        } else if (response.equalsIgnoreCase("Gallery")) {
            // Short-circuit order matters. If neither permission is held, only read is requested.
            // When read is granted, getWritePermission requests write, and when write is granted,
            // getReadPermission now returns true and the gallery opens.
            if (getReadPermission() && getWritePermission()) {
                openGallery();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A denied request, or empty grantResults from a cancelled dialog, does nothing, and the
        // user must choose again from the dialog.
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
        // The same file in the app's external pictures directory is reused for every capture, so
        // each new photo replaces the previous one.
        mImageUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "notification_image.png"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // These plain string extras ask the camera app to start on the front-facing lens. Only
        // camera apps that read these keys act on them.
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        // The result is handled under Action_Camera in onActivityResult.
        startActivityForResult(intent, AppConstants.Action_Camera);
    }

    public void openGallery() {
        // Picks from the shared external image collection and wraps the pick in a chooser, so the
        // user can select which app to use.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"), AppConstants.Action_Gallery);
    }

    /**
     * Returns true when read permission is already held. Otherwise it starts the request and
     * returns false, and the flow continues in onRequestPermissionsResult.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, AppConstants.Request_Read_External_Storage);
        return false;
    }

    /**
     * Same pattern as getReadPermission, for write permission and its own request code.
     */
    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConstants.Request_Write_External_Storage);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so documentState and the visible panel stay as
        // they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AppConstants.Action_Camera:
                    // Because EXTRA_OUTPUT was set, the camera writes the picture to mImageUri and
                    // the intent carries no image, so the bitmap is loaded from that URI.
                    Bitmap bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (bitmap != null) {
                        setImage(bitmap);
                    }
                    break;
                case AppConstants.Action_Gallery:
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // Resolves the picked content URI to a file path through Utility. A null
                        // path or an undecodable file leads to the generic error toast instead of
                        // an upload.
                        String picturePath = Utility.getImagePath(getActivity(), selectedImage);
                        Bitmap thumbnail = picturePath != null ? BitmapFactory.decodeFile(picturePath) : null;
                        if (thumbnail != null) {
                            setImage(thumbnail);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Resizes the bitmap by passing 500 to Utility.getResizedBitmap, then encodes it as a JPEG at
     * quality 100. It writes the bytes to a cache file, wraps that file as the multipart part
     * named "file" and starts the upload. Any exception along the way shows a toast and leaves
     * documentState unchanged.
     */
    private void setImage(Bitmap bitmap) {
        try {
            bitmap = Utility.getResizedBitmap(bitmap, 500);
            File photo = new File(getActivity().getCacheDir(), "pan_image.jpg");
            // createNewFile only returns false if the file already exists, and the
            // FileOutputStream below overwrites the contents in either case.
            photo.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(photo);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            RequestBody reqFile = RequestBody.create(MediaType.parse("image/jpg"), photo);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", photo.getName(), reqFile);
            // The state is switched before the request is sent, so the uploading panel is already
            // showing while the call runs.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(body);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }

        // The preview is set on the completed-panel image, which becomes visible only when the
        // state reaches UPLOADED.
        if (bitmap != null) {
            imgUploadCompleted.setImageBitmap(bitmap);
        }
    }

    private void uploadDocument(MultipartBody.Part file) {
        // With no network, the user sees a toast and the state returns to CAPTURE_IMAGE, so the
        // upload area shows again.
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            // Sends the session's authorization token, the image part and a second text part named
            // "ttl" with the value "3 years".
            RestClient.uploadDocument(SessionUtil.getValueForKey(getActivity(),
                    "authorization_token"),
                    file, MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"), "3 years")),
                    new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<UploadDocumentResponse>() {
                        @Override
                        public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                            // A null activity means the fragment is detached, so UI updates are
                            // skipped. The response is stored before the state change so that the
                            // proceed button never appears without it.
                            if (getActivity() != null && response.body() != null) {
                                uploadDocumentResponse = response.body();
                                documentState = DocumentState.UPLOADED;
                                setViews();
                            }
                        }

                        @Override
                        public void onResponseError() {
                            // Resets to the capture view without a toast of its own.
                            if (getActivity() != null) {
                                documentState = DocumentState.CAPTURE_IMAGE;
                                setViews();
                            }
                        }

                        @Override
                        public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                            if (getActivity() != null) {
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
     * Builds a form update of type "userPhoto" with save "formData" and the merchantId, investorId
     * and ARN, using the uploaded file's direct URL as the photo URL. It shows a progress dialog
     * until either callback runs.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest<UpdatePhotoFormData> updateFormRequest = new UpdateFormRequest<>();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("userPhoto");
            UpdatePhotoFormData updatePhotoFormData = new UpdatePhotoFormData();
            updatePhotoFormData.setPhotoUrl(uploadDocumentResponse.getFile().getDirectURL());
            updateFormRequest.setData(updatePhotoFormData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(),
                    "authorization_token"),
                    updateFormRequest, new Callback<UpdateFormResponse>() {
                        @Override
                        public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                            // The dialog is dismissed before the activity check, so it closes even
                            // if the fragment was detached meanwhile.
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    // Success is a non-empty object in the body. The next step is
                                    // added on top of this fragment with a back stack entry, so
                                    // pressing back returns here. A body with an empty object does
                                    // nothing.
                                    if (!TextUtils.isEmpty(response.body().getObject())) {
                                        Fragment fragment = VideoKycFragment.newInstance();
                                        getActivity().getSupportFragmentManager().beginTransaction().
                                                add(R.id.fragment_container, fragment).
                                                addToBackStack(VideoKycFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).
                                                commit();
                                    }
                                } else if (response.errorBody() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                        // The error body is expected to look like
                                        // error.details[0].message. Any parse failure shows a
                                        // generic error toast instead.
                                        DialogUtil.showDialog(getActivity(), "", jsonObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                                    } catch (Exception ignore) {
                                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                            // Closes the progress dialog for transport failures as well.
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
     * This and onResume set the host's step indicator to step three. The cast means this fragment
     * works only inside VideoKYCActivity.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.THREE);
    }

    @Override
    public void onResume() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.THREE);
        super.onResume();
    }

    /**
     * The three stages of the upload screen, as interpreted by setViews.
     */
    public enum DocumentState {
        CAPTURE_IMAGE,
        UPLOADING,
        UPLOADED
    }
}
