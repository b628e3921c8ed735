package app.publications2;

/**
 * Ends a row's tap fade, so the row shows fully and takes taps again.
 */
public final class ResetStateRunnable implements Runnable {

    public final PublicationViewHolder holder;

    public ResetStateRunnable(PublicationViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.itemContainer.clearAnimation();
        holder.fadeAnimation = null;
    }
}
