/*
 * Event $109|5|50|3 gives code 5, amount 50 and quantity 3.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnValueToCashBox {
    void onValueToCashBox(int codMessage, int amount, byte quantity);
}
