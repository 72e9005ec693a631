/*
 * Takes event $104's four values in order, with value inserted first and coins parked last.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnProcessInterrupted {
    void onProcessInterrupted(int valueInserted, int valueParked, int valueReturned, int valueCoinsParked);
}
