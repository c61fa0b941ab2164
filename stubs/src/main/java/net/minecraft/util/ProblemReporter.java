// Stand-in for Minecraft's problem reporter used while saving and loading; DISCARDING drops every report.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = message -> {
    };

    void report(String message);
}
