/*
 * Declares the HTTP endpoints as a Retrofit service interface, and RestClient turns each one into
 * a request by pairing it with a base URL and a client. Methods with String return types hand back
 * the raw reply body, which GenericCallBackWrapper can check for a responsecode field. Methods
 * with model return types have their JSON reply parsed into that class. A method returning Call
 * sends nothing until it is enqueued or executed, and one returning Observable sends nothing until
 * it is subscribed. Relative paths are joined to the base URL, paths starting with a slash replace
 * the base URL's path, and @Url replaces the base URL entirely.
 */
package com.fenvora.finnsys.api;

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
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface FinnsysApi {
    /**
     * Each map entry becomes one form field, written with toString. Retrofit rejects a null map,
     * key or value with an IllegalArgumentException, so callers must drop absent fields before
     * calling.
     */
    @FormUrlEncoded
    @POST("master.login.asp")
    Call<String> callLogin(@FieldMap Map<String, Object> params);

    /**
     * Uses the same form encoding and null rules as callLogin, and only the script path differs.
     * Everything specific to the request therefore travels in the map.
     */
    @FormUrlEncoded
    @POST("master.service.asp")
    public Call<String> callService(@FieldMap Map<String, Object> params);

    /**
     * Shares its path with callWrapper, and the two differ only in the query key sent: mob here,
     * arn there.
     */
    @GET("getArnInfo.php")
    Call<String> getAdvisorInfo(@Query("mob") String mobile);

    /**
     * A null arn is left out of the URL by Retrofit rather than sent as an empty value.
     */
    @GET("getArnInfo.php")
    Call<String> callWrapper(@Query("arn") String arn);

    /**
     * The Observable is cold: the GET is issued on subscription, and issued again for each further
     * subscriber.
     */
    @GET("mftools/json/api.master.php")
    Observable<String> getMasters(@Query("master_typ") Integer masterType);

    /**
     * serviceName fills the path segment and is URL-encoded by Retrofit, so a slash inside it is
     * encoded rather than creating a deeper path. The params map is added as query parameters, and
     * null keys or values are rejected.
     */
    @GET("mftools/json/{serviceName}")
    Call<String> callFinnsysParent(@Path("serviceName") String serviceName,
                                   @QueryMap Map<String, Object> params);

    /**
     * Uses the same path encoding as callFinnsysParent, but under websvc and with no query
     * parameters.
     */
    @GET("mftools/websvc/{serviceName}")
    Observable<String> getBseMaster(@Path("serviceName") String serviceName);

    /**
     * Every callApi method shares one path. They differ in the request model, which the client's
     * converter writes as the body, and in the query map sent with it.
     */
    @POST("callApi")
    Call<String> callCreateCustomer(@Body CreateCustomerRequest request, @QueryMap Map<String, Object> params);

    @POST("callApi")
    Call<String> callIinDetails(@Body IinDetailsRequest request, @QueryMap Map<String, Object> params);

    /**
     * Returns an Observable rather than a Call, so unlike most of its callApi neighbours the
     * request waits for a subscriber.
     */
    @POST("callApi")
    Observable<String> fetchAddlBankMandate(@Body AdditionalBankMandateRequest request, @QueryMap Map<String, Object> params);

    @POST("callApi")
    Call<String> callPurchaseTransaction(@Body PurchaseTransactionRequest request, @QueryMap Map<String, Object> params);

    @POST("callApi")
    Call<String> callRedemptionTransaction(@Body RedemptionTransactionRequest request, @QueryMap Map<String, Object> params);

    @POST("callApi")
    Call<String> callSwitchTransaction(@Body SwitchTransactionRequest request, @QueryMap Map<String, Object> params);

    @POST("callApi")
    Call<String> createMandate(@Body AchMandateRegistrationsRequest request, @QueryMap Map<String, Object> params);

    /**
     * Takes the same request model and path as fetchAddlBankMandate, so only the body and query
     * contents tell the two apart at the server.
     */
    @POST("callApi")
    Observable<String> fetchAchMandateReport(@Body AdditionalBankMandateRequest request, @QueryMap Map<String, Object> params);

    /**
     * As a GET, this callApi variant carries everything in the query map, since there is no body.
     */
    @GET("callApi")
    Observable<String> fetchNseMaster(@QueryMap Map<String, Object> params);

    //-- MF-R&D, etc start
    @Headers({"Content-Type: application/soap+xml", "Accept-Charset: utf-8"})
    @POST("MFOrderEntry/MFOrder.svc/Secure")
    Observable<String> callMFOrder(@Body Object request);

    /**
     * Has the same path and headers as callStarMFWebService, so at the HTTP level the two are
     * identical and only the envelope object passed as body separates them.
     */
    @Headers({"Content-Type: application/soap+xml", "Accept-Charset: utf-8"})
    @POST("StarMFWebService/StarMFWebService.svc/Secure")
    Call<String> callMFUploadService(@Body Object request);

    @Headers({"Content-Type: application/soap+xml", "Accept-Charset: utf-8"})
    @POST("StarMFWebService/StarMFWebService.svc/Secure")
    Call<String> callStarMFWebService(@Body Object bcnlsLoginReq);
    //--ends

    @GET("/mypurse/getAvailableBalance")
    Call<String> fetchMyBalance(@QueryMap Map<String, String> params);

    /**
     * Requires a concrete HashMap rather than a Map. The leading slash makes the path replace any
     * path in the base URL.
     */
    @FormUrlEncoded
    @POST("/mypurse/redeem")
    Call<String> redeemBalance(@FieldMap HashMap<String, String> params);

    //--KYC start
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("channels/login")
    Call<ChannelLoginResponse> channelLogin(@Body ChannelLoginRequest request);

    /**
     * Sends a POST with no request body, and the reply is parsed into CaptchaResponse.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("organs/captchax/captchas")
    Call<CaptchaResponse> createCaptcha();

    /**
     * Uses the same path as createCaptcha but with GET. The reply is read as a JSON array, hence
     * the List type.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @GET("organs/captchax/captchas")
    Call<List<CaptchaResponse>> verifyCaptcha(@Query("text") String text, @Query("id") String captchaId);

    /**
     * The Authorization value is sent exactly as passed, so any scheme prefix must already be part
     * of auth.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("onboardings/login")
    Call<OnboardingLoginResponse> onboardingLogin(@Header("Authorization") String auth, @Body OnboardingLoginRequest onboardingLoginRequest);

    @Headers("Accept: application/json")
    @Multipart
    @POST("/api/files/upload")
    Call<UploadDocumentResponse> uploadDocument(@Header("Authorization") String auth, @Part MultipartBody.Part data, @Part MultipartBody.Part fileBody);

    /**
     * All methods on onboardings/execute hit one endpoint, and what the server does is carried in
     * the request body. Each variant only fixes the class the reply is parsed into, so fields Gson
     * cannot match stay at their defaults.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("onboardings/execute")
    Call<ExecutePOIResponse> executePOI(@Header("Authorization") String auth, @Body DocumentExecuteRequest documentExecuteRequest);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("onboardings/execute")
    Call<AadhaarExecuteResponse> executeAadhaar(@Header("Authorization") String auth, @Body DocumentExecuteRequest documentExecuteRequest);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("onboardings/execute")
    Call<DLExecuteResponse> executeDL(@Header("Authorization") String auth, @Body DocumentExecuteRequest documentExecuteRequest);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("onboardings/execute")
    Call<PassportExecuteResponse> executePassport(@Header("Authorization") String auth, @Body DocumentExecuteRequest documentExecuteRequest);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("onboardings/execute")
    Call<GenerateTransactionIdResponse> generateTransactionId(@Header("Authorization") String auth, @Body DocumentExecuteRequest documentExecuteRequest);

    /**
     * Same endpoint as the document variants, but the body is a VideoExecuteRequest, so the
     * request has a different shape.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("onboardings/execute")
    Call<VideoExecuteResponse> executeVideo(@Header("Authorization") String auth, @Body VideoExecuteRequest videoExecuteRequest);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("onboardings/execute")
    Call<ExecuteVerificationResponse> executeVerificationRequest(@Header("Authorization") String auth, @Body ExecuteVerificationRequest executeVerificationRequest);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("onboardings/updateForm")
    Call<UpdateFormResponse> updateForm(@Header("Authorization") String auth, @Body UpdateFormRequest updateFormRequest);

    /**
     * Any of arn, investorId or pan may be null; Retrofit then omits that key from the URL instead
     * of sending it empty.
     */
    @GET("status")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<CheckKycResponse> checkKYCStatus(@Query("arn") String arn, @Query("investorId") String investorId, @Query("pan") String pan);

    /**
     * Returns the raw String body, unlike the model-typed methods around it, so callers parse the
     * reply themselves.
     */
    @GET("app.versions.php")
    Call<String> checkVersion(@QueryMap Map<String, Object> params);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST
    Call<AccountCreateResponse> createTxnAccount(@Url String url, @Body AccountRequest accountRequest);
    //--KYC ends

}
