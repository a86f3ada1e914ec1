/*
 * Turns an HTTP 301 into a failed call: custom builds flip the stored "protocol" value that
 * URLConstants.getBaseUrl reads, while builds with Config.IS_COMMON log out. Closing the response
 * before throwing releases its connection.
 */
package com.fenvora.finnsys.common;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RedirectInterceptor implements Interceptor {
    private Context context;

    public RedirectInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        if (response.code() == 301) {
            if (!Config.IS_COMMON) {
                String protocol = SessionUtil.hasKey(context, "protocol") ? SessionUtil.getValueForKey(context, "protocol") : "http";
                // Nothing stored counts as "http" and becomes "https"; "http" is saved only when
                // the redirected request was itself HTTPS.
                if ("http".equalsIgnoreCase(protocol))
                    SessionUtil.saveValueForKey(context, "protocol", "https");
                else if (request.isHttps())
                    SessionUtil.saveValueForKey(context, "protocol", "http");
            } else
                Utility.logout(context);

            response.close();
            throw new IOException("Permanent redirect");
        }

        return response;
    }

}
