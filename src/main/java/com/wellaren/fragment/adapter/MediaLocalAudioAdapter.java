/*
 * Binds MediaStoreItem entries to a RecyclerView, where each item's own viewType field picks the
 * row. A value of 0 makes a header that shows the title on the theme's header colour, and any
 * other value makes an audio row inflated from the layout given to the constructor. An audio row
 * shows the title and the formatted duration, coloured by the dark-theme setting, and a thumbnail
 * that Fresco takes from the first of two or three sources it can load. After a thumbnail loads,
 * the file's URI is stored through MediaCacheHelper unless it is already cached.
 */
package com.wellaren.fragment.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.DateFormatter;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;

import cache.MediaCacheHelper;

import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;

import com.facebook.imagepipeline.common.ResizeOptions;

import com.facebook.drawee.interfaces.DraweeController;

public class MediaLocalAudioAdapter extends RecyclerView.Adapter {
    /**
     * A null list gives a count of zero, so no rows are requested.
     */
    protected List<MediaStoreItem> items;
    private final int layout;
    private final ApplicationContext applicationContext;
    private final ResizeOptions resizeOptions;

    public MediaLocalAudioAdapter(ApplicationContext applicationContext, List<MediaStoreItem> items, int layout) {
        this.applicationContext = applicationContext;
        this.items = items;
        this.layout = layout;
        // One 200 by 200 pixel resize target, shared by every thumbnail request.
        this.resizeOptions = new ResizeOptions(200, 200);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the value getItemViewType read from the item, so 0 means a header.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_media_header, parent, false);
            MediaLocalHeaderViewHolder h = new MediaLocalHeaderViewHolder(v);
            // The header colour is set only when the holder is created, so a recycled header keeps
            // the colour it had at that time.
            v.findViewById(R.id.media_header_background).setBackgroundColor(applicationContext.themeSettings.getHeaderColor());
            return h;
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
            return new MediaLocalItemViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This is the same test as in onCreateViewHolder, which makes the header cast hold for
        // every position of type 0.
        if (getItemViewType(position) == 0) {
            ((MediaLocalHeaderViewHolder) holder).title.setText(items.get(position).title);
        } else {
            final MediaLocalItemViewHolder h = (MediaLocalItemViewHolder) holder;
            MediaStoreItem item = items.get(position);

            // A null item hides both text views instead of showing stale text left over from a
            // recycled row.
            if (item != null) {
                h.folderName.setText(item.title);
                h.folderName.setVisibility(View.VISIBLE);

                h.folderDuration.setText(DateFormatter.formatDuration(item.duration));
                h.folderDuration.setVisibility(View.VISIBLE);
            } else {
                h.folderName.setVisibility(View.GONE);
                h.folderDuration.setVisibility(View.GONE);
            }

            // Text colour is set on every bind, so rebound rows pick up the current theme.
            if (h.folderName != null) {
                if (applicationContext.themeSettings.isDarkTheme()) {
                    h.folderName.setTextColor(applicationContext.getResources().getColor(R.color.media_text_dark));
                    h.folderDuration.setTextColor(applicationContext.getResources().getColor(R.color.media_text_dark));
                } else {
                    h.folderName.setTextColor(applicationContext.getResources().getColor(R.color.media_text_light));
                    h.folderDuration.setTextColor(applicationContext.getResources().getColor(R.color.media_text_light));
                }
            }

            // Image sources in order: the file itself, the stored thumbnail, then a URI built from the title
            List<ImageRequest> uriList = new ArrayList<>();
            // The file path becomes a file scheme URI, which is also the value recorded in the
            // cache after a load.
            final Uri uriImage = Uri.fromFile(new File(items.get(position).path));
            uriList.add(ImageRequestBuilder.newBuilderWithSource(uriImage).setResizeOptions(resizeOptions).build());
            // Worked case: an item with an empty thumbnailUri yields two requests, the file and
            // the title URI, while one with a thumbnail yields three.
            if (!TextUtils.isEmpty(item.thumbnailUri)) {
                uriList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUri)).setResizeOptions(resizeOptions).build());
            }
            // The URI that the application context builds from the title is added last, so it is
            // the final fallback.
            uriList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(applicationContext.buildUri(item.title))).setResizeOptions(resizeOptions).build());

            ImageRequest imageRequests[] = new ImageRequest[uriList.size()];
            // toArray fills the exactly sized array and keeps the list's order for Fresco.
            imageRequests = uriList.toArray(imageRequests);

            // Fresco tries the requests in array order and displays the first one that is
            // available, and the old controller is passed so it can be reused.
            DraweeController controller = ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(imageRequests, false))
                    .setAutoPlayAnimations(false))
                    .setOldController(h.folderImage.getController()))
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String id, int index, boolean isCache, String url) {
                            // The stored URI is the file's own, whichever request index actually
                            // loaded, and the isCached check stops it from being saved again on
                            // later loads.
                            if (!MediaCacheHelper.isCached(uriImage)) {
                                MediaCacheHelper.saveToCache(MediaCacheHelper.getCacheKey(uriImage.toString()), uriImage.toString());
                            }
                        }
                    })

                    .build();
            h.folderImage.setController(controller);
        }

    }

    /**
     * Returns null only when the list is null, and an index outside the list throws from List.get.
     */
    public MediaStoreItem getItem(int position) {
        if (items == null) {
            return null;
        } else {
            return items.get(position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each item carries its own row type, so headers are ordinary entries mixed into the same
        // list.
        return items.get(position).viewType;
    }

    /**
     * Holds an audio row's views, found once when the row is inflated: folderName shows the title,
     * folderImage the thumbnail and folderDuration the duration.
     */
    public static class MediaLocalItemViewHolder extends RecyclerView.ViewHolder {
        public TextView folderName;
        public SimpleDraweeView folderImage;
        public TextView folderDuration;

        public MediaLocalItemViewHolder(View v) {
            super(v);
            folderName = (TextView) v.findViewById(R.id.media_name);
            folderImage = (SimpleDraweeView) v.findViewById(R.id.media_thumbnail);
            folderDuration = (TextView) v.findViewById(R.id.media_audio_duration);
        }

    }


    public static class MediaLocalHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public MediaLocalHeaderViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.media_header_title);
        }
    }
}
