/* Stand-in for the host's class of the same name. */
package org.jkiss.dbeaver.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;

/**
 * Runtime utils.
 */
public class RuntimeUtils {

    public static String executeProcessAndCheckResult(String program, String... args) throws DBException {
        List<String> command = new ArrayList<>(List.of(args));
        command.add(0, program);
        try {
            return getProcessResults(new ProcessBuilder(command).start());
        } catch (IOException | InterruptedException e) {
            throw new DBException("Error running " + program, e);
        }
    }

    /**
     * Waits for the process to end and returns what it printed; a non-zero exit code throws
     * a DBException with what it printed on stderr.
     */
    public static String getProcessResults(Process process) throws DBException, InterruptedException {
        try {
            String out = new String(process.getInputStream().readAllBytes());
            String err = new String(process.getErrorStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new DBException("Process failed: " + err.trim());
            }
            return out;
        } catch (IOException e) {
            throw new DBException("Error reading process output", e);
        }
    }

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
