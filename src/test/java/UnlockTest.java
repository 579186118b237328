/*
 * Checks story-level transitions by writing GameCore variables and calling setGameState directly,
 * after loading the resource maps once for the class. One test feeds level results through state 4
 * and reads the unlocked count in var 11. The other enters state 12 for level 4 and reads the
 * settings it picks.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Story levels: the briefing's settings and what a result unlocks, without the emulator. */
public class UnlockTest {

    @BeforeClass
    public static void loadLayouts() {
        MenuScene.loadResourceMaps();
    }

    /**
     * Writes the level, outcome and unlocked count, then enters state 4, which must clear the
     * outcome and land on state 13.
     */
    private static void result(int level, int outcome, int unlocked) {
        GameCore.setVar(20, level);
        GameCore.setVar(14, outcome);
        GameCore.setVar(11, unlocked);
        GameCore.setGameState((byte) 4);
        assertEquals(0, GameCore.getVar(14));
        assertEquals(13, MenuScene.currentState);
    }

    @Test
    public void aPassOpensTheNextLevelOnceAndTheShopWithTheLevelAfterIt() {
        // Passing level 1 from 0 gives 1, and level 2 from 1 gives 3. A replay or outcome 2
        // changes nothing, and level 6 from 5 stays 5.
        result(1, 1, 0);
        assertEquals(1, GameCore.getVar(11));
        result(2, 1, 1);
        assertEquals(3, GameCore.getVar(11));
        result(1, 1, 3);
        assertEquals(3, GameCore.getVar(11));
        result(4, 2, 3);
        assertEquals(3, GameCore.getVar(11));
        result(6, 1, 5);
        assertEquals(5, GameCore.getVar(11));
    }

    @Test
    public void theBriefingTakesTheChosenLevelsTrackDifficultyAndRating() {
        GameCore.setVar(20, 4);
        GameCore.setGameState((byte) 12);
        assertEquals(3, GameCore.getVar(13));
        assertEquals(2, GameCore.getVar(12));
        assertEquals(3, MenuScene.ratingIndex);
        assertEquals(12, MenuScene.currentState);
    }
}
