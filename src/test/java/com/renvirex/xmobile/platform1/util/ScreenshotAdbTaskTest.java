/*
 * Tests ScreenshotAdbTask by setting its connection fields, running it, waiting up to 5 seconds
 * and then reading textIn. A listening peer's reply comes back whole, while a closed port leaves
 * the answer empty.
 */
package com.renvirex.xmobile.platform1.util;

import static org.junit.Assert.assertEquals;

import com.renvirex.xmobile.stubs.ScreenshotPeerStandIn;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotAdbTaskTest {

    private static String exchangeWith(int port) throws Exception {
        ScreenshotAdbTask task = new ScreenshotAdbTask();
        task.host = "127.0.0.1";
        task.port = port;
        task.localAddress = "127.0.0.1";
        // Port 0 lets the system choose a free local port.
        task.localPort = 0;
        task.execute().get(5, TimeUnit.SECONDS);
        return task.textIn;
    }

    @Test
    public void sendsTestAndKeepsThePeersAnswer() throws Exception {
        assertEquals("got test", exchangeWith(new ScreenshotPeerStandIn().getPort()));
    }

    @Test
    public void peerNotListeningLeavesNoAnswer() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        // Binding port 0 and closing at once gives a port that very likely has no listener.
        closed.close();
        assertEquals("", exchangeWith(closed.getLocalPort()));
    }
}
