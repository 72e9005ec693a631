package com.solvitec.florian.ckeeper.exceptions;

/**
 * Thrown by Connect when the socket already has a running connection.
 */
public class AlreadyRunningException extends RuntimeException {
}
