/*
 * Shows a list of image URIs as grid or list cells through Fresco. Each image is decoded down to a
 * square whose edge comes from a dimension resource read once in the constructor. An entry whose
 * string form is exactly "/Add" is a marker: it is drawn from a drawable resource instead of being
 * loaded from its own URI. Both branches build the same request and controller options, and only
 * the image source differs.
 */
package com.wellaren.fragment.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wellaren.R;

import java.util.List;


public class ImageAdapter extends ArrayAdapter<Uri> {

	protected ApplicationContext mApplicationContext;
	/**
	 * Edge length in pixels, used for both sides of every request's ResizeOptions.
	 */
	private int resizeDim;
	
	public ImageAdapter(Context context, List<Uri> objects) {
		super(context, 0, objects);

		// The application object must be an ApplicationContext, or this cast throws
		// ClassCastException.
		mApplicationContext = (ApplicationContext) context.getApplicationContext();
		resizeDim = mApplicationContext.getResources().getDimensionPixelSize(R.dimen.picked_image_size);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Uri imageUri = getItem(position);
		View view = convertView;
		// A recycled convertView is reused, and a new cell is inflated only when none is given.
		if (view == null) {
			view = inflater.inflate(R.layout.item_picked_image, parent, false);
		}

		SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.image);
		if (imageUri.toString().equals("/Add")) {
			int resId = R.drawable.ic_add_image;
			// A res scheme URI whose path is the resource id lets Fresco load the drawable through
			// the same pipeline as the picked images.
			Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(resId)).build();
			ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
					.setAutoRotateEnabled(true)
					.setLocalThumbnailPreviewsEnabled(true)
					.setResizeOptions(new ResizeOptions(resizeDim, resizeDim))
					.build();

			// Passing the view's current controller lets Fresco reuse it for a recycled cell, and
			// animated images are not started automatically.
			DraweeController controller = ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
					.setImageRequest(imageRequest))
					.setAutoPlayAnimations(false))
					.setOldController(image.getController()))
					.build();
			image.setController(controller);

		} else {
			ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
					.setAutoRotateEnabled(true)
					.setLocalThumbnailPreviewsEnabled(true)
					.setResizeOptions(new ResizeOptions(resizeDim, resizeDim))
					.build();

			DraweeController controller = ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
					.setImageRequest(imageRequest))
					.setAutoPlayAnimations(false))
					.setOldController(image.getController()))
					.build();
			image.setController(controller);
		}

		return view;

	}
}
