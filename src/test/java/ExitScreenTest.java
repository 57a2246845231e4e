/*
 * Copies the application properties with the buy-on-outro flag turned off, then quits from the
 * main menu. It checks that state 12 draws something black in the top 20 rows, and that the game
 * then ends still in state 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ExitScreenTest {

    @Test
    public void quittingWithoutBuyOnOutroShowsTheExitScreenThenEnds() throws Exception {
        File jad = File.createTempFile("nobuy", ".jad");
        jad.deleteOnExit();
        String properties = new String(Files.readAllBytes(new File(Game.JAD).toPath()), "UTF-8");
        // Only this property changes, so every other setting matches the normal run.
        Files.write(jad.toPath(), properties.replace("Mforma-BuyOnOutro: yes", "Mforma-BuyOnOutro: no").getBytes("UTF-8"));
        Object engine = Game.start(jad.getPath());
        Game.toMainMenu(engine, 0);
        Game.choose(engine, 6);
        Game.press(Game.FIRE);
        Game.waitForState(engine, 12);
        int[] rgb = Game.screen(engine);
        int dark = 0;
        // 176 times 20 covers the first 20 full rows of the 176-pixel-wide screen.
        for (int i = 0; i < 176 * 20; i++) {
            dark += (rgb[i] & 0xFFFFFF) == 0 ? 1 : 0;
        }
        assertTrue("the copyright line at the top", dark > 0);
        Game.waitForEnd(engine);
        assertEquals(12, Game.get(engine, "state"));
    }
}
