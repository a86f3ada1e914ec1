/*
 * Saves the Firebase instance ID token to session preferences under the key "regId" each time
 * Firebase reports a token refresh.
 */
package com.fenvora.finnsys.service;

import com.fenvora.finnsys.common.SessionUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FinnSysFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FinnSysFirebaseIIDService";
    @Override
    public void onTokenRefresh() {
        // Each refresh overwrites the previously stored value.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Save to preference
        SessionUtil.saveValueForKey(FinnSysFirebaseInstanceIDService.this, "regId",refreshedToken);
    }
}
