/*
 * Serves one accepted local socket as a minimal HTTP/1.1 responder. It reads the GET request line
 * and the User-Agent, gets a Response from ProxyController, writes a status line, a few headers
 * and the body, and always closes the socket. Playlist URLs are read whole and passed through
 * PlaylistRewriter, so their headers go out only once the rewritten length is known. Other bodies
 * get their headers first and are then streamed. A request for ackPath turns on debug mode and
 * answers with fixed text instead.
 */
package com.soltetia.sdk;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;

final class ConnectionHandler implements Runnable {

    private final ProxyController proxyController;
    private Socket socket;
    /**
     * Compared with the normalized request URL; a match enables debug mode rather than proxying
     * anything.
     */
    private String ackPath = "/fdjklasfjdslfkj";


    ConnectionHandler(Socket proxySocket, ProxyController proxyController) {
        this.socket = proxySocket;
        this.proxyController = proxyController;

    }

    public final void run() {
        try {
            Logger.info("ConnectionHandler start");

            // Throws SocketException for a non-GET request or an unreadable URL, which the catch
            // below logs only at debug level.
            RequestHeader request = parseRequest(socket.getInputStream());
            String requestUrl = StreamUtils.normalizeUrl(request.url);
            // An empty value means no User-Agent header was found, so the previous default is
            // kept. Otherwise the client's agent becomes the default that NativeResponse sends,
            // unless a custom agent is set.
            if (!request.userAgent.isEmpty()) {
                PeerConfig.setDefaultUserAgent(request.userAgent);
            }
            OutputStream sockOutput = socket.getOutputStream();

            Logger.trace(requestUrl);

            Response response = null;

            if (requestUrl.equals(ackPath)) {
                PeerConfig.enableDebug();
                writeHeaders(requestUrl, sockOutput, null, HttpURLConnection.HTTP_OK);
                sockOutput.write(StreamUtils.toBytes("Acknowledged"));
                // Returning here still runs the finally block, so the socket is closed after the
                // acknowledgement.
                return;
            }

            Map<String, String> headers;
            try {
                // The || short-circuits, so playlists always use serve and never consume the
                // bypass counter. For a segment with a bypass count of 1, the first call returns
                // true and takes the direct createResponse path. Later segments then go through
                // serve.
                if (PlaylistRewriter.isPlaylist(requestUrl) || !PeerConfig.consumeBypass()) {
                    response = proxyController.serve(requestUrl);
                } else {
                    response = proxyController.wrapResponse(new LoggedResponse(proxyController.createResponse(requestUrl)));
                }
                // Headers are fetched inside the try so that an HTTP failure from the upstream
                // fetch becomes a header-only reply carrying its status.
                headers = response.getHeaders();
            } catch (ResponseCache.ResponseException error) {
                // No body is written. A status code of 0 is sent as 520 by writeHeaders.
                writeHeaders(requestUrl, sockOutput, null, error.statusCode);
                return;
            }


            // Only Content-Length is forwarded for non-playlists, because writeHeaders adds
            // Content-Type only for playlist URLs.
            if (!PlaylistRewriter.isPlaylist(requestUrl)) {
                // flush headers immediately
                writeHeaders(requestUrl, sockOutput, headers, HttpURLConnection.HTTP_OK);
            }

            InputStream body = response.getBody();

            if (PlaylistRewriter.isPlaylist(requestUrl)) {
                String playlistUrl = response.getUrl();
                // Reads the whole playlist into memory and rewrites it against the response's URL.
                byte[] playlist = PlaylistRewriter.rewrite(playlistUrl, bytesFromStream(body));
                // Rewriting changes the size, so the upstream length is replaced. This requires
                // the headers map to be mutable.
                headers.put("content-length", "" + playlist.length);
                writeHeaders(requestUrl, sockOutput, headers, HttpURLConnection.HTTP_OK);
                body = new ByteArrayInputStream(playlist);
            }


            // Streams the remaining body to the client until the input ends.
            StreamUtils.copy(body, sockOutput);
        } catch (Exception e) {
            // SocketException covers both the parse failures thrown by parseRequest and socket
            // errors; these are logged quietly.
            if (e instanceof SocketException) {
                Logger.debug(e.getMessage());
            } else {
                Logger.logException(e);
            }
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Builds the response head by hand. It copies only content-length, and content-type for
     * playlist URLs, reading the lowercase keys that NativeResponse produces. It also echoes the
     * requested URL in X-Peer-Url. A null headers map yields a head without either length or type.
     */
    private static void writeHeaders(String url, OutputStream sockOutput, Map<String, String> headers, int httpStatus) throws IOException {
        String responseHeaders = "";

        if (headers != null) {
            if (headers.containsKey("content-length") && headers.get("content-length") != null) {
                responseHeaders += "Content-Length: " + headers.get("content-length") + "\r\n";
            }
            if (PlaylistRewriter.isPlaylist(url) &&  // if playlist, write content type header
                    headers.containsKey("content-type") && headers.get("content-type") != null) {
                responseHeaders += "Content-Type: " + headers.get("content-type") + "\r\n";
            }
        }

        sockOutput.write((
                        "HTTP/1.1 " + ((httpStatus == 0) ? 520 : httpStatus) + " OK\r\n" +
                        responseHeaders +
                        "X-Peer-Url: " + url + "\r\n" +
                        "\r\n"
                ).getBytes()
        );
        // Flushing pushes the head out before a long body copy begins.
        sockOutput.flush();
    }

    /**
     * Stops at end of stream, at the blank line ending the headers, at the User-Agent header, or
     * after 31 lines, whichever comes first. Any failure inside the loop, including the non-GET
     * check, is rethrown as a plain SocketException.
     */
    private static RequestHeader parseRequest(InputStream input) throws IOException {
        RequestHeader header = new RequestHeader();

        int MAX_LINES = 31; // should be enough to find the external points of interest: GET REQ + ua

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            for (int i = 0; i < MAX_LINES; i++) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                if (i == 0) {
                    // For example, "GET /a.m3u8 HTTP/1.1" splits into the method "GET" and the
                    // target "/a.m3u8". A line without a space makes getRequest[1] throw, and the
                    // catch below turns that into a SocketException.
                    String[] getRequest = line.split(" ");
                    String method = getRequest[0];
                    if (!method.equals("GET")) {
                        throw new SocketException("Invalid Read from socket" + Arrays.toString(getRequest));
                    }
                    header.url = getRequest[1];
                    continue;
                }


                if (line.trim().isEmpty()) {
                    break;
                }
                // The limit of 2 keeps values that contain ": " whole. A header line without ": "
                // gives one element, so a bare user-agent key throws and ends parsing with a
                // SocketException.
                String[] keyVal = line.trim().split(": ", 2);
                String key = keyVal[0];

                if (key.toLowerCase().equals("user-agent")) {
                    header.userAgent = keyVal[1];
                    break; // if we have a UA header to set, we have all we need
                }

            }
        } catch (Exception e) {
            throw new SocketException("Invalid Read from socket");
        }

        // The URL is still empty when the stream closed before any request line arrived.
        if (header.url.isEmpty()) {
            throw new SocketException("Invalid Read from socket - can't parse url");
        }

        return header;
    }


    /**
     * Copies byte by byte until read returns -1 and holds the entire body in memory.
     */
    private static byte[] bytesFromStream(InputStream stream) throws IOException {
        BufferedInputStream in = new BufferedInputStream(stream);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        int result = in.read();
        while (result != -1) {
            buf.write(result);
            result = in.read();
        }

        return buf.toByteArray();
    }

    private final static class RequestHeader {
        /**
         * Empty strings rather than null let callers test isEmpty for "not found".
         */
        String url = "";
        String userAgent = "";
    }


}
