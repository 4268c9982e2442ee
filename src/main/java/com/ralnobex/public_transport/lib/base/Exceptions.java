package com.ralnobex.public_transport.lib.base;

public class Exceptions {

    /**
     * Thrown where a branch has no implementation.
     */
    public static class NotImplementedException extends RuntimeException {
    }
}
