/* Stand-in for the host's annotation of the same name. */
package org.jkiss.code;

/**
 * Marks a value that is never null.
 */
public @interface NotNull {
}
