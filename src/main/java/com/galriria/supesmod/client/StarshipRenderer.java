package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.power.StarshipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;

/**
 * The Starship, drawn as actual blocks. The model is procedural and built once
 * from code: a hull shell of white and light-grey concrete with iron ribs, red
 * flanks and a glass bridge, quartz fins ending in redstone lamps, and glowing
 * engine bells at the tail.
 */
public class StarshipRenderer extends EntityRenderer<StarshipEntity> {

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    /** The model: {position (centre-relative), block state} pairs. Built once. */
    private static java.util.List<Object[]> SHIP;

    /** Height of the model's centre above the entity's origin when flying; UPRIGHT
     *  is used instead when parked or launching. */
    public static final float CENTRE = 1.4f;
    public static final float UPRIGHT = 9.5f;

    public StarshipRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 2.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(StarshipEntity entity) {
        return TEX;
    }

    @Override
    public boolean shouldRender(StarshipEntity entity, Frustum frustum, double x, double y, double z) {
        // The model reaches well past the entity's box, up to 9.5 blocks above it when upright, so
        // box-based culling would drop it while it is still in view.
        return true;                  // never frustum-culled
    }

    /** The hull's radius at this station along the airframe (negative z is the tail). */
    private static float radius(int z) {
        // -1 means no hull at this station; inHull treats it as outside, which closes both ends of
        // the shell.
        return switch (z) {
            case -8 -> 1.5f;
            case -7, -6, -5, -4, -3, -2 -> 2.0f;
            case -1, 0, 1 -> 1.95f;
            case 2 -> 1.8f;
            case 3 -> 1.6f;
            case 4 -> 1.4f;
            case 5 -> 1.2f;
            case 6 -> 1.0f;
            case 7 -> 0.75f;
            case 8 -> 0.45f;
            case 9 -> 0.15f;
            default -> -1f;
        };
    }

    private static boolean inHull(int x, int y, int z) {
        float r = radius(z);
        // The lower half is flattened a little more than the upper half.
        float yy = y < 0 ? y * 1.25f : y * 1.05f;
        // The 0.35 slack widens the curve a little. At z = 0 (r = 1.95) the limit is about 4.15,
        // so (2, 0) is inside at 4, and (2, 1) is outside at 4 + 1.10.
        return r >= 0 && x * x + yy * yy <= r * r + 0.35f;
    }

    private static java.util.List<Object[]> build() {
        java.util.List<Object[]> out = new java.util.ArrayList<>();
        net.minecraft.world.level.block.state.BlockState hull = Blocks.WHITE_CONCRETE.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState rib = Blocks.IRON_BLOCK.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState belly = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState glass = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState red = Blocks.RED_CONCRETE.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState lamp = Blocks.REDSTONE_BLOCK.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState fin = Blocks.SMOOTH_QUARTZ.defaultBlockState();

        // THE HULL shell: every cell inside the curve with at least one neighbour outside it.
        for (int z = -8; z <= 9; z++)
            for (int x = -3; x <= 3; x++)
                for (int y = -3; y <= 3; y++) {
                    if (!inHull(x, y, z)) continue;
                    // Cells whose six neighbours are all inside are skipped, so the hull is
                    // hollow.
                    if (inHull(x + 1, y, z) && inHull(x - 1, y, z) && inHull(x, y + 1, z)
                            && inHull(x, y - 1, z) && inHull(x, y, z + 1) && inHull(x, y, z - 1)) continue;
                    net.minecraft.world.level.block.state.BlockState b = y < 0 ? belly : hull;
                    // Later rules override earlier ones: glass beats red and ribs, and red beats
                    // ribs. Ribs fall at z = -8, -4 and 0; those at 4 and 8 become glass.
                    if (z % 4 == 0 && y >= 0) b = rib;          // the iron ribs, up the side
                    if (y == 0 && Math.abs(x) >= 2 && z >= -6 && z <= -3) b = red; // the red flank
                    if (z >= 3 && y >= 0) b = glass;            // the bridge
                    out.add(new Object[]{new net.minecraft.core.BlockPos(x, y, z), b});
                }
        // THE FINS — out to both sides and down, with lamps at their ends.
        for (int s = -1; s <= 1; s += 2) {
            // Side fins at x = ±2..±4, y = -1, sweeping back as they widen: k = 1 covers z -6..-3,
            // k = 3 covers z -8..-5.
            for (int k = 1; k <= 3; k++)
                for (int z = -5 - k; z <= -2 - k; z++)
                    out.add(new Object[]{new net.minecraft.core.BlockPos(s * (1 + k), -1, z), fin});
            out.add(new Object[]{new net.minecraft.core.BlockPos(s * 4, -1, -9), lamp});
            // Lower fins at x = ±1 drop to y = -4. The first is longer (z -9..-5), the others z
            // -9..-7.
            for (int k = 1; k <= 3; k++)
                for (int z = -9; z <= -7 + (k == 1 ? 2 : 0); z++)
                    out.add(new Object[]{new net.minecraft.core.BlockPos(s, -1 - k, z), fin});
            out.add(new Object[]{new net.minecraft.core.BlockPos(s, -5, -9), lamp});
        }
        // THE ENGINES: three glowing bells at the tail, blackstone between them.
        int[][] bells = {{0, 0}, {1, -1}, {-1, -1}};
        for (int[] e : bells) {
            out.add(new Object[]{new net.minecraft.core.BlockPos(e[0], e[1], -9),
                    Blocks.SHROOMLIGHT.defaultBlockState()});
        }
        out.add(new Object[]{new net.minecraft.core.BlockPos(0, -1, -9), Blocks.POLISHED_BLACKSTONE.defaultBlockState()});
        out.add(new Object[]{new net.minecraft.core.BlockPos(1, 0, -9), Blocks.POLISHED_BLACKSTONE.defaultBlockState()});
        out.add(new Object[]{new net.minecraft.core.BlockPos(-1, 0, -9), Blocks.POLISHED_BLACKSTONE.defaultBlockState()});
        return out;
    }

