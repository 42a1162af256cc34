/*
 * Maps file extensions to MIME types through a fixed table filled once when the class loads.
 * Lookup keeps only the part of the address before any query or fragment, takes the text after its
 * last dot and lowercases it, so "Song.MP3?x=1" finds audio/mpeg.
 */
package util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The MIME type of a URL or file name, from its extension. */
public final class MimeTypes {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        // Entries alternate extension then type, so the array must keep an even length or the loop
        // reads past its end; keys stay lowercase because lookups are lowercased.
        String[] pairs = {"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg",
                "wav", "audio/wav", "flac", "audio/flac", "mp4", "video/mp4", "m4v", "video/mp4", "webm", "video/webm",
                "mkv", "video/x-matroska", "3gp", "video/3gpp", "mov", "video/quicktime", "avi", "video/x-msvideo",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "webp", "image/webp",
                "bmp", "image/bmp", "pdf", "application/pdf", "zip", "application/zip", "apk",
                "application/vnd.android.package-archive", "doc", "application/msword", "txt", "text/plain",
                "html", "text/html", "htm", "text/html"};
        for (int i = 0; i < pairs.length; i += 2) {
            TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    private MimeTypes() {
    }

    /** Null when the extension is unknown. */
    public static String getMimeType(String url) {
        // A null url throws here, since split is called on it.
        String path = url.split("[?#]")[0];
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
    }
}
