// Stand-in recording of what one client frame drew (no game counterpart).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.renderer.VertexCounter;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class FrameRecord {
    private static FrameRecord current;
    private static final List<String> PENDING_NOTES = new ArrayList<>();

    private final String header;
    private final List<String> entities = new ArrayList<>();
    private final Map<String, Pass> vertices = new TreeMap<>();
    private final List<String> notes = new ArrayList<>();
    private String camera = "";
    private String hud = "";
    private String screen = "";
    private String weather = "";
    /** The camera position: written vertices are relative to it. */
    private double originX;
    private double originY;
    private double originZ;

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

    /**
     * Vertices written for one render type, with their world centre and alpha range; passes that wrote none are
     * listed with 0.
     */
    public static void addVertices(RenderType renderType, VertexCounter counter) {
        if (current != null) {
            Pass pass = current.vertices.computeIfAbsent(renderType.toString(), key -> new Pass());
            pass.count += counter.vertices();
            double[] sum = counter.positionSum();
            pass.sumX += sum[0];
            pass.sumY += sum[1];
            pass.sumZ += sum[2];
            int[] alpha = counter.alphaRange();
            if (alpha != null) {
                pass.minAlpha = Math.min(pass.minAlpha, alpha[0]);
                pass.maxAlpha = Math.max(pass.maxAlpha, alpha[1]);
            }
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

    void origin(double x, double y, double z) {
        originX = x;
        originY = y;
        originZ = z;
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
        vertices.forEach((type, pass) -> {
            out.append("  ").append(type).append(' ').append(pass.count);
            if (pass.count > 0) {
                out.append(String.format(Locale.ROOT, " centre %.1f %.1f %.1f", originX + pass.sumX / pass.count,
                        originY + pass.sumY / pass.count, originZ + pass.sumZ / pass.count));
            }
            if (pass.maxAlpha >= 0) {
                out.append(" alpha ").append(pass.minAlpha).append('-').append(pass.maxAlpha);
            }
            out.append('\n');
        });
        if (!hud.isEmpty()) {
            out.append("gui\n").append(hud);
        }
        if (!screen.isEmpty()) {
            out.append("screen\n").append(screen);
        }
        notes.forEach(line -> out.append("note ").append(line).append('\n'));
        return out.toString();
    }

    /** What one render type received in this frame. */
    private static final class Pass {
        private int count;
        private double sumX;
        private double sumY;
        private double sumZ;
        private int minAlpha = 256;
        private int maxAlpha = -1;
    }
}
