/*
 * Called with the text carried by event $115, such as XY.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnBarcodeStore {
    void onBarcodeStore(String dataCreated);
}
