/*
 * MIN_FAST_IN, ordinal 11, is set with $60|11|value, and replies to GetAllProperties and StartUp
 * fill all 22 values in this order. Adding or moving a constant therefore shifts every later id.
 */
package com.solvitec.florian.ckeeper.enums;

/**
 * The unit's settings, in the order of the reply to GetAllProperties. The ordinal is the id sent
 * with $60.
 */
public enum Property {
    BC_MAX_COINS,
    BC_MIN_VALUE,
    CANCEL_LOW_LEVEL,
    CANCEL_VALUE_EVENT,
    CONFIG_ID,
    COIN_CASHBOX_DETECT,
    DISABLE_AUTOTEXT,
    LIGHT_TIME,
    LOG_DISABLE,
    MAX_COINS,
    MAX_PAYOUT,
    MIN_FAST_IN,
    NLP_AUTO_PROTECT,
    NLP_PERCENT_VALUE,
    NLP_START_VALUE,
    NOTE_LEVEL_PROTECTION,
    PAYOUT_INTERVAL,
    REJECT_IF_CLOSED,
    COINS_LOW_LEVEL,
    DEVICE_TYPE,
    BARCODE_LENGTH,
    CRITICAL_BEHAVIOR
}
