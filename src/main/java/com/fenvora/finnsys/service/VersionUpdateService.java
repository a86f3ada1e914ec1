/*
 * Runs a one-off background version check: startService launches the IntentService, whose worker
 * thread calls checkForVersionUpdate. That sends fixed parameters to RestClient.checkVersion. When
 * the JSON reply has code 1 and a force_update field, it opens AppUpdateActivity with the force
 * flag in a bundle. Failures, error responses and unparsable JSON are all ignored, so in those
 * cases no update screen is shown.
 */
package com.fenvora.finnsys.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvora.finnsys.activity.AppUpdateActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class VersionUpdateService extends IntentService {
    public static void startService(Context context) {
        Intent i = new Intent(context, VersionUpdateService.class);
        context.startService(i);
    }

    public VersionUpdateService() {
        super("appVersionUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        checkForVersionUpdate();
    }

    private void checkForVersionUpdate() {
        Map<String, Object> serviceParams = new HashMap<>();
        // The parameters are the same on every call, and nothing is read from the Intent.
        serviceParams.put("arn", Config.CUSTOM_ARN);
        serviceParams.put("todo", "GET");
        serviceParams.put("ptype", "A");
        serviceParams.put("dbn", 5);
        RestClient.checkVersion(this, serviceParams, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jObj = new JSONObject(response.body());
                        // getInt throws JSONException when "code" is absent or not numeric, and
                        // the empty catch then drops the reply.
                        int status = jObj.getInt("code");

                        if (status == 1) {
                            Bundle bundle = new Bundle();

                            // A force_update value other than "1" or "0" still opens
                            // AppUpdateActivity, but with an empty bundle, so the screen gets no
                            // is_force_update key. Without the field, nothing is launched.
                            if (jObj.has("force_update")) {
                                if (jObj.getString("force_update").equals("1"))
                                    bundle.putBoolean("is_force_update", true);
                                else if (jObj.getString("force_update").equals("0"))
                                    bundle.putBoolean("is_force_update", false);

                                AppUpdateActivity.start(VersionUpdateService.this, bundle);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable e) {

            }

            @Override
            public void onResponseError() {

            }
        }));
    }
}
