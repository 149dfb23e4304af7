/* Stand-in for Minecraft's Identifier (cannot be had here): a namespace and a path. */
package net.minecraft.resources;

public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }
    /** "ns:path", or "path" in the minecraft namespace. */
    public static Identifier parse(String s) {
        int i = s.indexOf(':');
        return i < 0 ? withDefaultNamespace(s) : new Identifier(s.substring(0, i), s.substring(i + 1));
    }
    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public Identifier withPath(String p) { return new Identifier(namespace, p); }
    @Override public int compareTo(Identifier o) { return toString().compareTo(o.toString()); }
    @Override public String toString() { return namespace + ":" + path; }
}
