// Stand-in for Minecraft's per-frame entity snapshot (also carries GeckoLib's render data).
package net.minecraft.client.renderer.entity.state;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.HashMap;
import java.util.Map;

public class EntityRenderState implements GeoRenderState {
    public double x;
    public double y;
    public double z;
    public int lightCoords;
    private final Map<DataTicket<?>, Object> geckolibData = new HashMap<>();

    @Override
    public <D> void addGeckolibData(DataTicket<D> ticket, D data) {
        geckolibData.put(ticket, data);
    }

    @Override
    public <D> D getGeckolibData(DataTicket<D> ticket) {
        return ticket.objectType().cast(geckolibData.get(ticket));
    }
}
