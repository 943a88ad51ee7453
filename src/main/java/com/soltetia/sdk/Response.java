/*
 * Contract for fetched resources: headers, body, source URL, and a description used in logs.
 */
package com.soltetia.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

interface Response {

    Map<String, String> getHeaders() throws IOException;

    InputStream getBody() throws IOException;

    String getUrl();

    String describe();
}
