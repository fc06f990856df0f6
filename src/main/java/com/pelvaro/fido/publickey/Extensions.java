/*
 * Holds a single private string field and offers no accessors.
 */
package com.pelvaro.fido.publickey;

public class Extensions {
    private String txAuthSimple;
}
