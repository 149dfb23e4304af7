package net.synenor.spatial;

import com.mojang.math.Transformation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SpatialMath {

    public static Vec3 pathLooseBlockVelocity(Vec3 blockCenter, Vec3 center, Vec3 direction) {
        Vec3 side = new Vec3(-direction.z, 0.0, direction.x).normalize();
        double offset = blockCenter.subtract(center).dot(side);
        return side.scale((offset >= 0.0 ? 1.0 : -1.0) * 0.65).add(0.0, 0.18, 0.0);
    }
    /**
     * Sempre ancorado no centro do bloco.
     */
    private static final Vector3f PIVOT = new Vector3f(0.5f, 0.5f, 0.5f);

    private SpatialMath() {}

    /**
     * Crea un {@link Transformation} che ruota attorno al centro geometrico del blocco
     * applicando {@code rotation}.
     *
     * <p>Formula della traslazione:
     * <pre>
     *   piv = (0.5, 0.5, 0.5)
     *   trans = offset + piv - rotation.transform(piv * scale)
     * </pre>
     *
     * @param offset   displacement locale desiderato (blocchi)
     * @param rotation quaternione di rotazione da applicare
     * @param scale    fattore di scala (1.0 = normale)
     */
    public static Transformation createPivotTransform(Vec3 offset, Quaternionf rotation, float scale) {
        Vector3f piv = new Vector3f(PIVOT);

        // 1. Calcola dove finisce il pivot dopo scala e rotazione
        Vector3f rotatedPiv = new Vector3f(piv).mul(scale).rotate(rotation);

        // 2. Sposta il blocco per compensare quel pivot
        Vector3f trans = new Vector3f(
                (float) offset.x + piv.x - rotatedPiv.x,
                (float) offset.y + piv.y - rotatedPiv.y,
                (float) offset.z + piv.z - rotatedPiv.z
        );

        return new Transformation(
                trans,
                rotation,
                new Vector3f(scale, scale, scale),
                null
        );
    }
    /** Overload con Vector3f. */
    public static Transformation createPivotTransform(Vector3f offset, Quaternionf rotation, float scale) {
        return createPivotTransform(new Vec3(offset.x, offset.y, offset.z), rotation, scale);
    }

    /**
     * Correzione trasformata pivot:
     * {@code result = p + piv - R*piv}, con {@code piv = (0.5, 0.5, 0.5)} fisso.
     */
    public static Vector3f compensatePivot(Vector3f p, Quaternionf rotation) {
        Vector3f rotated = new Vector3f(PIVOT);
        rotation.transform(rotated);
        Vector3f result = new Vector3f(p);
        result.add(PIVOT);
        result.sub(rotated);
        return result;
    }

    /**
     * Crea un raggio sottile (Beam) allungato tra due punti nello spazio.
     */
    public static Transformation createThinBeamTransform(Vec3 fromPos, Vec3 toPos, float radius) {
        Vec3 vec = toPos.subtract(fromPos);
        float length = (float) vec.length();

        if (length < 0.01f) return new Transformation(new Vector3f(0, 0, 0), new Quaternionf(), new Vector3f(0, 0, 0), null);

        Vector3f dir = new Vector3f((float) vec.x / length, (float) vec.y / length, (float) vec.z / length);
        Quaternionf rot = new Quaternionf().rotationTo(new Vector3f(0.0f, 0.0f, 1.0f), dir);

        Vector3f translation = new Vector3f(-radius * 0.5f, -radius * 0.5f, 0.0f);
        rot.transform(translation);

        return new Transformation(translation, rot, new Vector3f(radius, radius, length), null);
    }

    /**
     * Calcola lo spostamento dei detriti avvolti dall'aura.
     */
    public static Vec3 computeDynamicAuraOffset(
            BlockPos block,
            Vec3 playerEyePos,
            Vec3 lookNormalizedHorizontal,
            double auraRadius,
            int gameTick) {
        Vec3 blockCenter = Vec3.atCenterOf(block);
        Vec3 rel = blockCenter.subtract(playerEyePos);

        double along = rel.x * lookNormalizedHorizontal.x + rel.z * lookNormalizedHorizontal.z;
        Vec3 axialPoint = new Vec3(
                playerEyePos.x + lookNormalizedHorizontal.x * Mth.clamp(along, -1.5, 7.0),
                blockCenter.y,
                playerEyePos.z + lookNormalizedHorizontal.z * Mth.clamp(along, -1.5, 7.0));
        Vec3 fromAxis = blockCenter.subtract(axialPoint);
        double horizontalDistance = Math.sqrt(fromAxis.x * fromAxis.x + fromAxis.z * fromAxis.z);
        Vec3 right = new Vec3(-lookNormalizedHorizontal.z, 0.0, lookNormalizedHorizontal.x);
        double sideBias = fromAxis.x * right.x + fromAxis.z * right.z;
        Vec3 direction = horizontalDistance < 0.15
                ? right.scale(sideBias >= 0.0 ? 1.0 : -1.0)
                : new Vec3(fromAxis.x / horizontalDistance, 0.0, fromAxis.z / horizontalDistance);
        double shimmer = Math.sin(block.getX() * 0.5 + block.getZ() * 0.5 - gameTick * 0.18);

        if (horizontalDistance > 2.0) {
            double wake = Math.max(0.0, 1.0 - (horizontalDistance - 2.0) / 1.4);
            double height = 0.24 + (0.28 + Math.max(0.0, shimmer) * 0.42) * wake;
            return new Vec3(direction.x * (0.18 + 0.35 * wake), height, direction.z * (0.18 + 0.35 * wake));
        }

        double rippleRadius = auraRadius + 0.65 + shimmer * 0.15;
        double lateral = Math.max(1.35, rippleRadius - horizontalDistance);
        double relativeY = Math.max(0.0, blockCenter.y - playerEyePos.y);
        double crownRise = Math.max(0.0, 1.0 - horizontalDistance / 2.1);
        double thatchedRoof = 0.85 + relativeY * 0.55 + crownRise * 1.65 + shimmer * 0.18;
        Vec3 canopyOffset = new Vec3(
                direction.x * lateral,
                thatchedRoof,
                direction.z * lateral);

        if (along > 1.8) {
            double distanceFade = Mth.clamp((4.5 - along) / 2.7, 0.0, 1.0);
            double blend = distanceFade * distanceFade * (3.0 - 2.0 * distanceFade);
            double lateralFar = 0.20 + 0.10 * Math.abs(shimmer);
            double heightFar = 0.32 + 0.12 * Math.sin(block.getX() * 0.5 + block.getZ() * 0.5 + gameTick * 0.14);

            Vec3 columnOffset = new Vec3(
                    direction.x * lateralFar,
                    heightFar,
                    direction.z * lateralFar);
            return columnOffset.lerp(canopyOffset, blend);
        }

        return canopyOffset;
    }

    /**
     * Calcola la rotazione dei detriti per dare la sensazione di un'arcata fluida
     * che passa attraverso e sopra la testa del giocatore.
     */
    public static Quaternionf computeArchwayRotation(
            BlockPos block,
            Vec3 playerEyePos,
            Vec3 lookNormalizedHorizontal,
            int gameTick) {
        Vec3 blockCenter = Vec3.atCenterOf(block);
        Vec3 rel = blockCenter.subtract(playerEyePos);

        Vec3 right = new Vec3(-lookNormalizedHorizontal.z, 0.0, lookNormalizedHorizontal.x);
        double lateral = Math.abs(rel.x * right.x + rel.z * right.z);
        float side = rel.x * right.x + rel.z * right.z >= 0.0 ? 1.0f : -1.0f;

        if (lateral > 2.0) {
            float wakeTilt = (float) Math.toRadians(14.0 * side);
            return new Quaternionf()
                    .rotateY((float) Math.atan2(lookNormalizedHorizontal.x, lookNormalizedHorizontal.z))
                    .rotateZ(wakeTilt);
        }

        float relativeHeight = (float) Mth.clamp(blockCenter.y - playerEyePos.y, 0.0, 3.0);
        float roofPeel = (float) Math.toRadians((38.0 + relativeHeight * 14.0) * side);
        float thatchSway = (float) Math.sin(gameTick * 0.14 + (block.getX() + block.getZ()) * 0.4) * 0.16f;

        Quaternionf canopyRotation = new Quaternionf()
                .rotateY((float) Math.atan2(lookNormalizedHorizontal.x, lookNormalizedHorizontal.z))
                .rotateZ(roofPeel)
                .rotateX(thatchSway);

        double along = rel.x * lookNormalizedHorizontal.x + rel.z * lookNormalizedHorizontal.z;
        if (along > 1.8) {
            double distanceFade = Mth.clamp((4.5 - along) / 2.7, 0.0, 1.0);
            float blend = (float) (distanceFade * distanceFade * (3.0 - 2.0 * distanceFade));

            float columnRoll = (float) Math.toRadians(12.0 * side);
            Quaternionf columnRotation = new Quaternionf()
                    .rotateY((float) Math.atan2(lookNormalizedHorizontal.x, lookNormalizedHorizontal.z))
                    .rotateZ(columnRoll)
                    .rotateX(thatchSway * 0.4f);

            return new Quaternionf(columnRotation).slerp(canopyRotation, blend);
        }

        return canopyRotation;
    }

    // -------------------------------------------------------------------------
    // Aura physics
    // -------------------------------------------------------------------------

    public static Vec3 computeAuraDisplacement(BlockPos block, Vec3 playerCenter,
                                               Vec3 look, double auraRadius) {
        return computeDynamicAuraOffset(
                block,
                playerCenter,
                look,
                auraRadius,
                0 // Usa 0 come tick fisso se non stai passando il gameTick
        );
    }

    public static boolean canOpenPathBlock(int blockY, double originY, boolean alreadyStandingOnDebris) {
        return alreadyStandingOnDebris || blockY + 1.0 > originY + 0.125;
    }

    public static boolean supportsPathFeet(AABB supportBox, AABB playerBox) {
        return supportBox.minY < playerBox.minY
                && supportBox.maxY <= playerBox.minY + 0.125
                && supportBox.maxY >= playerBox.minY - 0.0625
                && supportBox.maxX > playerBox.minX
                && supportBox.minX < playerBox.maxX
                && supportBox.maxZ > playerBox.minZ
                && supportBox.minZ < playerBox.maxZ;
    }

    public static double distanceToPathAura(Vec3 block, Vec3 chest, Vec3 horizontalLook,
            double spineLength) {
        double auraY = chest.y + (block.y - chest.y) * (block.y > chest.y ? 0.8918918918918918 : 1.0);
        return distanceToAuraSpine(new Vec3(block.x, auraY, block.z),
                chest, horizontalLook, spineLength);
    }

    public static Vec3 auraArrowIntersection(Vec3 previousPos, Vec3 nextPos, Vec3 auraCenter) {
        Vec3 local = previousPos.subtract(auraCenter).multiply(
                1.0 / 3.3, 1.0 / 3.3, 1.0 / 3.3);
        Vec3 direction = nextPos.subtract(previousPos).multiply(
                1.0 / 3.3, 1.0 / 3.3, 1.0 / 3.3);
        double a = direction.lengthSqr();
        if (a < 1.0E-10) return null;
        double b = local.dot(direction);
        double c = local.lengthSqr() - 1.0;
        double discriminant = b * b - a * c;
        if (discriminant < 0.0) return null;
        double distance = c <= 0.0 ? 0.0 : (-b - Math.sqrt(discriminant)) / a;
        if (distance < 0.0 || distance > 1.0) return null;
        Vec3 hit = previousPos.lerp(nextPos, distance);
        return nextPos.subtract(previousPos).dot(hit.subtract(auraCenter)) >= 0.0 ? null : hit;
    }

    public static Vec3 deflectAuraArrow(Vec3 velocity, Vec3 hitNormal) {
        Vec3 tangent = hitNormal.cross(new Vec3(0.0, 1.0, 0.0));
        if (tangent.lengthSqr() < 0.001) tangent = hitNormal.cross(new Vec3(1.0, 0.0, 0.0));
        tangent = tangent.normalize();
        if (tangent.dot(velocity) < 0.0) tangent = tangent.reverse();
        return hitNormal.scale(0.65).add(tangent.scale(0.75)).normalize().scale(velocity.length() * 0.55);
    }

    public static Vec3 auraMobVelocity(Vec3 velocity, Vec3 outward, double distance) {
        double outwardSpeed = velocity.dot(outward);
        double requiredSpeed = Mth.clamp((4.3 - distance) * 0.12, 0.04, 0.32);
        Vec3 corrected = velocity.add(outward.scale(Math.max(requiredSpeed, outwardSpeed) - outwardSpeed));
        return new Vec3(corrected.x, Mth.clamp(corrected.y, -0.15, 0.15), corrected.z);
    }

    /** Like auraMobVelocity, but the push follows the full 3D normal and the vertical speed is left free. */
    public static Vec3 auraFlyingMobVelocity(Vec3 velocity, Vec3 outward, double distance) {
        double outwardSpeed = velocity.dot(outward);
        double requiredSpeed = Mth.clamp((4.3 - distance) * 0.12, 0.04, 0.32);
        return velocity.add(outward.scale(Math.max(requiredSpeed, outwardSpeed) - outwardSpeed));
    }

    /**
     * Grounded, flying or falling more than 1.5 blocks: the floor is the player's feet. In a small
     * hop the floor stays at the last ground height, and follows the player down below it.
     */
    public static double effectivePathFloorY(double playerY, double lastGroundY, boolean onGround,
            boolean flying, double verticalSpeed, double fallDistance) {
        if (onGround || flying || fallDistance > 1.5) return playerY;
        return Math.min(playerY, lastGroundY);
    }

    public static float auraVisibility(double distance) {
        double t = Mth.clamp((distance - 0.25) / 0.65, 0.0, 1.0);
        return (float) (1.0 - 0.94 * t * t * (3.0 - 2.0 * t));
    }

    // -------------------------------------------------------------------------
    // Spine distance — distanza dal blocco al punto più vicino sull'asse dell'aura
    // L'asse parte dal busto e si estende fino
    // a forward lead metri davanti al giocatore.
    // -------------------------------------------------------------------------

    public static double distanceToAuraSpine(
            Vec3 block,
            Vec3 chest,
            Vec3 horizontalLook,
            double spineLength) {

        // 1. Vettore relativo dal torace al blocco
        Vec3 rel = block.subtract(chest);

        // 2. Proiezione scalare sull'asse dell'aura
        double along = rel.x * horizontalLook.x + rel.z * horizontalLook.z;

        // 3. Clamp della proiezione per rimanere dentro la lunghezza della spina
        double t = Mth.clamp(along, 0.0, spineLength);

        // 4. Ricostruzione del punto più vicino (closest point) sull'asse
        Vec3 closest = new Vec3(
                chest.x + horizontalLook.x * t,
                chest.y,
                chest.z + horizontalLook.z * t
        );

        // 5. Calcolo della distanza euclidea reale 3D
        return block.distanceTo(closest);
    }

    // -------------------------------------------------------------------------
    // Interactive Evasion — separazione repulsiva locale live tra detriti e giocatore
    // -------------------------------------------------------------------------

    /**
     * Calcola lo spostamento repulsivo live (evasione) per un detrito vicino al giocatore.
     * All'approssimarsi entro 'evasionRadius' blocchi dal petto del giocatore, i detriti
     * si allontanano in modo fluido e scattante.
     *
     * @param actualDebrisWorldPos posizione corrente nel mondo del detrito che evade
     * @param playerChestPos       posizione del petto del giocatore
     * @param evasionRadius        raggio di allerta di evasione
     * @return offset cartesiano locale (Vec3) da aggiungere alla posizione di svolazzo
     */
    public static Vec3 computeInteractiveEvasion(
            Vec3 actualDebrisWorldPos,
            Vec3 playerChestPos,
            double evasionRadius) {

        // 1. Vettore che dal torace del player va verso il detrito
        Vec3 awayFromChest = actualDebrisWorldPos.subtract(playerChestPos);
        double distance = awayFromChest.length();

        // Fuori dal raggio di evasione, o troppo vicino (evita la divisione per zero)
        if (distance >= evasionRadius || distance < 0.001) return Vec3.ZERO;

        // 2. Calcolo del fattore di spinta quadratico (Ease-In)
        // 0 al bordo del raggio di evasione, 1 al contatto assoluto col player
        double proximity = (evasionRadius - distance) / evasionRadius;
        double pushFactor = proximity * proximity;

        // 3. Moltiplicatore nitido scattante
        double strength = 2.8 * pushFactor;

        Vec3 dir = awayFromChest.normalize();

        // Manteniamo una dolce ascesa verticale per enfatizzare la prontezza dei blocchi
        double upwardBoost = Math.max(0.35, dir.y * strength + 0.45 * proximity);

        return new Vec3(
                dir.x * strength,
                upwardBoost,
                dir.z * strength
        );
    }

    /**
     * Offset a vortice attorno al blastCenter; usa angolo derivato da posizione e gameTick.
     */
    public static Vec3 computeCanopyVortexOffset(BlockPos block, Vec3 blastCenter,
                                                 double blastRadius, int gameTick) {
        double dx = (block.getX() + 0.5) - blastCenter.x;
        double dz = (block.getZ() + 0.5) - blastCenter.z;
        double hash = hash01(block);

        int shellIndex = (int) (Math.abs(block.asLong()) % 3);
        double angle = Math.atan2(dz, dx) + hash * 0.5;
        if (shellIndex == 1) {
            angle += gameTick * (-0.045 * (0.85 + hash * 0.35));
        } else {
            angle += gameTick * (0.04 * (0.85 + hash * 0.35));
        }

        return computeCanopyVortexInternal(block, blastCenter, blastRadius, shellIndex, angle, hash, 1.0);
    }

    /**
     * Offset a vortice attorno al blastCenter accettando un angolo e un fattore di scala.
     */
    public static Vec3 computeCanopyVortexOffset(BlockPos block, Vec3 blastCenter, double blastRadius,
                                                 float angle, double scale) {
        double dx = (block.getX() + 0.5) - blastCenter.x;
        double dz = (block.getZ() + 0.5) - blastCenter.z;
        double hash = hash01(block);

        int shellIndex = (int) (Math.abs(block.asLong()) % 3);
        double baseAngle = Math.atan2(dz, dx) + hash * 0.5;
        double direction = shellIndex == 1 ? -1.0 : 1.0;
        double relativeAngle = baseAngle + angle * direction * (0.85 + hash * 0.35);

        return computeCanopyVortexInternal(block, blastCenter, blastRadius, shellIndex, relativeAngle, hash, scale);
    }

    private static Vec3 computeCanopyVortexInternal(BlockPos block, Vec3 blastCenter,
                                                    double blastRadius, int shellIndex,
                                                    double angle, double hash, double scale) {

        Vec3 blockCenter = Vec3.atCenterOf(block);
        double baseRadius = shellIndex == 0 ? blastRadius * (0.85 + hash * 0.4)
                : shellIndex == 1 ? blastRadius * (0.68 + hash * 0.32)
                : blastRadius * (1.02 + hash * 0.42);

        double targetRadius = baseRadius * scale;
        double vx = Math.cos(angle) * targetRadius;
        double vz = Math.sin(angle) * targetRadius;
        double vy = ((hash - 0.5) * 1.8 + Math.sin(angle * 2.0) * 0.35) * scale;

        double tiltX = 0.0;
        double tiltZ = 0.0;
        if (shellIndex == 0) {
            tiltZ = Math.toRadians(28.0);
        } else if (shellIndex == 1) {
            tiltX = Math.toRadians(28.0);
        } else {
            tiltX = Math.toRadians(-22.0);
            tiltZ = Math.toRadians(-22.0);
        }

        double x1 = vx * Math.cos(tiltZ) - vy * Math.sin(tiltZ);
        double y1 = vx * Math.sin(tiltZ) + vy * Math.cos(tiltZ);
        double z1 = vz;

        double targetY = y1 * Math.cos(tiltX) - z1 * Math.sin(tiltX);
        double targetZ = y1 * Math.sin(tiltX) + z1 * Math.cos(tiltX);

        double absTargetX = blastCenter.x + x1;
        double absTargetY = blastCenter.y + targetY;
        double absTargetZ = blastCenter.z + targetZ;

        absTargetY = Math.max(blastCenter.y - blastRadius * 0.45, absTargetY);

        return new Vec3(
                absTargetX - blockCenter.x,
                absTargetY - blockCenter.y,
                absTargetZ - blockCenter.z
        );
    }

    /**
     * Vortice centrale attorno al blackHoleCorePos.
     */
    public static Vec3 computeDynamicBlackHoleOrbit(
            BlockPos block,
            Vec3 blackHoleCorePos,
            double orbitRadius,
            float swirlAngle,
            float preRadiusFactor,
            double collapseProgress) {

        Vec3 blockCenter = Vec3.atCenterOf(block);
        double dx = blockCenter.x - blackHoleCorePos.x;
        double dz = blockCenter.z - blackHoleCorePos.z;
        double radiusDiff = Math.sqrt(dx * dx + dz * dz);
        double hash = hash01(block);

        // Mapping orbita: 3 anelli concentrici
        int shellIndex = (int) (Math.abs(block.asLong()) % 3);
        double angle = Math.atan2(dz, dx) + hash * 0.8;

        // Alterniamo il senso di rotazione tra i vari anelli
        if (shellIndex == 1) {
            angle += swirlAngle * -1.0 * (0.8 + hash * 0.45);
        } else {
            angle += swirlAngle * 1.0 * (0.8 + hash * 0.45);
        }

        double targetOrbitR;
        if (shellIndex == 0) {
            targetOrbitR = orbitRadius * (0.55 + hash * 0.35);          // Inner shell
        } else if (shellIndex == 1) {
            targetOrbitR = orbitRadius * (0.42 + hash * 0.28);          // Deep core inner shell
        } else {
            targetOrbitR = orbitRadius * (0.68 + hash * 0.38);          // Middle-Outer shell
        }

        targetOrbitR = Math.max(2.5, targetOrbitR) * collapseProgress;

        // Smoothing dell'entrata del vortice (smoothstep)
        float t = preRadiusFactor;
        double eased = t * t * (3.0 - 2.0 * t);

        double localRadiusXZ = Mth.lerp(eased, radiusDiff * collapseProgress, targetOrbitR);

        double vx = Math.cos(angle) * localRadiusXZ;
        double vz = Math.sin(angle) * localRadiusXZ;
        double vy = ((hash - 0.5) * 3.2 + Math.sin(angle * 2.0) * 0.65) * collapseProgress;

        // Rotazioni del piano orbitale anti-schiacciamento
        double tiltX = 0.0;
        double tiltZ = 0.0;
        if (shellIndex == 1) tiltX = Math.toRadians(28.0);
        else if (shellIndex == 2) tiltX = Math.toRadians(-22.0);

        if (shellIndex == 0) tiltZ = Math.toRadians(28.0);
        else if (shellIndex == 2) tiltZ = Math.toRadians(-22.0);

        double x1 = vx * Math.cos(tiltZ) - vy * Math.sin(tiltZ);
        double y1 = vx * Math.sin(tiltZ) + vy * Math.cos(tiltZ);
        double z1 = vz;

        double targetY = y1 * Math.cos(tiltX) - z1 * Math.sin(tiltX);
        double targetZ = y1 * Math.sin(tiltX) + z1 * Math.cos(tiltX);

        double absTargetX = blackHoleCorePos.x + x1;
        double absTargetY = blackHoleCorePos.y + targetY;
        double absTargetZ = blackHoleCorePos.z + targetZ;

        // In XZ l'entrata procede più rapidamente che in Y
        double entryEased = Math.min(1.0, eased * 1.35);

        double absCurrentX = Mth.lerp(entryEased, blockCenter.x + vx * 0.25, absTargetX);
        double absCurrentY = Mth.lerp(eased, blockCenter.y + 0.8, absTargetY);
        double absCurrentZ = Mth.lerp(entryEased, blockCenter.z + vz * 0.25, absTargetZ);

        return new Vec3(
                absCurrentX - blockCenter.x,
                absCurrentY - blockCenter.y,
                absCurrentZ - blockCenter.z
        );
    }

    /**
     * Calcola lo spiraleggio del detrito verso casa.
     * Ruota l'offset corrente sul piano XZ di ±0.55 rad (segno dalla parità della posizione),
     * lo riduce al 22% in XZ e al 18% in Y, con un sollevamento di 0.25.
     */
    public static Vec3 computeSpiralReturnOffset(Vec3 offset, BlockPos block) {
        double angle = 0.55 * ((block.asLong() & 1L) == 0 ? 1.0 : -1.0);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        double x = (offset.x * cos - offset.z * sin) * 0.22;
        double z = (offset.x * sin + offset.z * cos) * 0.22;
        double y = offset.y * 0.18 + 0.25;

        return new Vec3(x, y, z);
    }

    // -------------------------------------------------------------------------
    // hash01() — hash per moltiplicazione e xorshift, risultato in [0, 1)
    // Usato per seeding deterministico per-blocco senza Random.
    // -------------------------------------------------------------------------

    public static double hash01(BlockPos block) {
        long h = block.asLong() * 0x9E3779B97F4A7C15L;
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        return ((h & 0xFFFFFF) / 16777216.0);
    }

    // -------------------------------------------------------------------------
    // hashCoordinateToPhase() — hash lineare congruenziale → phase ∈ [0, 2π]
    // -------------------------------------------------------------------------

    /**
     * Converte un long in una fase angolare [0, 2π], quantizzata a 16 bit.
     */
    public static double hashCoordinateToPhase(long xyzPackedHash) {
        long mixed = xyzPackedHash * 0x5DEECE66DL + 11;
        int quantized = (int) ((mixed >> 16) & 0xFFFF);
        return (quantized / 65535.0) * 2.0 * Math.PI;
    }
}
