// Stand-in for the SweetBlue library (not served by any registry): the error of a failed
// RxBleDevice.bond(), carrying its bond event.
package com.cyritro.sweetblue.rx.exception;

import com.cyritro.sweetblue.BondListener;

public class BondException extends RuntimeException {
    private final BondListener.BondEvent event;

    public BondException(BondListener.BondEvent event) {
        super(event.toString());
        this.event = event;
    }

    public BondListener.BondEvent getEvent() {
        return event;
    }
}
