/*
 * Tests StageActor's note judging directly, with no emulator running. setUp loads the shipped
 * "anim" entry as the only animation, resets play, and writes small per-note tables into
 * StageActor by reflection, so each note index has a known type, key and state. Each test places
 * notes at chosen x positions. It then drives KeyInput and the note through single ticks and reads
 * the results from score board 0. Key mask 32 is used for key 1 and 128 for key 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** StageActor's judging against the shipped note animation, without the emulator. */
public class JudgeTest {
    private static final int ZONE_CENTRE = 54; // the judge rect is x 38..70
    /**
     * Score board 0, read only after resetPlay, so each test starts from a fresh board.
     */
    private RoleStats board;

    /**
     * Writes a private static field of StageActor; the null receiver in field.set means only
     * static fields work here.
     */
    private static void table(String name, Object value) throws Exception {
        Field field = StageActor.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        // Loads the real note animation so that note.update picks frames from shipped data rather
        // than from made-up frames.
        GameCore.animations = new Animation[]{new Animation((short[][][]) DataArchive.open(GameCore.openStream("anim")).lookup("0").getValue())};
        GameCore.kindFlags = new int[]{0};
        GameCore.hitEffect = new IdleActor();
        // Every actor here gets a 17-short state array, because update reads and writes fixed
        // slots in it.
        GameCore.hitEffect.state = new short[17];
        // Must run before scoreBoards[0] is read, or board would point at the previous test's
        // board.
        GameCore.resetPlay();
        board = GameCore.scoreBoards[0];
        MenuScene.hudRects = new int[][]{{-1, 38, 92, 32, 124}};
        // notes 0..4: presses for key 1, then a hold for key 1; 6 and 7: a press and a hold for key 5
        table("typeTable", new short[][][]{{{1, 1, 1, 1, 1, 2, 1, 2}}});
        table("physTable", new short[][][]{{{1, 1, 1, 1, 1, 1, 5, 5}}});
        table("stateTable", new short[][][]{{{1, 1, 1, 1, 1, 10, 1, 10}}});
        // Every person entry is -1, so no note sends a frame to a person actor.
        table("personTable", new short[][][]{{{-1, -1, -1, -1, -1, -1, -1, -1}}});
        // Only note 6 has a dancer entry (2), which the key-5 test expects to see on the dancer's
        // frame.
        table("dancerTable", new short[][][]{{{-1, -1, -1, -1, -1, -1, 2, -1}}});
        table("lastIndex", 100);
        StageActor.setScale(6);
        // Clears key state left over from the previous test.
        KeyInput.reset();
    }

    /**
     * Builds a note at x with y 110; one update picks its frame, then x is written again because
     * update can move the note.
     */
    private static StageActor note(int index, int x) {
        StageActor note = new StageActor();
        note.state = new short[17];
        note.state[8] = (short) x;
        note.state[9] = 110;
        note.setIndex((short) index);
        note.update(); // picks its frame
        note.state[8] = (short) x;
        return note;
    }

    /** One tick of the game loop with these keys down. */
    private static void tick(StageActor note, int keys) {
        // The raw mask is set and KeyInput.update runs before the note updates, so the note judges
        // against this tick's keys.
        KeyInput.defaultKeys = keys;
        KeyInput.update();
        note.update();
    }

    /** One tick of the game loop with key 1 down. */
    private static void pressKey1(StageActor note) {
        tick(note, 32);
    }

    @Test
    public void bandsScoreByDistanceFromTheZoneCentre() {
        // Worked trace: a hit at the centre gives 80; a hit 9 px off adds 30, giving 110; a hit 20
        // px off adds 10, giving 120.
        pressKey1(note(0, ZONE_CENTRE));
        assertEquals(80, board.getScore()); // perfect band is inside the good band
        assertEquals(1, board.getHits());
        assertEquals(1, board.getMisses());
        pressKey1(note(1, ZONE_CENTRE + 9));
        assertEquals(110, board.getScore());
        assertEquals(2, board.getMisses());
        pressKey1(note(2, ZONE_CENTRE + 20));
        assertEquals(120, board.getScore());
        assertEquals(1, board.getPerfects());
        // The judged press consumes key 1, so no key stays down afterwards.
        assertEquals(0, KeyInput.defaultKeys);
    }

