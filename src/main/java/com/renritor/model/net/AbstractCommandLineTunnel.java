/*
 * Opens a tunnel by reserving a free loopback port and handing it to a subclass that starts the
 * external forwarding process. It returns the loopback address and that port, which the connection
 * uses in place of the remote host. openTunnel keeps the configuration and connection settings
 * that getConfiguration and getDefaultRemotePort read later, so those need an openTunnel first.
 * closeTunnel ends the kept process and does nothing when none is running.
 */
package com.renritor.model.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Tunnel run by an external command that forwards a free local port to the remote end.
 */
public abstract class AbstractCommandLineTunnel {

    private DBWHandlerConfiguration configuration;
    private DBPConnectionConfiguration connectionInfo;
    private Process process;

    /**
     * Starts the tunnel process and returns the connection settings of the tunnel's local end.
     */
    @NotNull
    public DBPConnectionConfiguration openTunnel(@NotNull DBRProgressMonitor monitor, @NotNull DBWHandlerConfiguration configuration, @NotNull DBPConnectionConfiguration connectionInfo)
        throws DBException
    {
        this.configuration = configuration;
        this.connectionInfo = connectionInfo;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            int localPort;
            // Port 0 lets the system pick a free port. The socket is closed again before the
            // process starts, so that the process can bind that port itself.
            try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
                localPort = socket.getLocalPort();
            }
            // The process is kept for closeTunnel. An IOException from starting it is rethrown as
            // a DBException below.
            process = createTunnelProcess(monitor, configuration, connectionInfo, localPort);
            return new DBPConnectionConfiguration(loopback.getHostAddress(), localPort);
        } catch (IOException e) {
            throw new DBException("Error opening tunnel", e);
        }
    }

    /**
     * Ends the tunnel process.
     */
    public void closeTunnel(@NotNull DBRProgressMonitor monitor) {
        if (process != null) {
            process.destroy();
            // Waiting for the exit means the local port has stopped accepting by the time this
            // returns.
            process.onExit().join();
            process = null;
        }
    }

    public DBWHandlerConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The port of the database connection that the tunnel carries.
     */
    protected String getDefaultRemotePort(@NotNull DBWHandlerConfiguration configuration) {
        // The value comes from the connection settings of the last openTunnel, not from the
        // argument: a connection to db.example:5432 gives "5432".
        return String.valueOf(connectionInfo.getHostPort());
    }

    protected abstract Process createTunnelProcess(@NotNull DBRProgressMonitor monitor, @NotNull DBWHandlerConfiguration configuration, @NotNull DBPConnectionConfiguration connectionInfo, int localPort)
        throws IOException, DBException;

    public abstract boolean matchesParameters(@NotNull String host, int port);
}
