/* Stand-in for the host's progress monitor: it takes the calls and shows no progress. */
package org.jkiss.dbeaver.model.runtime;

/**
 * Progress monitor.
 */
public class DBRProgressMonitor {

    public void beginTask(String name, int totalWork) {
    }

    public void subTask(String name) {
    }

    public void done() {
    }
}
