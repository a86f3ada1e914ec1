/*
 * Runs the video KYC step. The user taps the proceed button labelled START, which requests a
 * transaction id and random number from the server and shows that number in a dialog. After the
 * camera and storage permissions are granted, the camera records a video. The returned video is
 * compressed on a background task into the app cache and uploaded as multipart. Its URL is then
 * sent with the transaction id for video execution, and a verification call follows. On success
 * the state becomes EXECUTED, the investor is updated, and the same button moves on to client
 * creation. documentState is the state that setViews renders, and each failure in the upload,
 * execute and verify chain resets it to CAPTURE_VIDEO.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.ExecuteVerificationRequest;
import com.fenvora.finnsys.model.request.VideoExecuteRequest;
import com.fenvora.finnsys.model.response.ExecuteVerificationResponse;
import com.fenvora.finnsys.model.response.GenerateTransactionIdResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.fenvora.finnsys.model.response.VideoExecuteResponse;
import com.iceteck.silicompressorr.SiliCompressor;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoKycFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {
    private CardView cvUpload;
    private RelativeLayout rlUploading;
    private RelativeLayout rlProceed;
    private ProgressBar progressBar;
    private TextView tvProceed;
    private LinearLayout llUpload;
    private LinearLayout llThanks;
    /**
     * Read by setViews to choose which panel to show. Starts at CAPTURE_VIDEO.
     */
    private DocumentState documentState = DocumentState.CAPTURE_VIDEO;
    /**
     * Set by generateTransactionId's success callback. showRandomNumberDialog and execute both
     * read element 0 of its object list, so both rely on that call having returned at least one
     * object.
     */
    private GenerateTransactionIdResponse generateTransactionIdResponse;

    /**
     * States of the flow in order. UPLOADING is set before the upload and stays set through
     * execute and verify. EXECUTED is set only after verification returns a non-empty object.
     */
    public enum DocumentState {
        CAPTURE_VIDEO,
        UPLOADING,
        EXECUTED // VERIFICATION Response received
    }

    public VideoKycFragment() {
    }

    public static VideoKycFragment newInstance() {
        VideoKycFragment fragment = new VideoKycFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Picks the layout by Config flags. Both layouts must contain every id that init looks up,
        // or the casts and listener calls there hit null views.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            return inflater.inflate(R.layout.fragment_video_kyc, container, false);
        else
            return inflater.inflate(R.layout.custom_fragment_video_kyc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads views through getView(), so it must run here, after onCreateView has returned
        // the view.
        init();
    }

    /**
     * Binds the views, wires the proceed and background click handlers, then renders the current
     * state.
     */
    private void init() {
        cvUpload = (CardView) getView().findViewById(R.id.cvUpload);
        llUpload = (LinearLayout) getView().findViewById(R.id.llUpload);
        rlUploading = (RelativeLayout) getView().findViewById(R.id.rlUploading);
        rlProceed = (RelativeLayout) getView().findViewById(R.id.rlProceed);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        tvProceed = (TextView) getView().findViewById(R.id.tvProceed);
        llThanks = (LinearLayout) getView().findViewById(R.id.llThanks);
        // One button serves two steps, told apart by its label. "START" (set by
        // setViewsToDefaultState) begins capture. Any other label, here "INVEST NOW" set for
        // EXECUTED, moves on to client creation.
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tvProceed.getText().toString().equalsIgnoreCase("START")) {
                    generateTransactionId();
                } else {
                    // Falls back to investorId when currentInvestorId is empty, so the next screen
                    // has a current investor id even when none was stored before.
                    if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"))) {
                        SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", SessionUtil.getValueForKey(getActivity(), "investorId"));
                    }

                    fetchPlatformInvestorInfo();
                }
            }
        });

        // Consumes clicks so they don't reach the views underneath
        getView().findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        setViews();
    }

    /**
     * Calls the generic service with svc "gettxngw". On code 1 it stores the gateway settings from
     * the first result in the session, then opens CreateClientActivity with isKycFlow true and
     * finishes this activity. With no connection it returns without a toast, unlike the other
     * calls here.
     */
    private void fetchPlatformInvestorInfo() {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            return;
        }

        Map<String, Object> paramsMap = new HashMap<>();

        // Stored login values, when present, are sent as "log" and "pwd"; a missing key is left
        // out of the map.
        if (SessionUtil.hasKey(getActivity(), "username")) {
            paramsMap.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            paramsMap.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        paramsMap.put("svc", "gettxngw");

        Utility.showProgressDialog(getActivity());

        RestClient.callService(getActivity(), paramsMap, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        // Only code 1 counts as success; any other code shows the generic error. A
                        // missing or empty "results" array or a missing "GWNAME" makes the
                        // org.json getters throw JSONException, which is caught below and shows
                        // the same toast.
                        if (jsonObject.getInt("code") == 1) {
                            JSONArray jsonArray = jsonObject.getJSONArray("results");
                            JSONObject resultObject = jsonArray.getJSONObject(0);

                            String gateway = resultObject.getString("GWNAME");
                            // The gateway name is compared case-insensitively. A match stores one
                            // set of four prefixed keys; any other name, empty included, stores
                            // the other set. optString returns an empty string for absent fields
                            // instead of throwing.
                            if ("NSE".equalsIgnoreCase(gateway)) {
                                SessionUtil.saveValueForKey(getActivity(), "NSE_BROK_CODE", resultObject.optString("NSE_BROK_CODE"));
                                SessionUtil.saveValueForKey(getActivity(), "NSE_APPL_ID", resultObject.optString("NSE_APPL_ID"));
                                SessionUtil.saveValueForKey(getActivity(), "NSE_PWD", resultObject.optString("NSE_PWD"));
                                SessionUtil.saveValueForKey(getActivity(), "NSE_EUIN", resultObject.optString("NSE_EUIN"));
                            } else {
                                SessionUtil.saveValueForKey(getActivity(), "BSE_USER_ID", resultObject.optString("BSE_USER_ID"));
                                SessionUtil.saveValueForKey(getActivity(), "BSE_MEMBER_ID", resultObject.optString("BSE_MEMBER_ID"));
                                SessionUtil.saveValueForKey(getActivity(), "BSE_PWD", resultObject.optString("BSE_PWD"));
                                SessionUtil.saveValueForKey(getActivity(), "BSE_EUIN", resultObject.optString("BSE_EUIN"));
                            }
                            // GWNAME is saved in both branches so later screens can tell which key
                            // set applies.
                            SessionUtil.saveValueForKey(getActivity(), "GWNAME", gateway);
                            Intent intent = new Intent(getActivity(), CreateClientActivity.class);
                            intent.putExtra("isKycFlow", true);
                            startActivity(intent);
                            // Finishing the host activity means back from client creation does not
                            // return to this KYC step.
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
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
     * Resets every view to its default, then shows only what documentState needs. It returns early
     * when init has not run yet, detected by cvUpload still being null.
     */
    public void setViews() {
        if (cvUpload == null) {
            // Views not initialised yet
            return;
        }
        setViewsToDefaultState();

        // Example: once verification succeeds, EXECUTED shows the card with the thanks panel and
        // relabels the button "INVEST NOW". The click handler then treats that label as the
        // go-to-client-creation step.
        switch (documentState) {
            case UPLOADING:
                rlUploading.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.GONE);
                break;
            case CAPTURE_VIDEO:
                cvUpload.setVisibility(View.VISIBLE);
                llUpload.setVisibility(View.VISIBLE);
                break;
            case EXECUTED:
                cvUpload.setVisibility(View.VISIBLE);
                llThanks.setVisibility(View.VISIBLE);
                tvProceed.setText("INVEST NOW");
                // Rendering EXECUTED also records kyc_stat as SUBMITTED in the session, so each
                // setViews call in this state writes it again.
                SessionUtil.saveValueForKey(getActivity(), "kyc_stat", "SUBMITTED");
                break;
        }
    }

    /**
     * Net defaults: all panels hidden, the proceed button visible and labelled "START". The
     * UPLOADING case hides the button again afterwards.
     */
    private void setViewsToDefaultState() {
        cvUpload.setVisibility(View.GONE);
        llUpload.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.VISIBLE);
        llThanks.setVisibility(View.GONE);
        tvProceed.setText("START");
    }

    /**
     * Clears the views to their defaults and, once the flow has reached EXECUTED, finishes the
     * host activity. Returns false in every case.
     */
    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        if (documentState == DocumentState.EXECUTED) {
            getActivity().finish();
        }
        return false;
    }

    /**
     * Only the first result is checked, matching the single permission asked per request. Granted
     * storage launches the camera directly. Granted camera first checks storage through
     * getWritePermission, which may ask for it and come back here. Denials do nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case AppConstants.Request_Write_External_Storage:
                    startCameraActivity();
                    break;
                case AppConstants.Request_Camera:
                    if (getWritePermission()) {
                        startCameraActivity();
                    }
                    break;

            }
        }

    }

    /**
     * Returns true when storage write is already granted. Otherwise it starts a permission request
     * and returns false, and the flow resumes in onRequestPermissionsResult.
     */
    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConstants.Request_Write_External_Storage);
        }
        return false;
    }

    public void startCameraActivity() {
        // The extra is passed with value 1 for the capture app to read. The request code 100 used
        // below is the one onActivityResult matches.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);

        // Starts capture only when some activity can handle the intent; otherwise nothing happens
        // and no message is shown.
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 100 with non-null data proceeds; a cancelled capture
        // leaves the state and views unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100 && data != null) {
                Uri uriToFile = ((Uri) data.getData());
                // Compressed output goes to a "videos" folder in the app cache. mkdirs returns
                // false when the folder already exists, hence the isDirectory check.
                File file = new File(getActivity().getCacheDir(), "videos");
                // The task gets the source path resolved from the capture URI and the output
                // folder, in that order, as paths[0] and paths[1].
                if (file.mkdirs() || file.isDirectory()) {
                    //Execute compress of video file
                    new VideoCompressAsyncTask(getActivity()).execute(getRealPathFromURIPath(uriToFile, getActivity()), file.getPath());
                }
            }
        }
    }

    /**
     * Sends the video part with a "ttl" form field of "3 years", using the stored authorization
     * token. A body goes straight on to execute with the stored file's direct URL. A null body,
     * response error or failure puts the state back to CAPTURE_VIDEO.
     */
    private void uploadDocument(MultipartBody.Part part) {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }

        MultipartBody.Part expiryDate = MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"), "3 years"));

        RestClient.uploadDocument(SessionUtil.getValueForKey(getActivity(), "authorization_token"), part, expiryDate, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<UploadDocumentResponse>() {
            @Override
            public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                // Callbacks can arrive after the fragment is detached; getActivity() is then null,
                // and each callback stops before touching views or resources.
                if (getActivity() == null) return;
                if (response.body() != null) {
                    UploadDocumentResponse uploadDocumentResponse = response.body();
                    // The direct URL of the uploaded file is what the execute request later sends
                    // as the video.
                    execute(uploadDocumentResponse.getFile().getDirectURL());
                } else {
                    documentState = DocumentState.CAPTURE_VIDEO;
                    setViews();
                }
            }

            @Override
            public void onResponseError() {
                if (getActivity() == null) return;
                documentState = DocumentState.CAPTURE_VIDEO;
                setViews();
            }

            @Override
            public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                documentState = DocumentState.CAPTURE_VIDEO;
                setViews();
            }
        }));
    }

    /**
     * Resolves the capture URI to a file path. With no cursor it falls back to the URI's own path;
     * otherwise it reads the MediaStore DATA column of the first row. The finally block closes the
     * cursor on every return.
     */
    private String getRealPathFromURIPath(Uri contentURI, Activity activity) {
        Cursor cursor = activity.getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                return cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Marks the state UPLOADING and shows the uploading panel, then wraps the file as a multipart
     * part named "file" carrying the file's own name. Any exception while building the part resets
     * the state to CAPTURE_VIDEO.
     */
    private void createUploadRequest(String videoPath) {
        try {
            documentState = DocumentState.UPLOADING;
            setViews();
            File file = new File(videoPath);
            // create RequestBody instance from file
            RequestBody requestFile = RequestBody.create(MediaType.parse("video/*"), file);
            // MultipartBody.Part is used to send also the actual file name
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(body);
        } catch (Exception e) {
            documentState = DocumentState.CAPTURE_VIDEO;
            setViews();
            e.printStackTrace();
        }
    }

    /**
     * Builds a start request (service and type "video", task "start") with merchant id, ARN and
     * investor id, and posts it. A body with at least one object is stored and the random-number
     * dialog opens. An empty or null object list shows nothing once the progress dialog closes.
     */
    private void generateTransactionId() {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }

        DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
        documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
        DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
        inputData.setService("video");
        inputData.setType("video");
        inputData.setTask("start");
        inputData.setData(inputData.getData());
        documentExecuteRequest.setArn(Config.getArn(getActivity()));
        documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

        Utility.showProgressDialog(getActivity());

        RestClient.generateTransactionId(SessionUtil.getValueForKey(getActivity(), "authorization_token"), documentExecuteRequest, new Callback<GenerateTransactionIdResponse>() {
            @Override
            public void onResponse(Call<GenerateTransactionIdResponse> call, Response<GenerateTransactionIdResponse> response) {
                Utility.dismissProgressDialog();
                // The progress dialog is dismissed before this check, so it closes even when the
                // fragment has detached.
                if (getActivity() != null) {
                    if (response.body() != null) {
                        generateTransactionIdResponse = response.body();
                        if (generateTransactionIdResponse.getObject() != null && generateTransactionIdResponse.getObject().size() > 0) {
                            showRandomNumberDialog();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<GenerateTransactionIdResponse> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows the first object's random number in a custom dialog, and its record button leads to
     * the camera. The caller has already checked that the object list is non-empty.
     */
    private void showRandomNumberDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_video_kyc_random_number, null);

        TextView tvCode = (TextView) view.findViewById(R.id.tvCode);
        tvCode.setText(generateTransactionIdResponse.getObject().get(0).getRandNumber());

        view.findViewById(R.id.tvRecordNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // With the camera permission missing, short-circuit evaluation skips
                // getWritePermission and only the camera is requested; storage is checked after
                // that grant in onRequestPermissionsResult.
                if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA) && getWritePermission())
                    startCameraActivity();
                else
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, AppConstants.Request_Camera);
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }


    /**
     * Compresses the video off the main thread with SiliCompressor, from paths[0] into the folder
     * in paths[1]. A progress dialog spans the work. A null result shows a retry toast and leaves
     * the state unchanged; otherwise the compressed path goes to createUploadRequest on the main
     * thread.
     */
    class VideoCompressAsyncTask extends AsyncTask<String, String, String> {

        Context mContext;

        public VideoCompressAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.showProgressDialog(mContext);
        }

        @Override
        protected String doInBackground(String... paths) {
            String filePath = null;
            try {

                // Only URISyntaxException is caught here; it leaves filePath null, which
                // onPostExecute treats as failure.
                filePath = SiliCompressor.with(mContext).compressVideo(paths[0], paths[1]);

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return filePath;

        }


        @Override
        protected void onPostExecute(String compressedFilePath) {
            super.onPostExecute(compressedFilePath);
            Utility.dismissProgressDialog();
            if (compressedFilePath == null) {
                Toast.makeText(mContext, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                return;
            }
            createUploadRequest(compressedFilePath);
        }
    }

    /**
     * Sends the uploaded video URL with task "verify". It pairs the URL with the transaction id
     * from the start call and, as the match image, the URL held statically by VideoKYCActivity. A
     * non-null object continues to executeVerification; anything else resets to CAPTURE_VIDEO with
     * an error toast.
     */
    private void execute(String video) {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }

        VideoExecuteRequest videoExecuteRequest = new VideoExecuteRequest();
        videoExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
        VideoExecuteRequest.InputData inputData = videoExecuteRequest.getInputData();
        VideoExecuteRequest.Data data = inputData.getData();
        inputData.setService("video");
        inputData.setType("video");
        inputData.setTask("verify");
        data.setVideo(video);
        // This must be the same transaction whose random number the user was shown, so it reads
        // element 0 of the stored start response.
        data.setTransactionId(generateTransactionIdResponse.getObject().get(0).getTransactionId());
        data.setMatchImage(VideoKYCActivity.panCardImageURL);
        data.setType("video");
        inputData.setData(data);
        videoExecuteRequest.setArn(Config.getArn(getActivity()));
        videoExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

        Utility.showProgressDialog(getActivity());

        RestClient.executeVideo(SessionUtil.getValueForKey(getActivity(), "authorization_token"), videoExecuteRequest, new Callback<VideoExecuteResponse>() {
            @Override
            public void onResponse(Call<VideoExecuteResponse> call, Response<VideoExecuteResponse> response) {
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    if (response.body() != null) {
                        VideoExecuteResponse videoExecuteResponse = response.body();
                        if (videoExecuteResponse.getObject() != null) {
                            executeVerification();
                        } else {
                            documentState = DocumentState.CAPTURE_VIDEO;
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            setViews();
                        }
                    } else {
                        documentState = DocumentState.CAPTURE_VIDEO;
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        setViews();
                    }
                }
            }

            @Override
            public void onFailure(Call<VideoExecuteResponse> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    documentState = DocumentState.CAPTURE_VIDEO;
                    setViews();
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Asks the verificationEngine service for the outcome, identified by merchant id, ARN and
     * investor id. A non-empty object string counts as success: it fires updateInvestor and moves
     * to EXECUTED. An empty object, null body or failure goes back to CAPTURE_VIDEO.
     */
    private void executeVerification() {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }

        ExecuteVerificationRequest executeVerificationRequest = new ExecuteVerificationRequest();
        executeVerificationRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

        ExecuteVerificationRequest.InputData inputData = executeVerificationRequest.getInputData();
        inputData.setService("verificationEngine");
        inputData.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

        executeVerificationRequest.setArn(Config.getArn(getActivity()));
        executeVerificationRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

        Utility.showProgressDialog(getActivity());

        RestClient.executeVerificationRequest(SessionUtil.getValueForKey(getActivity(), "authorization_token"), executeVerificationRequest, new Callback<ExecuteVerificationResponse>() {
            @Override
            public void onResponse(Call<ExecuteVerificationResponse> call, Response<ExecuteVerificationResponse> response) {
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    if (response.body() != null) {
                        ExecuteVerificationResponse executeVerificationResponse = response.body();
                        if (!TextUtils.isEmpty(executeVerificationResponse.getObject())) {
                            // invoke update investor service to intimate server about successful completion of KYC
                            updateInvestor();
                            documentState = DocumentState.EXECUTED;
                            setViews();
                        } else {
                            documentState = DocumentState.CAPTURE_VIDEO;
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            setViews();
                        }
                    } else {
                        documentState = DocumentState.CAPTURE_VIDEO;
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        setViews();
                    }
                }
            }

            @Override
            public void onFailure(Call<ExecuteVerificationResponse> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    documentState = DocumentState.CAPTURE_VIDEO;
                    setViews();
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Update-investor service call that notifies the server about successful completion of KYC from the app
    private void updateInvestor() {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends the login values as in fetchPlatformInvestorInfo, svc "updateinvestor" and
        // forceupdate 1. The KYC details are added only when the host is VideoKYCActivity.
        Map<String, Object> paramsMap = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            paramsMap.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            paramsMap.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        paramsMap.put("svc", "updateinvestor");
        if (getActivity() instanceof VideoKYCActivity) {
            paramsMap.put("invname", ((VideoKYCActivity) getActivity()).kycData.invName);
            paramsMap.put("gender", ((VideoKYCActivity) getActivity()).kycData.invGender);
            // Date of birth is sent only when non-empty. If it parses in
            // VideoKYCActivity.dateFormat, it is rewritten as two-digit day, three-letter month
            // and four-digit year joined by hyphens; otherwise the raw string is sent unchanged.
            if (!TextUtils.isEmpty(((VideoKYCActivity) getActivity()).kycData.invDob)) {
                paramsMap.put("invdob", DateUtils.isValidDate(((VideoKYCActivity) getActivity()).kycData.invDob, VideoKYCActivity.dateFormat) ? DateUtils.changeDateFormat(((VideoKYCActivity) getActivity()).kycData.invDob, VideoKYCActivity.dateFormat, "dd-MMM-yyyy") : ((VideoKYCActivity) getActivity()).kycData.invDob);
            }
            paramsMap.put("invpan", ((VideoKYCActivity) getActivity()).kycData.invPan);
            paramsMap.put("add1", ((VideoKYCActivity) getActivity()).kycData.invAddress);
            paramsMap.put("city", ((VideoKYCActivity) getActivity()).kycData.invCity);
            paramsMap.put("state", ((VideoKYCActivity) getActivity()).kycData.invState);
            paramsMap.put("pincode", ((VideoKYCActivity) getActivity()).kycData.invPincode);
            paramsMap.put("birth_place", ((VideoKYCActivity) getActivity()).kycData.invBirthPlace);
            paramsMap.put("income", ((VideoKYCActivity) getActivity()).kycData.invIncome);
        }
        paramsMap.put("forceupdate", 1);

        // All three callbacks are empty, so the outcome is neither shown nor reflected in
        // documentState.
        RestClient.callService(getActivity(), paramsMap, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }

            @Override
            public void onResponseError() {

            }
        }));
    }

    /**
     * Sets the host's step indicator to step four and shows it. getActivity() is cast to
     * VideoKYCActivity, so this fragment must be hosted there.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((VideoKYCActivity) getActivity()).showHideState(true);

    }

    /**
     * Repeats the indicator update from onFragmentVisible, so the step is set again each time the
     * fragment resumes, including after the camera or permission screens.
     */
    @Override
    public void onResume() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((VideoKYCActivity) getActivity()).showHideState(true);
        super.onResume();
    }
}
