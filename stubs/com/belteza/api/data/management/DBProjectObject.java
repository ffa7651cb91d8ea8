// Stand-in for the Belteza viewer's DBProjectObject: what the host calls on every such service on New, Save and Open.
package com.belteza.api.data.management;

public interface DBProjectObject {

    void reset();

    void save();

    void load();
}
