/*
 * Event $113|1 calls it with true and $113|0 with false.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnNoteHeldInBezel {
    void onNoteHeldInBezel(boolean noteInBezel);
}
