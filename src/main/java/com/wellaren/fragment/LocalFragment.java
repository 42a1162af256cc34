/*
 * Lists the media files found in the app's download directory in two RecyclerViews inside one
 * scroll view: audio in a one-column list, and videos then images in a three-column grid.
 * onCreateView lists the directory and calls sections(), which sorts the files by MIME type into
 * row lists. Each non-empty kind gets a header row (viewType 0) before its items (viewType 1). The
 * grid's span lookup makes headers fill a whole row. Audio and video durations are read with
 * MediaMetadataRetriever on the calling thread.
 */
package com.wellaren.fragment;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.mediastore.MediaStoreItem;
import com.wellaren.fragment.adapter.MediaLocalAudioAdapter;
import com.wellaren.fragment.adapter.MediaLocalFileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.ErrorLogger;
import util.MimeTypes;

/**
 * The "Local" downloads tab: the media files of the download folder, audio as a list and videos
 * and images as a grid, each kind under its header row. Its scrolling is reported to the parent
 * screen.
 */
public class LocalFragment extends Fragment {
    /**
     * The number of grid columns, and also the span a header row takes so that it fills a whole
     * grid row.
     */
    private static final int COLUMNS = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext appContext = (ApplicationContext) getContext().getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_local, container, false);
        // listFiles returns null when the directory is missing or unreadable; the next step turns
        // that into an empty list.
        File[] files = appContext.fileDownloader.getDirectory().listFiles();
        List<MediaStoreItem> audio = new ArrayList<>();
        List<MediaStoreItem> other = new ArrayList<>();
        sections(files == null ? new ArrayList<File>() : Arrays.asList(files), audio, other);
        // Headers are added only for non-empty kinds, so both row lists are empty exactly when no
        // media file was found, and only then does the empty view show.
        view.findViewById(R.id.empty_view).setVisibility(audio.isEmpty() && other.isEmpty() ? View.VISIBLE : View.GONE);

        RecyclerView audioList = view.findViewById(R.id.audio_list);
        // A one-column grid behaves as a vertical list but keeps the same lay-out-every-row
        // behaviour as the file grid.
        audioList.setLayoutManager(allRows(1));
        audioList.setAdapter(new MediaLocalAudioAdapter(appContext, audio, R.layout.item_media_audio));

        // Declared final so the anonymous span lookup below can read it.
        final MediaLocalFileAdapter fileAdapter = new MediaLocalFileAdapter(appContext, other, R.layout.item_media_file);
        GridLayoutManager grid = allRows(COLUMNS);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows take all COLUMNS spans and media rows take one each. For example, 4
                // videos and 2 images give a full-width header, a row of 3 videos, a row of 1
                // video, a second header, then a row of 2 images.
                return fileAdapter.getItemViewType(position) == 0 ? COLUMNS : 1;
            }
        });
        RecyclerView fileList = view.findViewById(R.id.file_list);
        fileList.setLayoutManager(grid);
        fileList.setAdapter(fileAdapter);

        // The root of fragment_local is cast to ObservableScrollView here, so that layout's root
        // must be one.
        if (getParentFragment() instanceof ObservableScrollViewCallbacks) {
            ((ObservableScrollView) view).setScrollViewCallbacks((ObservableScrollViewCallbacks) getParentFragment());
        }
        return view;
    }

    /**
     * A grid that lays out all its rows. The lists sit in the scroll view, which measures them
     * against the screen's height: a list that laid out only the rows that fit would leave the
     * others out of reach.
     */
    private GridLayoutManager allRows(int columns) {
        return new GridLayoutManager(getContext(), columns) {
            @Override
            protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
                // Index 1 is the extra space after the end of the list. A value this large makes
                // the manager lay out every row, not just those within the measured height.
                extraLayoutSpace[1] = Integer.MAX_VALUE / 2;
            }
        };
    }

    /**
     * Sorts media files into the audio rows and the video and image rows, each kind after a
     * header row; other files are left out.
     */
    public void sections(List<File> files, List<MediaStoreItem> audio, List<MediaStoreItem> other) {
        List<MediaStoreItem> audioItems = new ArrayList<>();
        List<MediaStoreItem> videos = new ArrayList<>();
        List<MediaStoreItem> images = new ArrayList<>();
        for (File f : files) {
            String mime = MimeTypes.getMimeType(f.getName());
            // Directories and files with no known MIME type are skipped. A file with a known type
            // other than audio, video or image passes this check but matches none of the branches
            // below, so it is dropped too.
            if (mime == null || f.isDirectory()) {
                continue;
            }
            MediaStoreItem item = new MediaStoreItem();
            item.title = f.getName();
            item.path = f.getAbsolutePath();
            // viewType 1 marks a media row; addSection uses 0 for headers, and the grid's span
            // lookup depends on that split.
            item.viewType = 1;
            if (mime.startsWith("audio/")) {
                item.mediaType = MediaStoreItem.AUDIO;
                // The duration is in milliseconds as the retriever reports it, or 0 when it can't
                // be read.
                item.duration = duration(f);
                audioItems.add(item);
            } else if (mime.startsWith("video/")) {
                item.mediaType = MediaStoreItem.VIDEO;
                item.duration = duration(f);
                videos.add(item);
            } else if (mime.startsWith("image/")) {
                item.mediaType = MediaStoreItem.IMAGE;
                images.add(item);
            }
        }
        // Audio fills its own list; videos and images share the other list, videos first, each
        // kind after its own header.
        addSection(audio, getString(R.string.audio), audioItems);
        addSection(other, getString(R.string.video), videos);
        addSection(other, getString(R.string.images), images);
    }

    /**
     * An empty kind adds nothing, so a header never appears without items under it.
     */
    private static void addSection(List<MediaStoreItem> rows, String title, List<MediaStoreItem> items) {
        if (items.isEmpty()) {
            return;
        }
        MediaStoreItem header = new MediaStoreItem();
        header.title = title;
        header.viewType = 0;
        rows.add(header);
        rows.addAll(items);
    }

    private static long duration(File f) {
        // The release in finally frees the retriever whether reading succeeded or failed. Its own
        // exception is swallowed, so it can't replace the duration already chosen.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(f.getAbsolutePath());
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration key holds milliseconds as decimal text. A null gives 0, and text that
            // doesn't parse throws into the catch, which also gives 0.
            return d == null ? 0 : Long.parseLong(d);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // released already
            }
        }
    }
}
