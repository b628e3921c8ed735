/*
 * Holds per-publication models and sessions in memory and persists changed entries through a
 * debounced key stream. modelsByPublication maps plain publication ids to TreeMaps of time to
 * model HashMap, whose "m" holds the main resource and "r" the resource paths. Keys prefixed
 * "_dp_" hold free-form data maps. Mutators push the changed key into store, and each quiet-period
 * batch runs CacheSyncTask, which saves the maps and deletes files whose keys are gone.
 * releaseResources drops old versions or whole publications and deletes files no remaining
 * publication references.
 */
package app.publication;

import app.device.AssetFiles;
import app.device.FileUtils;
import app.device.MainThreadExecutor;
import app.viewer2.LocalStorage;

import files.FileCopy;
import reporting.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Observer;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

@SuppressWarnings("WeakerAccess")
public final class PublicationCache {

    public static PublicationCache instance;

    /**
     * Each emitted key names an entry of modelsByPublication to be saved.
     */
    public PublishSubject<String> store;

    public HashMap<String, TreeMap> modelsByPublication = new HashMap<>();

    public HashMap<String, TreeMap> sessionsByPublication = new HashMap<>();

    /**
     * Keys of the publications currently open, saved to local storage under "_g", a key that
     * deleteStaleFiles leaves in place.
     */
    public List<String> openKeys = Collections.synchronizedList(new ArrayList<>());

    public PublicationCache() {
        super();

        this.store = PublishSubject.create();

        // The debounce time is not in the code; one second is assumed.
        final Observable stream = this.store.debounce(1, TimeUnit.SECONDS, Schedulers.computation());

        // buffer uses the debounced stream as its boundary, so it emits each gathered list once no
        // key has arrived for the debounce period. A key emitted several times in that window
        // appears several times in the list.
        this.store.buffer(stream).subscribe(new Observer() {
            @Override
            public final void onCompleted() {
            }

            @Override
            public final void onNext(final Object o) {
                final List keys = (List) o;
                final PublicationCache cache = PublicationCache.this;

                synchronized (cache) {
                    MainThreadExecutor.executor.execute(new CacheSyncTask(cache, keys));
                }
            }

            @Override
            public final void onError(final Throwable throwable) {
                ErrorReporter.getInstance();
            }
        });
    }

