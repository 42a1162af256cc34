package util;

import java.net.URI;

public final class ImageUrlResolver {
    private ImageUrlResolver() {
    }

    /** Scheme, host and port of a URL ("http://host:8080"), or null when it has none. */
    public static String getRootUrl(String url) {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return null;
            }
            return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        } catch (Exception ex) {
            return null;
        }
    }
}
