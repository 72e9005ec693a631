package com.solvitec.florian.ckeeper.exceptions;

/**
 * Thrown by Disconnect when there is no connection to end.
 */
public class NotRunningException extends RuntimeException {
}
