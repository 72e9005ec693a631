/*
 * Called with the barcode text carried by event $114, such as 1234.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnBarcodeRead {
    void onBarcodeRead(String barcode);
}
