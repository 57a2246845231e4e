/*
 * Opens the sixth main-menu item in Italian and checks the buy screen's wrapped text, then backs
 * out with the right soft key. It then reopens the screen and presses fire, which ends the engine
 * and records exactly one URL request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesShowsTheBuyTextReturnsOnBackAndOpensTheUrlOnFire() throws Exception {
        // Captured before start so that any request made during the run is collected.
        List<String> urls = Game.urlRequests();
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 3);
        Object menu = Game.get(engine, "menu");
        assertEquals("ALTRI GIOCHI", Game.text(engine, ((int[]) Game.get(menu, "m_itemIDs"))[5]));
        Game.choose(engine, 5);
        Game.waitForState(engine, 14);
        String text = String.join(" ", (String[]) Game.get(engine, "buyLines"));
        assertTrue(text.contains(Game.text(engine, 98)));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(engine, 4);
        Game.choose(engine, 5);
        Game.waitForState(engine, 14);
        Game.press(Game.FIRE);
        Game.waitForEnd(engine);
        // Gives the request time to be recorded after the engine has ended.
        Thread.sleep(300);
        assertEquals("[http://localhost/buy/it]", urls.toString());
    }
}