    @Override
    public void render(StarshipEntity ship, float yaw, float partial, PoseStack ps,
                       MultiBufferSource buffers, int light) {
        // Built lazily on the render thread, the first time any starship draws.
        if (SHIP == null) SHIP = build();
        float ty = ship.tickCount + partial;

        // Stands upright when parked or launching.
        boolean upright = ship.parked() || ship.launch() >= 0;
        // -90 about X turns the nose (+z) straight up.
        float pitch = upright ? -90.0F : Mth.lerp(partial, ship.xRotO, ship.getXRot());
        float ry = Mth.rotLerp(partial, ship.yRotO, ship.getYRot());

        ps.pushPose();
        // Lift the model's centre above the entity's origin.
        ps.translate(0.0, upright ? UPRIGHT : CENTRE, 0.0);
        // Heading, then pitch about the hull's own wing axis.
        ps.mulPose(Axis.YP.rotationDegrees(-ry));
        ps.mulPose(Axis.XP.rotationDegrees(pitch));
        if (ship.crashing()) {
            // Crashing: spin about the nose.
            ps.mulPose(Axis.ZP.rotationDegrees(ty * 25f));
        } else if (!ship.flyable() && ship.onGround()) {
            // Tilted to one side when it can't fly and is on the ground.
            ps.mulPose(Axis.ZP.rotationDegrees(20f));
        }

        // One single-block pass over the model; emissive blocks are drawn fully lit.
        net.minecraft.client.renderer.block.BlockRenderDispatcher blocks =
                Minecraft.getInstance().getBlockRenderer();
        for (Object[] e : SHIP) {
            net.minecraft.core.BlockPos q = (net.minecraft.core.BlockPos) e[0];
            net.minecraft.world.level.block.state.BlockState s =
                    (net.minecraft.world.level.block.state.BlockState) e[1];
            ps.pushPose();
            // renderSingleBlock draws a 0..1 cube from the origin, so the 0.5 offsets centre each
            // block on its cell. X is negated, which leaves the shape unchanged because the model
            // is built mirror-symmetric in x.
            ps.translate(-q.getX() - 0.5F, q.getY() - 0.5F, q.getZ() - 0.5F);
            // 0xF000F0 is full block and sky light, so light-emitting blocks ignore the
            // surrounding darkness.
            int l = s.getLightEmission() > 0 ? 0xF000F0 : light;
            blocks.renderSingleBlock(s, ps, buffers, l, OverlayTexture.NO_OVERLAY);
            ps.popPose();
        }
        ps.popPose();
        // Called after popPose so the shadow and any name are placed at the entity, not in the
        // model's rotated frame.
        super.render(ship, yaw, partial, ps, buffers, light);
    }
}
