/* Stand-in for Mojang's renderpearl index type (cannot be had here): the width of the indices in an index buffer. */
package com.mojang.renderpearl.api.vertex;

public enum IndexType { INT }
