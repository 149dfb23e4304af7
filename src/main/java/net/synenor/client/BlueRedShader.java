/*
 * Switches SyneNorGeometry to the synenor_bluered program for the blue, red and purple orb
 * passes. The program itself is registered with the other geometry pipelines, so there is
 * nothing to build, warm up or reload here: bind only selects it for the draws that follow, and
 * the time is carried by the global uniforms the geometry flush binds. Callers bind the
 * BlueRedAtlas sheet first and turn the flag off again with SyneNorGeometry.bluered(false).
 */
package net.synenor.client;

import net.synenor.client.compat.SyneNorGeometry;

public final class BlueRedShader {
    private BlueRedShader() {}

    /**
     * Selects the textured bluered program. seconds is the wrapped effect clock the caller
     * computes; the shader reads time from the global uniforms, so it is not stored.
     */
    public static void bind(float seconds) {
        SyneNorGeometry.textured();
        SyneNorGeometry.bluered(true);
    }

    /** The pipelines are prebuilt by SyneNorGeometry.initialize, so there is nothing to warm. */
    public static void prewarm() {}
}
