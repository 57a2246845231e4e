/*
 * Plays world 6 with correct answers until the diver actor reaches state 5. It then waits for the
 * diver to sink below its class's bottom bound and checks that the level's actor array no longer
 * holds it.
 */
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class DiverTest {

    /** The diver (actor type 11) of the level, or null. */
    static Object diver(Object level) throws Exception {
        for (Object actor : (Object[]) Game.get(level, "actors")) {
            if (actor != null && (Integer) Game.get(actor, "type") == 11) {
                return actor;
            }
        }
        return null;
    }

    @Test
    public void aHitThatSendsTheDiverOffLetsItSinkOutOfTheLevel() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Game.set(engine, "cheatUnlocked", true);
        Object level = Game.playWorld(engine, 6, false);
        Object diver = null;
        // Answers each ball with the key it asks for; the diver is looked up until found and then
        // kept.
        while (diver == null || (Integer) Game.get(diver, "state") != 5) {
            Game.answerNextBall(level, 0, 0);
            diver = diver != null ? diver : diver(level);
        }
        int bottom = (Integer) Game.get(diver.getClass(), "bottomBound");
        // yFixed carries 8 fraction bits, so shifting by 8 gives pixels; the wait ends once the
        // diver is past the bottom bound.
        while ((Integer) Game.get(diver, "yFixed") >> 8 <= bottom) {
            Game.waitForStep(engine);
        }
        // One more step gives the level the chance to drop the actor.
        Game.waitForStep(engine);
        assertFalse("the diver that sank below the screen is removed",
                Arrays.asList((Object[]) Game.get(level, "actors")).contains(diver));
    }
}
