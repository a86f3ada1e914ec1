/*
 * Drives a signature step: the user photographs or picks an image, which is resized and
 * JPEG-encoded. The bytes are saved in the session as Base64, written to a cache file and uploaded
 * as multipart form data. After a successful upload, a proceed button submits a form update
 * carrying the uploaded file's direct URL and then opens the user photo step. The documentState
 * field is the shared state that setViews reads to choose which panels show. Image selection, the
 * upload callbacks and back handling each move it between CAPTURE_IMAGE, UPLOADING and UPLOADED.
 * Camera and gallery paths check runtime permissions first and resume through
 * onRequestPermissionsResult when a request was needed.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Base64;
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
import com.fenvora.finnsys.model.request.SignatureFormData;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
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

public class SignatureFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback, IFragmentVisibleListener {
    private CardView cvUpload;
    private LinearLayout llUpload;
    private RelativeLayout rlUploadComplete;
    private ImageView imgUploadCompleted;
    private TextView tvChangeDocument;
    private RelativeLayout rlUploading;
    private RelativeLayout rlProceed;
    private ProgressBar progressBar;
    private TextView tvProceed;
    private LinearLayout llConsent;

    /**
     * CAPTURE_IMAGE is the starting state and the fallback after an upload error, failure or
     * offline attempt; UPLOADED is the only state that shows the proceed button.
     */
    public enum DocumentState {
        CAPTURE_IMAGE, UPLOADING, UPLOADED
    }

    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;

    /**
     * Target file URI for the camera capture. It is kept across recreation through
     * onSaveInstanceState and onCreate, so onActivityResult can still read the photo if the host
     * activity was destroyed while the camera app ran.
     */
    private Uri mImageUri;

    /**
     * Set only by an upload response with a body. updateForm reads its direct URL, and updateForm
     * is reachable only from the proceed button shown in UPLOADED.
     */
    private UploadDocumentResponse uploadDocumentResponse;

    public static SignatureFragment newInstance() {
        return new SignatureFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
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
        // Either config flag selects the shared layout, otherwise the custom layout is used; both
        // layouts must provide every view id looked up in init.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            return inflater.inflate(R.layout.fragment_signature, container, false);
        else
            return inflater.inflate(R.layout.custom_fragment_signature, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        // init runs from onViewCreated, so getView() is non-null here. All view fields stay null
        // until this point, which is what setViews checks for.
        cvUpload = getView().findViewById(R.id.cvUpload);
        llUpload = getView().findViewById(R.id.llUpload);
        rlUploadComplete = getView().findViewById(R.id.rlUploadComplete);
        imgUploadCompleted = getView().findViewById(R.id.imgUploadCompleted);
        tvChangeDocument = getView().findViewById(R.id.tvChangeDocument);
        rlUploading = getView().findViewById(R.id.rlUploading);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);
        llConsent = getView().findViewById(R.id.llConsent);


        // The change link and the upload area open the same source-choice dialog, whose choice
        // comes back through dialogResponse.
        tvChangeDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", SignatureFragment.this);
            }
        });
        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", SignatureFragment.this);
            }
        });
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateForm();
            }
        });
        // Applies whatever documentState already holds, so a view recreated while this fragment
        // instance survives shows its last state rather than the default.
        setViews();

        getView().findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //do nothing, just prevent click behind the fragment
            }
        });
    }

    public void setViews() {
        // setViews is public and is also called from upload callbacks, so it may run before init
        // has bound the views; in that case it does nothing.
        if (cvUpload == null)
            return;
        // Everything is hidden first, so each case below only lists the views its state shows.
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

    /**
     * Hides every state panel and restores the proceed label; callers then reveal only what their
     * state needs.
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
        }
        return false;
    }

    @Override
    public void dialogResponse(String dialogType, String value) {
        // The camera path needs only the camera permission. If it is missing, the request result
        // resumes in onRequestPermissionsResult under Request_Camera.
        if (dialogType.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA))
                startCameraActivity();
            else
                this.requestPermissions(new String[]{Manifest.permission.CAMERA}, AppConstants.Request_Camera);
        } else if (dialogType.equalsIgnoreCase("Gallery") && getReadPermission() && getWritePermission()) {
            // Reached only when both storage permissions are held, because the && short-circuits.
            // With read missing, only read is requested, and its grant handler then checks write.
            // With read held and write missing, write is requested, and its handler checks read.
            // So each step asks for at most one permission.
            openGallery();
        }
    }

    //Permissions: 13 = read storage, 14 = write storage, 15 = camera
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Each storage grant re-checks the other storage permission before opening the gallery. A
        // denial or an empty result array does nothing.
        switch (requestCode) {
            case AppConstants.Request_Read_External_Storage:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && getWritePermission())
                    openGallery();

                break;
            case AppConstants.Request_Write_External_Storage:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && getReadPermission())
                    openGallery();

                break;
            case AppConstants.Request_Camera:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCameraActivity();
                break;
        }
    }

    public void startCameraActivity() {
        // The camera writes the full image to this fixed file in the app's external pictures
        // directory, replacing any earlier capture.
        mImageUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "notification_image.png"));
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, AppConstants.Action_Camera);
    }

    public void openGallery() {
        // The chooser lets the user pick which app supplies the image; the result arrives under
        // Action_Gallery.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"), AppConstants.Action_Gallery);
    }

    /**
     * Returns true when the permission is already held. Otherwise it starts an asynchronous
     * request and returns false, so the caller must wait for onRequestPermissionsResult.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
            return true;
        this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, AppConstants.Request_Read_External_Storage);
        return false;
    }

    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return true;
        this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConstants.Request_Write_External_Storage);
        return false;
    }

    //Image Click (100) and Gallery (101)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera or gallery action leaves the state and views unchanged.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case AppConstants.Action_Camera:

                    // Reads the photo back from mImageUri rather than from data, because
                    // EXTRA_OUTPUT makes the camera write to that file. A null bitmap is ignored
                    // without a message.
                    Bitmap bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (bitmap != null) {
                        setImage(bitmap);
                    }
                    break;

                case AppConstants.Action_Gallery:

                    if (data != null) {
                        Uri selectedImage = data.getData();
                        //resolve the file path of the picked image
                        String filePath = Utility.getImagePath(getActivity(), selectedImage);

                        // A path that cannot be resolved and a file that cannot be decoded both
                        // end in the generic error toast.
                        Bitmap bitmapGallery = filePath != null ? BitmapFactory.decodeFile(filePath) : null;
                        if (bitmapGallery != null)
                            setImage(bitmapGallery);
                        else
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    private void setImage(Bitmap bitmap) {
        try {
            // Resizing comes first, so the Base64 session copy, the cache file and the upload all
            // carry the same JPEG bytes, encoded at quality 100.
            bitmap = Utility.getResizedBitmap(bitmap, 500);
            // Fixed cache file name, overwritten by each new image.
            File imageFile = new File(getActivity().getCacheDir(), "pan_image.jpg");
            imageFile.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            // Stored under signature_image; the DEFAULT flag makes the Base64 text include line
            // breaks.
            SessionUtil.saveValueForKey(getActivity(), "signature_image", Base64.encodeToString(bitmapData, Base64.DEFAULT));
            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(bitmapData);
            fos.flush();
            fos.close();
            MultipartBody.Builder mBuilder = new MultipartBody.Builder();
            mBuilder.setType(MultipartBody.FORM);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), imageFile);
            // The form part is named file and uses the cache file's name with an image/jpg type.
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", imageFile.getName(), requestBody);

            // The state switches to UPLOADING before the request, so the uploading panel shows
            // while it runs. The callbacks below move the state on from there.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(fileToUpload);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
        // Runs even after a caught failure, so the preview is set whenever a bitmap exists. The
        // preview only becomes visible once rlUploadComplete shows in UPLOADED.
        if (bitmap != null)
            imgUploadCompleted.setImageBitmap(bitmap);
    }

    private void uploadDocument(MultipartBody.Part fileToUpload) {
        // When offline, the request is skipped and the state falls back to CAPTURE_IMAGE so the
        // upload area returns.
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String authorizationToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            // Sends the file part plus a plain-text ttl part with the value 3 years, authorized
            // with the token stored in the session.
            RestClient.uploadDocument(authorizationToken, fileToUpload, MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"), "3 years")), new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    // Each callback returns early once the fragment is detached, so no view or
                    // resource lookups run without an activity.
                    if (getActivity() == null)
                        return;
                    // Only a non-null body advances to UPLOADED and keeps the response for
                    // updateForm.
                    if (response.body() != null) {
                        uploadDocumentResponse = response.body();
                        documentState = DocumentState.UPLOADED;
                        setViews();
                    }
                }

                @Override
                public void onResponseError() {
                    if (getActivity() == null)
                        return;
                    // An error response returns to the capture view without showing a toast here.
                    documentState = DocumentState.CAPTURE_IMAGE;
                    setViews();
                }

                @Override
                public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                    if (getActivity() == null)
                        return;
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    documentState = DocumentState.CAPTURE_IMAGE;
                    setViews();
                }
            }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_IMAGE;
            setViews();
        }
    }

    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            // Builds a save request of type signature for the session's merchant and investor.
            // Consent is fixed to true and the uploaded file's direct URL is the image.
            UpdateFormRequest<SignatureFormData> updateFormRequest = new UpdateFormRequest<>();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("signature");
            SignatureFormData data = new SignatureFormData();
            data.setConsent("true");
            data.setSignatureImageUrl(uploadDocumentResponse.getFile().getDirectURL());
            data.setType("signature");
            updateFormRequest.setData(data);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    // The progress dialog is dismissed first in both callbacks, before the detach
                    // check, so it closes even when the fragment is gone.
                    Utility.dismissProgressDialog();
                    if (getActivity() == null)
                        return;
                    if (response.body() != null) {
                        // Only a non-empty object moves on. The next step is added over this one
                        // and placed on the back stack, so pressing back returns here.
                        if (!TextUtils.isEmpty(response.body().getObject())) {
                            UserPhotoKYCFragment fragment = UserPhotoKYCFragment.newInstance();
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragment_container, fragment)
                                    .addToBackStack(UserPhotoKYCFragment.class.getName())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .commit();
                        }
                    } else {
                        if (response.errorBody() != null) {
                            try {
                                // Shows the first detail message from the error JSON; any parse
                                // failure shows a generic error instead.
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                DialogUtil.showDialog(getActivity(), "", jsonObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                            } catch (Exception ex){
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() == null)
                        return;
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            });
        } else
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
    }

    /**
     * This method and onResume both mark step three on the host's progress bar. The host must be a
     * VideoKYCActivity, or the cast throws ClassCastException.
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
}
