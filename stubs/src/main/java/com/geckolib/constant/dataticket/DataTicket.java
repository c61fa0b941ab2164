// Stand-in for GeckoLib's typed render-data key.
package com.geckolib.constant.dataticket;

public record DataTicket<D>(String id, Class<D> objectType) {
    public static <D> DataTicket<D> create(String id, Class<D> objectType) {
        return new DataTicket<>(id, objectType);
    }
}
