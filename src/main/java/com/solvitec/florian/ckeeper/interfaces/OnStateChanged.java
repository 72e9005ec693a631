/*
 * Gets the old and new state indexes, so $106|2 from Initial gives 0 and 2.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnStateChanged {
    void onStateChanged(int oldState, int newState);
}
