/*
 * Maps the cash box selections Coins, Notes and All to the integer codes 1, 2 and 5.
 */
package com.solvitec.florian.ckeeper.enums;

public enum CashBoxConstants {
    Coins(1),
    Notes(2),
    All(5);

    int value;

    CashBoxConstants(int x) {
        value = x;
    }

    public int getValue() {
        return value;
    }
}
