/*
 * Checks how incoming event frames reach their listeners. Every listener records into one list and
 * tags any call made off the main looper, and the tests compare that list after idling the main
 * looper. One test feeds a frame of every event kind ahead of Enable's reply, one feeds invalid
 * frames, and one splits a handshake reply into two pieces.
 */
package com.solvitec.florian.ckeeper.threads;

import android.os.Looper;

import com.solvitec.florian.ckeeper.PeerTest;
import com.solvitec.florian.ckeeper.enums.ConnTypes;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiverThreadTest extends PeerTest {
    private final List<String> events = new ArrayList<>();

    private void record(String event) {
        // The prefix marks calls made off the main looper, so a listener run from another thread
        // breaks the equality check.
        events.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off the main looper: ") + event);
    }

    private void listenToAll() {
        ck.setOnDisableListener((origin, error, code, notes, stack, last) ->
                record("disable " + origin + " " + error + " " + code + " " + notes + " " + stack));
        ck.setOnLowLevelListener(levels -> record("low " + levels));
        ck.setOnMaxCoinsWarning(levels -> record("max " + levels));
        ck.setOnProcessInterrupted((in, parked, returned, coins) ->
                record("interrupted " + in + " " + parked + " " + returned + " " + coins));
        ck.setOnProtectedValueNote((denom, destination, process) ->
                record("protected " + denom + " " + destination + " " + process));
        ck.setOnStateChangedListener((oldState, newState) -> record("state " + oldState + " " + newState));
        ck.setOnValueInListener((code, amount, quantity) -> record("in " + code + " " + amount + " " + quantity));
        ck.setOnValueOutListener((code, amount, quantity) -> record("out " + code + " " + amount + " " + quantity));
        ck.setOnValueToCashBox((code, amount, quantity) -> record("cashbox " + code + " " + amount + " " + quantity));
        ck.setOnWarningListener((recycler, code) -> record("warning " + recycler + " " + code));
        ck.setOnNoteHeldInBezelListener(held -> record("bezel " + held));
        ck.setOnBarcodeReadListener(code -> record("barcode " + code));
        ck.setOnBarcodeStoredListener(data -> record("stored " + data));
    }

    @Test
    public void eventsReachTheirListenersOnTheMainLooper() throws Exception {
        connect();
        listenToAll();
        // All the event frames arrive in one write, right before Enable's $14|1#, so they are read
        // before Enable returns.
        reply("$100|1|Jam|3|4|5#$102|5,10|1,2#$103|50|7#$104|1|2|3|4#$105|500|1|2#$106|2#$107|5|200|1#"
                + "$108|5|100|2#$109|5|50|3#$110|77|E9#$113|1#$113|0#$114|1234#$115|XY#$14|1#");
        assertTrue(ck.Enable());
        assertEquals(2, ck.state());
        // Events wait in the main looper's queue, so none has run until idle drains it, even
        // though state already reads 2.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Listeners run in arrival order. The disable listener records five of its six values, and
        // the two $113 frames give true then false.
        assertEquals(Arrays.asList("disable 1 Jam 3 4 5", "low {5=1, 10=2}", "max {50=7}", "interrupted 1 2 3 4",
                "protected 500 1 2", "state 0 2", "in 5 200 1", "out 5 100 2", "cashbox 5 50 3", "warning 77 E9",
                "bezel true", "bezel false", "barcode 1234", "stored XY"), events);
    }

    @Test
    public void unknownStatesAndBadFramesAreIgnored() throws Exception {
        connect();
        listenToAll();
        // 6 and -1 fall outside the six states, a is not a number and x is not a code, so the
        // state stays 0 and no listener runs.
        reply("$106|6#$106|-1#$x|1#$106|a#$14|1#");
        assertTrue(ck.Enable());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ck.state());
        assertTrue(events.isEmpty());
    }

    @Test
    public void replySplitInTwoPiecesReadsRight() throws Exception {
        reply("$47|10~00#", "$57|5#");
        assertTrue(ck.Connect("localhost", peer.getLocalPort(), closedPort(), ConnTypes.HostMachine, SEED));
        assertEquals("$57|1234#", requests.get(1));
    }
}
