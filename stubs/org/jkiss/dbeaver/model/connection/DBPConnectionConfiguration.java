/* Stand-in for the host's class of the same name. */
package org.jkiss.dbeaver.model.connection;

/**
 * Host and port that a database connection goes to.
 */
public class DBPConnectionConfiguration {

    private final String hostName;
    private final int hostPort;

    public DBPConnectionConfiguration(String hostName, int hostPort) {
        this.hostName = hostName;
        this.hostPort = hostPort;
    }

    public String getHostName() {
        return hostName;
    }

    public int getHostPort() {
        return hostPort;
    }
}
