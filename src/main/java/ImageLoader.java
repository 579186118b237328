/*
 * Gathers static helpers: image loading that gives null on any failure, and overlap tests between
 * {l, t, r, b} boxes and {id, x, y, w, h} rects. It also holds the judge bands built on those
 * tests, plus length-prefixed array writing and reading in which -1 stands for null. The write and
 * read methods are pairs and must be used in the same order, as the save code does with its
 * variable table.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 图片读取、矩形判断与数组存取
 */
public final class ImageLoader {

    // 找不到时返回 null
    public static Image loadImage(String path) {
        try {
            return Image.createImage("/" + path);
        } catch (Exception e) {
            return null;
        }
    }

    // 移动 {l, t, r, b}
    public static void translate(short[] box, int dx, int dy) {
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    public static boolean containsPoint(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    // 两个 {l, t, r, b} 是否相交
    public static boolean overlapsRect(short[] a, short[] b) {
        // Edges use strict comparison, so boxes that only touch do not overlap. {0, 0, 10, 10} and
        // {10, 0, 20, 10} give false because 10 < 10 fails.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // {l, t, r, b} 与 {id, x, y, w, h} 是否相交
    public static boolean overlapsRect(short[] box, int[] rect) {
        // The rect's right edge is x + w and its bottom is y + h, compared strictly as in the box
        // test.
        return box[0] < rect[1] + rect[3] && rect[1] < box[2] && box[1] < rect[2] + rect[4] && rect[2] < box[3];
    }

    /**
     * Judge bands by how far the box centre is from the rect centre across: perfect within a sixth
     * of the width, good within a third (perfect included), common the rest of the rect.
     */
    private static int centreGap(short[] box, int[] rect) {
        // Example: box {40, 0, 60, 10} has centre 50, and rect {id, 30, 0, 60, 10} has centre 30 +
        // 30 = 60. The gap of 10 equals 60 / 6, so the hit is perfect. Halves, thirds and sixths
        // are integer divisions, so a width of 7 gives a perfect band of 1 and a good band of 2.
        return Math.abs((box[0] + box[2]) / 2 - (rect[1] + rect[3] / 2));
    }

    public static boolean inPerfectZone(short[] box, int[] rect) {
        return overlapsRect(box, rect) && centreGap(box, rect) <= rect[3] / 6;
    }

    public static boolean inGoodZone(short[] box, int[] rect) {
        return overlapsRect(box, rect) && centreGap(box, rect) <= rect[3] / 3;
    }

    public static boolean inCommonZone(short[] box, int[] rect) {
        // Covers exactly the overlapping cases that fail the good band, so good and common never
        // both hold.
        return overlapsRect(box, rect) && centreGap(box, rect) > rect[3] / 3;
    }

    // 长度在前，-1 表示 null
    public static void writeShorts(short[] values, DataOutputStream out) throws IOException {
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    public static short[] readShorts(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Any negative length reads back as null, not only -1.
        if (length < 0) {
            return null;
        }
        short[] values = new short[length];
        for (int i = 0; i < length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static void writeInts(int[] values, DataOutputStream out) throws IOException {
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static void writeByteArrays(byte[][] values, DataOutputStream out) throws IOException {
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            // Each inner array carries its own length, with -1 for a null element, so null rows
            // survive a round trip.
            out.writeInt(values[i] == null ? -1 : values[i].length);
            if (values[i] != null) {
                out.write(values[i]);
            }
        }
    }

    public static byte[][] readByteArrays(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[][] values = new byte[length][];
        for (int i = 0; i < length; i++) {
            int size = in.readInt();
            if (size >= 0) {
                values[i] = new byte[size];
                // readFully fails with an EOFException if the stream ends before size bytes.
                in.readFully(values[i]);
            }
        }
        return values;
    }
}
