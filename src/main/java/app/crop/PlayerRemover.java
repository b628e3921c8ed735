package app.crop;

/**
 * Closes the PDF unit's document and removes its view; a second run does nothing.
 */
public final class PlayerRemover implements Runnable {
    public final MediaContentView owner;

    public PlayerRemover(MediaContentView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.player != null) {
            owner.player.recycle();
            owner.removeView(owner.player);
            owner.player = null;
        }
    }
}
