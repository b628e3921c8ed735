/*
 * The app's JavaScript core, run by PSCV8Manager. It reads a publication's project data with
 * getRawData(), reports its layout with coreInitialized(data), builds worlds as native units and
 * runs the actions that the data ties to a unit's events.
 *
 * Project data (a publication version's "m" string, sent unchanged) is a JSON array, as UnitManager
 * also reads it, whose first entry is the project:
 *   [{ "folders": [{
 *        "_id": "<folder id>",                        the folder the app opens (else the first)
 *        "data": { "width": 768, "height": 1024,     design size; portrait when height > width
 *                  "bgColor": "#RRGGBB", "sysUiVisibility": 0 (2 keeps the system bars),
 *                  "navigation": false (true: pager), "preventScreenLock": false },
 *        "worlds": [world, ...],                      one page each, in order
 *        "back": world, "master": world               optional, shown behind / above the pages
 *   }] }]
 *   world = { "_id": "w1", "name": "...", "thumb": "<resource id>", "units": [unit, ...],
 *             "actions": [action, ...] }                  name and thumb: the drawer's screen list
 *   unit  = { "_id": "u1", "type": "...", "stype": "image", "z": 0,
 *             ... (every other key, "properties" included, is bound to the unit by createProxy),
 *             "properties": { "transform": { "left": 0, "top": 0, "width": 768, "height": 1024 },
 *                 "source": { "uri": "<r path>" } (an image's file), "hidden": false, ... }
 *                                                                      each also sent by setProperty,
 *             "load": { ... }                                          passed to load,
 *             "mainUrl": "<r path>"                                    a sound's file (retrieveSource),
 *             "children": [unit, ...], "actions": [action, ...] }
 *     Units without a view (sounds, full-screen videos, screenshots, sensors, detectors, listeners,
 *     modules, ...) are created but not placed. A gallery or layer stack names its stacks:
 *     "stacks": [name, ...], "stacksMapping": { name: stackId }, "stacksFlatChildIds": { stackId:
 *     [unit id, ...] }; a gallery's children go on the page that lists them, and a layer stack's
 *     chosen layer shows its units and hides the others'.
 *   action = { "event": "tap", "do": "goToView", "args": ["w2"] }
 *     "do" names a function the app registers (goToView, openUrl, setProperty, callMethod, animate,
 *     share, copy, save, changeLanguage, killAnimate, ...) and "args" are its arguments. Events are
 *     the unit's own (listened to with addEventListener) or those the app sends: WORLD_DISPLAYED,
 *     creationCompleted, WORLD_LOADED, LANGUAGE_CHANGED, animate, OBJECT_PAUSED, OBJECT_END, or a
 *     triggerFunction name.
 */
