/*
 * Event $106|2 sets Enabled, while indexes 6 or -1 leave the state unchanged.
 */
package com.solvitec.florian.ckeeper.enums;

/**
 * The unit's states; the ordinal is the index that event 106 carries.
 */
public enum SolviTecStates {
    Initial,
    Disabled,
    Enabled,
    Paying,
    Refilling,
    Error
}
