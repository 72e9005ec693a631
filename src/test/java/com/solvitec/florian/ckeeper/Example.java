/*
 * Runs one whole session against a listening unit. It registers a printing listener for every
 * event, then connects, reads properties, enables, pays a small sum and an oversized one, and
 * disables. Listeners run on the main looper, as ReceiverThreadTest checks, so nothing is printed
 * while the commands run. Queued events appear only during the final loop that idles the main
 * looper, before the session disconnects.
 */
package com.solvitec.florian.ckeeper;

import android.os.Looper;

import com.solvitec.florian.ckeeper.enums.ConnTypes;
import com.solvitec.florian.ckeeper.utils.CkSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example, run under Robolectric as the Android host:
 * mvn test -Dtest=Example [-Dhost=localhost] [-Dport=4000] [-DofficePort=4001] [-Dseed=1234]
 * It is left out of the plain test run, and wants the cash unit (or its stand-in) listening.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void session() throws Exception {
        CkSocket ck = new CkSocket();
        ck.setOnStateChangedListener((oldState, newState) -> System.out.println("Event state " + oldState + " -> " + newState));
        ck.setOnValueInListener((code, amount, quantity) -> System.out.println("Event value in " + amount + " x " + quantity));
        ck.setOnValueOutListener((code, amount, quantity) -> System.out.println("Event value out " + amount + " x " + quantity));
        ck.setOnValueToCashBox((code, amount, quantity) -> System.out.println("Event to cash box " + amount + " x " + quantity));
        ck.setOnNoteHeldInBezelListener(held -> System.out.println("Event note held in bezel " + held));
        ck.setOnBarcodeReadListener(code -> System.out.println("Event barcode read " + code));
        ck.setOnBarcodeStoredListener(data -> System.out.println("Event barcode stored " + data));
        ck.setOnWarningListener((recycler, code) -> System.out.println("Event warning " + recycler + " " + code));
        ck.setOnLowLevelListener(levels -> System.out.println("Event low level " + levels));
        ck.setOnMaxCoinsWarning(levels -> System.out.println("Event max coins " + levels));
        ck.setOnDisableListener((origin, error, code, notes, stack, last) -> System.out.println("Event disable " + error));
        ck.setOnProcessInterrupted((in, parked, returned, coins) -> System.out.println("Event interrupted " + in));
        ck.setOnProtectedValueNote((denom, destination, process) -> System.out.println("Event protected note " + denom));

        // Host port, office port and seed come from system properties, with defaults. HostMachine
        // makes Connect dial the host port, and the handshake answers the unit's key plus this
        // seed.
        boolean connected = ck.Connect(System.getProperty("host", "localhost"), Integer.getInteger("port", 4000),
                Integer.getInteger("officePort", 4001), ConnTypes.HostMachine, Integer.getInteger("seed", 1234));
        System.out.println("Connect: " + connected);
        assertTrue(connected);

        System.out.println("GetAllProperties: " + ck.GetAllProperties().response + ", MaxPayout " + ck.getMaxPayout());
        System.out.println("Enable: " + ck.Enable());
        // GetCurrentLevel takes a comma list of denominations, and the prints before and after Pay
        // 385 can be compared.
        System.out.println("GetCurrentLevel: " + ck.GetCurrentLevel("5,10,20,50,100,200").response);
        System.out.println("Pay 385: " + ck.Pay(385, false));
        System.out.println("GetCurrentLevel: " + ck.GetCurrentLevel("5,10,20,50,100,200").response);
        // If this pay is refused, ErrorCode and ErrorDescription give the refusal's number and
        // text, and they stay set until the next accepted reply.
        System.out.println("Pay 1000000: " + ck.Pay(1000000, false) + ", ErrorCode " + ck.ErrorCode()
                + ", ErrorDescription " + ck.ErrorDescription());
        System.out.println("Disable: " + ck.Disable(false));

        System.out.println("Printing events for 10 seconds");
        // A hundred rounds of idle plus 100 ms sleep give about ten seconds in which queued events
        // reach their listeners.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        ck.Disconnect();
        System.out.println("Disconnected");
    }
}
