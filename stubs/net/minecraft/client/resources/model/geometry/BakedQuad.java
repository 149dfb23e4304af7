/* Stand-in for Minecraft's BakedQuad (cannot be had here): one four-cornered face of a baked model: corner positions (block units), packed texture coordinates per corner (UVPair), the face it points to and its material (tint index, -1 for none). */
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;
import org.joml.Vector3fc;

public final class BakedQuad {
    private final Vector3fc[] positions;
    private final long[] packedUVs;
    private final Direction direction;
    private final MaterialInfo materialInfo;

    public BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
        if (positions.length != 4 || packedUVs.length != 4) throw new IllegalArgumentException("a quad has four corners");
        this.positions = positions.clone();
        this.packedUVs = packedUVs.clone();
        this.direction = direction;
        this.materialInfo = materialInfo;
    }

    public Vector3fc position(int corner) { return positions[corner]; }
    public long packedUV(int corner) { return packedUVs[corner]; }
    public Direction direction() { return direction; }
    public MaterialInfo materialInfo() { return materialInfo; }

    public record MaterialInfo(int tintIndex) {}
}
