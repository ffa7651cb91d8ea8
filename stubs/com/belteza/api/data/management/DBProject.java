// Stand-in for the Belteza viewer's DBProject: the open project's saved animations.
package com.belteza.api.data.management;

import java.util.ArrayList;
import java.util.List;

public class DBProject {

    private final List<DBAnimation> animations = new ArrayList<>();

    public List<DBAnimation> getAnimations() {
        return animations;
    }
}
