/*
 * Shows the settings of one publication, found through the id in the launching intent: a header
 * with icon and name, a preference list with update time, ownership type, storage per support and
 * a support chooser, and buttons to clear cached data or delete. onCreate resolves the publication
 * and hands it to a new or restored SettingsFragment, whose refreshDetails fills every preference
 * from it. Clearing disables its button, and when the cache callback returns it reruns
 * refreshDetails on the main thread. Deletion goes through DeleteDialog, removes the publication
 * on a background thread, then posts DeleteFollowUpRunnable back to the UI thread.
 */
package com.dratazo.viewer.activity.settings;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import app.loading.BaseLoadingActivity;

import com.google.android.material.button.MaterialButton;
import com.dratazo.resources.R;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import ui.dialog.DeleteDialog;

public class PublicationSettingsActivity extends BaseLoadingActivity {

    /**
     * May be null when no publication matches the intent id; every method here checks it before
     * use.
     */
    public PSCPublication publication;
    /**
     * Kept so the cache-clean callback can ask the same fragment to refresh its details.
     */
    public PublicationSettingsActivity.SettingsFragment settingsFragment;
    public MaterialButton clearDataButton;
    public MaterialButton deleteButton;

    /**
     * Keeps its own reference to the publication, because the preference rows are rebuilt from it
     * on each refresh.
     */
    public static final class SettingsFragment extends PreferenceFragmentCompat {

        public PSCPublication publication;

        /**
         * The framework recreates fragments through a public no-arg constructor, so the
         * publication starts null here and the activity's onCreate assigns the field afterwards.
         */
        public SettingsFragment() {
            this(null);
        }

