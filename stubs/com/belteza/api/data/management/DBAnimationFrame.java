// Stand-in for the Belteza viewer's DBAnimationFrame: a saved key frame, its properties and its objects' states.
package com.belteza.api.data.management;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBAnimationFrame extends DBNode {

    private final List<DBNode> objects = new ArrayList<>();

    public List<DBNode> getObjects() {
        return objects;
    }

    @Override
    JSONObject toJSONObject() {
        JSONArray nodes = new JSONArray();
        for (DBNode node : objects) {
            nodes.put(node.toJSONObject());
        }
        return super.toJSONObject().put("objects", nodes);
    }

    static DBAnimationFrame fromJSONObject(JSONObject json) {
        DBAnimationFrame frame = read(new DBAnimationFrame(), json);
        JSONArray nodes = json.getJSONArray("objects");
        for (int i = 0; i < nodes.length(); i++) {
            frame.objects.add(read(new DBNode(), nodes.getJSONObject(i)));
        }
        return frame;
    }
}
