/*
 * Stand-in for the MSA device identifier library's listener (a device ID service not rebuilt here).
 */
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
