// Stand-in for a loaded Photon effect definition.
package com.lowdragmc.photon.client.fx;

public final class FX {
    private final byte[] fxData;

    FX(byte[] fxData) {
        this.fxData = fxData;
    }

    /** The raw bytes of the effect file, or null when the file was empty. */
    public byte[] getFxData() {
        return fxData.length == 0 ? null : fxData;
    }
}
