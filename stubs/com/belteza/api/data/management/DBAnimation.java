// Stand-in for the Belteza viewer's DBAnimation: a saved animation and its JSON form (the .a4a file).
package com.belteza.api.data.management;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBAnimation {

    private String name = "";
    private long startTime;
    private final List<Integer> objects = new ArrayList<>();
    private final List<DBAnimationFrame> animationFrames = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public List<Integer> getObjects() {
        return objects;
    }

    public List<DBAnimationFrame> getAnimationFrames() {
        return animationFrames;
    }

    public static String toJSON(DBAnimation animation) {
        JSONArray frames = new JSONArray();
        for (DBAnimationFrame frame : animation.animationFrames) {
            frames.put(frame.toJSONObject());
        }
        return new JSONObject().put("name", animation.name).put("startTime", animation.startTime)
                .put("objects", animation.objects).put("frames", frames).toString(2);
    }

    public static DBAnimation fromJSON(String json) {
        JSONObject root = new JSONObject(json);
        DBAnimation animation = new DBAnimation();
        animation.setName(root.getString("name"));
        animation.setStartTime(root.getLong("startTime"));
        JSONArray objects = root.getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            animation.objects.add(objects.getInt(i));
        }
        JSONArray frames = root.getJSONArray("frames");
        for (int i = 0; i < frames.length(); i++) {
            animation.animationFrames.add(DBAnimationFrame.fromJSONObject(frames.getJSONObject(i)));
        }
        return animation;
    }
}
