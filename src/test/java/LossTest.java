/*
 * Starts the first story world and presses no keys, so balls expire until every life is gone. Fire
 * on the game-over menu then starts a new level of the same world with three lives.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LossTest {

    @Test
    public void losingAllLivesInStoryModeOffersARetry() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Object level = Game.playWorld(engine, 0, false);
        Game.waitFor(engine, "state", 8);
        assertEquals(0, Game.get(level, "lives"));
        Object menu = Game.waitForMenu(engine);
        assertEquals("GAME OVER", Game.text(engine, (Integer) Game.get(menu, "m_titleID")));
        Game.press(Game.FIRE);
        Game.waitFor(engine, "state", 6);
        // The retry is a separate level object, read once the engine is back in state 6.
        Object retry = Game.waitFor(engine, "level");
        assertEquals("a fresh try of the same world", 3, Game.get(retry, "lives"));
        assertEquals(0, Game.get(retry, "levelIndex"));
    }
}
