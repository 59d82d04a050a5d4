package com.renvirex.xmobile.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the screenshot peer on loopback: reads one UTF string and answers "got " and it.
 */
public class ScreenshotPeerStandIn {

    private ServerSocket serverSocket;

    public ScreenshotPeerStandIn() throws IOException {
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listening = serverSocket; Socket socket = listening.accept()) {
                String text = new DataInputStream(socket.getInputStream()).readUTF();
                new DataOutputStream(socket.getOutputStream()).writeUTF("got " + text);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }
}
