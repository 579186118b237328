/*
 * Loads a sprite as a flat run of three shorts per frame. A frame is painted as a solid rectangle
 * in its 12-bit colour at its top-left corner.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 地图精灵：帧数，再每帧 {颜色 0xRGB, 宽, 高} 的纯色块
 */
public final class Sprite {
    private short[] frames;

    public static Sprite load(DataInputStream in) throws IOException {
        Sprite sprite = new Sprite();
        // Frame f uses shorts 3f, 3f + 1 and 3f + 2, so frame 2 reads its colour, width and height
        // from 6, 7 and 8.
        sprite.frames = new short[in.readShort() * 3];
        for (int i = 0; i < sprite.frames.length; i++) {
            sprite.frames[i] = in.readShort();
        }
        return sprite;
    }

    // 左上角对齐，anchor 与 transform 对纯色块不起作用
    public void paint(Graphics g, int frame, int x, int y, int anchor, int transform) {
        g.setColor(Animation.toRgb(frames[frame * 3]));
        g.fillRect(x, y, frames[frame * 3 + 1], frames[frame * 3 + 2]);
    }
}