    /**
     * Deletes a stored file only when its key is absent from modelsByPublication and either has no
     * leading underscore or starts with "_dp_". For example, ".__psc_abc" is deleted when "abc" is
     * gone, while ".__psc__g" gives key "_g" and is always kept. An error stops the scan.
     */
    public static void deleteStaleFiles(final PublicationCache cache) {
        try {
            Set<String> keys = cache.modelsByPublication.keySet();

            File d = new File(FileUtils.getFilesDirPath() + File.separator);
            if (d.exists()) {
                File[] files = d.listFiles();
                if (files != null) {
                    for (final File file : files) {
                        LocalStorage.getInstance();

                        // Stored files are named ".__psc_" followed by their key
                        final String name;
                        final String key;
                        if (file != null && (name = file.getName()).startsWith(".__psc_")) {
                            // replace removes every occurrence of the prefix, not just the leading
                            // one.
                            key = name.replace(".__psc_", "");
                        } else {
                            key = null;
                        }

                        if (key != null) {
                            boolean isPrivate = !key.startsWith("_");
                            boolean isPublic = key.startsWith("_dp_");
                            if ((isPrivate || isPublic) && !keys.contains(key)) {
                                FileCopy.deleteFile(file);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance();
        }
    }

    public static PublicationCache getInstance() {
        if (instance == null) {
            instance = new PublicationCache();
        }

        return instance;
    }

    /**
     * A path ending in extracts/<name>.zip or textures/<name>.zip, such as "a/textures/sky.zip",
     * deletes the directory AssetFiles maps it to. Any other path deletes its cached file. An
     * empty set does nothing.
     */
    public static void deleteFiles(final TreeSet<String> paths) {
        if (paths.size() > 0) {
            for (final String path : paths) {
                final Pattern p = Pattern.compile(".*(extracts|textures)/(.+)\\.zip");
                final Matcher m = p.matcher(path);

                if (m.matches()) {
                    try {
                        FileCopy.deleteDir(AssetFiles.getFile(path));
                    } catch (final Exception e) {
                        ErrorReporter.getInstance();
                    }
                } else {
                    final String cache_path = AssetFiles.getCachedPath(path);
                    new File(cache_path).delete();
                    ErrorReporter.getInstance();
                }
            }
        }
    }

    /**
     * Unions the "r" paths of every version of every key without a leading underscore, so "_dp_"
     * data maps and other underscored keys are skipped.
     */
    public final TreeSet<String> getAllResources() {
        final TreeSet<String> resources = new TreeSet<>();

        for (final Map.Entry<String, TreeMap> models : this.modelsByPublication.entrySet()) {
            if (!models.getKey().startsWith("_")) {
                final Iterator privateModels = models.getValue().entrySet().iterator();
                while (privateModels.hasNext()) {
                    final Map.Entry<Long, HashMap> privateModel = (Map.Entry) privateModels.next();
                    final HashMap model = privateModel.getValue();
                    if (model != null) {
                        final Collection<String> collection = (Collection<String>) model.get("r");
                        if (collection != null) {
                            resources.addAll(collection);
                        }
                    }
                }
            }
        }

        return resources;
    }

    /**
     * Data maps live under "_dp_" plus the id, so they never collide with that id's version map.
     * With create false, a missing map gives null.
     */
    public final TreeMap<String, Object> getDataMap(final String publication, final boolean create) {
        TreeMap<String, Object> dataMap = this.modelsByPublication.get("_dp_" + publication);

        if (dataMap == null && create) {
            dataMap = new TreeMap<>();

            this.modelsByPublication.put("_dp_" + publication, dataMap);
        }

        return dataMap;
    }

    /**
     * Looks up, without creating, the session for the id and timestamp held in the shared
     * current-publication state. Returns null when no publication is current.
     */
    public final PublicationSession getCurrentSession() {
        if (app.publication2.PublicationCache.getInstance().currentPublication != null) {
            return this.getSession(app.publication2.PublicationCache.getInstance().currentId,
                    app.publication2.PublicationCache.getInstance().timestamp, false);
        } else {
            return null;
        }
    }

    /**
     * Returns the "m_i" set of the given version. A stored ArrayList is copied into a new TreeSet
     * that is not written back, so edits to that result are not kept. Returns null when the
     * publication, version or "m_i" is missing.
     */
    public final TreeSet<String> getItemSet(final long time, final String publication) {
        final TreeMap<Long, HashMap> models = this.getPublicationMap(publication, false);

        if (models != null) {
            final HashMap model = models.get(time);

            if (model != null && model.containsKey("m_i")) {
                Object set = model.get("m_i");

                if (set instanceof ArrayList) {
                    set = new TreeSet<String>((ArrayList) set);
                }

                return (TreeSet<String>) set;
            }
        }

        return null;
    }

    /**
     * Sessions are keyed by id, then by time. With create true, a missing map or session is made
     * and stored; with create false, a miss returns null. A null id always returns null.
     */
    public final PublicationSession getSession(final String publication, final long time, final boolean create) {
        if (publication != null) {
            PublicationSession session = null;

            TreeMap<Long, PublicationSession> sessions = this.sessionsByPublication.get(publication);

            if (sessions != null) {
                session = sessions.get(time);
            } else if (create) {
                sessions = new TreeMap<>();

                this.sessionsByPublication.put(publication, sessions);
            }

            if (session == null && create) {
                session = new PublicationSession(time, publication);

                sessions.put(time, session);
            }

            return session;
        } else {
            return null;
        }
    }

    /**
     * With create false, an unknown publication gives null rather than an empty map.
     */
    public final TreeMap<Long, HashMap> getPublicationMap(final String publication, final boolean create) {
        TreeMap<Long, HashMap> models = this.modelsByPublication.get(publication);

        if (models == null && create) {
            models = new TreeMap<>();

            this.modelsByPublication.put(publication, models);
        }

        return models;
    }

    /**
     * True only when the version exists and its "m" entry is non-null. An empty string still
     * counts here, though initManager rejects it.
     */
    public final Boolean hasMainResource(final long time, final String publication) {
        final TreeMap<Long, HashMap> models = this.getPublicationMap(publication, false);

        if (models != null) {
            final HashMap model = models.get(time);

            if (model != null) {
                return model.get("m") != null;
            }
        }

        return false;
    }

    /**
     * Ready means the version has both a main resource and a non-null "r" entry.
     */
    public final Boolean isReady(final long time, final String publication) {
        final boolean hasMainResource = this.hasMainResource(time, publication);

        if (hasMainResource) {
            TreeMap<Long, HashMap> models = this.getPublicationMap(publication, false);

            if (models != null) {
                final HashMap model = models.get(time);

                if (model != null) {
                    return model.get("r") != null;
                }
            }
        }

        return false;
    }

    @SuppressWarnings("unused")
    public final void putData(final String publicationId, final TreeMap<String, Object> data) {
        final TreeMap<String, Object> dataMap = this.getDataMap(publicationId, true);

        dataMap.putAll(data);

        // Queues the data key, not the bare id, for saving.
        this.store.onNext("_dp_" + publicationId);
    }

    /**
     * complete replaces "r" outright. Otherwise the new paths are merged, and an ArrayList is
     * first turned into a TreeSet. For example, {a,b} plus {b,c} grows the size from 2 to 3, so
     * store.onNext is called, while adding {a} leaves 2 and skips it. An unknown publication or time
     * changes nothing.
     */
    public final void addResources(final String publication, final long time, final TreeSet<String> resources,
                                   final boolean complete) {
        boolean needsPersist = false;

        final TreeMap<Long, HashMap> models = this.getPublicationMap(publication, false);

        if (models != null) {
            final HashMap model = models.get(time);

            if (model != null) {
                Object objects = model.get("r");

                if (!complete && objects != null) {
                    if (objects instanceof ArrayList) {
                        objects = new TreeSet<String>((ArrayList) objects);
                    }

                    final Collection<String> collection = (Collection) objects;
                    final int size = collection.size();
                    collection.addAll(resources);
                    // Written back because the ArrayList case produced a new TreeSet that the
                    // model did not yet hold.
                    model.put("r", objects);
                    needsPersist = size != collection.size();
                } else {
                    model.put("r", resources);
                    needsPersist = true;
                }

                if (needsPersist) {
                    this.store.onNext(publication);
                }
            }
        }
    }

    /**
     * Collects the "r" paths of every version except time. With time -1 the whole publication is
     * removed; otherwise, when more than one version exists, only time's model is kept. Collected
     * paths still referenced by a remaining non-underscore key are spared, and the rest are
     * deleted. Example with no other publication: versions 100 {a,b} and 200 {b,c}, released at
     * 200, keep 200 and collect {a,b}; {b,c} is still used, so only a is deleted.
     */
    public final void releaseResources(final long time, final String publication) {
        boolean needsPersist = false;

        final TreeSet<String> resources = new TreeSet<>();

        final TreeMap<Long, HashMap> models = this.getPublicationMap(publication, false);

        if (models != null) {
            for (final Map.Entry<Long, HashMap> entry : models.entrySet()) {
                // entry.getKey() is unboxed, so this compares numeric values.
                if (entry.getKey() != time && entry.getValue() != null) {
                    final Collection<String> r = (Collection<String>) entry.getValue().get("r");

                    if (r != null) {
                        resources.addAll(r);
                    }
                }
            }

            // With one version the map is left unchanged and no save is queued.
            if (time != -1) {
                if (models.size() > 1) {
                    final TreeMap<Long, HashMap> updated = new TreeMap<>();

                    updated.put(time, models.get(time));

                    this.modelsByPublication.put(publication, updated);

                    needsPersist = true;
                }
            } else {
                this.modelsByPublication.remove(publication);

                needsPersist = true;
            }

            // Computed after the map update, so the released versions no longer count as users.
            final TreeSet<String> removed = this.getAllResources();
            final TreeSet<String> all = (TreeSet<String>) resources.clone();
            all.removeAll(removed);

            deleteFiles(all);
        }

        // An unknown publication changes nothing and queues nothing.
        if (needsPersist) {
            this.store.onNext(publication);
        }
    }
}
