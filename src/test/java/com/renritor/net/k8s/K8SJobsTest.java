package com.renritor.net.k8s;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job, run against stubs/kubectl as the host joins the classes.
 */
class K8SJobsTest {

    private final DBRProgressMonitor monitor = new DBRProgressMonitor();
    private final DBWHandlerConfiguration configuration = new DBWHandlerConfiguration();
    private final K8STunnelImpl tunnel = new K8STunnelImpl();

    @BeforeEach
    void writeKubeconfig(@TempDir Path dir) throws IOException {
        // The dev context names team-a as its namespace; prod names none, so lookups there fall
        // back to "default".
        Files.writeString(dir.resolve("config"), """
            current-context: dev
            contexts:
            - {name: dev, context: {cluster: dev-cluster, namespace: team-a}}
            - {name: prod, context: {cluster: prod-cluster}}
            clusters:
            - {name: dev-cluster, cluster: {server: dev.yaml}}
            - {name: prod-cluster, cluster: {server: prod.yaml}}
            """);
        Files.writeString(dir.resolve("dev.yaml"), """
            {kind: Namespace, metadata: {name: team-a}}
            ---
            {kind: Service, metadata: {name: db, namespace: team-a}}
            """);
        Files.writeString(dir.resolve("prod.yaml"), """
            {kind: Namespace, metadata: {name: default}}
            ---
            {kind: Namespace, metadata: {name: team-b}}
            ---
            {kind: Service, metadata: {name: other}}
            ---
            {kind: Service, metadata: {name: pg, namespace: team-b}, spec: {ports: [{port: 5433}, {port: 9187}]}}
            ---
            {kind: Service, metadata: {name: headless, namespace: team-b}}
            """);
        configuration.setProperty("config", dir.resolve("config").toString());
        configuration.setProperty("resource", "Service/db");
    }

    @Test
    void listsContextsByTheirOwnNames() throws DBException {
        // Names come from the NAME column in kubeconfig order, not from the clusters they point
        // at.
        assertEquals(List.of("dev", "prod"), K8SContextInfo.getContextInfo(monitor, configuration).getContexts());
    }

    @Test
    void listsNamespacesOfTheChosenContext() throws DBException {
        configuration.setProperty("context", "prod");
        assertEquals(List.of("default", "team-b"), K8SNamespaceInfo.getNamespaceInfo(monitor, configuration).getNamespaces());
        // The value "default" is expected to mean the current context dev, whose cluster has only
        // team-a.
        configuration.setProperty("context", "default");
        assertEquals(List.of("team-a"), K8SNamespaceInfo.getNamespaceInfo(monitor, configuration).getNamespaces());
        configuration.setProperty("context", "missing");
        DBException e = assertThrows(DBException.class, () -> K8SNamespaceInfo.getNamespaceInfo(monitor, configuration));
        assertTrue(e.getMessage().contains("context \"missing\" does not exist"), e.getMessage());
    }

    @Test
    void listsServicesWithTheirFirstPortInTheChosenNamespace() throws DBException {
        configuration.setProperty("context", "prod");
        configuration.setProperty("namespace", "team-b");
        Map<String, K8SServiceInfo.ServicePortInfo> services = K8SServiceInfo.getServiceInfo(monitor, configuration).getServiceMap();
        // Only team-b services are listed, in file order; other lies in default and is left out.
        assertEquals(List.of("pg", "headless"), List.copyOf(services.keySet()));
        assertEquals(5433, services.get("pg").getPort());
        assertEquals(0, services.get("headless").getPort());
    }

    @Test
    void tunnelCarriesBytesToTheConnectionPortUntilClosed() throws Exception {
        // The echo server plays the pod. The stub forwards to the remote port on loopback, and
        // with no remotePort set, that is the connection port, here the echo server's.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Echoes each connection in turn: the tunnel's own readiness probe comes first.
            new Thread(() -> {
                while (true) {
                    try (Socket socket = echo.accept()) {
                        socket.getInputStream().transferTo(socket.getOutputStream());
                    } catch (IOException e) {
                        // Closing echo at the end of the try makes accept fail, which ends this
                        // thread.
                        return;
                    }
                }
            }).start();
            DBPConnectionConfiguration local = openTunnel(echo.getLocalPort());
            try (Socket socket = new Socket(local.getHostName(), local.getHostPort())) {
                socket.getOutputStream().write(1);
                assertEquals(1, socket.getInputStream().read());
            }
            tunnel.closeTunnel(monitor);
            // closeTunnel waits for kubectl to exit, so nothing listens on the port and the
            // connect is refused.
            assertThrows(ConnectException.class, () -> new Socket(local.getHostName(), local.getHostPort()).close());
        }
    }

    @Test
    void tunnelToAMissingResourceFailsWithKubectlsMessage() {
        configuration.setProperty("resource", "Pod/nope");
        // The port never matters, because the stub exits with the not-found error before
        // forwarding; the test expects that text in the exception.
        DBException e = assertThrows(DBException.class, () -> openTunnel(5432));
        assertTrue(e.getMessage().contains("Error from server (NotFound): pods \"nope\" not found"), e.getMessage());
    }

    @Test
    void matchesTheConfiguredHostAndPort() throws DBException {
        configuration.setProperty("host", "db.example");
        // Configured host and port equal the connection settings here; changing either one alone
        // must break the match.
        configuration.setProperty("port", "5432");
        openTunnel(5432);
        assertTrue(tunnel.matchesParameters("db.example", 5432));
        assertFalse(tunnel.matchesParameters("db.example", 5433));
        assertFalse(tunnel.matchesParameters("other", 5432));
        tunnel.closeTunnel(monitor);
    }

    private DBPConnectionConfiguration openTunnel(int connectionPort) throws DBException {
        return tunnel.openTunnel(monitor, configuration, new DBPConnectionConfiguration("db.example", connectionPort));
    }
}