        public SettingsFragment(PSCPublication publication) {
            this.publication = publication;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // PreferenceFragmentCompat runs onCreatePreferences in onCreate, before this, so the
            // preferences from root_preferences already exist and findPreference can return them
            // below.
            View view = super.onCreateView(inflater, container, savedInstanceState);

            ListPreference listPreference = findPreference("key_support");
            if (listPreference != null) {
                // Returning true accepts every chosen support value; nothing else reacts to the
                // change here.
                listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        return true;
                    }
                });
            }
            // Filled each time the view is created, so a recreated fragment shows current data.
            refreshDetails();
            return view;
        }

        /**
         * Only "mobile" and "desktop" get their own labels; null or any other value, for example
         * "tv", falls through to the tablet label.
         */
        public static String getSupportLabel(String support) {
            if (support != null) {
                switch (support) {
                    case "mobile":
                        return PSCHelper.RESOURCE().getString(R.string.publication_settings_support_mobile);
                    case "desktop":
                        return PSCHelper.RESOURCE().getString(R.string.publication_settings_support_desktop);
                }
            }
            return PSCHelper.RESOURCE().getString(R.string.publication_settings_support_tablet);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }

        /**
         * Each preference lookup may return null, and every write below checks its target first,
         * so a missing key only skips that row.
         */
        public void refreshDetails() {
            PreferenceCategory usedCategory = findPreference("key_used_category");

            Preference updatedAt = findPreference("key_updated_at");
            Preference typeApplication = findPreference("key_type");
            ListPreference support = (ListPreference) findPreference("key_support");

            // java.text.DateFormat.format treats the Long as epoch milliseconds; with no
            // publication both parts are empty strings.
            String date = publication != null ? DateFormat.getLongDateFormat(getContext()).format(Long.valueOf(publication.getUpdatedDate())) : "";
            String time = publication != null ? DateFormat.getTimeFormat(getContext()).format(Long.valueOf(publication.getUpdatedDate())) : "";

            if (publication != null) {
                // The current project map supplies "type", "width" and "height", which are used
                // for the support title and selected value.
                Map project = publication.getCurrentProject();
                if (project != null) {
                    String type = (String) project.get("type");
                    Number width = (Number) project.get("width");
                    Number height = (Number) project.get("height");

                    String typeLabel = getSupportLabel(type);

                    Map projects = publication.getProjects();
                    if (projects != null) {
                        // Both arrays are sized to all project values, but only Map values fill a
                        // slot, so any non-Map values leave null slots at the end.
                        CharSequence[] supportEntries = new CharSequence[projects.values().size()];
                        String[] supportEntriesValues = new String[projects.values().size()];
                        if (usedCategory != null) {
                            // Clearing the category first keeps a second refresh, such as the one
                            // after cache cleaning, from appending duplicate size rows.
                            usedCategory.removeAll();
                        }
                        // Advanced only for Map entries, so entries and entry values stay aligned
                        // index for index.
                        int i = 0;
                        for (Object object : projects.values()) {
                            if (object instanceof Map) {
                                Map projectTmp = (Map) object;
                                String typeTmp = (String) projectTmp.get("type");
                                Number size = (Number)projectTmp.get("d_size");
                                Number widthTmp = (Number) projectTmp.get("width");
                                Number heightTmp = (Number) projectTmp.get("height");

                                String typeLabelTmp = getSupportLabel(typeTmp);

                                if (usedCategory != null && getContext() != null) {
                                    Preference usedPreference = new Preference(getContext());

                                    usedPreference.setTitle(typeLabelTmp);

                                    // A project without "d_size" is listed as zero bytes.
                                    String formattedSize = Formatter.formatFileSize(getContext(), (size != null) ? size.longValue() : 0L);
                                    usedPreference.setSummary(formattedSize);

                                    usedCategory.addPreference(usedPreference);
                                }

                                // The stored value is the raw type string, while the visible entry
                                // is the label; for example type "mobile" with width 1080 and
                                // height 1920 shows as the mobile label followed by "(1080x1920)".
                                supportEntriesValues[i] = typeTmp;
                                if (widthTmp != null && heightTmp != null) {
                                    supportEntries[i] = String.format(Locale.getDefault(), "%s (%dx%d)", typeLabelTmp, widthTmp.intValue(), heightTmp.intValue());
                                } else {
                                    supportEntries[i] = typeLabelTmp;
                                }
                                i++;
                            }
                        }
                        if (support != null) {
                            support.setEntryValues(supportEntriesValues);
                            support.setEntries(supportEntries);
                        }
                    }
                    // The title describes the current project and setValue preselects its type in
                    // the list.
                    if (support != null) {
                        if (type != null) {
                            if (width != null && height != null) {
                                support.setTitle(String.format(Locale.getDefault(), "%s (%dx%d)", typeLabel, width.intValue(), height.intValue()));
                            } else {
                                support.setTitle(typeLabel);
                            }
                            support.setValue(type);
                        } else {
                            // A null type selects "tablet", which matches the label, since
                            // getSupportLabel(null) also returns the tablet text.
                            support.setValue("tablet");
                            support.setTitle(typeLabel);
                        }
                    }
                } else {
                    // Without a current project the chooser falls back to tablet and the
                    // per-support sizes are left as they were.
                    if (support != null) {
                        support.setValue("tablet");
                        support.setTitle(support.getContext().getString(R.string.publication_settings_support_tablet));
                    }
                }

                if (updatedAt != null) {
                    // Long date and short time joined by one space.
                    updatedAt.setSummary(String.format("%s %s", date, time));
                }

                if (typeApplication != null) {
                    // Publications not owned by the user are labelled shared, all others own.
                    if (!publication.isMy()) {
                        typeApplication.setSummary(typeApplication.getContext().getString(R.string.publication_settings_details_type_shared));
                    } else {
                        typeApplication.setSummary(typeApplication.getContext().getString(R.string.publication_settings_details_type_own));
                    }
                }
            } else {
                // With no publication every row shows defaults: own type, blank update time and
                // tablet support.
                if (typeApplication != null) {
                    typeApplication.setSummary(typeApplication.getContext().getString(R.string.publication_settings_details_type_own));
                }

                if (updatedAt != null) {
                    updatedAt.setSummary("");
                }

                if (support != null) {
                    support.setValue("tablet");
                    support.setTitle(support.getContext().getString(R.string.publication_settings_support_tablet));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.layout_settings_activity);

        Toolbar toolbar = findViewById(R.id.publication_settings_toolbar);

        // The intent extra key itself comes from a string resource.
        String publicationId = getIntent().getStringExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id));

        PSCViewer publicationManager = PSCViewer.getInstance();

        // Resolved before the fragment is created or found, so either path below receives it.
        publication = publicationManager.getPublication(publicationId);
        clearDataButton = findViewById(R.id.publication_settings_button_clear_data);
        deleteButton = findViewById(R.id.publication_settings_button_delete_button);

        // After recreation the fragment manager restores the earlier fragment; reusing it avoids
        // adding a second one, and its publication field is rebound because it came back null.
        settingsFragment = (PublicationSettingsActivity.SettingsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.publication_settings);
        if (settingsFragment == null) {
            settingsFragment =
                    new PublicationSettingsActivity.SettingsFragment(publication);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.publication_settings, settingsFragment, null)
                    .commit();
        } else {
            settingsFragment.publication = publication;
        }

        if (toolbar != null) {
            // Enabling home-as-up makes the toolbar arrow call onSupportNavigateUp.
            getDelegate().setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        // The header and the delete button are only set up when the publication was found.
        if (publication != null) {
            ImageView imageView = findViewById(R.id.publication_settings_image_view);
            AppCompatTextView textView = findViewById(R.id.publication_settings_text);

            Picasso loader = Picasso.get();
            Uri iconUri = publication.getIconUri();
            // Picasso shows the placeholder until the icon loads; the null callback means no
            // completion handling.
            RequestCreator request = loader.load(iconUri);
            Drawable placeHolder = publication.getPlaceHolder();
            // A request accepts only one placeholder
            request.placeholder(placeHolder);
            request.into(imageView, null);
            textView.setText(publication.getName());

            // Shown only for publications that are neither the user's own nor debug builds;
            // otherwise the button keeps the visibility the layout gives it.
            if (!publication.isMy() && !publication.isDebug()) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }

    }

    public void onDeleteButtonClick(View view) {
        // The deletion work is wrapped in a runnable handed to DeleteDialog; the dialog itself is
        // created on the UI thread.
        Runnable runnable = new Runnable()
        {
            public void run() {
                if (publication != null) {
                    // Removal and the user lookups run off the UI thread.
                    PSCHelper.THREAD().runOnBackgroundThread(new Runnable()
                    {
                        public void run() {
                    // The current user is read before removal, and their publication list after
                    // it.
                    PSCUser user = PSCViewer.getInstance().getCurrentUser();
                    publication.remove();
                    // Nobody signed in counts as no user (there is no user list): the follow-up
                    // reloads then.
                    user = user != null && user.isLogged() ? user : null;
                    ArrayList publications = user != null ? user.getPublications() : null;

                    // The follow-up is handed back to the UI thread through PSCHelper with 1000L
                    // as the second argument.
                    PSCHelper.THREAD().runOnUiThread(new DeleteFollowUpRunnable(user, publications), 1000L);
                }});
                }
            }
        };
        PSCHelper.THREAD().runOnUiThread(new DeleteDialog(this, runnable));

    }

    /**
     * Does nothing when no publication was found.
     */
    public void onClearButtonClick(View view) {
        if (publication != null) {
            if (clearDataButton != null) {
                // The loading text and disabled state stop repeated presses until the callback
                // restores them.
                clearDataButton.setText(R.string.publication_settings_storage_clean_button_loading);
                clearDataButton.setEnabled(false);
            }
            publication.cleanCache(new PSCPublication.PSCPublicationCacheCallback() {
                @Override
                public void onComplete(PSCPublication publication) {
                    // Routed through runOnUiThread so the view updates run on the main thread
                    // whichever thread delivers the callback.
                    PublicationSettingsActivity.this.runOnUiThread(new Runnable() {
                                                                       @Override
                                                                       public void run() {
                                                                           if (settingsFragment != null) {
                                                                               // Rebuilds the size rows so the cleaned storage
                                                                               // figures appear.
                                                                               settingsFragment.refreshDetails();
                                                                           }

                                                                           if (clearDataButton != null) {
                                                                               clearDataButton.setText(R.string.publication_settings_storage_clean_button);
                                                                               clearDataButton.setEnabled(true);
                                                                           }
                                                                       }
                                                                   }
                    );
                }
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like the back button; returning true marks the navigation
        // handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onResume() {
        // Adds nothing to the superclass; the details only refresh on view creation or after
        // cleaning.
        super.onResume();
    }
}
