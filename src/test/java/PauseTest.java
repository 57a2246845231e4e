/*
 * Pauses the first story world with the right soft key, waits a second in the pause menu and
 * resumes with fire, then checks that the phase end time moved forward. A second pause goes three
 * items down to the quit entry and confirms it twice, ending on the main menu with no level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseResumesWhereItStoppedAndQuitsToTheMainMenu() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Object level = Game.playWorld(engine, 0, false);
        Class<?> levelScreen = level.getClass();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(engine, "state", 7);
        assertEquals(true, Game.get(level, "paused"));
        // phaseEndTime is static on the level class, so it is read from the class rather than the
        // instance.
        long beat = (Long) Game.get(levelScreen, "phaseEndTime");
        Object menu = Game.waitForMenu(engine);
        assertEquals("PAUSED", Game.text(engine, (Integer) Game.get(menu, "m_titleID")));
        // One second paused must push the phase end at least 1000 ms later, so the beat does not
        // run on while the menu is shown.
        Thread.sleep(1000);
        Game.press(Game.FIRE);
        Game.waitFor(engine, "state", 6);
        assertEquals(false, Game.get(level, "paused"));
        assertTrue("the beat waited for the pause", (Long) Game.get(levelScreen, "phaseEndTime") >= beat + 1000);

        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(engine, "state", 7);
        Game.waitForMenu(engine);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("QUIT GAME", Game.text(engine, (Integer) Game.get(Game.get(engine, "menu"), "m_titleID")));
        Game.press(Game.FIRE);
        Game.waitFor(engine, "state", 4);
        assertNull(Game.get(engine, "level"));
    }
}
