/* Stand-in for Mojang's renderpearl UniformType (cannot be had here): the kind of a bound uniform. */
package com.mojang.renderpearl.api.pipeline;

public enum UniformType { UNIFORM_BUFFER, COMBINED_IMAGE_SAMPLER }
