/*
 * Types the cheat digits on the help screen and checks that worlds unlock. It then plays the last
 * world without answering and checks that no lives are lost. Finally it checks that the star key
 * sets the score to a million and moves the level on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    @Test
    public void theCheatCodeUnlocksEveryWorldKeepsTheLivesAndSkipsToTheEnd() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Game.choose(engine, 2);
        for (int key : Game.CHEAT) {
            Game.press(key);
        }
        assertEquals(true, Game.get(engine, "cheatUnlocked"));
        Game.press(Game.RIGHT_SOFT);
        Game.choose(engine, 0);
        Game.choose(engine, 0);
        // From the first world, up wraps round to the last one, index 7, which is only reachable
        // once unlocked.
        Game.press(Game.UP);
        assertEquals("the last world is selectable", 7, Game.get(Game.get(engine, "menu"), "m_subIndex"));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitForState(engine, 6);
        Object level = Game.waitFor(engine, "level");
        Game.waitFor(level, "state", 2);
        Game.waitFor(level, "hitCount", 7);
        // No key is pressed while balls pass, so every one is missed.
        Thread.sleep(2500);
        assertEquals("missed balls cost no life", 3, Game.get(level, "lives"));
        assertEquals(2, Game.get(level, "state"));
        Game.press('*');
        assertEquals(1000000, Game.get(level, "score"));
        Game.waitFor(level, "state", 4);
    }
}
