/*
 * Draws a HUD targeting reticle on each frame while either hand holds a SyneNorItem in skill mode
 * 3. It returns early if the client, player or world is missing, the item is on cooldown, or a
 * screen is open. Otherwise it casts a 180-unit ray from the player and draws corner brackets, red
 * when the ray hit a block and cyan otherwise. While the held stack is being used, the brackets
 * shrink and a 140-tick charge bar with a percentage appears below them.
 */
package net.synenor.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.synenor.item.SyneNorItem;
import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * 全局 SUPERNOVA（模式3）打击准星叠层。
 * 当玩家手持星尘法杖（模式3）时：
 * 1. 防御性检查：如果玩家处于界面打开、或拥有该物品冷却、或未装备，不渲染。
 * 2. 读取玩家前方最多 180m 的视线与命中距离。
 * 3. 当命中方块（锁定），显示红色准星和精准命中距离。
 * 4. 当未发生有效方块碰撞时，显示蓝色准星和超距提示。
 * 5. 同步渲染蓄力进度条辅助条。
 */
public class SupernovaReticleOverlay {

    /**
     * Runs as a HUD callback with the frame's draw context and tick counter.
     */
    public static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) return;

        // 1. 手部检测：必须持有模式 3 的星尘法杖
        class_1799 mainStack = client.field_1724.method_6047();
        class_1799 offStack = client.field_1724.method_6079();
        // The main hand is checked first, so if both hands hold a mode-3 item only the main-hand
        // stack is tracked, and the charging check later compares against that exact stack
        // reference.
        class_1799 activeStack = null;
        if (mainStack.method_7909() instanceof SyneNorItem && SyneNorItem.getSkillMode(mainStack) == 3) {
            activeStack = mainStack;
        } else if (offStack.method_7909() instanceof SyneNorItem && SyneNorItem.getSkillMode(offStack) == 3) {
            activeStack = offStack;
        }

        if (activeStack == null) return;

        // 2. 冷却检测：在物品冷却状态下不渲染准星，避免干扰
        if (client.field_1724.method_7357().method_7904(activeStack.method_7909())) return;
        
        // 3. 界面屏蔽检测：如果打开了任何物品库存或聊天等全屏 Screen，不渲染
        if (client.field_1755 != null) return;

        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();
        int cx = screenWidth / 2;
        int cy = screenHeight / 2;

        // The same partial-tick value feeds both the ray cast and the start-point query, so the
        // distance is measured from one interpolated pose.
        float tickDelta = tickCounter.method_60637(true);
        
        // 获取玩家在 tickDelta 下的精确视线及命中位置（最大探测 180 格）
        class_239 hit = client.field_1724.method_5745(180.0, tickDelta, false);
        // dist is computed for every result but only shown in the locked text.
        double dist = hit.method_17784().method_1022(client.field_1724.method_5836(tickDelta));
        boolean locked = hit.method_17783() == class_239.class_240.field_1332; // 命中方块即为锁定状态

        // 4. 判定是否正在蓄力
        boolean isCharging = client.field_1724.method_6115() && client.field_1724.method_6030() == activeStack;

        // 开始准星渲染：开启混合混叠效果
        RenderSystem.enableBlend();
        // Blending lets the translucent 0x99 background of the charge bar mix with the scene, and
        // every early return happens before this point.
        RenderSystem.defaultBlendFunc();

        // 准星主色调：锁定为红色，未锁定为青色
        int primaryColor = locked ? 0xFFFF3344 : 0xFF55DDFF;

        // Half-size of the bracket square: at cx = 100 the top-left horizontal arm spans x 82..87
        // when idle and 86..91 while charging.
        int bracketSize = isCharging ? 14 : 18;
        int armLength = 5;

        // 1. 渲染左上直角 L 形 (TL)
        context.method_25294(cx - bracketSize, cy - bracketSize, cx - bracketSize + armLength, cy - bracketSize + 1, primaryColor);
        // Each corner is two one-pixel-thick rectangles that share the corner pixel.
        context.method_25294(cx - bracketSize, cy - bracketSize, cx - bracketSize + 1, cy - bracketSize + armLength, primaryColor);

        // 2. 渲染右上直角 L 形 (TR)
        context.method_25294(cx + bracketSize - armLength, cy - bracketSize, cx + bracketSize, cy - bracketSize + 1, primaryColor);
        // The vertical arm's left edge is cx + bracketSize - 1, so its outer edge lines up with
        // the horizontal arm's end at cx + bracketSize.
        context.method_25294(cx + bracketSize - 1, cy - bracketSize, cx + bracketSize, cy - bracketSize + armLength, primaryColor);

        // 3. 渲染左下直角 L 形 (BL)
        context.method_25294(cx - bracketSize, cy + bracketSize, cx - bracketSize + armLength, cy + bracketSize + 1, primaryColor);
        // Bottom vertical arms run from cy + bracketSize - armLength + 1 to cy + bracketSize + 1,
        // which is 5 rows like the top arms, ending on the horizontal arm's row.
        context.method_25294(cx - bracketSize, cy + bracketSize - armLength + 1, cx - bracketSize + 1, cy + bracketSize + 1, primaryColor);

        // 4. 渲染右下直角 L 形 (BR)
        context.method_25294(cx + bracketSize - armLength, cy + bracketSize, cx + bracketSize, cy + bracketSize + 1, primaryColor);
        context.method_25294(cx + bracketSize - 1, cy + bracketSize - armLength + 1, cx + bracketSize, cy + bracketSize + 1, primaryColor);

        // 5. 渲染中心精准锁定红点/白点
        context.method_25294(cx - 1, cy - 1, cx + 1, cy + 1, locked ? 0xFFFF1122 : 0xFFFFFFFF);

        // 6. 渲染下方射程提示文本
        class_327 textRenderer = client.field_1772;
        String statusText;
        if (locked) {
            // %.0f rounds to whole metres, so 42.6 shows as LOCK: 43m, and the § codes set colour
            // and bold.
            statusText = String.format("§c§l[LOCK: %.0fm]", dist);
        } else {
            // Fixed text for any result other than a block hit, so the distance is not shown.
            statusText = "§b[TARGET: >180m]";
        }

        int textWidth = textRenderer.method_1727(statusText);
        // The label is centred by half its pixel width and placed 5 pixels below the lower
        // brackets, so it moves up when charging shrinks them.
        context.method_51439(textRenderer, class_2561.method_43470(statusText), cx - textWidth / 2, cy + bracketSize + 5, 0xFFFFFFFF, true);

        // 7. 蓄力进度条渲染
        if (isCharging) {
            // Progress clamps at 1: 70 ticks gives 0.5, a 30-pixel fill and 50%, while 200 ticks
            // still gives a full bar.
            int useTicks = client.field_1724.method_6048(); // 玩家当前已经蓄力的游戏刻
            // 蓄满需要 140 刻
            float progress = Math.min(1.0F, useTicks / 140.0F);

            int barWidth = 60;
            int barHeight = 3;
            // bx = cx - 30 centres the 60-pixel bar, and the background rectangle extends one
            // pixel beyond it on every side.
            int bx = cx - barWidth / 2;
            int by = cy + bracketSize + 16;

            // 背景槽
            context.method_25294(bx - 1, by - 1, bx + barWidth + 1, by + barHeight + 1, 0x99000000);
            
            // 进度填充条 (橙色，蓄满后变为红色)
            int fillW = (int) (barWidth * progress);
            // Turns red only once progress reaches 1.0, from tick 140 onward.
            int barColor = progress >= 1.0F ? 0xFFFF2222 : 0xFFFF8800;
            
            context.method_25294(bx, by, bx + fillW, by + barHeight, barColor);

            // 进度蓄力文本
            String chargePercent = String.format("§e%d%%", (int) (progress * 100));
            int pctWidth = textRenderer.method_1727(chargePercent);
            // Percentage text starts 5 pixels below the bar's top, just under the background's
            // bottom edge at by + 4.
            context.method_51439(textRenderer, class_2561.method_43470(chargePercent), cx - pctWidth / 2, by + 5, 0xFFFFFFFF, true);
        }

        // Turns blending back off after all rectangles and text are drawn.
        RenderSystem.disableBlend();
    }
}
