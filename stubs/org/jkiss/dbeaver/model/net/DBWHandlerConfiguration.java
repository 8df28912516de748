/* Stand-in for the host's class of the same name. */
package org.jkiss.dbeaver.model.net;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.utils.CommonUtils;

/**
 * Network handler settings, set by the host.
 */
public class DBWHandlerConfiguration {

    private final Map<String, String> properties = new HashMap<>();

    public String getStringProperty(String name) {
        return properties.get(name);
    }

    public int getIntProperty(String name) {
        return CommonUtils.toInt(getStringProperty(name));
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
