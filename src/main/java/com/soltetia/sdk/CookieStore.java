/*
 * Copies every Set-Cookie and Set-Cookie2 value from a response into the process-wide Android
 * CookieManager under the response URL. NativeResponse.connect later reads them back with
 * getCookie and sends them on its requests.
 */
package com.soltetia.sdk;

import android.webkit.CookieManager;

import java.net.URI;
import java.util.List;
import java.util.Map;

public final class CookieStore {

    CookieManager cookieManager;

    CookieStore() {
        this.cookieManager = CookieManager.getInstance();
    }


    final void storeCookies(URI uri, Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }

        String url = uri.toString();

        for (String name : headers.keySet()) {
            // HttpURLConnection's header map uses a null key for the status line, which is skipped
            // here.
            if (name == null) {
                continue;
            }
            if (name.equalsIgnoreCase("Set-Cookie2") || name.equalsIgnoreCase("Set-Cookie")) {
                for (String cookie : headers.get(name)) {
                    this.cookieManager.setCookie(url, cookie);
                }
            }
        }
    }
}
