/*
 * Finds each img tag's quoted src with one case-insensitive regular expression and returns them in
 * document order.
 */
package helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkExtractor {
    /**
     * The src value must be quoted, and it ends at the first quote of either kind, so an unquoted
     * src is not matched.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

    private LinkExtractor() {
    }

    /** The src of each img tag of the HTML, in order. */
    public static List<String> extractImageLinks(String html) {
        List<String> links = new ArrayList<>();
        // A null HTML is scanned as empty text, so it gives an empty list rather than an
        // exception.
        Matcher m = IMG_SRC.matcher(html == null ? "" : html);
        while (m.find()) {
            links.add(m.group(1));
        }
        return links;
    }
}