(function (global) {
    var env = {};
    var project = null;
    var folder = null;
    var nodes = {};
    var worlds = {};
    var pending = {};
    var registered = {};
    var txCount = 0;
    // Units that UnitManager.createUnit makes without a view (by id, by stype, or of type
    // dataProvider): created, given their properties, loaded and listened to, never placed.
    var viewless = { synchroListener: 1, analyticsListener: 1, accelerometerDetector: 1, blowDetector: 1,
        locationDetector: 1, motionDetector: 1, networkDetector: 1, beaconDetector: 1, bleDetector: 1,
        cameraDetector: 1, moduleListener: 1, projectListener: 1, idleListener: 1, localResourcesListener: 1,
        logListener: 1 };
    var viewlessTypes = { audio: 1, video: 1, screenshot: 1, module: 1, inapppurchase: 1, recognizer: 1,
        motionsensor: 1, compasssensor: 1, locationsensor: 1, blowsensor: 1, shakesensor: 1, beaconsensor: 1,
        blesensor: 1 };

    function index(list) {
        (list || []).forEach(function (unit) {
            nodes[unit._id] = unit;
            index(unit.children);
        });
    }

    function addWorld(world) {
        if (world) {
            worlds[world._id] = world;
            nodes[world._id] = world;
            index(world.units);
        }
    }

    function props(unit) {
        var out = {};
        Object.keys(unit).forEach(function (key) {
            if (key !== 'children' && key !== 'actions' && key !== 'load') {
                out[key] = unit[key];
            }
        });
        return out;
    }

    // The ids of a stack's units (a gallery's page, a layer stack's layer) and the stack's name.
    function stackUnits(unit, stackId) {
        return (unit.stacksFlatChildIds || {})[stackId] || [];
    }

    function stackName(unit, stackId) {
        return (unit.stacks || []).filter(function (name) {
            return (unit.stacksMapping || {})[name] === stackId;
        })[0];
    }

    // A gallery's children go to the page (registered under its stack name) that lists them.
    function pageOf(parent, id) {
        return parent && parent.stype === 'gallery' ? (parent.stacks || []).filter(function (name) {
            return stackUnits(parent, (parent.stacksMapping || {})[name]).indexOf(id) !== -1;
        })[0] : undefined;
    }

    // Creates and places every unit first and loads them after, so that a container already
    // holds its children when it loads.
    function build(parentId, units, commands, loads, parent) {
        (units || []).forEach(function (unit, i) {
            var properties = unit.properties || {};
            var events = {};
            commands.push({ functionName: 'createProxy', args: [unit._id, props(unit)] });
            Object.keys(properties).forEach(function (name) {
                commands.push({ functionName: 'setProperty', args: [unit._id, name, properties[name]] });
            });
            if (!viewless[unit._id] && !viewlessTypes[unit.stype] && unit.type !== 'dataProvider') {
                commands.push({ functionName: 'addProxy', args: [pageOf(parent, unit._id) || parentId, unit._id, unit.z !== undefined ? unit.z : i] });
            }
            loads.push({ functionName: 'load', args: [unit._id, unit.load || {}] });
            if (unit.stype === 'audio' && typeof unit.mainUrl === 'string') {
                loads.push({ functionName: 'callMethod', args: [unit._id, 'retrieveSource', [{ data: unit.mainUrl }]] });
            }
            (unit.actions || []).forEach(function (action) {
                if (!events[action.event]) {
                    events[action.event] = true;
                    loads.push({ functionName: 'addEventListener', args: [unit._id, action.event] });
                }
            });
            build(unit._id, unit.children, commands, loads, unit);
        });
    }

    function nodesOf(ids) {
        return ids.map(function (id) { return nodes[id]; }).filter(Boolean);
    }

    function clearUnits(units) {
        (units || []).forEach(function (unit) {
            clearUnits(unit.children);
            clear(unit._id);
        });
    }

    function run(id, event, args) {
        var node = nodes[id];
        (node && node.actions || []).forEach(function (action) {
            if (action.event === event && typeof global[action.do] === 'function') {
                global[action.do].apply(global, action.args || args || []);
            }
        });
    }

    // Called with the unit's id, then the arguments.
    var functions = {
        // Deep links and notifications open a world: [{ event: 'GotoviewActionEvent', params: { targetUID } }]
        launchActions: function (id, list) {
            (list || []).forEach(function (item) {
                if (item.event === 'GotoviewActionEvent' && item.params) {
                    goToView(item.params.targetUID);
                }
            });
        },

        // A gallery's page made again by its pager gets its units back; one the pager drops lets
        // them go, with the page itself, so that the pager asks for it again.
        createStack: function (id, stackId) {
            var commands = [], loads = [];
            build(stackName(nodes[id], stackId), nodesOf(stackUnits(nodes[id], stackId)), commands, loads);
            transaction(commands.concat(loads), 'stack' + (++txCount));
        },

        clearStack: function (id, stackId) {
            clearUnits(nodesOf(stackUnits(nodes[id], stackId)));
            clear(stackName(nodes[id], stackId));
        },

        // A layer stack's view chose a layer ({ layerId: index }): its units show, the others' hide.
        layer: function (id, choice) {
            var unit = nodes[id] || {};
            (unit.stacks || []).forEach(function (name, i) {
                stackUnits(unit, (unit.stacksMapping || {})[name]).forEach(function (child) {
                    setProperty(child, 'hidden', i !== choice.layerId);
                });
            });
        }
    };

    var core = {
        language: null,

        initialize: function () {
            var data = folder.data || {};
            var w = data.width || env.width, h = data.height || env.height;
            var ratio = Math.min(env.width / w, env.height / h);
            var width = Math.round(w * ratio), height = Math.round(h * ratio);
            var ids = (folder.worlds || []).map(function (world) { return world._id; });
            var worldIds = {};
            ids.forEach(function (id) { worldIds[id] = [id]; });
            coreInitialized({
                projectMetrics: { width: width, height: height, ratio: ratio,
                    left: Math.round((env.width - width) / 2), top: Math.round((env.height - height) / 2) },
                screenInfos: (folder.worlds || []).map(function (world) {
                    return { id: world._id, name: world.name || world._id, thumb: world.thumb || '' };
                }),
                viewFolderIds: ids,
                worldIds: worldIds,
                bgColor: data.bgColor ? parseInt(String(data.bgColor).replace('#', ''), 16) : 0,
                sysUiVisibility: data.sysUiVisibility || 0,
                navigation: data.navigation === true,
                preventScreenLock: data.preventScreenLock === true,
                backId: folder.back ? folder.back._id : 'back',
                masterId: folder.master ? folder.master._id : 'master'
            });
        },

        registerViewProxy: function (id) {
            registered[id] = true;
        },

        unregisterViewProxy: function (id) {
            delete registered[id];
        },

        createWorld: function (id) {
            var world = worlds[id];
            var commands = [], loads = [];
            var tx;
            if (!world) {
                return false;
            }
            build(id, world.units, commands, loads);
            tx = 'tx' + (++txCount);
            pending[tx] = id;
            transaction(commands.concat(loads), tx);
            return true;
        },

        transactionCompleted: function (tx) {
            var id = pending[tx];
            delete pending[tx];
            if (id !== undefined) {
                worldCreated(id);
            }
        },

        clearWorld: function (id) {
            var world = worlds[id];
            if (world) {
                clearUnits(world.units);
                worldCleared(id);
            }
        },

        triggerEvent: function (id, event, args) {
            run(id, event, args);
        },

        triggerFunction: function (id, name, args) {
            if (functions[name]) {
                functions[name].apply(core, [id].concat(args || []));
            }
            run(id, name, args);
        },

        changeLanguage: function (language) {
            core.language = language;
        },

        // { unitId: [{ data: url }] } for every unit with a "mainUrl".
        getAllResourceUrls: function () {
            var out = {};
            Object.keys(nodes).forEach(function (id) {
                if (typeof nodes[id].mainUrl === 'string') {
                    out[id] = [{ data: nodes[id].mainUrl }];
                }
            });
            resourceUrlsRetrieved();
            return out;
        }
    };

    global.main = function (platform, version, host, folderId, width, height) {
        var folders;
        env = { platform: platform, version: version, host: host, folderId: folderId, width: width, height: height };
        project = JSON.parse(getRawData())[0];
        folders = project.folders || [];
        folder = folders.filter(function (f) { return f._id === folderId; })[0] || folders[0];
        (folder.worlds || []).forEach(addWorld);
        addWorld(folder.back);
        addWorld(folder.master);
        global.core = core;
        coreInstantiated();
        return true;
    };

    windowLoaded();
})(window);
