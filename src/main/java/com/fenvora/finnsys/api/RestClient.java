/*
 * Entry point the app uses for network work: each static method picks a base URL and timeout and
 * gets a FinnsysApi implementation from RetrofitUtil. It then either enqueues the Call with the
 * caller's Callback or returns the Observable unsubscribed. Methods whose endpoints return raw
 * Strings use RetrofitUtil.getClient, and those returning model classes use getGsonClient,
 * matching the return types declared in FinnsysApi. Only callService, callLogin and checkVersion
 * pass a Context on, and callService and callLogin also take their base URL from it through
 * URLConstants.getBaseUrl. The enqueue methods return at once, and results arrive later through
 * the Callback.
 */
package com.fenvora.finnsys.api;

import android.content.Context;

import com.fenvora.finnsys.common.RetrofitUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.model.nse.AchMandateRegistrationsRequest;
import com.fenvora.finnsys.model.nse.AdditionalBankMandateRequest;
import com.fenvora.finnsys.model.nse.CreateCustomerRequest;
import com.fenvora.finnsys.model.nse.IinDetailsRequest;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest;
import com.fenvora.finnsys.model.nse.RedemptionTransactionRequest;
import com.fenvora.finnsys.model.nse.SwitchTransactionRequest;
import com.fenvora.finnsys.model.request.AccountRequest;
import com.fenvora.finnsys.model.request.ChannelLoginRequest;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.ExecuteVerificationRequest;
import com.fenvora.finnsys.model.request.OnboardingLoginRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.request.VideoExecuteRequest;
import com.fenvora.finnsys.model.response.AadhaarExecuteResponse;
import com.fenvora.finnsys.model.response.AccountCreateResponse;
import com.fenvora.finnsys.model.response.CaptchaResponse;
import com.fenvora.finnsys.model.response.ChannelLoginResponse;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.fenvora.finnsys.model.response.DLExecuteResponse;
import com.fenvora.finnsys.model.response.ExecutePOIResponse;
import com.fenvora.finnsys.model.response.ExecuteVerificationResponse;
import com.fenvora.finnsys.model.response.GenerateTransactionIdResponse;
import com.fenvora.finnsys.model.response.OnboardingLoginResponse;
import com.fenvora.finnsys.model.response.PassportExecuteResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.fenvora.finnsys.model.response.VideoExecuteResponse;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;

public class RestClient {
    /**
     * Passed as the timeout argument to every client built here. Only the four-argument
     * callService lets a caller choose another value.
     */
    private static final int DEFAULT_TIMEOUT = 60;

    /**
     * Delegates with DEFAULT_TIMEOUT, so both overloads share one request path.
     */
    public static void callService(Context context, Map<String, Object> params, Callback<String> callback) {
        callService(context, DEFAULT_TIMEOUT, params, callback);
    }

    /**
     * timeout is handed unchanged to RetrofitUtil.getClient, so its unit and range are whatever
     * that method applies. The base URL is read from the Context on every call rather than stored,
     * so each request uses the URL current at that moment.
     */
    public static void callService(Context context, int timeout, Map<String, Object> params, Callback<String> callback) {
        Call<String> call =
                RetrofitUtil.getClient(URLConstants.getBaseUrl(context), timeout, context)
                        .callService(params);
        // enqueue sends the request off the calling thread and reports to callback. A Call can be
        // enqueued only once, so every invocation builds a fresh one.
        call.enqueue(callback);
    }

    /**
     * Uses the same Context-derived base URL as callService, but posts to the login script and has
     * no timeout overload.
     */
    public static void callLogin(Context context, Map<String, Object> params, Callback<String> callback) {
        Call<String> call =
                RetrofitUtil.getClient(URLConstants.getBaseUrl(context), DEFAULT_TIMEOUT, context)
                        .callLogin(params);
        call.enqueue(callback);
    }

    /**
     * Uses a fixed base URL and no Context, unlike callService. Because that base ends in a slash,
     * the relative path getArnInfo.php is appended after its wrapper segment rather than replacing
     * it.
     */
    public static void callWrapper(String arn, Callback<String> callback) {
        Call<String> call = RetrofitUtil.getClient("https://advisorhub.example/wrapper/", DEFAULT_TIMEOUT)
                .callWrapper(arn);
        call.enqueue(callback);
    }

