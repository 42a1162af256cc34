package com.wellaren.entity.mediastore;

/** A media file of the download folder, or (viewType 0) the header row of a section. */
public class MediaStoreItem {
    public static final String AUDIO = "Local.Audio";
    public static final String VIDEO = "Local.Video";
    public static final String IMAGE = "Local.Image";

    public String title;
    /** Milliseconds. */
    public long duration;
    public String path;
    public String thumbnailUri;
    /** 0 for a section header, 1 for a media file. */
    public int viewType;
    /** AUDIO, VIDEO or IMAGE. */
    public String mediaType;
}
