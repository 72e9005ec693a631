/*
 * Two inhibit states: NotInhibited has ordinal 0 and Inhibited has ordinal 1.
 */
package com.solvitec.florian.ckeeper.enums;

public enum InhibitStates {
    NotInhibited,
    Inhibited
}