    /**
     * Same base and path as callWrapper, and only the query key sent differs.
     */
    public static void getAdvisorInfo(String mobile, Callback<String> callback) {
        Call<String> call = RetrofitUtil.getClient("https://advisorhub.example/wrapper/", DEFAULT_TIMEOUT)
                .getAdvisorInfo(mobile);
        call.enqueue(callback);
    }

    /**
     * serviceName selects the file under mftools/json, and params become query parameters, so none
     * of its keys or values may be null.
     */
    public static void callFinnsysParent(String serviceName, Map<String, Object> params, Callback<String> callback) {
        Call<String> call = RetrofitUtil.getClient("https://www.advisorhub.example/", DEFAULT_TIMEOUT)
                .callFinnsysParent(serviceName, params);
        call.enqueue(callback);
    }

    /**
     * Nothing is sent here. The returned Observable issues the request when subscribed, so the
     * caller owns threading and disposal. A null master_typ is simply left out of the query.
     */
    public static Observable<String> getMasters(Integer master_typ) {
        return RetrofitUtil.getClient("https://www.advisorhub.example/", DEFAULT_TIMEOUT)
                .getMasters(master_typ);
    }

    /**
     * Same host as getMasters, with serviceName becoming the last path segment under
     * mftools/websvc.
     */
    public static Observable<String> getBseMaster(String serviceName) {
        return RetrofitUtil.getClient("https://www.advisorhub.example/", DEFAULT_TIMEOUT)
                .getBseMaster(serviceName);
    }

    /**
     * The customer, IIN, transaction and mandate calls all use one base URL. Each posts its
     * request model to callApi there, with params as the query string.
     */
    public static void callCreateCustomer(CreateCustomerRequest request, Map<String, Object> params, Callback<String> callback){
        Call<String> call = RetrofitUtil.getClient("https://api.fundplatform.example:81/nse/v1/", DEFAULT_TIMEOUT)
                .callCreateCustomer(request, params);
        call.enqueue(callback);
    }

    public static void callIinDetails(IinDetailsRequest request, Map<String, Object> params, Callback<String> callback){
        Call<String> call = RetrofitUtil.getClient("https://api.fundplatform.example:81/nse/v1/", DEFAULT_TIMEOUT)
                .callIinDetails(request, params);
        call.enqueue(callback);
    }

    /**
     * Returns the Observable without subscribing, unlike the Callback-based calls around it.
     */
    public static Observable<String> fetchAddlBankMandate(AdditionalBankMandateRequest request, Map<String, Object> params){
        return RetrofitUtil.getClient("https://api.fundplatform.example:81/nse/v1/", DEFAULT_TIMEOUT)
                .fetchAddlBankMandate(request, params);
    }

    /**
     * Purchase, redemption and switch differ only in the request model passed through. Each
     * enqueues once and returns before any reply arrives.
     */
    public static void callPurchaseTransaction(PurchaseTransactionRequest request, Map<String, Object> params, Callback<String> callback) {
        Call<String> call = RetrofitUtil.getClient("https://api.fundplatform.example:81/nse/v1/", DEFAULT_TIMEOUT)
                .callPurchaseTransaction(request, params);
        call.enqueue(callback);
    }

    public static void callRedemptionTransaction(RedemptionTransactionRequest request, Map<String, Object> params, Callback<String> callback) {
        Call<String> call = RetrofitUtil.getClient("https://api.fundplatform.example:81/nse/v1/", DEFAULT_TIMEOUT)
                .callRedemptionTransaction(request, params);
        call.enqueue(callback);
    }

    public static void callSwitchTransaction(SwitchTransactionRequest request, Map<String, Object> params, Callback<String> callback) {
        Call<String> call = RetrofitUtil.getClient("https://api.fundplatform.example:81/nse/v1/", DEFAULT_TIMEOUT)
                .callSwitchTransaction(request, params);
        call.enqueue(callback);
    }

    /**
     * Mandate creation is enqueued here. The mandate report below takes the same request type as
     * fetchAddlBankMandate but reaches a different interface method.
     */
    public static void createMandate(AchMandateRegistrationsRequest request, Map<String, Object> params, Callback<String> callback){
        Call<String> call = RetrofitUtil.getClient("https://api.fundplatform.example:81/nse/v1/", DEFAULT_TIMEOUT)
                .createMandate(request, params);
        call.enqueue(callback);
    }

