/*
 * Gets event $103's denomination-to-level map, so $103|50|7 gives {50=7}.
 */
package com.solvitec.florian.ckeeper.interfaces;

import java.util.HashMap;

public interface OnMaxCoinsWarning {
    void onMaxCoinsWarning(HashMap<String, Integer> levels);
}
