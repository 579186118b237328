/*
 * Holds play statistics for one role: hit, miss, perfect and reward counters, the current and best
 * combo, and a score boosted by the combo. Money is static and shared across instances, and every
 * setter keeps it at or below 99999. loadData reads three level-up tables from the "role" archive
 * into the static levelUpData, then opens the "shop" archive.
 */
import java.io.DataInputStream;

public final class RoleStats {
    private static short[][][][] levelUpData;
    private int hits;
    private int misses;
    private int perfects;
    private int rewards;
    private int combo;
    private int maxCombo;
    private int score;
    private static long money;

    /**
     * Stores role_levelup_0..2 in levelUpData[0..2], in that order.
     */
    public static void loadData() {
        try {
            DataInputStream stream;
            DataArchive archive;
            (archive = DataArchive.open(stream = GameCore.openStream("role"))).lookup("role_name");
            archive.lookup("role_property");
            (levelUpData = new short[3][][][])[0] = (short[][][])archive.lookup("role_levelup_0").getValue();
            levelUpData[1] = (short[][][])archive.lookup("role_levelup_1").getValue();
            levelUpData[2] = (short[][][])archive.lookup("role_levelup_2").getValue();
            stream.close();
            DataInputStream shopStream;
            DataArchive shopArchive;
            (shopArchive = DataArchive.open(shopStream = GameCore.openStream("shop"))).lookup("shop_data");
            shopArchive.lookup("shop_name");
            shopStream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final int getHits() {
        return this.hits;
    }

    public final void addHit(int r) {
        this.hits++;
    }

    public final int getMisses() {
        return this.misses;
    }

    public final void addMiss(int r) {
        this.misses++;
    }

    public final int getPerfects() {
        return this.perfects;
    }

    public final void addPerfect(int r) {
        this.perfects++;
    }

    public final int getRewards() {
        return this.rewards;
    }

    public final void addReward(int r) {
        this.rewards++;
    }

    public final int getCombo() {
        return this.combo;
    }

    public final void resetCombo(int c) {
        this.combo = 0;
    }

    public final void incrementCombo(int c) {
        this.combo++;
    }

    public final int getMaxCombo() {
        return this.maxCombo;
    }

    /**
     * Keeps the largest value passed; smaller or equal values change nothing.
     */
    public final void updateMaxCombo(int c) {
        if (this.maxCombo < c) {
            this.maxCombo = c;
        }
    }

    public final int getScore() {
        return this.score;
    }

    public final void resetScore(int s) {
        this.score = 0;
    }

    public final void addScore(int s) {
        // Integer division gives a stepped multiplier: combo 0–99 gives x1, 100–199 gives x2. E.g.
        // s=50 with combo 150 adds 100.
        this.score += s * (1 + this.combo / 100);
    }

    public static void setMoney(long amount) {
        RoleStats.money = amount;
        // Values at or above 99999 are stored as 99999; lower values, including negatives, are
        // kept as given.
        if (amount >= 99999L) {
            RoleStats.money = 99999L;
        }
    }

    public static long getMoney() {
        return RoleStats.money;
    }

    public static void addMoney(long amount) {
        // Adds, then clamps only at the top: 99990 + 20 gives 99999. No lower bound is applied.
        if ((RoleStats.money += amount) >= 99999L) {
            RoleStats.money = 99999L;
        }
    }
}
