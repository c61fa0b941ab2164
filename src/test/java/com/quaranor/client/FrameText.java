package com.quaranor.client;

/** Reads what the console printed for {@code frame}: entity lines, vertices per render type, camera and GUI. */
final class FrameText {
    private final String[] lines;

    FrameText(String printed) {
        this.lines = printed.split("\n");
    }

    /** The drawn line of the entity with this id, or "" when it was not drawn. */
    String entity(int id) {
        for (String line : lines) {
            if (line.contains(" #" + id + " ")) {
                return line.trim();
            }
        }
        return "";
    }

    /** The vertex line of the render type whose name contains the fragment, split in words, or null. */
    private String[] pass(String type) {
        for (String line : lines) {
            if (line.startsWith("  ") && !line.startsWith("   ") && line.trim().split(" ")[0].contains(type)) {
                return line.trim().split(" ");
            }
        }
        return null;
    }

    int vertices(String type) {
        String[] pass = pass(type);
        return pass == null ? 0 : Integer.parseInt(pass[1]);
    }

    /** World centre of the vertices of that render type. */
    double[] centre(String type) {
        String[] pass = pass(type);
        return new double[] {Double.parseDouble(pass[3]), Double.parseDouble(pass[4]), Double.parseDouble(pass[5])};
    }

    /** Highest alpha written with that render type. */
    int maxAlpha(String type) {
        String[] pass = pass(type);
        return Integer.parseInt(pass[pass.length - 1].split("-")[1]);
    }

    /** Camera yaw, pitch and roll. */
    float[] camera() {
        for (String line : lines) {
            if (line.startsWith("camera ")) {
                String[] words = line.split(" ");
                return new float[] {Float.parseFloat(words[6]), Float.parseFloat(words[8]), Float.parseFloat(words[10])};
            }
        }
        throw new IllegalStateException("no camera line");
    }

    /** Rain and thunder levels. */
    float[] weather() {
        for (String line : lines) {
            if (line.startsWith("weather ")) {
                String[] words = line.split(" ");
                return new float[] {Float.parseFloat(words[2]), Float.parseFloat(words[4])};
            }
        }
        throw new IllegalStateException("no weather line");
    }
}
