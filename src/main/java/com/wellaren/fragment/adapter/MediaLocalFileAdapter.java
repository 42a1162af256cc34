/*
 * Binds MediaStoreItem entries to a RecyclerView of header rows and file rows, with each item's
 * viewType field choosing which. A value of 0 gives a header with the title on the theme's header
 * colour, and any other value gives a row from the constructor's layout. A file row keeps its
 * title hidden and shows the duration and an info panel only for items whose mediaType is
 * "Local.Video". Its thumbnail comes from Fresco's first loadable source among the file, a stored
 * thumbnail and a URI built from the title. After a load, the file's URI is recorded through
 * MediaCacheHelper when it is not yet cached.
 */
package com.wellaren.fragment.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class MediaLocalFileAdapter extends RecyclerView.Adapter {
    /**
     * With a null list the count is zero and getItem returns null.
     */
    protected List<MediaStoreItem> items;
    private final int layout;
    private final ApplicationContext applicationContext;
    private final ResizeOptions resizeOptions;

    public MediaLocalFileAdapter(ApplicationContext applicationContext, List<MediaStoreItem> items, int layout) {
        this.applicationContext = applicationContext;
        this.items = items;
        this.layout = layout;
        // One 200 by 200 pixel resize target, shared by every thumbnail request.
        this.resizeOptions = new ResizeOptions(200, 200);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from the item's own field through getItemViewType, and 0 is a header.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_media_header, parent, false);
            MediaLocalHeaderViewHolder h = new MediaLocalHeaderViewHolder(v);
            // The header colour is applied only when the holder is created, not on each bind.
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
        // This is the same test as in onCreateViewHolder, so positions of type 0 always receive a
        // header holder and the cast holds.
        if (getItemViewType(position) == 0) {
            ((MediaLocalHeaderViewHolder) holder).title.setText(items.get(position).title);
        } else {
            final MediaLocalItemViewHolder h = (MediaLocalItemViewHolder) holder;
            MediaStoreItem item = items.get(position);

            if (item != null) {
                h.mediaFileName.setText(item.title);
                // The title text is set but the view is hidden for every item, so it takes no
                // space in the row.
                h.mediaFileName.setVisibility(View.GONE);

                // Only the exact string "Local.Video" shows the duration and the info panel, and
                // any other value hides both.
                if (item.mediaType.equals("Local.Video")) {
                    h.mediaFileDuration.setText(DateFormatter.formatDuration(item.duration));
                    h.mediaFileDuration.setVisibility(View.VISIBLE);
                    h.mediaInfo.setVisibility(View.VISIBLE);
                } else {
                    h.mediaFileDuration.setVisibility(View.GONE);
                    h.mediaInfo.setVisibility(View.GONE);
                }

            } else {
                // A null item hides all three views.
                h.mediaFileName.setVisibility(View.GONE);
                h.mediaFileDuration.setVisibility(View.GONE);
                h.mediaInfo.setVisibility(View.GONE);
            }

            // The colour is applied on each bind even though the title view is hidden, so showing
            // it later needs no extra styling.
            if (h.mediaFileName != null) {
                if (applicationContext.themeSettings.isDarkTheme()) {
                    h.mediaFileName.setTextColor(applicationContext.getResources().getColor(R.color.media_text_dark));
                } else {
                    h.mediaFileName.setTextColor(applicationContext.getResources().getColor(R.color.media_text_light));
                }
            }
            // Image sources in order: the file itself, the stored thumbnail, then a URI built from the title
            List<ImageRequest> uriList = new ArrayList<>();
            // The file path becomes a file scheme URI, which is also the value recorded in the
            // cache after a load.
            final Uri uriImage = Uri.fromFile(new File(items.get(position).path));
            uriList.add(ImageRequestBuilder.newBuilderWithSource(uriImage).setResizeOptions(resizeOptions).build());
            // Worked case: an empty thumbnailUri gives two requests, the file and the title URI,
            // while a non-empty one gives three, with the thumbnail second.
            if (!TextUtils.isEmpty(item.thumbnailUri)) {
                uriList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUri)).setResizeOptions(resizeOptions).build());
            }
            // The URI that the application context builds from the title is added last, so it is
            // the final fallback.
            uriList.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(applicationContext.buildUri(item.title))).setResizeOptions(resizeOptions).build());

            ImageRequest imageRequests[] = new ImageRequest[uriList.size()];
            // toArray fills the exactly sized array in list order, which is the order Fresco
            // tries.
            imageRequests = uriList.toArray(imageRequests);

            // Fresco displays the first request in the array that is available, and the view's
            // current controller is passed so it can be reused.
            DraweeController controller = ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(imageRequests, false))
                    .setAutoPlayAnimations(false))
                    .setOldController(h.mediaFileImage.getController()))
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String id, int index, boolean isCache, String url) {
                            // The file URI is recorded whichever request index actually loaded,
                            // and the isCached check keeps it from being saved on every load.
                            if (!MediaCacheHelper.isCached(uriImage)) {
                                MediaCacheHelper.saveToCache(MediaCacheHelper.getCacheKey(uriImage.toString()), uriImage.toString());
                            }
                        }
                    })

                    .build();
            h.mediaFileImage.setController(controller);
        }

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Returns null only for a null list, and an index outside the list throws from List.get.
     */
    public MediaStoreItem getItem(int position) {
        if (items == null) {
            return null;
        } else {
            return items.get(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Row type is read from each item, so headers sit in the same list as files.
        return items.get(position).viewType;
    }

    /**
     * Holds a file row's views, found once at inflation, and media_info must be a LinearLayout in
     * the row layout or the cast fails.
     */
    public static class MediaLocalItemViewHolder extends RecyclerView.ViewHolder {
        public TextView mediaFileName;
        public SimpleDraweeView mediaFileImage;
        public TextView mediaFileDuration;
        public LinearLayout mediaInfo;

        public MediaLocalItemViewHolder(View v) {
            super(v);
            mediaFileName = (TextView) v.findViewById(R.id.media_name);
            mediaFileImage = (SimpleDraweeView) v.findViewById(R.id.media_thumbnail);
            mediaFileDuration = (TextView) v.findViewById(R.id.media_file_duration);
            mediaInfo = (LinearLayout) v.findViewById(R.id.media_info);
        }
    }

    /**
     * Holds the header row's title view, found once at inflation.
     */
    public static class MediaLocalHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public MediaLocalHeaderViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.media_header_title);
        }
    }
}
