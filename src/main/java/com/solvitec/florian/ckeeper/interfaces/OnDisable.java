/*
 * Takes event $100's fields in order, so $100|1|Jam|3 gives origin 1, error Jam and code 3.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnDisable {
    void onDisable(int disableOrigin, String criticError, int errorCode, int protectedNoteCount, int critErrorStackCount, int critErrorCount);
}
