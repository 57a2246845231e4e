/*
 * Plays the first story world and answers successive balls in four ways (right key in time, wrong
 * key, right key 350 ms early, no key), checking each slot's state code, the score, hitCount and
 * the message left behind. The first hit adds 3 to hitCount and each later answer adds 2, and the
 * final expired ball ends with a lost life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class HitRulesTest {

    /**
     * Joins the level's message lines into one string such as "[A, B]" so that contains can search
     * it for a whole text entry.
     */
    static String message(Object engine, Object level) throws Exception {
        return Arrays.toString((String[]) Game.get(level, "messageText"));
    }

    @Test
    public void keysAreJudgedAgainstTheBallAndMissesFillTheGaugeUntilALifeGoes() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Object level = Game.playWorld(engine, 0, false);
        // Read once and indexed by each returned slot afterwards, so the later asserts rely on
        // this being the level's own array.
        int[] code = (int[]) Game.get(level, "slotStateCode");

        int slot = Game.answerNextBall(level, 0, 0);
        assertEquals("the right key inside the window hits", 1, code[slot]);
        assertEquals(50, Game.get(level, "score"));
        assertEquals(3, Game.get(level, "hitCount"));

        slot = Game.answerNextBall(level, Game.LEFT_SOFT, 0);
        assertEquals("a wrong key misses", 2, code[slot]);
        assertEquals(5, Game.get(level, "hitCount"));
        assertTrue(message(engine, level).contains(Game.text(engine, 5)));

        // A negative offset presses before the ball's window opens, so even the matching key is
        // judged a miss.
        slot = Game.answerNextBall(level, 0, -350);
        assertEquals("the right key before the window misses", 2, code[slot]);
        assertEquals(7, Game.get(level, "hitCount"));
        assertTrue(message(engine, level).contains(Game.text(engine, 4)));

        slot = Game.waitForBall(level);
        // Waiting for lives to drop to 2 gives the unanswered ball time to expire and push the
        // gauge over.
        Game.waitFor(level, "lives", 2);
        assertEquals("no key lets the ball expire", 2, code[slot]);
        assertEquals("the overflowing gauge costs a life", 3, Game.get(level, "state"));
        assertTrue(message(engine, level).contains(Game.text(engine, 3)));
    }
}
