/* Stand-in for the host's annotation of the same name. */
package org.jkiss.code;

/**
 * Marks a value that may be null.
 */
public @interface Nullable {
}
