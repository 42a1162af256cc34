/*
 * A file attached to a post, with where to fetch it and its MIME type.
 */
package model;

public class PostAttachment {
    public String url;
    public String fileName;
    public String contentType;
    /** Bytes. */
    public long size;
}
