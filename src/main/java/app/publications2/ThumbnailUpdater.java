/*
 * Applies the current AppearanceManager theme to one publication row. It sets the cover card's
 * corner radius, a tinted stop icon over the progress bar, progress bar colors from the primary
 * color, and the action button background from the accent color. Because it changes the holder's
 * views, it must run on the UI thread.
 */
package app.publications2;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import appearance.AppearanceManager;
import com.dratazo.app.R;
import com.dratazo.sdk.external.PSCHelper;

public final class ThumbnailUpdater implements Runnable {

    public final PublicationViewHolder holder;

    public ThumbnailUpdater(final PublicationViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        int primaryColor = AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.PRIMARY);

        final Drawable progressIcon = PSCHelper.RESOURCE().getDrawable(R.drawable.psc_icon_stop28dp);

        // Met à jour le rayon des cellules
        final float cornerRadius = (Float) AppearanceManager.getInstance().styles.get(AppearanceManager.StyleKey.THUMB_PROJECT_RADIUS);
        // The style value is unboxed from Float; a negative radius leaves the card's existing
        // radius in place.
        if (cornerRadius >= 0f) {
            holder.coverCard.setRadius(cornerRadius);
        }

        Drawable progressIconToUse = PSCHelper.RESOURCE().colorDrawable(progressIcon, Color.parseColor("#CCCCCC"));

        // Met à jour l'image de téléchargement
        holder.progressCancelIcon.setImageDrawable(progressIconToUse);

        // Met à jour la couleur des éléments
        holder.progressBar.setBarColor(primaryColor);
        holder.progressBar.setSpinBarColor(primaryColor);

        holder.actionButton.setBackgroundColor(AppearanceManager.getInstance().getColor(AppearanceManager.ColorRole.ACCENT));
    }
}
