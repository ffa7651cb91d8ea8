// Stand-in for the Belteza viewer's DBNode: a saved object state (id, tag, string properties) and its JSON form.
package com.belteza.api.data.management;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class DBNode {

    private int uuid;
    private String tagID = "";
    private final Map<String, String> properties = new LinkedHashMap<>();

    public int getUuid() {
        return uuid;
    }

    public void setUuid(int uuid) {
        this.uuid = uuid;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public static String toJSON(DBNode node) {
        return node.toJSONObject().toString();
    }

    public static DBNode fromJSON(String json) {
        return read(new DBNode(), new JSONObject(json));
    }

    JSONObject toJSONObject() {
        return new JSONObject().put("uuid", uuid).put("tag", tagID).put("properties", properties);
    }

    static <T extends DBNode> T read(T node, JSONObject json) {
        node.setUuid(json.getInt("uuid"));
        node.setTagID(json.getString("tag"));
        JSONObject properties = json.getJSONObject("properties");
        for (String key : properties.keySet()) {
            node.setProperty(key, properties.getString(key));
        }
        return node;
    }
}
