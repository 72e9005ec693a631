/*
 * Event $108|5|100|2 gives code 5, amount 100 and quantity 2.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnValueOut {
    void onValueOut(int codMessage, int amount, byte quantity);
}
