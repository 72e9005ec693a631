/*
 * UpdateSmartFirmware sends the constant's name, so Payout goes as $56|path|Payout.
 */
package com.solvitec.florian.ckeeper.enums;

/**
 * Sent by name with UpdateSmartFirmware.
 */
public enum SmartDevice {
    Hopper,
    Payout
}
