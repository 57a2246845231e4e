/*
 * Enters world 1 with the cheat flag, skips to its last ball and lets the level finish with
 * nothing hit. The bonus then comes from the three lives alone and falls short of the 15000
 * target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TallyTest {

    @Test
    public void aTotalBelowTheTargetOffersARetryAndUnlocksNothing() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        // The flag is raised only around playWorld, so world 1 can be entered while progress is
        // still 0.
        Game.set(engine, "cheatUnlocked", true);
        Object level = Game.playWorld(engine, 1, false);
        Game.set(engine, "cheatUnlocked", false);
        assertEquals("25 single balls, 4 pairs and 3 triples", 42, Game.get(level, "targetHits"));
        // Pointing activeIndex at the last ball leaves only that ball to play.
        Game.set(level, "activeIndex", ((byte[]) Game.get(level, "ballTypes")).length - 1);
        Game.waitFor(engine, "state", 8);
        // 7500 over three lives comes to 2500 per life.
        assertEquals("three lives left and nothing hit", 7500, Game.get(level, "bonusTotal"));
        assertTrue(String.join(" ", (String[]) Game.get(level, "resultLines")).contains("TARGET MISSED YOU NEEDED 15000 POINTS"));
        assertEquals(0, Game.get(engine, "progress"));
    }
}
