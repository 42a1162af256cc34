/*
 * Shows one zoomable image in a fragment, loaded from an http(s) link, with an optional thumbnail
 * request placed ahead of the full one, or from a local file path with a fixed size bound. The
 * link and position survive recreation through the saved-instance bundle, while fragment arguments
 * supply the link and cookie values. Taps on the image switch the system UI between low-profile
 * and visible. A shared Handler and one reusable Runnable hide it again 4 seconds after the action
 * bar listener reports false, and that pending hide is cancelled when the UI is hidden directly or
 * the fragment pauses.
 */
package app.dialog2;

import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wellaren.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import util.ErrorLogger;
import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;
import common.ThemeHelper;

/**
 * Passed to the photo view's setOnViewTapListener in onViewCreated, so a(View, float, float) runs
 * on each tap.
 */
public class PhotoViewerFragment extends Fragment implements OnViewTapListener {

    public PhotoDraweeView photoView;

    public ProgressBar progressBar;
    /**
     * Written only by the action bar listener set in onCreate; while it is true the delayed hide
     * does nothing.
     */
    public boolean actionBarHidden;
    /**
     * Created lazily and then reused, so removeCallbacks always targets the same queue as the
     * earlier post.
     */
    public Handler handler;
    /**
     * Built once and reused, because removeCallbacks only cancels posts of this exact Runnable
     * instance.
     */
    public Runnable hideRunnable;

    public String imageLink;
    /**
     * Only restored from saved state and written back on save; nothing else here changes it.
     */
    public int position;
    /**
     * Square bound of 1.5 times the longer screen side, computed in onCreate and applied only to
     * local-file requests.
     */
    public ResizeOptions imageSize;
    public ApplicationContext appContext;
    /**
     * Cookie values come only from fragment arguments and are never restored from saved state.
     */
    public String cookieString;
    public String cookieDomain;

