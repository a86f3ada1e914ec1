/*
 * Sits between Retrofit and a GenericResponseInterface listener and screens each non-null reply
 * body for a server-level responsecode before the listener sees it. A String body is parsed into a
 * JSONObject directly, and any other body is first serialized with Gson. A code of -1 calls
 * Utility.logout and no listener method at all. Codes -2 and -3 show a Toast and call
 * onResponseError. Every other code, a missing code, or a body that is not a JSON object reaches
 * onResponse unchanged. A null body and transport failures both end in the listener's onFailure.
 */
package com.fenvora.finnsys.api;

import android.content.Context;
import android.widget.Toast;

import com.fenvora.finnsys.common.Utility;
import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GenericCallBackWrapper<T> implements Callback<T> {

    private GenericResponseInterface<T> genericResponseInterface;
    private Context context;

    public GenericCallBackWrapper(Context context, GenericResponseInterface<T> genericResponseInterface) {
        this.context = context;
        this.genericResponseInterface = genericResponseInterface;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if(response.body()!=null) {
            // parsed records whether JSON conversion finished, so the catch block can tell a
            // non-JSON body apart from an exception raised afterwards.
            boolean parsed = false;
            try {
                Gson gson = new Gson();
                JSONObject responseJsonObject;
                // A body that serializes to an array, such as the List from verifyCaptcha, makes
                // the JSONObject constructor throw. That leaves parsed false, so the body is
                // passed through as non-JSON.
                if (response.body() instanceof String)
                    responseJsonObject = new JSONObject(response.body().toString());
                else
                    responseJsonObject = new JSONObject(gson.toJson(response.body()));
                parsed = true;

                if(responseJsonObject.has("responsecode")) {
                    String responseCode = responseJsonObject.getString("responsecode");
                    if (responseCode.equals("-1")) {
                        Utility.logout(context);
                    } else if (responseCode.equals("-2") || responseCode.equals("-3")) {
                        Toast.makeText(context, "Something went wrong. Please try again later. Issue reported " + responseCode, Toast.LENGTH_LONG).show();
                        genericResponseInterface.onResponseError();
                    } else {
                        genericResponseInterface.onResponse(call, response);
                    }
                }else{
                    genericResponseInterface.onResponse(call, response);
                }
            } catch (Exception e) {
                // After a successful parse, a RuntimeException comes from the code checks or from
                // the listener itself. Rethrowing it keeps onResponse from being called a second
                // time for the same response.
                if (parsed && e instanceof RuntimeException) throw (RuntimeException) e;
                // Body is not JSON; hand it over unchanged
                genericResponseInterface.onResponse(call, response);
            }
        }else{
            // Retrofit leaves body null for non-2xx replies, so the HTTP status becomes the
            // Throwable's message; a 500 reply, for example, reaches onFailure with the message
            // 500.
            genericResponseInterface.onFailure(call, new Throwable(response.code()+""));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        genericResponseInterface.onFailure(call, t);
    }
}
