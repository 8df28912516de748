package com.renritor.ee.runtime.core;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

/**
 * Product preferences, read from Java system properties (e.g. -DkubectlPath=...).
 */
public class DBeaverEnterprisePreferences {

    public static DBPPreferenceStore getPreferences() {
        return System::getProperty;
    }
}
