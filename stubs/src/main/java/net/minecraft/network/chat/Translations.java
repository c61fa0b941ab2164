// Stand-in helper (no game counterpart): the en_us language table from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.packs.resources.ClasspathResources;

public final class Translations {
    private static volatile Map<String, String> table;

    private Translations() {
    }

    private static Map<String, String> table() {
        Map<String, String> t = table;
        if (t == null) {
            synchronized (Translations.class) {
                if (table == null) table = load();
                t = table;
            }
        }
        return t;
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        for (String name : ClasspathResources.list("assets")) {
            String[] parts = name.split("/");
            if (parts.length != 4 || !parts[2].equals("lang") || !parts[3].equals("en_us.json")) continue;
            for (URL url : ClasspathResources.findAll(name)) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                        if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return out;
    }

    public static String getOrDefault(String key, String fallback) {
        return table().getOrDefault(key, fallback);
    }

    /** Fills %s, %n$s (and %d) with the arguments' strings; %% is a percent sign. */
    public static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            int j = i + 1;
            int index = -1;
            int digits = j;
            while (digits < pattern.length() && Character.isDigit(pattern.charAt(digits))) digits++;
            if (digits > j && digits < pattern.length() && pattern.charAt(digits) == '$') {
                index = Integer.parseInt(pattern.substring(j, digits)) - 1;
                j = digits + 1;
            }
            char type = j < pattern.length() ? pattern.charAt(j) : ' ';
            if (type == '%' && index < 0) {
                out.append('%');
                i = j;
            } else if (type == 's' || type == 'd') {
                int arg = index >= 0 ? index : next++;
                out.append(arg < args.length ? argString(args[arg]) : pattern.substring(i, j + 1));
                i = j;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }
}
