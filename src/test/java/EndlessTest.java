/*
 * Starts endless mode in the first world and answers one ball, so the score is positive. It then
 * lets the lives run out and checks that the score is saved as the first endless best and shown in
 * the visible result text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndlessTest {

    @Test
    public void endlessModeRunsUntilTheLivesAreGoneAndSavesTheBest() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Object level = Game.playWorld(engine, 0, true);
        assertEquals(1, Game.get(level, "mode"));
        Game.answerNextBall(level, 0, 0);
        int score = (Integer) Game.get(level, "score");
        assertTrue(score > 0);
        // No more balls are answered, so the remaining misses use up the lives until the engine
        // reaches state 8.
        Game.waitFor(engine, "state", 8);
        assertEquals(score, ((int[]) Game.get(engine, "endlessBestScores"))[0]);
        String[] lines = (String[]) Game.get(level, "resultLines");
        assertTrue(String.join(" ", lines).contains("YOU SCORED " + score));
        assertEquals(true, Game.get(level, "resultVisible"));
    }
}
