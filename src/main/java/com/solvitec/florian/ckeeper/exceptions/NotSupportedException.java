/*
 * A checked exception, so every method that throws it must declare it.
 */
package com.solvitec.florian.ckeeper.exceptions;

public class NotSupportedException extends Exception {
}
