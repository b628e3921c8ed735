/*
 * Runnable that fills the summary header. It loads the publication icon into menuImage, showing
 * the publication placeholder as a thumbnail until the icon arrives, with both passed through the
 * same rounded transformation, then sets the title to the publication name. It reads the
 * fragment's public fields when it runs, so they must already be bound and publication set, which
 * onViewCreated checks before posting it.
 */
package app.projectfolder;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import app.image.RoundedThumbnailTransformation;

public final class PublicationHeaderUpdater implements Runnable {
    public final ProjectFolderSummaryFragment fragment;

    public PublicationHeaderUpdater(ProjectFolderSummaryFragment f) {
        fragment = f;
    }

    public void run() {
        Context context = fragment.getContext();

        RequestBuilder<Drawable> placeHolderRequest = Glide.with(context)
                .load(fragment.publication.getPlaceHolder())
                .apply(RequestOptions.bitmapTransform(new RoundedThumbnailTransformation(context, 70, "#F4F4F4")));

        Glide.with(context)
                .load(fragment.publication.getIconUri())
                .thumbnail(placeHolderRequest)
                .apply(RequestOptions.bitmapTransform(new RoundedThumbnailTransformation(context, 70, "#F4F4F4")))
                .into(fragment.menuImage);

        fragment.titleView.setText(fragment.publication.getName());
    }
}
