/*
 * Base record for time-bounded traffic items such as closures, holding an id, a start and end, a
 * title and a description. It is built either from values directly or from a JSON node, where
 * empty date strings turn into null times.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.utils.Utils;

import org.joda.time.DateTime;

public class ClosureRoadworkTrafficInfo {
    private String id;
    private DateTime from;
    private DateTime to;
    private String title;
    private String description;

    public ClosureRoadworkTrafficInfo(String id, DateTime from, DateTime to, String title, String description) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public DateTime getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public DateTime getTo() {
        return to;
    }

    /**
     * Each date string is parsed with Utils.parseDate only when non-empty; for example "from"
     * equal to "" leaves from null, so getFrom and getTo can return null and callers must handle
     * that.
     */
    public ClosureRoadworkTrafficInfo(JsonObject node) {
        id = JsonUtils.getString(node, "id");
        String dateStr = JsonUtils.getString(node, "date");
        if (!dateStr.equals("")) {
            Utils.parseDate(dateStr);
        }
        String fromStr = JsonUtils.getString(node, "from");
        // An empty string short-circuits to null, so the parser is never called with "".
        from = !fromStr.equals("") ? Utils.parseDate(fromStr) : null;
        String toStr = JsonUtils.getString(node, "to");
        to = !toStr.equals("") ? Utils.parseDate(toStr) : null;
        JsonUtils.getBoolean(node, "isReadonly");
        title = JsonUtils.getString(node, "title");
        description = JsonUtils.getString(node, "description");
    }
}
