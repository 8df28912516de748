/*
 * Stand-in for the database tool that loads the plug-in: does the host's part, from the command
 * line. Arguments: KUBECONFIG CONTEXT NAMESPACE TYPE NAME CONNECTION_PORT [REMOTE_PORT], where TYPE
 * is a K8SResourceType title (Service, Deployment or Pod).
 */
package host;

import java.io.IOException;

import com.renritor.net.k8s.K8SContextInfo;
import com.renritor.net.k8s.K8SNamespaceInfo;
import com.renritor.net.k8s.K8SResourceType;
import com.renritor.net.k8s.K8SServiceInfo;
import com.renritor.net.k8s.K8STunnelImpl;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Lists contexts, namespaces and services, then opens a tunnel until Enter is pressed.
 */
public class K8SExample {

    public static void main(String[] args) throws DBException, IOException {
        DBWHandlerConfiguration configuration = new DBWHandlerConfiguration();
        configuration.setProperty("config", args[0]);
        configuration.setProperty("context", args[1]);
        configuration.setProperty("namespace", args[2]);
        configuration.setProperty("resource", K8SResourceType.valueOf(args[3].toUpperCase()).getTitle() + "/" + args[4]);
        configuration.setProperty("remotePort", args.length > 6 ? args[6] : null);
        DBRProgressMonitor monitor = new DBRProgressMonitor();

        System.out.println("Contexts: " + K8SContextInfo.getContextInfo(monitor, configuration).getContexts());
        System.out.println("Namespaces: " + K8SNamespaceInfo.getNamespaceInfo(monitor, configuration).getNamespaces());
        System.out.println("Services:");
        K8SServiceInfo.getServiceInfo(monitor, configuration).getServiceMap().forEach((name, info) -> System.out.println("  " + name + " " + info.getPort()));

        K8STunnelImpl tunnel = new K8STunnelImpl();
        DBPConnectionConfiguration local = tunnel.openTunnel(monitor, configuration, new DBPConnectionConfiguration("localhost", Integer.parseInt(args[5])));
        System.out.println("Tunnel open at " + local.getHostName() + ":" + local.getHostPort() + "; press Enter to close it");
        System.in.read();
        tunnel.closeTunnel(monitor);
    }
}