    @Test
    public void key5PlaysItsNotesAndTheDancerFollowsItsOwnTable() {
        // The dancer is the only actor, so note 6's dancer entry can only land on it.
        TrapObject dancer = new TrapObject();
        dancer.state = new short[17];
        GameCore.actors = new Actor[]{dancer};
        StageActor press = note(6, ZONE_CENTRE);
        tick(press, 128);
        // State 2 marks a judged note, as in the press-outside-the-zone test.
        assertEquals(2, press.state[3]);
        assertEquals(2, dancer.state[7]); // the person's entry is -1, the dancer's is not
        GameCore.actors = new Actor[0];
        StageActor hold = note(7, ZONE_CENTRE);
        // x is put back at the centre before each tick, so the hold stays in the zone for all six
        // ticks; the tick with no keys then releases it.
        for (int i = 0; i < 6; i++) {
            hold.state[8] = ZONE_CENTRE;
            tick(hold, 128);
        }
        tick(hold, 0);
        assertEquals(1, board.getPerfects());
    }

    @Test
    public void aPressOutsideTheZoneWaitsAndAJudgedNoteIsGone() {
        // x 120 lies outside the 38..70 rect: the press is not judged, and the key stays
        // unconsumed.
        StageActor early = note(0, 120);
        pressKey1(early);
        assertEquals(1, early.state[3]);
        assertEquals(32, KeyInput.defaultKeys);
        assertEquals(0, board.getScore());
        StageActor hit = note(1, ZONE_CENTRE);
        pressKey1(hit);
        assertEquals(2, hit.state[3]);
        // A second press on an already judged note adds nothing, so the score stays at 80.
        pressKey1(hit);
        assertEquals(80, board.getScore());
    }

    @Test
    public void comboContinuesOnlyForTheNextNote() {
        // Three hits in a row give combo 2; note 4 skips note 3, so the combo drops to 0 while the
        // maximum stays 2.
        pressKey1(note(0, ZONE_CENTRE));
        pressKey1(note(1, ZONE_CENTRE));
        pressKey1(note(2, ZONE_CENTRE));
        assertEquals(2, board.getCombo());
        pressKey1(note(4, ZONE_CENTRE));
        assertEquals(0, board.getCombo());
        assertEquals(2, board.getMaxCombo());
    }

    @Test
    public void aNoteLetThroughCountsOneMiss() {
        // x 20 is left of the rect; five updates with no key down let the note through.
        StageActor missed = note(0, 20);
        for (int tick = 0; tick < 5; tick++) {
            missed.update();
        }
        // The let-through note shows up as 1 in getRewards and adds no score.
        assertEquals(1, board.getRewards());
        assertEquals(0, board.getScore());
    }

    @Test
    public void aHoldCountsItsTicksAndSettlesOnRelease() {
        // Six held ticks score nothing until release, which then pays 6 * 6 = 36, one perfect and
        // combo 1.
        StageActor hold = note(5, ZONE_CENTRE);
        for (int tick = 0; tick < 6; tick++) {
            hold.state[8] = ZONE_CENTRE;
            pressKey1(hold);
        }
        assertEquals(0, board.getScore());
        tick(hold, 0);
        assertEquals(6 * 6, board.getScore());
        assertEquals(1, board.getPerfects());
        assertEquals(1, board.getCombo());
        assertTrue(MenuScene.showCombo);
    }

    @Test
    public void aShortHoldScoresNothing() {
        // A hold of a single tick followed by a release scores 0 and no perfect.
        StageActor hold = note(5, ZONE_CENTRE);
        hold.state[8] = ZONE_CENTRE;
        pressKey1(hold);
        tick(hold, 0);
        assertEquals(0, board.getScore());
        assertFalse(board.getPerfects() > 0);
    }
}
