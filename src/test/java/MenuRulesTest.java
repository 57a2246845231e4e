/*
 * Checks the main menu's supporting rules on one engine started once for the whole class. It tests
 * that saving and loading round-trips the sound setting, progress and both best-score arrays, and
 * that a foreign record is replaced with defaults. It also tests how wrapText splits text and how
 * world selection wraps within the worlds reached. The tests share engine state, so each one sets
 * the fields it depends on before acting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {

    /**
     * Shared by every test and set by startAtTheMainMenu before any test runs.
     */
    static Object engine;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
    }

    @Test
    public void theSaveRecordKeepsEverySetting() throws Exception {
        int[] scores = {10, 20, 30, 40, 50, 60, 70, 80};
        int[] times = {1, 2, 3, 4, 5, 6, 7, 8};
        // Every value is moved off its default so the reload can tell saved values from reset
        // ones.
        Game.set(engine, "soundSetting", 0);
        Game.set(engine, "progress", 5);
        System.arraycopy(scores, 0, Game.get(engine, "storyBestScores"), 0, 8);
        System.arraycopy(times, 0, Game.get(engine, "endlessBestScores"), 0, 8);
        assertEquals(true, Game.call(engine, "saveProgress"));
        // Clearing the fields before loadProgress shows the values come back from the record and
        // not from memory.
        Game.set(engine, "soundSetting", 1);
        Game.set(engine, "progress", 0);
        Game.set(engine, "storyBestScores", new int[8]);
        Game.set(engine, "endlessBestScores", new int[8]);
        Game.call(engine, "loadProgress");
        assertEquals(0, Game.get(engine, "soundSetting"));
        assertEquals(5, Game.get(engine, "progress"));
        assertArrayEquals(scores, (int[]) Game.get(engine, "storyBestScores"));
        assertArrayEquals(times, (int[]) Game.get(engine, "endlessBestScores"));
    }

    @Test
    public void aRecordThatIsNotTheGamesIsReplacedByAFreshOne() throws Exception {
        // Overwrites record 1 of the game's store with bytes in another layout. loadProgress must
        // then reset progress to 0, sound to 1 and the best scores to zeros, and rewrite the
        // record.
        RecordStore store = RecordStore.openRecordStore("webslinger", true);
        byte[] foreign = "another game's save".getBytes("ISO-8859-1");
        store.setRecord(1, foreign, 0, foreign.length);
        store.closeRecordStore();
        Game.set(engine, "progress", 6);
        Game.call(engine, "loadProgress");
        assertEquals(0, Game.get(engine, "progress"));
        assertEquals(1, Game.get(engine, "soundSetting"));
        assertArrayEquals(new int[8], (int[]) Game.get(engine, "storyBestScores"));
        store = RecordStore.openRecordStore("webslinger", true);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The rewritten record starts with the leading int the game itself writes, which the
        // foreign bytes lacked.
        assertEquals("the game's own record", -1161901314, record.readInt());
    }

    @Test
    public void wrapTextBreaksAtTheLastFittingSpaceAndAtLineBreaks() throws Exception {
        Font font = Font.getDefaultFont();
        Class<?> gameEngine = engine.getClass();
        assertArrayEquals(new String[]{"aaa bbb", "ccc"},
                (String[]) Game.call(gameEngine, "wrapText", "aaa bbb ccc", font.stringWidth("aaa bbb"), font));
        assertArrayEquals(new String[]{"one", "two three"},
                (String[]) Game.call(gameEngine, "wrapText", "one\ntwo three", 500, font));
    }

    @Test
    public void worldSelectStopsAtTheHighestWorldReached() throws Exception {
        Game.set(engine, "progress", 2);
        // Two picks of the first item lead to the world list, which starts on world 0 as the wrap
        // asserts show.
        Game.choose(engine, 0);
        Game.choose(engine, 0);
        Object menu = Game.get(engine, "menu");
        Game.press(Game.UP);
        // Progress 2 opens worlds 0 to 2, a ring of three, so up from 0 lands on 2.
        assertEquals("up from the first world wraps to the highest reached", 2, Game.get(menu, "m_subIndex"));
        Game.press(Game.DOWN);
        assertEquals("down past it wraps to the first", 0, Game.get(menu, "m_subIndex"));
        // Progress is read at each key press, so raising it to 8 with the list open widens the
        // ring to all eight worlds.
        Game.set(engine, "progress", 8);
        Game.press(Game.UP);
        assertEquals("all eight done: the last world", 7, Game.get(menu, "m_subIndex"));
        // Two backs return the shared engine to the main menu for the next test.
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
    }
}
