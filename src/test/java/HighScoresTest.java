/*
 * Gives the first story world a best score, then counts white and grey pixels in the score column
 * of each high-score table. This checks that the story table shows both a set entry and faded
 * empty ones, and that the endless table, which has no scores yet, is all faded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {

    /** White (a set entry) and half-grey (an empty one) pixels in the score column below the headers. */
    static int[] scoreColumn(Object engine) throws Exception {
        int[] rgb = Game.screen(engine);
        int[] counts = new int[2];
        // The region spans rows 45 to 199 and columns 100 to 175, below the headers on the
        // right-hand side.
        for (int y = 45; y < 200; y++) {
            for (int x = 100; x < 176; x++) {
                int pixel = rgb[y * 176 + x] & 0xFFFFFF;
                counts[0] += pixel == 0xFFFFFF ? 1 : 0;
                counts[1] += pixel == 0x777777 ? 1 : 0;
            }
        }
        return counts;
    }

    @Test
    public void bothTablesListTheBestOfEachWorldWithEmptyEntriesFaded() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        ((int[]) Game.get(engine, "storyBestScores"))[0] = 1234;
        Game.choose(engine, 3);
        assertEquals("HIGH SCORES", Game.text(engine, (Integer) Game.get(Game.get(engine, "menu"), "m_titleID")));
        Game.choose(engine, 0);
        int[] story = scoreColumn(engine);
        assertTrue("the story best is drawn in full colour", story[0] > 0);
        assertTrue("the empty entries are faded", story[1] > 0);
        // The right soft key goes back to the table list, so that the second table can be chosen.
        Game.press(Game.RIGHT_SOFT);
        Game.choose(engine, 1);
        int[] endless = scoreColumn(engine);
        assertEquals("no endless best yet: all faded", 0, endless[0]);
        assertTrue(endless[1] > 0);
    }
}
