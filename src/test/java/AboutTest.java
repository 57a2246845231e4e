/*
 * Opens the main menu's fifth item and checks that its title reads ABOUT. It also checks that the
 * credits text holds the name and version lines from the application properties, and that pressing
 * down scrolls it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

    @Test
    public void theCreditsShowTheApplicationPropertiesAndScroll() throws Exception {
        Object engine = Game.start(Game.JAD);
        Game.toMainMenu(engine, 0);
        Game.choose(engine, 4);
        Object menu = Game.get(engine, "menu");
        assertEquals("ABOUT", Game.text(engine, (Integer) Game.get(menu, "m_titleID")));
        // The text is stored as bytes, one per character, so ISO-8859-1 maps them back one to one.
        String text = new String((byte[]) Game.get(menu, "m_textToPrint"), "ISO-8859-1");
        assertTrue(text.contains("Example Studio\nSpider-Man Pursuit\nV1.0.0"));
        Game.press(Game.DOWN);
        assertTrue((Integer) Game.get(menu, "m_textOffset") > 0);
    }
}
