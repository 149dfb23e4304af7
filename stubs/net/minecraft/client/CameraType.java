/* Stand-in for Minecraft's CameraType (cannot be had here): first person, or the camera behind the player. */
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }
}
