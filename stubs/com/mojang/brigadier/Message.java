/* Stand-in for Mojang's brigadier Message (not served by any registry): a text a command error or reply carries. */
package com.mojang.brigadier;

public interface Message {
    String getString();
}