    public static Observable<String> fetchAchMandateReport(AdditionalBankMandateRequest request, Map<String, Object> params){
        return RetrofitUtil.getClient("https://api.fundplatform.example:81/nse/v1/", DEFAULT_TIMEOUT)
                .fetchAchMandateReport(request, params);
    }

    /**
     * On this base the GET variant has no body, so params alone make up the request.
     */
    public static Observable<String> fetchNseMaster(Map<String, Object> params){
        return RetrofitUtil.getClient("https://api.fundplatform.example:81/nse/v1/", DEFAULT_TIMEOUT)
                .fetchNseMaster(params);
    }

    //-- MFOrder, etc starts
    public static Observable<String> callMFOrder(Object bcnlsLoginReq) {
        // These three calls use their own host. The body object goes to the client's converter as
        // is, and the Content-Type declared in FinnsysApi labels it as a SOAP envelope.
        return RetrofitUtil.getClient("https://www.bsestarmf.in/", DEFAULT_TIMEOUT)
                .callMFOrder(bcnlsLoginReq);
    }

    /**
     * callMFUploadService and callStarMFWebService hit the same path with the same headers, so
     * only the envelope content separates them.
     */
    public static void callMFUploadService(Object bcnlsLoginReq, Callback<String> callback) {
        Call<String> call = RetrofitUtil.getClient("https://www.bsestarmf.in/", DEFAULT_TIMEOUT)
                .callMFUploadService(bcnlsLoginReq);
        call.enqueue(callback);
    }

    public static void callStarMFWebService(Object bcnlsLoginReq, Callback<String> callback) {
        Call<String> call = RetrofitUtil.getClient("https://www.bsestarmf.in/", DEFAULT_TIMEOUT)
                .callStarMFWebService(bcnlsLoginReq);
        call.enqueue(callback);
    }
    //--ends

    public static void fetchMyBalance(Map<String, String> params, Callback<String> callback) {
        // The base has no path and the interface path starts with a slash, so the request goes to
        // mypurse directly under the host root.
        Call<String> call = RetrofitUtil.getClient("https://api.fundplatform.example:81", DEFAULT_TIMEOUT)
                .fetchMyBalance(params);
        call.enqueue(callback);
    }

    /**
     * Form fields come from the HashMap, and Retrofit rejects any null key or value before
     * sending.
     */
    public static void redeemBalance(HashMap<String, String> params, Callback<String> callback) {
        Call<String> call = RetrofitUtil.getClient("https://api.fundplatform.example:81", DEFAULT_TIMEOUT)
                .redeemBalance(params);
        call.enqueue(callback);
    }

    //--KYC start
    public static void channelLogin(ChannelLoginRequest request, Callback<ChannelLoginResponse> callback) {
        // The KYC calls use getGsonClient, so each reply is converted into the model named in the
        // Callback type. A reply of another shape fails in conversion and is delivered to
        // onFailure instead of onResponse.
        Call<ChannelLoginResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .channelLogin(request);
        call.enqueue(callback);
    }

    /**
     * Sends a POST with no body. verifyCaptcha shares the path but sends text and captchaId as
     * query values, and a null one is left out of the URL.
     */
    public static void createCaptcha(Callback<CaptchaResponse> callback) {
        Call<CaptchaResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .createCaptcha();
        call.enqueue(callback);
    }

    public static void verifyCaptcha(String text, String captchaId, Callback<List<CaptchaResponse>> callback) {
        Call<List<CaptchaResponse>> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .verifyCaptcha(text, captchaId);
        call.enqueue(callback);
    }

    /**
     * auth goes into the Authorization header unchanged, and every later method that takes auth
     * follows the same convention.
     */
    public static void onboardingLogin(String auth, OnboardingLoginRequest onboardingLoginRequest, Callback<OnboardingLoginResponse> callback) {
        Call<OnboardingLoginResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .onboardingLogin(auth, onboardingLoginRequest);
        call.enqueue(callback);
    }

