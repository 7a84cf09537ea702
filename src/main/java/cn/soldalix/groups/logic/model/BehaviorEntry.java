/*
 * Read-only holder of a named behavior with an internal URL and a raw JSON payload. Nothing in
 * this class assigns its fields.
 */
package cn.soldalix.groups.logic.model;

import com.google.gson.JsonElement;

public final class BehaviorEntry {

    private String name;
    private String internalUrl;
    private JsonElement data;

    public final String getName() {
        return name;
    }

    public final String getInternalUrl() {
        return internalUrl;
    }

    public final JsonElement getData() {
        return data;
    }
}
