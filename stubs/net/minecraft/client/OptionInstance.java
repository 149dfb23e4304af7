/* Stand-in for Minecraft's OptionInstance (cannot be had here): one game option's current value. */
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) { this.value = initial; }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
