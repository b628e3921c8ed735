/*
 * Holds the current user's id, email, watermark flag and plan id. The fields are filled by
 * reflection from a map, and Jackson serializes them with the CurrentUser reference left out.
 */
package com.dratazo.sdk.core.users;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import app.session2.CurrentUser;

import java.lang.reflect.Field;
import java.util.HashMap;

import util.MapUtils;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PSCUserModel {
    @Keep
    private String id;
    @Keep
    private String email;
    @Keep
    private Boolean isWatermark;
    @Keep
    private String planId;
    @JsonIgnore
    public CurrentUser user;

    public PSCUserModel(HashMap currentuser) {
        // fills every field except "user" from the map entry of the same name
        for (Field elem : getClass().getDeclaredFields()) {
            if (!elem.getName().equals("user")) {
                // A null value leaves the field at its null default. A value of the wrong type,
                // such as a String for isWatermark, makes set throw an unchecked
                // IllegalArgumentException that is not caught here.
                Object val = MapUtils.getValue(elem.getName(), currentuser);
                if (val != null) {
                    try {
                        elem.set(this, val);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    public final String getEmail() {
        return email;
    }

    public final String getId() {
        return id;
    }
}
