/* Stand-in for Mojang's renderpearl CompareOp (cannot be had here): a depth test. */
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp { ALWAYS_PASS, GREATER_THAN_OR_EQUAL }
