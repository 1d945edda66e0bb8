/*
 * Stand-in for the MSA device identifier library's ID holder (a device ID service not rebuilt here).
 */
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    String getOAID();
}
