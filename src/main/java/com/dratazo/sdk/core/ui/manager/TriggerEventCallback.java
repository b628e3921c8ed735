package com.dratazo.sdk.core.ui.manager;

import app.crop.SingleMapList;
import app.device.JsonUtil;
import element.ElementListener;

/**
 * Listener a unit holds for one script event: each call sends the event and its arguments to
 * window.core.triggerEvent.
 */
public final class TriggerEventCallback implements ElementListener {
    public final UnitManager manager;
    public final String unitId;
    public final String eventName;

    public TriggerEventCallback(UnitManager manager, String unitId, String eventName) {
        this.manager = manager;
        this.unitId = unitId;
        this.eventName = eventName;
    }

    @Override
    public void onEvent(SingleMapList args) {
        manager.evaluateScript("window.core.triggerEvent('" + unitId + "', '" + eventName + "', " + JsonUtil.toJson(args) + ")", null);
    }
}
