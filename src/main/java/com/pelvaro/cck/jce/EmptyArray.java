/*
 * One shared zero-length byte array, reused instead of allocating new ones.
 */
package com.pelvaro.cck.jce;

/**
 * Shared empty arrays.
 */
public final class EmptyArray {

    public static final byte[] BYTE = new byte[0];

    private EmptyArray() {
    }
}
