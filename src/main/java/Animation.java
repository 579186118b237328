import javax.microedition.lcdui.Graphics;

/**
 * 动画：frames[帧][步] = {时长, 判定框 l, t, r, b, 再每块 {颜色 0xRGB, x, y, w, h}}
 */
public final class Animation {
    private short[][][] frames;

    public Animation(short[][][] frames) {
        this.frames = frames;
    }

    // 12 位颜色 0xRGB 转 0xRRGGBB
    public static int toRgb(int rgb12) {
        return ((rgb12 >> 8) & 15) * 0x110000 | ((rgb12 >> 4) & 15) * 0x1100 | (rgb12 & 15) * 0x11;
    }

    /**
     * Only the hit box (type 2) is stored; a new array each call, relative to the position.
     */
    public short[] getRect(byte type, short frame, short step) {
        short[] data = frames[frame][step];
        return new short[]{data[1], data[2], data[3], data[4]};
    }

    public void draw(Graphics g, int frame, int step, int x, int y, boolean flip) {
        short[] data = frames[frame][step];
        for (int i = 5; i + 4 < data.length; i += 5) {
            g.setColor(toRgb(data[i]));
            g.fillRect(flip ? x - data[i + 1] - data[i + 3] : x + data[i + 1], y + data[i + 2], data[i + 3], data[i + 4]);
        }
    }

    public void drawWithOption(Graphics g, int frame, int step, int x, int y, boolean flip, Object option) {
        draw(g, frame, step, x, y, flip);
    }

    // animState: [0] 步, [1] 该步已过的帧数；播完一轮两者都回到 0
    public void advance(int frame, short[] animState) {
        if (++animState[1] >= frames[frame][animState[0]][0]) {
            animState[1] = 0;
            if (++animState[0] >= frames[frame].length) {
                animState[0] = 0;
            }
        }
    }
}
