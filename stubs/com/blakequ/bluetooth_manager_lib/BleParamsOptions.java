// Stand-in for blakequ's Bluetooth manager library (com.blakequ.bluetooth_manager_lib.BleParamsOptions):
// scan timing options; the pause between two foreground scan windows, in milliseconds.
package com.blakequ.bluetooth_manager_lib;

public class BleParamsOptions {

    private final long foregroundBetweenScanPeriod;

    private BleParamsOptions(Builder builder) {
        foregroundBetweenScanPeriod = builder.foregroundBetweenScanPeriod;
    }

    public long getForegroundBetweenScanPeriod() {
        return foregroundBetweenScanPeriod;
    }

    public static class Builder {
        private long foregroundBetweenScanPeriod = 5000;

        public Builder setForegroundBetweenScanPeriod(long period) {
            foregroundBetweenScanPeriod = period;
            return this;
        }

        public BleParamsOptions build() {
            return new BleParamsOptions(this);
        }
    }
}
