// Stand-in for the Belteza viewer's ProjectManagerInterface: the host's project list.
package com.belteza.api.data;

public interface ProjectManagerInterface {

    void selectObject(int uuid);
}
