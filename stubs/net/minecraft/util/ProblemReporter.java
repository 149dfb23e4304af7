/* Stand-in for Minecraft's ProblemReporter (cannot be had here): where problems met while reading saved data go; DISCARDING drops them. */
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}
