/*
 * Shows a summary panel for the current publication in a project folder: its icon and name, a
 * download status line with progress, an update or relaunch button, and a numbered list of folder
 * screens that scrolls the host activity when tapped. onCreateView binds the views and reads the
 * cached publication. onViewCreated wires the click handlers, fills the list from the activity's
 * session data, posts the header fill, runs refreshState and registers as a viewer delegate, which
 * onDestroyView removes again. Every visual state change goes through refreshState, which maps the
 * publication's download state onto the title height, status text, progress bar and button.
 * Delegate callbacks act only when the event's publication equals the held one.
 */
package app.projectfolder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.button.MaterialButton;
import com.dratazo.app.R;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.sdk.misc.controls.progressbars.PSCCircularProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.network.HostConfig;

import app.device.ActivityNotifier;
import app.device.MainThreadExecutor;

import app.image.RoundedThumbnailTransformation;

import app.publication.PublicationSession;

import resources.ResourceLoader;

import app.theme.ThemeColors;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the viewer's publication delegate so that download and update events redraw this
 * panel.
 */
public class ProjectFolderSummaryFragment extends Fragment implements PSCViewer.PSCPublicationDelegate {

    public PSCPublication publication;
    public AppCompatTextView titleView;
    public AppCompatTextView statusView;
    public AppCompatImageView menuImage;
    public MaterialButton actionButton;
    public ListView menuList;
    public FolderItemAdapter folderAdapter;
    // The first resume follows onViewCreated, which already refreshed the state.
    public Boolean resumeSkipped = true;
    public PSCCircularProgressBar progressBar;
    public AppCompatImageView progressCancelIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.psc_project_folder_summary_fragment, container, false);

        Drawable icBackDrawable = ResourceLoader.getDrawable(R.drawable.psc_icon_back24dp, false);
        Drawable icStopDrawable = ResourceLoader.getDrawable(R.drawable.psc_icon_stop28dp, false);

        androidx.core.graphics.drawable.DrawableCompat.setTint(icBackDrawable, ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.PRIMARY));
        // The stop icon sits over the progress bar, and tapping the bar cancels a running
        // download.
        androidx.core.graphics.drawable.DrawableCompat.setTint(icStopDrawable, Color.parseColor("#CCCCCC"));

        // Can be null. Every handler below checks for null before use, and onDestroyView sets it back to null.
        publication = app.publication2.PublicationCache.getInstance().currentPublication;

        menuList = view.findViewById(R.id.psc_project_folder_menu_list);
        menuImage = view.findViewById(R.id.psc_project_folder_menu_image);
        titleView = view.findViewById(R.id.psc_project_folder_menu_title);
        statusView = view.findViewById(R.id.psc_project_folder_menu_status);
        actionButton = view.findViewById(R.id.psc_project_folder_menu_action_button);
        progressBar = view.findViewById(R.id.psc_project_folder_menu_progress_bar);
        progressCancelIcon = view.findViewById(R.id.psc_project_folder_menu_progress_bar_cancel_icon);

        // The adapter starts with no screenInfos, so the list shows zero rows until onViewCreated
        // fills it.
        folderAdapter = new FolderItemAdapter(getActivity());

        statusView.setAlpha(0.6f);
        progressBar.setBarColor(ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.PRIMARY));
        progressBar.setSpinBarColor(ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.PRIMARY));
        progressCancelIcon.setImageDrawable(icStopDrawable);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared before unregistering, so a Runnable already posted by refreshState finds null at
        // its inner check and changes no views.
        publication = null;

        // Pairs with addPublicationDelegate in onViewCreated, so no callbacks reach this fragment
        // after its views are gone.
        PSCViewer.getInstance().removePublicationDelegate(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume this only clears the flag. On later resumes, such as returning from
        // another screen, it redraws, because the download may have moved on while the fragment
        // was paused.
        if(resumeSkipped) {
            resumeSkipped = false;
        }
        else {
            refreshState();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();

        // The button acts only in the Finished state and checks the pending download first. With
        // an update waiting to download it starts the download, matching the UPDATE label. With an
        // update waiting to display it reloads the viewer's publication, matching RELAUNCH.
        // Otherwise it does nothing, which matches the hidden OPEN state.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (publication != null) {
                    PSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();

                    if (downloadState == PSCPublication.PSCPublicationDownloadState.Finished && publication.isUpdateWaitingToDownload()) {
                        publication.download();
                    }
                    else if (downloadState == PSCPublication.PSCPublicationDownloadState.Finished && publication.isUpdateWaitingToDisplay()) {
                        PSCViewer.getInstance().reloadCurrentPublication(false);
                    }
                }
            }
        });

        // Cancels only while Downloading. In the other states the same tap is ignored, even though
        // the spinning bar is visible while caching or preparing.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(publication != null && publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Downloading) {
                    publication.cancelDownload();
                }
            }
        });

        menuList.setAdapter(folderAdapter);

        // Session data is read only when the host is a PSCProjectFolderActivity. viewFolderIds and
        // worldIds serve only as gates: both must be non-empty, and screenInfos must be non-empty,
        // or the adapter stays empty.
        if(activity instanceof PSCProjectFolderActivity) {
            ArrayList<String> viewFolderIds = null;
            Map worlds = null;

            PublicationSession publicationSession = ((PSCProjectFolderActivity) activity).projectSession;

            if(publicationSession != null) {
                viewFolderIds = (ArrayList<String>) publicationSession.data.get("viewFolderIds");
                worlds = (Map) publicationSession.data.get("worldIds");

                if(viewFolderIds != null && viewFolderIds.size() > 0 && worlds != null && worlds.size() > 0) {
                    ArrayList<Map> screenInfos = (ArrayList<Map>) publicationSession.data.get("screenInfos");

                    if(screenInfos != null && screenInfos.size() > 0) {
                        folderAdapter.screenInfos = screenInfos;
                        folderAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Posted rather than run inline. PublicationHeaderUpdater reads publication, menuImage and
        // titleView from this fragment when it runs.
        if (publication != null) {
            MainThreadExecutor.post(new PublicationHeaderUpdater(this));
        }

        // The initial state is drawn first, then the fragment registers so that later download
        // events redraw it.
        refreshState();
        PSCViewer.getInstance().addPublicationDelegate(this);
    }

    /**
     * Posts its work through MainThreadExecutor so view changes run on the main thread. The outer
     * null check avoids posting at all. The inner check repeats because onDestroyView may clear
     * publication between posting and running.
     */
    public void refreshState() {
        if (publication != null) {
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    if (publication != null) {
                        PSCPublication.PSCPublicationDownloadState downloadState = publication.getDownloadState();

                        switch (downloadState) {
                            case Caching:
                                // The title is 40dp tall whenever a status line or button shows
                                // beneath it. The 80dp case is only Finished with no pending
                                // update. At density 2.0 these are 80px and 160px.
                                titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                menuImage.setAlpha(1f);
                                actionButton.setVisibility(View.INVISIBLE);

                                statusView.setVisibility(View.VISIBLE);
                                statusView.setText(getResources().getString(R.string.download_state_caching));
                                // Caching uses an indeterminate spinning bar with no cancel icon.
                                // The -1f progress is passed through unchanged.
                                applyProgressState(View.VISIBLE, true, -1f);
                                break;

                            case Downloading:
                                titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                menuImage.setAlpha(1f);

                                float progress = publication.getDownloadingProgress();

                                actionButton.setVisibility(View.INVISIBLE);

                                statusView.setVisibility(View.VISIBLE);
                                // The progress is printed with one decimal and a literal percent
                                // sign, so 42.37 appears as 42.4% in parentheses after the
                                // downloading label. The same value drives the determinate bar.
                                statusView.setText(String.format(Locale.getDefault(), "%s (%.1f%%)", getResources().getString(R.string.download_state_downloading), progress));
                                applyProgressState(View.VISIBLE, false, progress);
                                break;

                            // Finished hides the status line and the bar. The button is then
                            // relabelled: UPDATE in the accent colour for an update waiting to
                            // download, RELAUNCH in the primary colour for one waiting to display,
                            // and otherwise OPEN, which stays invisible.
                            case Finished:
                                menuImage.setAlpha(1f);
                                statusView.setVisibility(View.INVISIBLE);
                                applyProgressState(View.INVISIBLE, false, -1f);

                                actionButton.setVisibility(View.VISIBLE);

                                if(publication.isUpdateWaitingToDownload()) {
                                    titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                    actionButton.setVisibility(View.VISIBLE);
                                    actionButton.setText(getResources().getString(R.string.global_update).toUpperCase());
                                    actionButton.setBackgroundColor(ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.ACCENT));
                                }
                                else {
                                    if (publication.isUpdateWaitingToDisplay()) {
                                        titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                        actionButton.setVisibility(View.VISIBLE);
                                        actionButton.setText(getResources().getString(R.string.global_relaunch).toUpperCase());
                                        actionButton.setBackgroundColor(ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.PRIMARY));
                                    }
                                    else {
                                        titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
                                        actionButton.setVisibility(View.INVISIBLE);
                                        actionButton.setText(getResources().getString(R.string.global_open).toUpperCase());
                                        actionButton.setBackgroundColor(ThemeColors.getInstance().getColor(PSCHelper.PSCAppearanceColor.PRIMARY));
                                    }
                                }
                                break;

                            // Preparing looks like Caching but shows the waiting text.
                            case Preparing:
                                titleView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                                menuImage.setAlpha(1f);
                                actionButton.setVisibility(View.INVISIBLE);

                                statusView.setVisibility(View.VISIBLE);
                                statusView.setText(getResources().getString(R.string.download_state_waiting));
                                applyProgressState(View.VISIBLE, true, -1f);
                                break;

                            // Any other state leaves the views exactly as the previous refresh set
                            // them.
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPublicationDisplayed(PSCPublication pPublication) {}

    @Override
    public void onPublicationDisplayError(PSCPublication pPublication, PSCException pException) {}

    @Override
    public void onPublicationClosed(PSCPublication pPublication) {}

    @Override
    public void onPublicationBackPressed(PSCPublication pPublication) {}

    @Override
    public void onPublicationReloading(PSCPublication pPublication) {}

    @Override
    public void onPublicationReloaded(PSCPublication pPublication) {}

    /**
     * The viewer reports events for any publication, so each download callback compares with
     * isEqual and ignores other publications.
     */
    @Override
    public void onPublicationDownloadStart(PSCPublication pPublication) {
        if (publication != null && pPublication !=null && publication.isEqual(pPublication)) {
            refreshState();
        }
    }

    @Override
    public void onPublicationDownloadProgress(PSCPublication pPublication) {
        if (publication != null && pPublication !=null && publication.isEqual(pPublication)) {
            refreshState();
        }
    }

    @Override
    public void onPublicationDownloadError(PSCPublication pPublication, PSCException pException) {
        if (publication != null && pPublication !=null && publication.isEqual(pPublication)) {
            refreshState();
        }
    }

    @Override
    public void onPublicationDownloadFinish(PSCPublication pPublication) {
        // After the redraw, a success notification is shown. Its ReloadClickListener reloads the
        // viewer so the new content can be displayed. It passes -1 where onPublicationUpdated
        // passes 3000.
        if (publication != null && pPublication !=null && publication.isEqual(pPublication)) {
            refreshState();

            ActivityNotifier.show(getActivity(), PSCHelper.PSCNotificationType.Success,
                    getResources().getString(R.string.updated_notification_message), -1, (ViewGroup) getActivity().findViewById(R.id.psc_project_folder_content), new ReloadClickListener());
        }
    }

    @Override
    public void onPublicationUpdated(PSCPublication pPublication) {
        // When an update is announced and nothing is downloading, the update download starts at
        // once if one is waiting. The panel then redraws and shows a notice with 3000 and no click
        // handler.
        if (publication != null && pPublication != null && publication.isEqual(pPublication)) {
            if (!publication.isDownloading()) {
                if (publication.isUpdateWaitingToDownload()) {
                    publication.download();
                }
            }

            refreshState();
            ActivityNotifier.show(getActivity(), PSCHelper.PSCNotificationType.Notify,
                    getResources().getString(R.string.update_available_notification_message), 3000, (ViewGroup) getActivity().findViewById(R.id.psc_project_folder_content), null);
        }
    }

    /**
     * Each screenInfos entry is a Map that is read by the keys "id", "name" and "thumb", one row
     * per entry in list order.
     */
    public final class FolderItemAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<Map> screenInfos = null;

        public FolderItemAdapter(FragmentActivity activity) {
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Returns zero while screenInfos is null, so getView is only reached once the list has
         * been assigned.
         */
        public int getCount() {
            if (screenInfos != null) {
                return screenInfos.size();
            } else {
                return 0;
            }
        }

        /**
         * Rows read screenInfos directly by position, so this returns null for every position.
         */
        public Object getItem(int pos) {
            return null;
        }

        /**
         * The position doubles as the row id.
         */
        public long getItemId(int pos) {
            return pos;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {

            Map<String, Object> screenInfo = screenInfos.get(pos);

            final String folderId = (String)screenInfo.get("id");
            String name = (String)screenInfo.get("name");
            String thumb = (String)screenInfo.get("thumb");

            // Reuses a recycled row when given one. Every field below is reset on each bind, so no
            // stale content remains.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.psc_project_folder_summary_item, null);
            }

            AppCompatTextView indexView = convertView.findViewById(R.id.psc_project_folder_menu_list_item_index);
            AppCompatImageView thumbView = convertView.findViewById(R.id.psc_project_folder_menu_list_item_image);
            AppCompatTextView nameView = convertView.findViewById(R.id.psc_project_folder_menu_list_item_name);

            // Numbering is one-based: position 0 shows 1.
            indexView.setText(String.format(Locale.getDefault(), "%d", pos+1));

            nameView.setText(name);

            // The local placeholder drawable shows while the remote thumbnail loads. Both go
            // through the same transformation arguments so they look alike.
            RequestBuilder<Drawable> thumbRequest = Glide.with(getContext())
                    .load(R.drawable.psc_summary_placeholder60dp)
                    .apply(RequestOptions.bitmapTransform(new RoundedThumbnailTransformation(getContext(), 5, "#CCCCCC")));

            // The URL is the base URL plus "/resource/" plus the thumb value plus a fixed suffix.
            // For example, thumb "abc" gives base/resource/abc-2x_fit_97_97.
            Glide.with(getContext())
                    .load(Uri.parse(HostConfig.getBaseUrl() + "/resource/" + thumb + "-2x_fit_97_97"))
                    .thumbnail(thumbRequest)
                    .apply(RequestOptions.bitmapTransform(new RoundedThumbnailTransformation(getContext(), 5, "#CCCCCC")))
                    .into(thumbView);

            // A new listener is set on every bind so that a recycled row navigates to its current
            // folderId, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();

                    if(activity instanceof PSCProjectFolderActivity) {
                        PSCProjectFolderActivity folderActivity = (PSCProjectFolderActivity) activity;

                        // The drawer is closed if the layout has one, then the back stack is
                        // cleared, then the activity scrolls to the world with this row's id.
                        DrawerLayout drawerLayout = folderActivity.findViewById(R.id.psc_project_folder_drawer_layout);
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawers();
                        }

                        folderActivity.closeBackStack();
                        folderActivity.scrollToWorld(folderId);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * The cancel icon is hidden whenever the bar is indeterminate; otherwise it follows
     * visibleState. Downloading shows both the icon and the bar, Caching shows only the spinning
     * bar, and Finished hides both.
     */
    private void applyProgressState(final int visibleState, Boolean isIndeterminate, float progress) {
        progressCancelIcon.setVisibility(isIndeterminate ? View.INVISIBLE : visibleState);
        progressBar.setVisibility(visibleState);
        progressBar.setIndeterminate(isIndeterminate);
        progressBar.setProgress(progress);
    }
}
