/*
 * Opens the sound option, turns it off with LEFT and on with RIGHT, and checks that soundSetting
 * and the static sound manager's enabled flag change together on each key. The reload shows that
 * the off value was also saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {

    @Test
    public void theSoundSettingTogglesAppliesAndIsSaved() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Object sound = Game.get(engine.getClass(), "soundManager");
        Game.choose(engine, 1);
        Object menu = Game.get(engine, "menu");
        assertEquals("SOUND", Game.text(engine, (Integer) Game.get(menu, "m_titleID")));
        assertEquals(1, Game.get(engine, "soundSetting"));
        assertEquals(true, Game.get(sound, "enabled"));
        Game.press(Game.LEFT);
        assertEquals(0, Game.get(engine, "soundSetting"));
        assertEquals("applied at once", false, Game.get(sound, "enabled"));
        // Putting 1 back in memory first makes it visible that loadProgress reads 0 from the
        // store.
        Game.set(engine, "soundSetting", 1);
        Game.call(engine, "loadProgress");
        assertEquals("read back from the record store", 0, Game.get(engine, "soundSetting"));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.get(engine, "soundSetting"));
        assertEquals(true, Game.get(sound, "enabled"));
    }
}
