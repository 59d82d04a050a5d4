/*
 * Makes a single request-reply exchange over a raw TCP socket on a background thread, framed with
 * DataOutputStream.writeUTF and DataInputStream.readUTF. The socket binds to a fixed local address
 * and port before connecting. The settings are package-private fields with defaults, so
 * same-package code can change them before execute(). Failures are only logged. The task returns
 * an empty string, and onPostExecute does nothing with it.
 */
package com.renvirex.xmobile.platform1.util;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import timber.log.Timber;

/**
 * Opens a TCP socket from the set local address and port, sends one UTF string and logs the one
 * UTF string read back.
 */
public class ScreenshotAdbTask extends AsyncTask<Void, Void, String> {

    /**
     * Sent as the request; textIn receives the reply.
     */
    String textOut = "test";
    String textIn = "";
    String host = "192.168.3.146";
    int port = 8888;
    int localPort = 8888;
    String localAddress = "192.168.2.87";

    @Override
    protected String doInBackground(Void... params) {

        Socket socket = null;

        // '<uses-permission android:name="android.permission.INTERNET" />'
        // is necessary to do this.
        DataOutputStream dataOutputStream =  null;
        DataInputStream dataInputStream = null;

        try {
            Timber.v("connecting to socket");
            // Binding to localAddress and localPort makes the connect fail with an IOException if
            // that address is not on the device or the port is in use; the failure is only logged.
            socket = new Socket(InetAddress.getByName(host), port, InetAddress.getByName(localAddress), localPort);
            dataOutputStream = new DataOutputStream(
                    socket.getOutputStream());
            dataInputStream = new DataInputStream(socket.getInputStream());

            dataOutputStream.writeUTF(textOut);
            // Blocks until the peer sends a two-byte length and that many modified UTF-8 bytes; no
            // read timeout is set on the socket.
            textIn = dataInputStream.readUTF();
            Timber.v("input:%s", textIn);

        } catch (UnknownHostException e) {
            Timber.e(e.toString());
        } catch (IOException e) {
            Timber.e(e.toString());
        }
        finally {
            // Each close sits in its own try so one failing close still lets the others run;
            // closing the socket also closes its streams.
            if(socket != null){
                try {
                    socket.close();
                } catch (IOException e) {
                    Timber.e(e.toString());
                }
            }

            if(dataOutputStream != null){
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                    Timber.e(e.toString());
                }
            }

            if(dataInputStream != null){
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    Timber.e(e.toString());
                }
            }
        }

        // The reply is never returned; it stays only in textIn and the log.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
    }
}
