/*
 * Gets event $102's denominations mapped to levels, so $102|5,10|1,2 gives {5=1, 10=2}.
 */
package com.solvitec.florian.ckeeper.interfaces;

import java.util.HashMap;

public interface OnLowLevel {
    void onLowLevel(HashMap<String, Integer> levels);
}
