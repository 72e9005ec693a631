/*
 * Connects the shared CkSocket, starts the receiver once connected and then opens a Windows-1252
 * writer; sendRequestToCk writes requests through that writer on short-lived threads.
 */
package com.solvitec.florian.ckeeper.threads;

import com.solvitec.florian.ckeeper.enums.ConnTypes;
import com.solvitec.florian.ckeeper.utils.CkSocket;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SenderThread extends Thread {
    private CkSocket socket;
    private PrintWriter escritor;
    private ReceiverThread receiverThread;

    public SenderThread(CkSocket sk, ReceiverThread rcvThread) {
        super();
        socket = sk;
        receiverThread = rcvThread;
    }

    @Override
    public void run() {
        int timeoutInMilisecs = 5000;

        try {
            // HostMachine connections use HostPort and every other type uses OfficePort, both with
            // a 5000 ms connect timeout.
            if (socket.ConnectionType() == ConnTypes.HostMachine) {
                socket.connect(new InetSocketAddress(InetAddress.getByName(socket.HostIP()), socket.HostPort()), timeoutInMilisecs);
            } else {
                socket.connect(new InetSocketAddress(InetAddress.getByName(socket.HostIP()), socket.OfficePort()), timeoutInMilisecs);
            }
        } catch (IOException e) {
            socket.error = true;
            e.printStackTrace();
        }

        // The receiver starts only after a successful connect; ready is set only once the writer
        // exists, while a failed connect sets error instead.
        if (socket.isConnected()) {
            receiverThread.start();
            try {
                escritor = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "Cp1252" ), false);
                socket.ready = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            socket.error = true;
        }
    }

    public void sendRequestToCk(String request){
        // Each request is written on its own new thread, so callers never wait on the socket, but
        // two quick requests are not guaranteed to go out in call order.
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Requests made before run has created the writer are dropped with a log line.
                if (escritor != null) {
                    System.out.println("Sending : " + request);
                    escritor.print(request);
                    escritor.checkError();
                    // The writer was built without auto-flush, so flush is what pushes the request
                    // onto the socket.
                    escritor.flush();
                }
                else {
                    System.out.println("Not Sending : " + request);
                }
            }
        });

        t.start();
    }
}
