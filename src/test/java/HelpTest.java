/*
 * Opens the help item and checks that its text is longer than a page, that a red scroll bar shows
 * at the left edge, and that down and up scroll by the same amount. It then draws the text
 * directly and checks that the graphics clip is restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // The pixel at x 1, y 100 of the 176-wide screen lies in the scroll bar.
        assertEquals("the scroll bar", 0xFF0000, rgb[100 * 176 + 1] & 0xFFFFFF);
        Game.press(Game.DOWN);
        int offset = (Integer) Game.get(menu, "m_textOffset");
        assertTrue(offset > 0);
        Game.press(Game.UP);
        assertEquals(0, Game.get(menu, "m_textOffset"));

        Graphics g = Image.createImage(176, 220).getGraphics();
        Object font = Game.get(menu.getClass(), "spideyFont");
        Game.onEventThread(() -> Game.call(font, "drawText", g, Game.get(menu, "m_textToPrint"), 2, 40, -1,
                Game.get(menu, "m_textHeight"), 0, Graphics.TOP | Graphics.LEFT));
        // The clip is checked against the full image height of 220 after the text overflowed its
        // box.
        assertEquals("text that overflows its box gives the clip back", 220, g.getClipHeight());
    }
}
