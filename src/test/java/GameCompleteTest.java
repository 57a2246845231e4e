/*
 * Unlocks all worlds, plays the last one and ends it with the star key. It then checks for state
 * 9, a progress of 8 and the CONGRATULATIONS menu title, and that fire returns to state 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameCompleteTest {

    @Test
    public void passingTheLastWorldShowsTheGameCompleteText() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Game.set(engine, "cheatUnlocked", true);
        Game.playWorld(engine, 7, false);
        Game.press('*');
        Game.waitFor(engine, "state", 9);
        assertEquals(8, Game.get(engine, "progress"));
        Object menu = Game.waitForMenu(engine);
        assertEquals("CONGRATULATIONS", Game.text(engine, (Integer) Game.get(menu, "m_titleID")));
        Game.press(Game.FIRE);
        Game.waitFor(engine, "state", 4);
    }
}
