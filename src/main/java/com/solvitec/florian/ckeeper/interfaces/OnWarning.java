/*
 * Event $110|77|E9 calls it with recycler id 77 and code E9.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface OnWarning {
    void onWarning(long recyclerId, String errCode);
}
