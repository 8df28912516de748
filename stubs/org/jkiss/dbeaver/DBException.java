/* Stand-in for the host's class of the same name. */
package org.jkiss.dbeaver;

/**
 * Failure of a database tool operation.
 */
public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
