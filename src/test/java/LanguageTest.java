/*
 * Enters the main menu with language choice 2 and checks that the first item, both soft-key labels
 * and the play-mode title are the German texts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void theChosenLanguageGivesTheMenuTextsAndHints() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 2);
        Object menu = Game.get(engine, "menu");
        int[] items = (int[]) Game.get(menu, "m_itemIDs");
        assertEquals("SPIELEN", Game.text(engine, items[0]));
        assertEquals("WAHLEN", Game.get(menu, "m_leftLabel"));
        // Fire on the first item opens its submenu, which brings a new title and a back label.
        Game.press(Game.FIRE);
        assertEquals("SPIELMODUS", Game.text(engine, (Integer) Game.get(menu, "m_titleID")));
        assertEquals("ZURUCK", Game.get(menu, "m_rightLabel"));
    }
}
