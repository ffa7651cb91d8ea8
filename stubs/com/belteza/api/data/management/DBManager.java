// Stand-in for the Belteza viewer's DBManager: holds the open project.
package com.belteza.api.data.management;

public class DBManager {

    private static final DBProject currentProject = new DBProject();

    public static DBProject getCurrentProject() {
        return currentProject;
    }
}
