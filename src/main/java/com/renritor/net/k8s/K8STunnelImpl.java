/*
 * Opens a tunnel by starting "kubectl port-forward", which maps a local port to a port on a
 * configured resource, then polls the local port until it accepts connections. createTunnelProcess
 * builds the arguments, starts the process through KubeCtrlExecutor without waiting for it to
 * finish, retries a loopback connection and returns the still-running process. matchesParameters
 * compares a host and port with the handler configuration.
 */
package com.renritor.net.k8s;

import com.renritor.model.net.AbstractCommandLineTunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

/**
 * K8S port forwarder tunnel.
 */
public class K8STunnelImpl extends AbstractCommandLineTunnel {

    private static final Log log = Log.getLog(K8STunnelImpl.class);

    /**
     * Together with the 100 ms pause after each failure, the pauses alone add up to about five
     * seconds before giving up.
     */
    public static final int MAX_FORWARD_ATTEMPT_COUNT = 50;

    @Override
    protected Process createTunnelProcess(@NotNull DBRProgressMonitor monitor, @NotNull DBWHandlerConfiguration configuration, @NotNull DBPConnectionConfiguration connectionInfo, int localPort) throws IOException, DBException {
        monitor.subTask("Initiate port forwarding");

        // Forward port
        List<String> args = new ArrayList<>();
        args.add("port-forward");
        // The resource property is passed to kubectl as given, so it must be in a form that
        // port-forward accepts.
        args.add(configuration.getStringProperty("resource"));
        String remotePort = configuration.getStringProperty("remotePort");
        if (CommonUtils.isEmpty(remotePort)) {
            // Falls back to the inherited default when no remote port is configured.
            remotePort = getDefaultRemotePort(configuration);
        }
        // e.g. local port 15432 and remote port 5432 give "15432:5432".
        args.add(localPort + ":" + remotePort);
        Process forwardPortProccess = KubeCtrlExecutor.executeCommandAndWait(monitor, configuration, args.toArray(new String[0]));

        // Wait until the forwarded local port accepts connections
        int attemptCount = 0;
        // The loop ends on the first successful connect, when the process exits, or when the
        // attempt limit is reached; an early exit is handled after the loop.
        while (forwardPortProccess.isAlive() && attemptCount < MAX_FORWARD_ATTEMPT_COUNT) {
            monitor.subTask("Waiting for tunnel establish");
            try (Socket testSocket = new Socket()) {
                SocketAddress addr = new InetSocketAddress("127.0.0.1", localPort);
                // A refused or failed connect counts as one attempt and is followed by a pause.
                testSocket.connect(addr);
                break;
            } catch (Exception e) {
                attemptCount++;
                // Wait a bit
                RuntimeUtils.pause(100);
            }
        }
        // The count reaches the limit only if every connect failed while the process stayed alive;
        // the tunnel is closed before the error is thrown.
        if (attemptCount >= MAX_FORWARD_ATTEMPT_COUNT) {
            closeTunnel(monitor);
            throw new DBException("Error establishing port forwarding. Max attempt count (50) exceeded.");
        }

        monitor.subTask("Complete configuration");
        // An exited process fails the tunnel with what it printed.
        if (!forwardPortProccess.isAlive()) {
            // Looks like process failed
            try {
                // The process output goes into the message; if reading it is interrupted, a plain
                // error with the cause attached is thrown instead.
                throw new DBException("Error establishing port forwarding: " + RuntimeUtils.getProcessResults(forwardPortProccess));
            } catch (InterruptedException e) {
                throw new DBException("Error establishing port forwarding", e);
            }
        }

        return forwardPortProccess;
    }

    @Override
    public boolean matchesParameters(@NotNull String host, int port) {
        // Checks the configured "host" and "port" properties, not the local forwarded port.
        if (host.equals(getConfiguration().getStringProperty("host"))) {
            int configPort = getConfiguration().getIntProperty("port");
            return (configPort == port);
        } else {
            return false;
        }
    }
}
