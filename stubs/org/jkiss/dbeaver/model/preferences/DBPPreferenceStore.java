/* Stand-in for the host's interface of the same name. */
package org.jkiss.dbeaver.model.preferences;

/**
 * Preference store.
 */
public interface DBPPreferenceStore {

    String getString(String name);
}
