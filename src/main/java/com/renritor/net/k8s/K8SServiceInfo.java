/*
 * Runs kubectl "get svc" with custom columns that print each service's name and first port, and
 * maps names to port details. getServiceInfo builds the command. The constructor skips the header,
 * splits each row at its first whitespace and stores one ServicePortInfo per name. The
 * LinkedHashMap keeps the output order, and a repeated name keeps the port from its last row.
 */
package com.renritor.net.k8s;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Service info
 */
public class K8SServiceInfo {

    /**
     * The parser fills only port; protocol stays null and targetPort stays 0.
     */
    public static class ServicePortInfo {
        String protocol;
        int port;
        int targetPort;

        public String getProtocol() {
            return protocol;
        }

        public int getPort() {
            return port;
        }

        public int getTargetPort() {
            return targetPort;
        }
    }

    private final DBWHandlerConfiguration configuration;
    private final Map<String, ServicePortInfo> serviceMap = new LinkedHashMap<>();

    public DBWHandlerConfiguration getConfiguration() {
        return configuration;
    }

    public Map<String, ServicePortInfo> getServiceMap() {
        return serviceMap;
    }

    K8SServiceInfo(DBWHandlerConfiguration configuration, String svcOutput) {
        this.configuration = configuration;
        String[] lines = svcOutput.split("\\n");
        for (int i = 1; i < lines.length; i++) {
            String svcLine = lines[i].trim();
            if (CommonUtils.isEmpty(svcLine)) {
                continue;
            }
            String svcName = null;
            ServicePortInfo portInfo = null;
            // Starting at 1 guarantees the name has at least one character; the split is at the
            // first whitespace, e.g. "db-svc   5432" gives name "db-svc" and port 5432. A row with
            // no whitespace sets nothing and is skipped below.
            for (int k = 1; k < svcLine.length(); k++) {
                if (Character.isWhitespace(svcLine.charAt(k))) {
                    svcName = svcLine.substring(0, k).trim();
                    portInfo = new ServicePortInfo();
                    portInfo.port = CommonUtils.toInt(svcLine.substring(k).trim());
                    break;
                }
            }
            if (!CommonUtils.isEmpty(svcName) && portInfo != null) {
                serviceMap.put(svcName, portInfo);
            }
        }
    }

    public static K8SServiceInfo getServiceInfo(@NotNull DBRProgressMonitor monitor, @NotNull DBWHandlerConfiguration configuration)
        throws DBException
    {
        // The header names POD_NAME and PORTS only label the columns; .spec.ports[0] means only
        // the first port of each service is reported.
        String svcOut = KubeCtrlExecutor.executeCommand(monitor, configuration, false, "get", "svc", "-o=custom-columns=POD_NAME:.metadata.name,PORTS:.spec.ports[0].port");
        return new K8SServiceInfo(configuration, svcOut);
    }

}
