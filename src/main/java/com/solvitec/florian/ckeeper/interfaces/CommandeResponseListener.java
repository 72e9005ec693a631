/*
 * A callback that takes one command's response as a single string.
 */
package com.solvitec.florian.ckeeper.interfaces;

public interface CommandeResponseListener {
    void onCommandResponse(String response);
}
