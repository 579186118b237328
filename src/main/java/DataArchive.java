/*
 * Reads a whole named-array archive from a stream in one pass and then closes the stream. Each
 * entry becomes its own archive object whose value is the array, and it is filed in a table under
 * its name. Callers open the archive, look an entry up by name and cast getValue to the type they
 * expect. A missing name gives null, so a chained getValue then throws.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 按名字存放数组的数据档案：条目数，再每条 {名字, 类型, 数据}。类型 1 为 short[][][]，2 为
 * long[][][]，3 为 String[]；三维数组每层长度在前。
 */
public final class DataArchive {
    private Hashtable entries = new Hashtable();
    private Object value;

    public static DataArchive open(DataInputStream in) throws IOException {
        DataArchive archive = new DataArchive();
        // The count is a signed short, so a count of zero or a negative count gives an empty
        // archive.
        for (int count = in.readShort(); count > 0; count--) {
            DataArchive entry = new DataArchive();
            String name = in.readUTF();
            byte type = in.readByte();
            if (type == 3) {
                String[] strings = new String[in.readShort()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = in.readUTF();
                }
                entry.value = strings;
            } else {
                // Every type but 3 comes here. Both arrays take the same shape, but only the one
                // the type picks is filled.
                short[][][] shorts = new short[in.readShort()][][];
                long[][][] longs = new long[shorts.length][][];
                for (int i = 0; i < shorts.length; i++) {
                    shorts[i] = new short[in.readShort()][];
                    longs[i] = new long[shorts[i].length][];
                    for (int j = 0; j < shorts[i].length; j++) {
                        shorts[i][j] = new short[in.readShort()];
                        longs[i][j] = new long[shorts[i][j].length];
                        for (int k = 0; k < shorts[i][j].length; k++) {
                            if (type == 1) {
                                shorts[i][j][k] = in.readShort();
                            } else {
                                longs[i][j][k] = in.readLong();
                            }
                        }
                    }
                }
                // Type 1 keeps the shorts; any other non-string type keeps the longs.
                entry.value = type == 1 ? (Object) shorts : longs;
            }
            // A repeated name replaces the earlier entry.
            archive.entries.put(name, entry);
        }
        in.close();
        return archive;
    }

    // 没有该名字时返回 null
    public DataArchive lookup(String name) {
        return (DataArchive) entries.get(name);
    }

    public Object getValue() {
        return value;
    }
}
