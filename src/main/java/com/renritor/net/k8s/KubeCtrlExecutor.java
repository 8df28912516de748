/*
 * Locates and runs the kubectl binary for the Kubernetes helpers. executeCommand runs a command to
 * completion and returns its output, as used for listing contexts, namespaces and services.
 * executeCommandAndWait only starts the process and hands it back, as used for the long-running
 * port-forward. Both take the binary from the "kubectlPath" preference, append the same
 * configuration-driven options after the given arguments, and wrap their work in a one-step
 * monitor task that is closed in finally.
 */
package com.renritor.net.k8s;

import com.renritor.ee.runtime.core.DBeaverEnterprisePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Kube CTRL executor
 */
public class KubeCtrlExecutor {

    /**
     * local=true leaves out --context and --namespace, for commands that do not depend on them.
     */
    public static String executeCommand(@NotNull DBRProgressMonitor monitor, @NotNull DBWHandlerConfiguration configuration, boolean local, @Nullable String... args) throws DBException {
        monitor.beginTask("Run kubectl", 1);
        try {
            final String ccPath = getKubeCtlPath();
            List<String> fullArgs = new ArrayList<>();

            addKubeCtrlDefaultArgs(configuration, fullArgs, args, local);

            monitor.subTask("Execute kubectl command");

            // The binary path is passed separately here, so fullArgs holds only kubectl arguments.
            return RuntimeUtils.executeProcessAndCheckResult(ccPath, fullArgs.toArray(new String[0]));
        } finally {
            monitor.done();
        }
    }

    public static Process executeCommandAndWait(@NotNull DBRProgressMonitor monitor, @NotNull DBWHandlerConfiguration configuration, @Nullable String... args) throws DBException {

        monitor.beginTask("Run kubectl", 1);
        try {
            List<String> fullArgs = new ArrayList<>();
            // Here the binary must be the first element because Runtime.exec takes the whole
            // command line as one array.
            fullArgs.add(getKubeCtlPath());

            addKubeCtrlDefaultArgs(configuration, fullArgs, args, false);

            monitor.subTask("Execute kubectl command");

            // Returns as soon as the process starts; the caller owns the process and decides when
            // it ends.
            return Runtime.getRuntime().exec(fullArgs.toArray(new String[0]));
        } catch (IOException e) {
            throw new DBException("Error starting kubectl", e);
        } finally {
            monitor.done();
        }
    }

    @NotNull
    private static String getKubeCtlPath() {
        DBPPreferenceStore store = DBeaverEnterprisePreferences.getPreferences();
        String kctlPath = store.getString("kubectlPath");
        final String ccPath;
        if (!CommonUtils.isEmpty(kctlPath)) {
            ccPath = kctlPath;
        } else {
            ccPath = "kubectl";
        }
        return ccPath;
    }

    /**
     * The given args come first, so the options follow the subcommand, e.g. ["get","namespace"]
     * with context "dev" and namespace "default" gives get namespace --context dev.
     */
    private static void addKubeCtrlDefaultArgs(@NotNull DBWHandlerConfiguration configuration, List<String> fullArgs, String[] args, boolean local) {
        if (!ArrayUtils.isEmpty(args)) {
            Collections.addAll(fullArgs, args);
        }

        String configPath = configuration.getStringProperty("config");
        if (!CommonUtils.isEmpty(configPath)) {
            fullArgs.add("--kubeconfig");
            fullArgs.add(configPath);
        }

        if (!local) {
            String contextName = configuration.getStringProperty("context");
            // "default" is treated like an empty value, so no flag is added and kubectl uses the
            // kubeconfig's current context; the namespace check below works the same way.
            if (!CommonUtils.isEmpty(contextName) && !"default".equals(contextName)) {
                fullArgs.add("--context");
                fullArgs.add(contextName);
            }

            String namespaceName = configuration.getStringProperty("namespace");
            if (!CommonUtils.isEmpty(namespaceName) && !"default".equals(namespaceName)) {
                fullArgs.add("--namespace");
                fullArgs.add(namespaceName);
            }
        }
    }

}
