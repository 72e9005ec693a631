/*
 * Event $105|500|1|2 calls it with denom 500, destination 1 and process code 2.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnProtectedValueNote {
    void onProtectedValueNote(int denom, int destination, int processCode);
}
