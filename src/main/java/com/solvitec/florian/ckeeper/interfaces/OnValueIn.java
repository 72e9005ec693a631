/*
 * Event $107|5|200|1 calls it with code 5, amount 200 and quantity 1.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnValueIn {
    void onValueIn(int codMessage, int amount, byte quantity);
}
