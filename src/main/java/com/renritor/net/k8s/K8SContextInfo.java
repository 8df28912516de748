/*
 * Runs kubectl "config get-contexts" and turns its table output into a list of context names.
 * getContextInfo runs the command through KubeCtrlExecutor without context or namespace flags. The
 * package-private constructor then skips the header line and takes one name from each non-blank
 * row, so the list keeps the output order.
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
 * Context info
 */
public class K8SContextInfo {

    /**
     * Skips the "*" that marks the current context, if there, and captures the next run of word
     * characters and hyphens, e.g. "*   b-1  c" and "b-1  c" give "b-1".
     */
    private static final Pattern CTX_NAME_PATTER = Pattern.compile("^(?:\\*\\s+)?([\\w\\-]+)");

    /**
     * Filled once in the constructor; getContexts returns this same list object rather than a
     * copy.
     */
    private final List<String> contexts = new ArrayList<>();

    public List<String> getContexts() {
        return contexts;
    }

    K8SContextInfo(String ctxOutput) {
        String[] lines = ctxOutput.split("\\n");
        // Starts at 1 to skip the header row; rows that match nothing are dropped, and output with
        // only a header gives an empty list.
        for (int i = 1; i < lines.length; i++) {
            String ctxLine = lines[i].trim();
            if (CommonUtils.isEmpty(ctxLine)) {
                continue;
            }
            Matcher matcher = CTX_NAME_PATTER.matcher(ctxLine);
            if (matcher.find()) {
                contexts.add(matcher.group(1));
            }
        }
    }

    public static K8SContextInfo getContextInfo(@NotNull DBRProgressMonitor monitor, @NotNull DBWHandlerConfiguration configuration)
        throws DBException
    {
        // local=true keeps the configured context and namespace off the command, so every context
        // in the kubeconfig is listed; only --kubeconfig is added, and only when it is set.
        String ctxOut = KubeCtrlExecutor.executeCommand(monitor, configuration, true, "config", "get-contexts");
        return new K8SContextInfo(ctxOut);
    }

}
