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
            Process process = new ProcessBuilder(command).start();
            String out = getProcessResults(process);
            if (process.exitValue() != 0) {
                throw new DBException("Process failed: " + out.trim());
            }
            return out;
        } catch (IOException | InterruptedException e) {
            throw new DBException("Error running " + program, e);
        }
    }

    /**
     * Waits for the process to end and returns what it printed on stdout, then on stderr.
     */
    public static String getProcessResults(Process process) throws DBException, InterruptedException {
        try {
            String out = new String(process.getInputStream().readAllBytes());
            String err = new String(process.getErrorStream().readAllBytes());
            process.waitFor();
            return out + err;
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
