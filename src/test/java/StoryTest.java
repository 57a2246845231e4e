/*
 * Starts the first story world through the menus, enters the cheat sequence once the level is
 * running, and presses the star key to finish the level. It then checks that progress becomes 1,
 * world 1 is selected, the best score passes 3000, and the progress is saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {

    @Test
    public void beatingTheTargetUnlocksAndSavesTheNextWorld() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("TARGET SCORE:", Game.text(engine, 53));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor(engine, "state", 6);
        Object level = Game.waitFor(engine, "level");
        Game.waitFor(level, "state", 1);
        for (int key : Game.CHEAT) {
            Game.press(key);
        }
        // The star key is pressed only after the key sequence has set cheatUnlocked.
        assertEquals(true, Game.get(engine, "cheatUnlocked"));
        Game.press('*');
        Game.waitFor(level, "resultState", 6);
        Game.waitFor(engine, "state", 10);
        assertEquals(1, Game.get(engine, "progress"));
        assertEquals(1, Game.get(engine.getClass(), "worldIndex"));
        assertTrue(((int[]) Game.get(engine, "storyBestScores"))[0] > 3000);
        assertEquals("the next world's info", 1, Game.get(Game.waitForMenu(engine), "m_subIndex"));

        // Zeroing progress in memory before loadProgress shows the 1 was written to the record
        // store.
        Game.set(engine, "progress", 0);
        Game.call(engine, "loadProgress");
        assertEquals("progress is read back from the record store", 1, Game.get(engine, "progress"));
    }
}
