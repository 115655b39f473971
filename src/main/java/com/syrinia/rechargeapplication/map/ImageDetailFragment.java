/*
 * Shows one image in a zoomable PhotoView and finishes the host activity when the picture is
 * tapped. newInstance stores the URL in the arguments under "image", onCreate reads it back, and
 * onCreateView builds the Glide request from it. URLs ending in "o.jpg" load directly, and the
 * progress bar is hidden at once. Any other URL loads ServiceRequest.insertBeforeExtension(url)
 * with the original URL as its thumbnail, and the bar stays up until that larger image is ready.
 */
package com.syrinia.rechargeapplication.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.chrisbanes.photoview.PhotoView;
import com.syrinia.rechargeapplication.R;

import com.bumptech.glide.load.engine.GlideException;
import app.helpers.BaseFragment;
import com.bumptech.glide.load.DataSource;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ImageDetailFragment extends BaseFragment {
    private String imageUrl;
    private ProgressBar progressBar;
    private PhotoView photoView;

    /**
     * Passing the URL through arguments instead of a field lets the framework restore it when it
     * re-creates the fragment.
     */
    public static ImageDetailFragment newInstance(String imageUrl) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString("image", imageUrl);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments imageUrl stays null, and onCreateView expects it to be set.
        if (getArguments() != null) {
            imageUrl = getArguments().getString("image");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        photoView = v.findViewById(R.id.photoView);
        progressBar = v.findViewById(R.id.circleBar);
        progressBar.setVisibility(View.VISIBLE);

        // The attacher forwards taps on the photo to PhotoTapListener.
        PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
        mAttacher.setOnPhotoTapListener(new PhotoTapListener());

        // Both branches end in req, so the single into call below starts whichever request was
        // chosen.
        RequestBuilder<Drawable> req;
        if (imageUrl.endsWith("o.jpg")) {
            progressBar.setVisibility(View.GONE);
            req = Glide
                    .with(activity.getApplicationContext())
                    .load(imageUrl);
        } else {

            // The plain URL is shown as a thumbnail while the request for the derived URL is still
            // loading.
            RequestBuilder<Drawable> thumbnailRequest = Glide
                    .with(activity.getApplicationContext())
                    .load(imageUrl);

            req = Glide
                    .with(activity.getApplicationContext())
                    .load(ServiceRequest.insertBeforeExtension(imageUrl))
                    .thumbnail(thumbnailRequest)
                    .listener(new RequestListener<Drawable>() {
                        // Returning false from both callbacks lets Glide still deliver the image
                        // or error to the PhotoView itself.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // This listener belongs to the main request, not the thumbnail, so the
                            // bar stays visible while only the thumbnail is on screen.
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    });
        }

        req.into(photoView);

        return v;
    }

    /**
     * Any tap on the image finishes the activity, so the screen closes on a single tap.
     */
    private class PhotoTapListener implements OnPhotoTapListener {
        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
            activity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
