/*
 * Holds answers the engine page delivers for requested URLs and lets proxy threads block for them.
 * put stores an answer and wakes all waiters; a CachedResponse waits in await until its URL has an
 * answer or three seconds pass. getHeaders turns a status outside 200–399 into a ResponseException
 * and drops the entry, while getBody consumes the entry on success. All map access is synchronized
 * on the cache.
 */
package com.soltetia.sdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

final class ResponseCache {

    private static final long ANSWER_TIMEOUT_MILLIS = 3000;

    private final Map<String, Answer> answers = new HashMap<String, Answer>();

    synchronized void put(String url, int status, byte[] body) {
        answers.put(url, new Answer(status, body));
        notifyAll();
    }

    /**
     * clear does not wake waiters; they simply wait out their deadline.
     */
    synchronized void clear() {
        answers.clear();
    }

    Response get(String url) {
        return new CachedResponse(url);
    }

    /**
     * The deadline is fixed once, so wakeups for other URLs only shorten the remaining wait; with
     * no answer after 3000 ms an IOException is thrown.
     */
    private synchronized Answer await(String url) throws IOException {
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MILLIS;
        Answer answer;
        while ((answer = answers.get(url)) == null) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new IOException("No answer from peer5 for " + url);
            }
            try {
                wait(remaining);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("Interrupted waiting for " + url);
            }
        }
        return answer;
    }

    private synchronized void remove(String url) {
        answers.remove(url);
    }

    private final class CachedResponse implements Response {
        private final String url;

        CachedResponse(String url) {
            this.url = url;
        }

        public Map<String, String> getHeaders() throws IOException {
            Answer answer = await(url);
            // Example: a 404 answer removes the entry and throws with statusCode 404, so the
            // status can be passed on to the player.
            if (answer.status < HttpURLConnection.HTTP_OK || answer.status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                remove(url);
                throw new ResponseException(new IOException("Failed loading url" + url), answer.status);
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("content-length", "" + answer.body.length);
            return headers;
        }

        /**
         * getHeaders leaves a good answer in place, so this second await returns at once; removing
         * it here means a later request for the same URL waits for a new answer.
         */
        public InputStream getBody() throws IOException {
            Answer answer = await(url);
            remove(url);
            return new ByteArrayInputStream(answer.body);
        }

        public String getUrl() {
            return url;
        }

        public String describe() {
            return "CachedResponse(" + url + ")";
        }
    }

    private static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    static final class ResponseException extends IOException {
        final int statusCode;

        ResponseException(IOException cause, int statusCode) {
            super(cause);
            this.statusCode = statusCode;
        }
    }
}
