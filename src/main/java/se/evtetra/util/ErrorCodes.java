/*
 * Shared error code strings, each equal to its constant's name.
 */
package se.evtetra.util;

public class ErrorCodes {
    public static final String DOMINATION_ERROR = "DOMINATION_ERROR";
}
