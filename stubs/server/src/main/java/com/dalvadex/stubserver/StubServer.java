package com.dalvadex.stubserver;

/**
 * Stand-in of the backend the client talks to (service discovery, REST admin daemon, gateway,
 * market data, strategy engine), in one process on loopback.
 */
public class StubServer {
    public static void main(String[] args) {
    }
}
