/*
 * Follows start-up from the publisher logo through the language screen and the screens after it to
 * the main menu. Along the way it checks the 176x220 canvas, that each step advances the static
 * frameTime, and the five language codes. It also checks that a layout table has loaded and that
 * the drawn menu shows more than two distinct colours.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnThePublisherLogoAndReachesTheDrawnMainMenu() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.waitForState(engine, 11);
        Object canvas = Game.get(engine, "canvas");
        assertEquals(176, Game.get(canvas, "screenWidth"));
        assertEquals(220, Game.get(canvas, "screenHeight"));
        long before = (Long) Game.get(engine.getClass(), "frameTime");
        Game.waitForStep(engine);
        assertTrue((Long) Game.get(engine.getClass(), "frameTime") > before);
        Game.press(Game.FIRE);
        Game.waitForState(engine, 3);
        assertArrayEquals(new String[]{"EN", "FR", "DE", "IT", "ES"}, (String[]) Game.get(canvas, "languageCodes"));

        Game.press(Game.FIRE);
        Game.waitForState(engine, 1);
        // seq13 is a static table on LevelScreen, and a nonzero entry at index 1 shows it holds
        // loaded values.
        short[] swing = (short[]) Game.get(Game.type(engine, "LevelScreen"), "seq13");
        assertEquals("the layouts are read from /tables.bin", -15, swing[1]);
        Game.press(Game.FIRE);
        Game.waitForState(engine, 2);
        Game.press(Game.FIRE);
        Game.waitForState(engine, 4);
        Game.waitForMenu(engine);
        assertEquals("PLAY", Game.text(engine, 15));
        Set<Integer> colours = new HashSet<>();
        for (int pixel : Game.screen(engine)) {
            // Masking off alpha counts colours by RGB only, so one colour drawn with different
            // alpha counts once.
            colours.add(pixel & 0xFFFFFF);
        }
        assertTrue("the main menu shows its labels over the background", colours.size() > 2);
    }
}
