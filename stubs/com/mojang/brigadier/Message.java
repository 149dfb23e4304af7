/* Stand-in for Mojang's brigadier Message (cannot be had here): a text a command error or reply carries. */
package com.mojang.brigadier;

public interface Message {
    String getString();
}
