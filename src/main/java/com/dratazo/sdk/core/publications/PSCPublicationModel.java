/*
 * Holds one publication's metadata, filled by reflection from a map, and tracks its project
 * folders per device type together with local download state. The constructor keeps only the
 * "folders" whose status matches the current environment, groups them by type under "projects",
 * then assigns each declared field for which MapUtils.getValue returns a value. getDeviceTypes
 * supplies one shared lookup order, which getCurrentProject, getCurrentProjectKey,
 * removeProjectFiles and update all walk, so the device's own type is tried first. update merges a
 * newer model into this one while keeping the d_id, d_updated_at and d_size download keys of
 * existing projects.
 */
package com.dratazo.sdk.core.publications;

import core.DateUtil;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import reporting.ErrorReporter;

import app.publication.PublicationCache;

import app.device.DeviceInfo;

import app.publication3.PublicationChannelClient;

import app.context.AppContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import common.AppConstants;

import util.MapUtils;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PSCPublicationModel {
    @JsonIgnore
    public HashMap extraData;

    @JsonIgnore
    public static ArrayList<String> deviceTypes;

    @Keep
    private HashMap projects = new HashMap();
    @Keep
    private String id;
    @Keep
    private String iconId;
    @Keep
    private String name;
    @Keep
    private String token;
    @Keep
    private Boolean shared;
    @Keep
    private String userId;
    @Keep
    private ArrayList<String> links;
    @Keep
    private String currentProjectKey;

    /**
     * -1 marks no sync time yet and -2 a failed sync, as set by markSyncFailed.
     */
    @Keep
    private Number lastSyncTime = -1;

    public PSCPublicationModel(HashMap values) {
        // The array also holds the static deviceTypes and extraData fields, so they are assigned
        // too if MapUtils.getValue returns a value for their names.
        Field[] fields = this.getClass().getDeclaredFields();

        if (values != null) {
            // group the folders by type, keeping only those of the current environment
            ArrayList folders = (ArrayList) values.get("folders");
            if (folders != null) {
                HashMap projects = new HashMap();
                String statusName;
                // Environment 1 keeps "dev" folders; any other value keeps "prod" folders.
                int env = AppContext.getEnvironment();
                if (env == 1) {
                    statusName = "dev";
                } else {
                    statusName = "prod";
                }

                Iterator iterator = folders.iterator();
                while (iterator.hasNext()) {
                    HashMap folder = (HashMap) iterator.next();

                    String key  = (String) folder.get("type");
                    // Folders without a type or with another status are dropped; two matching
                    // folders of the same type leave the later one, since put overwrites.
                    if (key != null) {
                        String status = (String) folder.get("status");
                        if (status != null && status.equals(statusName)) {
                            projects.put(key, folder);
                        }
                    }
                }
                // Written back into the caller's map so that the field loop below finds it under
                // the name of the projects field.
                values.put("projects", projects);
            }
        }

        for (Field field : fields) {
            Object _value = MapUtils.getValue(field.getName(), values);
            // A null result leaves the field's initial value, such as an empty projects map or a
            // lastSyncTime of -1.
            if (_value != null) {
                try {
                    // A value of the wrong type throws here; it is reported, that field keeps its
                    // value and the remaining fields are still assigned.
                    field.set(this, _value);
                } catch (Exception e) {
                    ErrorReporter.getInstance().reportError(e);
                }
            }
        }
    }

    public final String getIconId() {
        return iconId;
    }

    public final String getPublicationId() {
        return id;
    }

    public final ArrayList<String> getLinks() {
        return links;
    }

    public final String getName() {
        return name;
    }

    public final HashMap getProjects() {
        return projects;
    }

    public final String getToken() {
        return token;
    }

    @JsonIgnore
    public static ArrayList<String> getDeviceTypes() {
        // On a phone the order is mobile, tablet, desktop; on a tablet it is tablet, mobile,
        // desktop.
        if (deviceTypes == null) {
            deviceTypes = new ArrayList<String>();
            if (!DeviceInfo.isTablet()) {
                deviceTypes.add("mobile");
                deviceTypes.add("tablet");
            } else {
                deviceTypes.add("tablet");
                deviceTypes.add("mobile");
            }
            deviceTypes.add("desktop");
        }

        return deviceTypes;
    }

    @JsonIgnore
    public final boolean hasNoProjects() {
        return (projects.size() <= 0);
    }

    @JsonIgnore
    public final void markSyncFailed() {
        lastSyncTime = -2;
    }

    @JsonIgnore
    public final boolean removeProjectFiles(Boolean removeMetas) {
        boolean isRemoved = false;

        // delete for all
        for (String key : PSCPublicationModel.getDeviceTypes()) {
            HashMap project = (HashMap) projects.get(key);
            if (project != null) {
                String downloadID = (String) project.get("d_id");
                String projectID = (String) project.get("id");


                // After this, getDownloadId returns null for the project, because these keys are
                // what mark a local download.
                project.remove("d_id");
                project.remove("d_updated_at");
                project.remove("d_size");

                PublicationCache cache = PublicationCache.getInstance();
                if (projectID != null) {
                    cache.openKeys.remove(projectID);
                    cache.releaseResources(-1, projectID);
                }
                if (downloadID != null) {
                    PublicationCache downloadCache = PublicationCache.getInstance();
                    downloadCache.openKeys.remove(downloadID);
                    downloadCache.releaseResources(-1, downloadID);
                    isRemoved = true;
                }
            }
        }

        // Runs even when no project had any download.
        PublicationChannelClient.getInstance().unsubscribe(id);

        // removeMetas must not be null, because unboxing it throws.
        if (removeMetas) {
            app.publication2.PublicationCache.getInstance().flush();
        }

        return isRemoved;
    }

    @JsonIgnore
    public final HashMap getCurrentProject() {
        // Tries the stored key first, then the first device type in getDeviceTypes order that has
        // a project, else null; e.g. a stored "desktop" with no such project on a phone with
        // tablet and desktop projects yields tablet.
        HashMap current = null;
        if (currentProjectKey != null) {
            current = (HashMap) projects.get(currentProjectKey);
        }

        if (current == null) {
            for (String key : getDeviceTypes()) {
                current = (HashMap) projects.get(key);
                if (current != null) {
                    break;
                }
            }
        }
        return current;
    }

    @JsonIgnore
    public final Object getFromCurrentProject(String key) {
        HashMap currentproject = getCurrentProject();
        if (currentproject != null) {
            return currentproject.get(key);
        }
        return null;
    }

    public final String getCurrentProjectKey() {
        // Unlike getCurrentProject, this returns the stored key even when no project exists for
        // it, and "tablet" when no device type has a project.
        String key = "tablet";
        if (currentProjectKey != null) {
            key = currentProjectKey;
        } else {
            for (String mKey : PSCPublicationModel.getDeviceTypes()) {
                HashMap project = (HashMap) projects.get(mKey);
                if (project != null) {
                    key = mKey;
                    break;
                }
            }
        }
        return key;
    }

    @JsonIgnore
    public final long getProjectUpdatedAt() {
        // Reads the timestamp kept with the local download, while getUpdatedAt reads the project's
        // updated_at.
        return DateUtil.parseTimestamp((String) this.getFromCurrentProject("d_updated_at"));
    }

    public final Number getLastSyncTime() {
        // A null value reads as -1.
        return (lastSyncTime != null) ? lastSyncTime : -1;
    }

    @JsonIgnore
    public final long getUpdatedAt() {
        return DateUtil.parseTimestamp((String) this.getFromCurrentProject("updated_at"));
    }

    public final Boolean isShared() {
        return (shared != null) ? shared : false;
    }

    @JsonIgnore
    public final Boolean isDownloaded() {
        Boolean isReady;
        // Checks the project id against updated_at first, then falls back to the download id
        // against d_updated_at; either check passing counts as downloaded.
        String mUpdatedAt = this.getId();

        isReady = PublicationCache.getInstance().isReady(this.getUpdatedAt(), mUpdatedAt);
        if (!isReady) {
            mUpdatedAt = this.getDownloadId();

            isReady = PublicationCache.getInstance().isReady(this.getProjectUpdatedAt(), mUpdatedAt);
        }

        return isReady;
    }

    @JsonIgnore
    public final boolean isSynced() {
        // Only null and the -2 failure marker count as unsynced; the initial -1 counts as synced.
        return (lastSyncTime != null && lastSyncTime.longValue() != -2);
    }

    @JsonIgnore
    public final void update(PSCPublicationModel publication) {
        // Each non-null field of the incoming model overwrites this one; null fields keep the
        // current values.
        if (publication.id != null) {
            this.id = publication.id;
        }

        if (publication.name != null) {
            this.name = publication.name;
        }

        if (publication.iconId != null) {
            this.iconId = publication.iconId;
        }

        if (publication.token != null) {
            this.token = publication.token;
        }

        if (publication.shared != null) {
            this.shared = publication.shared;
        }

        if (publication.userId != null) {
            this.userId = publication.userId;
        }

        if (publication.extraData != null) {
            this.extraData = publication.extraData;
        }

        if (publication.currentProjectKey != null) {
            this.currentProjectKey = publication.currentProjectKey;
        }

        // An empty incoming project map is ignored, so the current projects survive.
        if (publication.projects != null && publication.projects.size() > 0) {
            if (projects != null) {
                for (String key : PSCPublicationModel.getDeviceTypes()) {
                    HashMap publicationProjectNew = (HashMap) publication.projects.get(key);
                    if (publicationProjectNew != null) {
                        HashMap publicationProject = (HashMap) projects.get(key);
                        // Copies the local download keys into the incoming project of the same
                        // type so the download is not lost when the map is replaced; projects of
                        // types outside getDeviceTypes keep no such keys.
                        if (publicationProject != null) {
                            // retrieve downloaded data
                            Object dID = publicationProject.get("d_id");
                            Object dVersion = publicationProject.get("d_updated_at");
                            Object dSize = publicationProject.get("d_size");

                            // set it
                            if (dID != null) {
                                publicationProjectNew.put("d_id", dID);
                            }
                            if (dVersion != null) {
                                publicationProjectNew.put("d_updated_at", dVersion);
                            }
                            if (dSize != null) {
                                publicationProjectNew.put("d_size", dSize);
                            }
                        }
                    }
                }
            }
            // The incoming map object itself is assigned, so both models refer to it afterward.
            this.projects = publication.projects;
        }

        if (publication.links != null && publication.links.size() > 0) {
            // E.g. current [a, b] and incoming [b, c] merge to [b, c, a].
            ArrayList mergedLinks = publication.links;
            if (this.links != null && this.links.size() > 0) {
                // new links first, then the current ones, without duplicates
                Iterable[] others = new Iterable[]{this.links};
                ArrayList allLinks = AppConstants.toList(publication.links);
                for (int i = 0; i < others.length; i++) {
                    allLinks.addAll(AppConstants.toList(others[i]));
                }
                // LinkedHashSet keeps each link's first position and drops later duplicates.
                Set uniqueLinks = new LinkedHashSet();
                Iterator iterator = allLinks.iterator();
                while (iterator.hasNext()) {
                    uniqueLinks.add(iterator.next());
                }
                mergedLinks = AppConstants.toList(uniqueLinks);
            }
            this.links = mergedLinks;
        }

        // An incoming -1 does not replace a recorded time, but a -2 failure does.
        if (publication.lastSyncTime != null && publication.lastSyncTime.longValue() != -1) {
            this.lastSyncTime = publication.lastSyncTime;
        }
    }

    @JsonIgnore
    public final boolean changeProjectKey(String newKey) {
        // Returns true only when the key actually changes, including clearing a set key to null.
        if ((newKey != null && !newKey.equals(this.currentProjectKey)) || (newKey == null && this.currentProjectKey != null)) {
            this.currentProjectKey = newKey;
            return true;
        }
        return false;
    }

    @JsonIgnore
    public final String getDownloadId() {
        // Null when there is no current project or it has no download.
        return (String) this.getFromCurrentProject("d_id");
    }

    @JsonIgnore
    public final String getId() {
        return (String) this.getFromCurrentProject("id");
    }

    public final String getUserId() {
        return userId;
    }

}