    /**
     * Restarts a single 4000 ms countdown after which the system UI drops to low profile.
     */
    public final void scheduleHideSystemUi() {
        if (handler == null) {
            handler = new Handler();
        }
        if (hideRunnable == null) {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The flag is checked when the post fires, not when it is scheduled, so a
                        // change made during the delay still blocks the hide.
                        if (!actionBarHidden) {
                            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        }
                    } catch (Exception ex) {
                        // Any failure, such as a null activity after detach, is logged instead of
                        // propagating out of the handler callback.
                        ErrorLogger.log(ex);
                    }
                }
            };
        }
        // Removing first means repeated calls restart the delay rather than queuing several hides.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 4000);
    }

    public final void hideSystemUi() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // Cancels a pending post so the timer does not repeat a hide that has already happened.
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    /**
     * Does not schedule a hide itself; rescheduling comes from the action bar listener when it
     * reports false.
     */
    public final void showSystemUi() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // A tap hides the action bar and system UI while the action bar is showing, and shows
        // them otherwise.
        if(((AppCompatActivity) getActivity()).getSupportActionBar().isShowing())
            hideSystemUi();
        else
            showSystemUi();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Saved state is read before arguments, so a link in the arguments overrides the
            // restored one.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("POSITION"))
                    position = savedInstanceState.getInt("POSITION", 0);
                if (savedInstanceState.containsKey("IMAGE_LINK")) {
                    imageLink = savedInstanceState.getString("IMAGE_LINK");
                }
            }
            this.appContext = (ApplicationContext) getActivity().getApplicationContext();

            // For a 1080 by 1920 display the longer side is 1920, so size is 2880 and the bound is
            // 2880 by 2880.
            Display display = ((WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            int size = (int) (1.5 * (width > height ? width : height));
            imageSize = new ResizeOptions(size, size);


            // The cookie string and domain are read only from arguments, never from saved state.
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("IMAGE_LINK")) {
                    this.imageLink = getArguments().getString("IMAGE_LINK");
                }
                if (bundle.containsKey("COOKIE_STRING")) {
                    this.cookieString = bundle.getString("COOKIE_STRING");
                }
                if (bundle.containsKey("COOKIE_DOMAIN")) {
                    this.cookieDomain = bundle.getString("COOKIE_DOMAIN");
                }
            }

            ((AppCompatActivity) getActivity()).getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
                @Override
                public void onMenuVisibilityChanged(boolean visible) {
                    // Stores the reported flag as given; a false value both enables the delayed
                    // hide and starts its timer.
                    actionBarHidden = visible;
                    if (!visible)
                        scheduleHideSystemUi();
                }
            });


            final Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", cookieString);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_photo_viewer, null);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }

    @Override
    public void onDetach() {
        // Clears the displayed bitmap before the fragment leaves its activity.
        photoView.setImageBitmap(null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the delayed hide from firing while the fragment is not in the foreground.
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    @Override
    public void onResume() {
        // The theme is applied to the activity before the base resume runs.
        ThemeHelper.apply(getActivity());
        super.onResume();


    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read back in onCreate.
        outState.putInt("POSITION", position);
        outState.putString("IMAGE_LINK", imageLink);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            final View rootV = getView();
            progressBar = (ProgressBar) rootV.findViewById(R.id.photo_progress);
            photoView = (PhotoDraweeView) rootV.findViewById(R.id.image);

            try {
                // With no link nothing is loaded, and the progress bar never gets hidden by a load
                // callback.
                if (imageLink != null) {
                    // Also matches https; anything else is treated as a file path, so
                    // "/sdcard/a.jpg" becomes a file URI.
                    if (imageLink.startsWith("http")) {
                        Uri uri = Uri.parse(imageLink);
                        // The image manager may have no thumbnail, in which case only the full
                        // request is sent.
                        Uri thumbUri = appContext.imageManager.getThumbnailUri(uri);
                        ImageRequest thumbRequest = null;
                        ImageRequestBuilder thumbbuilder = null;
                        if (thumbUri != null) {
                            thumbbuilder = ImageRequestBuilder
                                    .newBuilderWithSource(thumbUri);
                            thumbbuilder.setProgressiveRenderingEnabled(false)
                                    .setLocalThumbnailPreviewsEnabled(false);
                            thumbRequest = thumbbuilder.build();
                        }
                        ImageRequest httpRequest = null;
                        ImageRequestBuilder httpbuilder = null;
                        if (uri != null) {
                            httpbuilder = ImageRequestBuilder
                                    .newBuilderWithSource(uri);
                            httpbuilder.setProgressiveRenderingEnabled(false)
                                    .setLocalThumbnailPreviewsEnabled(false);
                            httpRequest = httpbuilder.build();
                        }

                        // Two arrays are built so the builder gets either both requests or just
                        // the full one, depending on the thumbnail.
                        ImageRequest[] requests = {thumbRequest, httpRequest};
                        ImageRequest[] fullRequestOnly = {httpRequest};

                        // The thumbnail request, when present, is shown first
                        photoView.setController(Fresco.newDraweeControllerBuilder()
                                .setFirstAvailableImageRequests(thumbRequest != null ? requests : fullRequestOnly)
                                .setAutoPlayAnimations(true)
                                .setOldController(photoView.getController())
                                .setControllerListener(new BaseControllerListener<ImageInfo>()
                                {
                                    @Override
                                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                                    }

                                    @Override
                                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                                        super.onFinalImageSet(id, imageInfo, anim);
                                        // The spinner is hidden before the null check, so it
                                        // disappears even when no image info arrives.
                                        progressBar.setVisibility(View.GONE);
                                        if (imageInfo == null) {
                                            return;
                                        }
                                        // Passes the loaded width and height to the zoom view so
                                        // its scaling matches the real image.
                                        photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                                    }
                                    @Override
                                    public void onFailure(String id, Throwable throwable){
                                        // On failure only the spinner is hidden; the image area
                                        // stays as it was.
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }).build());
                    } else {
                        ImageRequest request = null;
                        ImageRequestBuilder builder = null;
                        Uri uri = Uri.fromFile(new File(imageLink));
                        builder = ImageRequestBuilder
                                .newBuilderWithSource(uri);
                        // Only local files get the imageSize bound; the http requests above are
                        // built without it.
                        builder.setProgressiveRenderingEnabled(false)
                                .setLocalThumbnailPreviewsEnabled(false).setResizeOptions(imageSize);
                        request = builder.build();
                        photoView.setController(Fresco.newDraweeControllerBuilder()

                                .setOldController(photoView.getController())
                                .setImageRequest(request)
                                .setAutoPlayAnimations(true)
                                .setControllerListener(new BaseControllerListener<ImageInfo>()
                                {
                                    @Override
                                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                                    }

                                    @Override
                                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                                        super.onFinalImageSet(id, imageInfo, anim);
                                        progressBar.setVisibility(View.GONE);
                                        if (imageInfo == null) {
                                            return;
                                        }
                                        photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                                    }
                                    @Override
                                    public void onFailure(String id, Throwable throwable){
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }).build());
                    }
                }
            } catch (
                    Exception ex) {
                // This inner catch keeps a load error from skipping the tap listener registration
                // below.
                ErrorLogger.log(ex);
            }


            // Taps are handled even when no image link was given.
            photoView.setOnViewTapListener(this);

        } catch (
                Exception ex) {
            // A missing view or a failed cast on the lookups above ends up here, and no tap
            // listener is set.
            ErrorLogger.log(ex);
        }
        super.onViewCreated(view, savedInstanceState);
    }

}
