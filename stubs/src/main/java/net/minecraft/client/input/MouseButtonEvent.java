// Stand-in for Minecraft's mouse-button event (GUI coordinates, 0 = left button).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
