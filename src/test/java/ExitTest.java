/*
 * Quits through the EXIT item and passes through states 13 and 14, where the buy lines appear. It
 * then fires and checks that the one URL the game asks the host to open is the buy link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ExitTest {

    @Test
    public void quittingWithABuyUrlShowsTheBuyMoreScreenWhichOpensTheUrlAndEnds() throws Exception {
        // The listener is registered before the game starts, so no request can be missed.
        List<String> urls = Game.urlRequests();
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Game.choose(engine, 6);
        assertEquals("EXIT", Game.text(engine, (Integer) Game.get(Game.get(engine, "menu"), "m_titleID")));
        Game.press(Game.FIRE);
        Game.waitForState(engine, 13);
        Game.press(Game.FIRE);
        Game.waitForState(engine, 14);
        assertTrue(String.join(" ", (String[]) Game.get(engine, "buyLines")).startsWith("Get more great games"));
        Game.press(Game.FIRE);
        Game.waitForEnd(engine);
        // The pause gives the host time to report the request after the loop has stopped.
        Thread.sleep(300);
        assertEquals("[http://localhost/buy/en]", urls.toString());
    }
}
