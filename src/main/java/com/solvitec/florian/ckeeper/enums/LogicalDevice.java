/*
 * Devices that GetFirmwareVersion asks about by their getIndex code, so Notes goes as $54|2.
 */
package com.solvitec.florian.ckeeper.enums;

/**
 * Each constant carries a fixed code, and getIndex returns that code rather than the ordinal.
 */
public enum LogicalDevice {
    Master(0),
    Coins(1),
    Notes(2);

    int index;

    LogicalDevice(int x) {
        index = x;
    }

    public int getIndex() {
        return index;
    }
}
