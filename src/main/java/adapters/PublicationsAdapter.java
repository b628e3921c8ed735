/*
 * Supplies the rows of the publication grid from the publications list. Each row is inflated from
 * the list item layout and bound to its publication: title, shared icon and cover image. A
 * thumbnail update and a state refresh follow. LoadPublicationsRunnable replaces the list as a
 * whole, and SortPublicationsRunnable reorders it in place, so getItemCount and onBindViewHolder
 * read whatever list the field holds.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dratazo.app.R;
import com.dratazo.sdk.external.PSCPublication;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.publications2.PublicationViewHolder;
import app.publications2.ThumbnailUpdater;

/**
 * Rows of the publication grid. LoadPublicationsRunnable fills the list, SortPublicationsRunnable
 * orders it by sortBy.
 */
public final class PublicationsAdapter extends RecyclerView.Adapter<PublicationViewHolder> {

    public interface ItemClickListener {
        void onPublicationClick(PSCPublication publication, Boolean switchWhileUpdate);
    }

    public final RecyclerView listView;
    public ItemClickListener clickListener;
    public String sortBy;
    /**
     * The list starts empty, so the grid shows no rows until a load replaces it.
     */
    public ArrayList<PSCPublication> publications = new ArrayList<>();

    public PublicationsAdapter(RecyclerView listView) {
        this.listView = listView;
    }

    @NonNull
    @Override
    public PublicationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_main_publication_list_item, parent, false);
        return new PublicationViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull PublicationViewHolder holder, int position) {
        PSCPublication publication = publications.get(position);
        // The holder is given its publication before ThumbnailUpdater and updateState run, because
        // both of them receive only the holder.
        holder.publication = publication;
        holder.titleView.setText(publication.getName());
        // The shared icon is shown only when isMy is false.
        holder.sharedIcon.setVisibility(publication.isMy() ? View.GONE : View.VISIBLE);
        // With a placeholder, Picasso shows it while the icon loads. Without one, the icon is
        // loaded with nothing shown in the meantime.
        if (publication.getPlaceHolder() != null) {
            Picasso.get().load(publication.getIconUri()).placeholder(publication.getPlaceHolder()).into(holder.coverImage);
        } else {
            Picasso.get().load(publication.getIconUri()).into(holder.coverImage);
        }
        new ThumbnailUpdater(holder).run();
        holder.updateState();
    }

    @Override
    public int getItemCount() {
        return publications.size();
    }
}
