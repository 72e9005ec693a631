/*
 * Reads '#'-terminated messages from the socket's input as Windows-1252 text, splits each into a
 * numeric code and '|'-separated fields, and hands them to the listener fields held on the shared
 * CkSocket. run loops on this thread until it is interrupted or an IOException occurs, collecting
 * characters into a buffer and calling parseResponse for each complete message. parseResponse
 * picks a listener by code and posts the call through postToMain, so callbacks and most of their
 * field parsing run later on the Android main thread. Code 106 also updates socket.state here on
 * the receiver thread, and codes without their own case go straight to socket.onCommandResponse on
 * this thread.
 */
package com.solvitec.florian.ckeeper.threads;

import android.os.Handler;
import android.os.Looper;

import com.solvitec.florian.ckeeper.enums.SolviTecStates;
import com.solvitec.florian.ckeeper.utils.CkSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ReceiverThread extends Thread {
    private CkSocket socket;

    public ReceiverThread(CkSocket sk) {
        super();
        socket = sk;
    }

    @Override
    public void run() {
        try {
            // Decodes with Windows-1252, the same charset SenderThread writes with, so each byte
            // becomes one char and '#' arrives as 35.
            BufferedReader lector = new BufferedReader(new InputStreamReader(socket.getInputStream(), "Cp1252"));

            // Milliseconds the inner loop waits for the next character of a message before giving
            // up on it; each new character restarts the wait.
            long miliTimeout = 1000;

            int oneChar = 0;
            long currentTime = 0;

            StringBuilder responseBuilder = new StringBuilder();

            // Polls ready() without sleeping, so read() is reached only when a character is
            // available and never blocks the interrupt check; interruption or an IOException are
            // the only ways out.
            while (!Thread.currentThread().isInterrupted()) {

                if (lector.ready()) {

                    oneChar = lector.read();//retorna el entero que representa el caracter leido. Caracteres sin signo
                    currentTime = System.currentTimeMillis() + miliTimeout;

                    // Read until '#' (35), end of stream or timeout without new data
                    while ((oneChar != 35) && System.currentTimeMillis() < currentTime && oneChar != -1) {

                        // Each character is appended once; -2 marks it as taken until the next
                        // one is read.
                        if (oneChar != -2) responseBuilder.append((char) oneChar);
                        oneChar = -2;
                        // When nothing is ready, oneChar stays -2 and the loop spins until data
                        // arrives or the deadline in currentTime passes.
                        if (lector.ready()) {
                            oneChar = lector.read();
                            currentTime = System.currentTimeMillis() + miliTimeout;
                        }
                    }
                    // Only a '#' ends a message, and the '#' itself is never appended. After a
                    // timeout or end of stream the collected text is neither parsed nor cleared,
                    // so it stays in front of the next message's characters.
                    if (oneChar == 35) {
                        // A malformed number or a missing field thrown while parsing is caught
                        // here so one bad message does not end the thread; the buffer is cleared
                        // either way.
                        try {
                            parseResponse(responseBuilder.toString());
                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        responseBuilder.setLength(0);
                    }
                }
            }

        } catch (IOException e) {
            // An IOException from reading ends run, and no further messages are received on this
            // thread.
            e.printStackTrace();
        }
    }

    /**
     * Runs task on the main looper through a new Handler each call. The parsing inside task
     * happens after parseResponse has returned, outside run's try block, so the same two
     * exceptions are caught here instead and a bad field just skips that callback.
     */
    private void postToMain(final Runnable task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void parseResponse(String response) {
        //cmd$codCommand|compl1|complX#
        System.out.println("Receive : " + response);
        // Removes only the first '$' and keeps the text around it, then splits on '|'; field 0
        // must be the code. For example "$106|2" becomes "106|2", giving code 106 and field "2". A
        // non-numeric field 0 throws NumberFormatException, which run catches.
        response = response.replaceFirst(Pattern.quote("$"), "");
        String[] splitResponse = response.split(Pattern.quote("|"));
        final int codeResponse = Integer.parseInt(splitResponse[0]);

        switch (codeResponse) {
            case 100:
                //100$disableOrigin|CriticError|ErrorCode|ProtectedNoteCount|CritErrorStackCount#
                if (socket.onDisableListener != null) {
                    // Field 2 is passed as text and the other fields used must parse as integers
                    // when the task runs on the main thread.
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            socket.onDisableListener.onDisable(
                                    Integer.parseInt(splitResponse[1]),
                                    splitResponse[2],
                                    Integer.parseInt(splitResponse[3]),
                                    Integer.parseInt(splitResponse[4]),
                                    Integer.parseInt(splitResponse[5]),
                                    Integer.parseInt(splitResponse[5]));
                        }
                    });
                }
                break;

            case 102:
                //codCommand$ dom1,dom2,domX | values1,values2,valuesX#
                if (socket.onLowLevelListener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Pairs denominations and counts by position, so "5,10" and "3,0" give
                            // {5=3, 10=0}. The loop is bounded by the denomination list, so a
                            // shorter value list throws and skips the callback, and a repeated
                            // denomination keeps its last value.
                            String[] listDenoms = splitResponse[1].split(Pattern.quote(","));
                            String[] listValues = splitResponse[2].split(Pattern.quote(","));
                            HashMap<String, Integer> result = new HashMap<>();
                            for (int i = 0; i < listDenoms.length; i++) {
                                result.put(listDenoms[i], Integer.parseInt(listValues[i]));
                            }
                            socket.onLowLevelListener.onLowLevel(result);
                        }
                    });
                }
                break;

            case 103:
                //codCommand$dom1,dom2,domX | values1,values2,valuesX#
                if (socket.onMaxCoinsWarning != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Same pairing as code 102, passed to the max-coins warning listener
                            // instead.
                            String[] listDenoms = splitResponse[1].split(Pattern.quote(","));
                            String[] listValues = splitResponse[2].split(Pattern.quote(","));
                            HashMap<String, Integer> result = new HashMap<>();
                            for (int i = 0; i < listDenoms.length; i++) {
                                result.put(listDenoms[i], Integer.parseInt(listValues[i]));
                            }
                            socket.onMaxCoinsWarning.onMaxCoinsWarning(result);
                        }
                    });
                }
                break;

            case 104:
                //codCommand$valueInserted | valueParked| valueReturned| valueCoinsParked#
                if (socket.onProcessInterrupted != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            socket.onProcessInterrupted.onProcessInterrupted(
                                    Integer.parseInt(splitResponse[1]),
                                    Integer.parseInt(splitResponse[2]),
                                    Integer.parseInt(splitResponse[3]),
                                    Integer.parseInt(splitResponse[4])
                            );
                        }
                    });
                }

                break;
            case 105:
                //codCommand$denom | destino | processCode#
                if (socket.onProtectedValueNote != null) {

                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            socket.onProtectedValueNote.onProtectedValueNote(
                                    Integer.parseInt(splitResponse[1]),
                                    Integer.parseInt(splitResponse[2]),
                                    Integer.parseInt(splitResponse[3])
                            );
                        }
                    });
                }
                break;
            case 106:
                //codCommand$newState#
                {
                    // oldState is read before the update below, and both values are kept in finals
                    // for the posted task.
                    final int oldState = socket.state.ordinal();
                    final int newState = Integer.parseInt(splitResponse[1]);
                    // A state index outside SolviTecStates is ignored, with no callback and no
                    // state change. This break leaves the switch.
                    if (newState < 0 || newState >= SolviTecStates.values().length) {
                        break;
                    }

                    if (socket.onStateChangedListener != null) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                socket.onStateChangedListener.onStateChanged(oldState, newState);
                            }
                        });
                    }

                    // The state is updated on the receiver thread whether or not a listener is
                    // set, so by the time the callback runs socket.state already holds the new
                    // value.
                    socket.state = SolviTecStates.values()[newState];
                }
                break;
            case 107:
                //codCommand$codMessage|ammount|cant#
                if (socket.onValueInListener != null) {

                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The third field is parsed as a byte, so it must lie between -128 and
                            // 127; any other value throws NumberFormatException, postToMain
                            // catches it and no callback runs.
                            socket.onValueInListener.onValueIn(
                                    Integer.parseInt(splitResponse[1]),
                                    Integer.parseInt(splitResponse[2]),
                                    Byte.parseByte(splitResponse[3])
                            );
                        }
                    });
                }
                break;
            case 108:
                //codCommand$codMessage|ammount|cant#
                //108$5607|200|1#
                if (socket.onValueOutListener != null) {

                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Same three-field layout as code 107: "108|5607|200|1" after the '$'
                            // is removed gives the listener 5607, 200 and byte 1.
                            socket.onValueOutListener.onValueOut(
                                    Integer.parseInt(splitResponse[1]),
                                    Integer.parseInt(splitResponse[2]),
                                    Byte.parseByte(splitResponse[3])
                            );
                        }
                    });
                }
                break;
            case 109:
                //codCommand$codMessage|ammount|cant#
                if (socket.onValueToCashBox != null) {

                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Same three-field layout and byte range as codes 107 and 108.
                            socket.onValueToCashBox.onValueToCashBox(
                                    Integer.parseInt(splitResponse[1]),
                                    Integer.parseInt(splitResponse[2]),
                                    Byte.parseByte(splitResponse[3])
                            );
                        }
                    });
                }
                break;
            case 110:
                //codCommand$recyclerId|errCode#
                if (socket.onWarningListener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The recycler id is parsed as a long, so values beyond the int range
                            // are accepted; the error code is passed as text.
                            socket.onWarningListener.onWarning(Long.parseLong(splitResponse[1]), splitResponse[2]);
                        }
                    });
                }
                break;
            case 113:
                //codCommand$NoteInBezel#
                if (socket.onNoteHeldInBezelListener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            boolean result = false;
                            // Only the exact text "1" means a note is held; "0", "01" or any other
                            // value gives false.
                            if (splitResponse[1].equals("1"))
                                result = true;
                            socket.onNoteHeldInBezelListener.onNoteHeldInBezel(result);
                        }
                    });
                }
                break;
            case 114:
                if (socket.onBarcodeReadListener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The barcode text in field 1 is passed unparsed; a message with no
                            // field 1 throws and is dropped in postToMain.
                            socket.onBarcodeReadListener.onBarcodeRead(splitResponse[1]);
                        }
                    });
                }
                break;
            case 115:
                //codCommand$DataCreated#
                if (socket.onBarcodeStoreListener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            socket.onBarcodeStoreListener.onBarcodeStore(splitResponse[1]);
                        }
                    });
                }
                break;
            default:
                // Any other code is handed over directly on this thread, not posted to the main
                // thread, and gets the text with its first '$' already removed.
                socket.onCommandResponse(response); //cmd$repsonse#
                break;
        }

    }
}
