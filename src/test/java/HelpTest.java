import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void theHelpTextScrollsWithAScrollBar() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Game.choose(engine, 2);
        Object menu = Game.get(engine, "menu");
        assertEquals("HELP", Game.text(engine, (Integer) Game.get(menu, "m_titleID")));
        assertTrue("longer than a page", (Integer) Game.get(menu, "m_textMaxOffset") > 0);
        int[] rgb = Game.screen(engine);
        assertEquals("the scroll bar", 0xFF0000, rgb[100 * 176 + 1] & 0xFFFFFF);
        Game.press(Game.DOWN);
        int offset = (Integer) Game.get(menu, "m_textOffset");
        assertTrue(offset > 0);
        Game.press(Game.UP);
        assertEquals(0, Game.get(menu, "m_textOffset"));
    }
}
