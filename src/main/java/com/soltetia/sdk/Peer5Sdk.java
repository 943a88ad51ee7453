package com.soltetia.sdk;

public class Peer5Sdk {

    /**
     * Fixed at class load from platform support.
     */
    static boolean enabled = PeerConfig.supported;

    private Peer5Sdk() {
    }

    /**
     * @param manifestUrl - hls / dash manifest url
     * @return p2p-enabled url
     * @deprecated getPeer5Url has been renamed - use getPeer5StreamUrl
     */
    @Deprecated
    public static String getPeer5Url(String manifestUrl) {
        Logger.reset();
        return getPeer5StreamUrl(manifestUrl);
    }

    /**
     * @param userAgent - overrides default user agent string
     */
    public static void setUserAgent(String userAgent) {
        if (userAgent == null) {
            throw new NullPointerException("userAgent");
        }

        Logger.info("Set User Agent to " + userAgent);

        PeerConfig.setCustomUserAgent(userAgent);
    }

    /**
     * @param segmentBypass - segment bypass setting passed to the playlist rewriter
     */

    public static void bypassPeer5ForSegments(int segmentBypass){
        PlaylistRewriter.bypassSegments = segmentBypass;
        // The bypass count is 1 − segmentBypass, floored at 0. For example, 0 bypasses one
        // request, 1 or more bypasses none, and −2 bypasses three.
        PeerConfig.setBypassCount(Math.max(0, 1 - segmentBypass)); // use for first segment
    }

    /**
     * @return peer5 playback url (with p2p) that handles original stream url with dash/hls manifest
     */
    public static String getPeer5StreamUrl(String manifestUrl) {
        try {
            // Non-playlist URLs, unsupported devices and any exception all return the original URL
            // unchanged.
            if (!PlaylistRewriter.isPlaylist(manifestUrl)) {
                Logger.logWarning();
                return manifestUrl;

            }

            if (!enabled) {
                return manifestUrl;
            }

            // Each new stream resets the count, so its first non-playlist requests are again
            // fetched directly.
            PeerConfig.setBypassCount(Math.max(0, 1 - PlaylistRewriter.bypassSegments)); // use for first segment


            String newUrl = StreamUtils.toPeer5Url(manifestUrl);
            Logger.debug("Accepted playlist Uri " + manifestUrl + " -> " + newUrl);
            return newUrl;
        } catch (Exception e) {
            Logger.logException(e);
        }
        return manifestUrl;
    }

}
