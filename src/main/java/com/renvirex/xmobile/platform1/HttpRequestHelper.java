package com.renvirex.xmobile.platform1;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

/**
 * Plain HTTP GET helper for the game server's text replies.
 */
public class HttpRequestHelper {

    public static String getStringfromURL(String urlString) throws IOException {
        // Delimiter \\A makes the whole body one token; an empty body gives an empty string.
        try (Scanner scanner = new Scanner(new URL(urlString).openStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
