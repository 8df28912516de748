/*
 * Runs kubectl "get namespace" for the configured kubeconfig, context and namespace, and collects
 * the first column of each data row as a namespace name. getNamespaceInfo runs the command, and
 * the constructor keeps the configuration alongside the parsed list.
 */
package com.renritor.net.k8s;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Namespace info.
 */
public class K8SNamespaceInfo {

    /**
     * Captures a run of word characters and hyphens that is followed by whitespace, e.g.
     * "kube-system   Active" gives "kube-system"; because rows are trimmed, a row holding a single
     * token matches nothing.
     */
    private static final Pattern NS_NAME_PATTER = Pattern.compile("([\\w\\-]+)\\s+");

    private final DBWHandlerConfiguration configuration;
    private final List<String> namespaces = new ArrayList<>();

    public DBWHandlerConfiguration getConfiguration() {
        return configuration;
    }

    public List<String> getNamespaces() {
        return namespaces;
    }

    K8SNamespaceInfo(DBWHandlerConfiguration configuration, String nsOutput) {
        this.configuration = configuration;
        String[] lines = nsOutput.split("\\n");
        // Index 0 is the header row; blank rows and rows without a match add nothing.
        for (int i = 1; i < lines.length; i++) {
            String nsLine = lines[i].trim();
            if (CommonUtils.isEmpty(nsLine)) {
                continue;
            }
            Matcher matcher = NS_NAME_PATTER.matcher(nsLine);
            if (matcher.find()) {
                namespaces.add(matcher.group(1));
            }
        }
    }

    public static K8SNamespaceInfo getNamespaceInfo(@NotNull DBRProgressMonitor monitor, @NotNull DBWHandlerConfiguration configuration)
        throws DBException
    {
        // local=false, so --context and --namespace from the configuration are appended unless
        // they are empty or "default".
        String nsOut = KubeCtrlExecutor.executeCommand(monitor, configuration, false, "get", "namespace");
        return new K8SNamespaceInfo(configuration, nsOut);
    }

}
