/* Stand-in for Minecraft's PackType (cannot be had here): the two kinds of packs, client resources under assets/ and server data under data/. */
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) { this.directory = directory; }

    public String getDirectory() { return directory; }
}
