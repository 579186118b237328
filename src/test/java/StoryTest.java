/*
 * Plays story mode end to end in one game session started once for the class. JUnit's
 * name-ascending order runs the a_ to d_ tests as a single sequence, and each test starts on the
 * screen the previous one left. Inputs go through Game.press, plus held keys on GameCore.instance.
 * Results are read from static fields of MenuScene, GameCore and RoleStats, and private fields are
 * read through Game.get. The playLevel helper takes a level from the select screen through its
 * song to the scoreboard, then checks the miss count against the song's note table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story mode in the order a player meets it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void startGame() {
        Game.start();
        // free play first, then back to the main menu: the story sets its own mode again
        Game.press(Game.FIRE, Game.SOFT_RIGHT, Game.SOFT_RIGHT, Game.DOWN, Game.FIRE, Game.SOFT_RIGHT, Game.SOFT_RIGHT);
        assertEquals(0, MenuScene.currentState);
    }

    /**
     * Reads a MenuScene field by name and unboxes it as a Short, so it only suits fields that hold
     * short values.
     */
    private static short number(String name) {
        return (Short) Game.get(MenuScene.class, name);
    }

    /** From the level select: the chosen level's briefing, its song, and its scoreboard. */
    private static void playLevel(int level) {
        Game.waitFor(() -> GameCore.getVar(10) == 0);
        // Presses UP level - 1 times: none for level 1, one for level 2.
        for (int i = 0; i < level - 1; i++) {
            Game.press(Game.UP);
        }
        Game.press('5', Game.SOFT_LEFT);
        assertEquals(12, MenuScene.currentState);
        Game.press('7');
        assertEquals(3, MenuScene.currentState);
        // Moves the recorded start a minute earlier so the song counts as well under way, and the
        // wait below reaches state 9 without a minute of real play.
        MenuScene.startTime -= 60000;
        Game.waitFor(() -> MenuScene.currentState == 9);
        // a fresh board: each press note of this song let through counts one miss, and no more
        int presses = 0;
        // Counts the entries equal to 1 in typeTable[0][0]; a row of {1, 2, 1} would expect 2
        // rewards.
        for (short type : ((short[][][]) Game.get(StageActor.class, "typeTable"))[0][0]) {
            presses += type == 1 ? 1 : 0;
        }
        assertEquals(presses, GameCore.scoreBoards[0].getRewards());
    }

    @Test
    public void a_characterPanelTypesTheNameAndStartsTheStory() {
        Game.press(Game.FIRE);
        assertEquals(6, MenuScene.currentState);
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals(4, Game.get(MenuScene.class, "panelIndex"));
        // Holds RIGHT without releasing it, so the loop can watch typeCharCount take at least
        // three values and showContinueHint take both values before the key goes up.
        GameCore.instance.keyPressed(Game.RIGHT);
        Set<Short> typed = new HashSet<>();
        Set<Boolean> hint = new HashSet<>();
        Game.waitFor(() -> {
            typed.add(number("typeCharCount"));
            hint.add(Game.flag("showContinueHint"));
            return typed.size() >= 3 && hint.size() == 2;
        });
        GameCore.instance.keyReleased(Game.RIGHT);
        assertEquals(5, Game.get(MenuScene.class, "panelIndex"));
        Game.press('5');
        assertEquals(13, MenuScene.currentState);
        assertEquals(6, GameCore.getVar(19));
        assertTrue(GameCore.tileMap != null);
    }

    @Test
    public void b_levelSelectReachesOnlyUnlockedLevelsAndPlaysTheBriefedSong() {
        Game.waitFor(() -> GameCore.getVar(10) == 0);
        // Two UP presses still leave rankIndex at 0, because no level beyond the first is unlocked
        // yet.
        Game.press(Game.UP, Game.UP);
        assertEquals(0, number("rankIndex"));
        long money = RoleStats.getMoney();
        playLevel(1);
        assertEquals(1, GameCore.getVar(13));
        assertEquals(1, GameCore.getVar(12));
        assertEquals(1, GameCore.getVar(14));
        // The scoreboard's score is added to the money held before the level.
        assertEquals(money + GameCore.scoreBoards[0].getScore(), RoleStats.getMoney());
        // Presses FIRE until state 13 shows again, however many result screens come first.
        while (MenuScene.currentState != 13) {
            Game.press(Game.FIRE);
        }
        // After level 1, var 11 is 1 and var 14 is back to 0; after level 2, var 11 jumps to 3.
        assertEquals(1, GameCore.getVar(11));
        assertEquals(0, GameCore.getVar(14));
        playLevel(2);
        while (MenuScene.currentState != 13) {
            Game.press(Game.FIRE);
        }
        assertEquals(3, GameCore.getVar(11)); // the shop opens with the level after it
    }

    @Test
    public void c_shopSellsOnlyAbovePriceAndBrowsesBothWays() {
        Game.press(Game.UP);
        Game.press('5');
        assertEquals(14, MenuScene.currentState);
        // LEFT from the first item wraps shopIndex1 to 11, with 10 and 0 as its neighbours; two
        // RIGHT presses then reach 1.
        Game.press(Game.LEFT);
        assertEquals(11, number("shopIndex1"));
        assertEquals(10, number("shopIndex0"));
        assertEquals(0, number("shopIndex2"));
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(1, number("shopIndex1"));
        // With 2000 the purchase is refused, and with 2001 it goes through and leaves 1, so the
        // sale needs money strictly above 2000.
        RoleStats.setMoney(2000);
        Game.press('5');
        assertTrue(Game.flag("notEnoughMoney"));
        assertEquals("false", MenuScene.unlockedFlags[1]);
        RoleStats.setMoney(2001);
        Game.press('5');
        assertEquals("true", MenuScene.unlockedFlags[1]);
        assertEquals(1, RoleStats.getMoney());
        RoleStats.setMoney(5000); // an item owned is not sold again
        Game.press('5');
        assertEquals(5000, RoleStats.getMoney());
        // 1 is the amount left after the purchase, and d_ expects the save to restore it.
        RoleStats.setMoney(1);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(13, MenuScene.currentState);
        assertFalse(MenuScene.shopOpen);
    }

    @Test
    public void d_continueRestoresTheSavedStory() {
        // the level select saved: leave through a song's pause menu, lose the live values
        Game.press(Game.DOWN, Game.DOWN, '5', Game.SOFT_LEFT, '7', Game.CLEAR, Game.UP, Game.FIRE, Game.FIRE);
        assertEquals(0, MenuScene.currentState);
        // Clearing the money, the bought flag and var 11 means the values checked after continuing
        // can only come from the save.
        RoleStats.setMoney(0);
        MenuScene.unlockedFlags[1] = "false";
        GameCore.setVar(11, 0);
        // FIRE then SOFT_RIGHT from the main menu turns on showRecords; DOWN then FIRE leads to
        // state 13 with the story restored.
        Game.press(Game.FIRE, Game.SOFT_RIGHT);
        assertTrue(Game.flag("showRecords"));
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(13, MenuScene.currentState);
        assertEquals(3, GameCore.getVar(11));
        assertEquals(1, RoleStats.getMoney());
        assertEquals("true", MenuScene.unlockedFlags[1]);
        assertEquals(-1, GameCore.actors[6].scripts[0][0]); // the curtains stay open
        assertEquals(-70, GameCore.actors[4].state[8]);
    }
}
