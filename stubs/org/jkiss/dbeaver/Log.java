/* Stand-in for the host's class of the same name. */
package org.jkiss.dbeaver;

/**
 * Named log.
 */
public class Log {

    public static Log getLog(Class<?> forClass) {
        return new Log();
    }
}
