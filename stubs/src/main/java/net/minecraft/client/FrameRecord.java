// Stand-in recording of what one client frame drew (no game counterpart).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.renderer.rendertype.RenderType;

public final class FrameRecord {
    private static FrameRecord current;
    private static final List<String> PENDING_NOTES = new ArrayList<>();

    private final String header;
    private final List<String> entities = new ArrayList<>();
    private final Map<String, Integer> vertices = new TreeMap<>();
    private final List<String> notes = new ArrayList<>();
    private String camera = "";
    private String hud = "";
    private String screen = "";
    private String weather = "";

    FrameRecord(String header) {
        this.header = header;
    }

    static void begin(FrameRecord record) {
        current = record;
        record.notes.addAll(PENDING_NOTES);
        PENDING_NOTES.clear();
    }

    static void end() {
        current = null;
    }

    /** Vertices written for one render type; passes that wrote none are listed with 0. */
    public static void addVertices(RenderType renderType, int count) {
        if (current != null) {
            current.vertices.merge(renderType.toString(), count, Integer::sum);
        }
    }

    public static void entity(String line) {
        if (current != null) {
            current.entities.add(line);
        }
    }

    /** Outside a frame the note waits for the next one. */
    public static void note(String line) {
        if (current != null) {
            current.notes.add(line);
        } else {
            PENDING_NOTES.add(line);
        }
    }

    void camera(String camera) {
        this.camera = camera;
    }

    void hud(String hud) {
        this.hud = hud;
    }

    void screen(String screen) {
        this.screen = screen;
    }

    void weather(String weather) {
        this.weather = weather;
    }

    public String describe() {
        StringBuilder out = new StringBuilder(header).append('\n');
        out.append("camera ").append(camera).append('\n');
        out.append("weather ").append(weather).append('\n');
        out.append("entities ").append(entities.size()).append('\n');
        entities.forEach(line -> out.append("  ").append(line).append('\n'));
        out.append("vertices");
        if (vertices.isEmpty()) {
            out.append(" none");
        }
        out.append('\n');
        vertices.forEach((type, count) -> out.append("  ").append(type).append(' ').append(count).append('\n'));
        if (!hud.isEmpty()) {
            out.append("gui\n").append(hud);
        }
        if (!screen.isEmpty()) {
            out.append("screen\n").append(screen);
        }
        notes.forEach(line -> out.append("note ").append(line).append('\n'));
        return out.toString();
    }
}
