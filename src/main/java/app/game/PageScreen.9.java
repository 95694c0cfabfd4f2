package app.game;

import battle.Unit;
import effects.Effect;
import effects.Engine;
import ralrarex.android.input.Command;
import ralrarex.android.input.InputEvent;
import ralrarex.android.ui.Painter;
import ralrarex.android.util.BitFlags;
import state.GameState;

public final class PageScreen extends BaseScreen {
    private GameState gameState;
    private int centerIndex;
    private int rowIndex;
    private int activeSlot;
    private int[][][] buildGrid;
    private int[] bounds;
    private int animFrame;
    public int selection;
    public Unit cursor3;
    public int screenId;
    private int cursor;

    @Override
    protected final int[] computeBounds(Painter painter, int width, int height,
                                        String title, int left, int top,
                                        int bottom, int right, int mode) {
        // The array is reused, so every caller gets the same instance.
        if (bounds == null) bounds = new int[8];
        int y1, x1, x2, y2;

        gameState.drawWindow(painter, width, height, 0, title);

        if (GameState.isActiveScreen(this)) {
            // Animated arrows on both sides of the window
            if (BitFlags.test(mode, 0x01)) {
                // animFrame%20/5 steps 0..3 every 5 frames, so each arrow slides outward and
                // resets every 20 frames.
                int leftNearX = 120 - right - 6 - animFrame % 20 / 5;
                int centerY = (240 - height) / 2 + 7;
                Engine.drawSprite(painter, 1, leftNearX, centerY, gameState.assets.images[9],
                        3, 16);
            }

            if (BitFlags.test(mode, 0x02)) {
                int rightNearX = animFrame % 20 / 5 + (right + 120 + 3);
                int centerY = (240 - height) / 2 + 7;
                Engine.drawSprite(painter, 1, rightNearX, centerY, gameState.assets.images[9],
                        1, 18);
            }
        }
        y1 = 120 - height / 2 + 16;
        x1 = 120 - width / 2;
        x2 = x1 + width;
        y2 = y1 + height - 16;
        // Indexes 0-3 hold the outer top, right, bottom and left edges. Indexes 4-7 hold the same
        // edges inset by the margins.
        bounds[0] = y1;
        bounds[1] = x2;
        bounds[2] = y2;
        bounds[3] = x1;
        bounds[7] = x1 + left;
        bounds[5] = x2 - left;
        bounds[4] = y1 + top;
        bounds[6] = y2 - bottom;
        if (BitFlags.test(mode, 0x04)) {
            gameState.drawContentArea(painter, bounds[7], bounds[4], bounds[5], bounds[6]);
        }

        return bounds;
    }

    @Override
    public final int readState(int param, int value) {
        // Only the high 16 bits select the field, and the masked key, not the full param, is
        // passed to the parent.
        int key = param & 0xffff0000;
        return switch (key) {
            case 0x00020000 -> cursor;

            case 0x00040000 -> rowIndex;

            case 0x00050000 -> activeSlot;

            default -> super.readState(key, value);
        };
    }

    @Override
    public final boolean handleKey(InputEvent input) {
        Command event = input.command;

        boolean flag = true;
        if (screenId == 17) {
            int dirDelta = 0;

            switch (event.type) {
                case 3:
                    // Direct selection of a page tab
                    if ((event.code & 0xffff0000) == 0x50000) {
                        if (input.action == 1 || input.action == 2) {
                            dirDelta = (event.code & 0xffff) - activeSlot;
                        } else {
                            dirDelta = 0;
                        }
                        flag = false;
                    }
                    break;

                case 18:
                    if (input.action == 5) {
                        Effect swipeEffect = effectLayer.spawn(0, event.x, event.y,
                                (event.code == 16) ? 2 : 3,
                                event);
                        if (event.code == 16) {
                            swipeEffect.velocityX = -10f;
                            dirDelta = -1;
                        } else {
                            swipeEffect.velocityX = 10f;
                            dirDelta = 1;
                        }
                        flag = false;
                    }
                    break;
                default:
                    break;
            }

            if (dirDelta != 0) {
                int prev = activeSlot;
                // Adding 3 before the modulo keeps the operand non-negative, since Java's % keeps
                // the sign; dirDelta stays within -2..2 for slots 0..2. Example: slot 0 with delta
                // -1 gives (0-1+3)%3 = 2.
                activeSlot = (activeSlot + dirDelta + 3) % 3;
                // Middle entry of the slot, rounding down for even lengths: length 5 gives 2,
                // length 4 gives 1.
                centerIndex = (buildGrid[activeSlot].length + 1) / 2 - 1;
                rowIndex = 0;
                cursor = 0;
                if (prev != activeSlot) {
                    // Checks that the new slot has a first entry and that it is not -1 before
                    // indexing units with it.
                    if (cursor < buildGrid[activeSlot].length
                            && buildGrid[activeSlot][cursor][0] != -1
                            && gameState.units[buildGrid[activeSlot][cursor][1]].hasFlag(4)) {
                        addPoint(GameState.cells[0], GameState.cells[slotLayouts[screenId][1]]);
                    } else {
                        addPoint(GameState.cells[slotLayouts[screenId][0]],
                                GameState.cells[slotLayouts[screenId][1]]);
                    }
                }
                // 327680 is 0x50000, so this looks up the tab command for the new slot, the same
                // code form matched by direct tab selection.
                Command req = effectLayer.find(3, 327680 | activeSlot);

                if (req != null) {
                    effectLayer.spawn(1, req.x, req.y, -1, req);
                }
            }
        }
        return flag;
    }
}
