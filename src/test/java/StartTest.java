import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnThePublisherLogoAndFireLeadsToTheLanguageChoice() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.waitFor(engine, "state", 11, 5000);
        Object canvas = Game.get(engine, "canvas");
        assertEquals(176, Game.get(canvas, "screenWidth"));
        assertEquals(220, Game.get(canvas, "screenHeight"));
        long before = (Long) Game.get(engine.getClass(), "frameTime");
        Thread.sleep(300);
        assertEquals(true, (Long) Game.get(engine.getClass(), "frameTime") > before);
        Game.press(Game.FIRE);
        Game.waitFor(engine, "state", 3, 3000);
        assertArrayEquals(new String[]{"EN", "FR", "DE", "IT", "ES"}, (String[]) Game.get(canvas, "languageCodes"));
    }
}
