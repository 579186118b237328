/*
 * Builds a three-entry archive byte by byte, one entry of each type. It checks that open reads
 * back the long, short and string arrays under their names, and that an absent name gives null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class DataArchiveTest {

    @Test
    public void readsEachTypeByName() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(3);
        out.writeUTF("1Time");
        // Type 2: one outer array holding one inner array of two longs.
        out.writeByte(2);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(2);
        out.writeLong(3000L);
        out.writeLong(1L << 40);
        out.writeUTF("1Type");
        out.writeByte(1);
        // Type 1: two outer arrays, the first empty and the second holding one array with the
        // single short -7.
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(-7);
        out.writeUTF("\u540d\u5b57");
        // Type 3: two strings, one of them non-ASCII, read back with readUTF.
        out.writeByte(3);
        out.writeShort(2);
        out.writeUTF("a");
        out.writeUTF("\u4e50");
        DataArchive archive = DataArchive.open(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertArrayEquals(new long[]{3000L, 1L << 40}, ((long[][][]) archive.lookup("1Time").getValue())[0][0]);
        short[][][] type = (short[][][]) archive.lookup("1Type").getValue();
        assertEquals(0, type[0].length);
        assertArrayEquals(new short[]{-7}, type[1][0]);
        assertArrayEquals(new String[]{"a", "\u4e50"}, (String[]) archive.lookup("\u540d\u5b57").getValue());
        assertNull(archive.lookup("2Time"));
    }
}