    /**
     * Uploads go to a host separate from the other KYC calls. The interface path starts with a
     * slash, so it resolves from that host's root.
     */
    public static void uploadDocument(String auth, MultipartBody.Part data, MultipartBody.Part fileBody, Callback<UploadDocumentResponse> callback) {
        Call<UploadDocumentResponse> call = RetrofitUtil.getGsonClient("https://persist.signzy.tech", DEFAULT_TIMEOUT)
                .uploadDocument(auth, data, fileBody);
        call.enqueue(callback);
    }

    /**
     * executePOI, executeAadhaar, executeDL, executePassport and generateTransactionId all send a
     * DocumentExecuteRequest to one endpoint. Choosing the method chooses only the response model,
     * so it must match what the request asks the server to do.
     */
    public static void executePOI(String auth, DocumentExecuteRequest documentExecuteRequest, Callback<ExecutePOIResponse> callback) {
        Call<ExecutePOIResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .executePOI(auth, documentExecuteRequest);
        call.enqueue(callback);
    }

    public static void executeAadhaar(String auth, DocumentExecuteRequest documentExecuteRequest, Callback<AadhaarExecuteResponse> callback) {
        Call<AadhaarExecuteResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .executeAadhaar(auth, documentExecuteRequest);
        call.enqueue(callback);
    }

    public static void executeDL(String auth, DocumentExecuteRequest documentExecuteRequest, Callback<DLExecuteResponse> callback) {
        Call<DLExecuteResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .executeDL(auth, documentExecuteRequest);
        call.enqueue(callback);
    }

    public static void executePassport(String auth, DocumentExecuteRequest documentExecuteRequest, Callback<PassportExecuteResponse> callback) {
        Call<PassportExecuteResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .executePassport(auth, documentExecuteRequest);
        call.enqueue(callback);
    }

    public static void generateTransactionId(String auth, DocumentExecuteRequest documentExecuteRequest, Callback<GenerateTransactionIdResponse> callback) {
        Call<GenerateTransactionIdResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .generateTransactionId(auth, documentExecuteRequest);
        call.enqueue(callback);
    }

    /**
     * Video and verification requests carry their own request models but still go to
     * onboardings/execute on the KYC base.
     */
    public static void executeVideo(String auth, VideoExecuteRequest videoExecuteRequest, Callback<VideoExecuteResponse> callback) {
        Call<VideoExecuteResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .executeVideo(auth, videoExecuteRequest);
        call.enqueue(callback);
    }

    public static void executeVerificationRequest(String auth, ExecuteVerificationRequest executeVerificationRequest, Callback<ExecuteVerificationResponse> callback) {
        Call<ExecuteVerificationResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .executeVerificationRequest(auth, executeVerificationRequest);
        call.enqueue(callback);
    }

    /**
     * updateForm posts to its own path on the KYC base, with the same auth handling as the execute
     * calls.
     */
    public static void updateForm(String auth, UpdateFormRequest updateFormRequest, Callback<UpdateFormResponse> callback) {
        Call<UpdateFormResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .updateForm(auth, updateFormRequest);
        call.enqueue(callback);
    }

    /**
     * A null arn, investorId or pan is omitted from the query rather than sent empty.
     */
    public static void checkKYCStatus(String arn, String investorId, String pan, Callback<CheckKycResponse> callback) {
        Call<CheckKycResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81/kyc/v1/", DEFAULT_TIMEOUT)
                .checkKYCStatus(arn, investorId, pan);
        call.enqueue(callback);
    }

    /**
     * Unlike the KYC calls around it, this one passes the Context to getClient and returns the raw
     * String body for the caller to parse.
     */
    public static void checkVersion(Context context, Map<String, Object> params, Callback<String> callback) {
        Call<String> call = RetrofitUtil.getClient("https://advisorhub.example/wrapper/", DEFAULT_TIMEOUT, context)
                .checkVersion(params);
        call.enqueue(callback);
    }

    /**
     * url may be absolute, replacing the base below, or relative, resolving against it. For
     * example, a value of accounts yields the path /accounts at the host root, since the base has
     * no path of its own.
     */
    public static void createTxnAccount(String url, AccountRequest accountRequest, Callback<AccountCreateResponse> callback) {
        Call<AccountCreateResponse> call = RetrofitUtil.getGsonClient("https://api.fundplatform.example:81", DEFAULT_TIMEOUT)
                .createTxnAccount(url, accountRequest);
        call.enqueue(callback);
    }
    //--KYC ends

}
