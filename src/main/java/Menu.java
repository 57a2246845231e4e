/*
 * Runs a table-driven menu screen on a MIDP canvas. Each menu is a short array of (code, value)
 * pairs in m_menuArray, and loadMenu turns the chosen table into a title, selectable items, a lock
 * flag and wrapped scroll text. handleKey and updateInput react to keys. They move through menus
 * with a stack of menu IDs and selections via pushMenu and goBack, and set m_result, which the
 * caller polls through takeResult. paint draws the background, title and items, then drawItems
 * adds per-code extras such as the sound setting, scrolling text, score tables and the world list.
 * The text fonts are static, so the first Menu loads them and later instances reuse them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Top-level menu system handler.
 */
public class Menu
{
	/**
	 * Menu GE Reference
	 */
	GameEngine                     m_GE = null;
	
	/**
	 * Canvas reference
	 */
	private GameCanvas             m_C = null;
	
	/**
	 * Credits Text string
	 */
	private String                  m_text = "BRIGHTPEAK, Spider-Man and all related characters TM & \u00A9 2006 Brightpeak Studios Ltd. All rights reserved.\n"+
	    "\n"+
	    "www.brightpeak.example.\n"+
	    "\n"+
	    "This Amazing Spider-Man: Webslinger mobile game is produced under license from Brightpeak Studios Ltd. and Stonebridge Games Ltd.\n"+
	    "Stonebridge is a registered trademark of Stonebridge Games Ltd. All rights reserved.\n"+
	    "\n"+
	    "Contact us: \n"+
	    "info@brightpeak.example\n"+
	    "\n"+
	    "The Spiderman Webslinger Game is published by Redleaf Apps under license from Brightpeak Licensing Ltd. \u00A9 Redleaf Apps Ltd. 2006.\n"+
	    "\n"+
	    "www.redleaf.example";
	
	/**
	 * Screen width
	 */
	int m_screenW;
	
	/**
	 * Screen height
	 */
	int m_screenH;

    // Result state for the caller (0 = no change)
    int m_result = 0;
    
	/**
	 * Show hints at bottom of screen (default: TRUE)
	 */
	private boolean m_showHints = true;

	/**
	 * Game is exiting
	 */
	private boolean m_exiting = false;

	/**
	 * Lock item
	 */
	private boolean m_lockItems = false;

	/**
	 * Scroll bar height
	 */
	static final int barHeight = GameCanvas.screenHeight - 80;

    // Hint text
	/**
	 * Left side label
	 */
	String         m_leftLabel = "";
	
	/**
	 * Right side label 
	 */
	String         m_rightLabel = "";

    // Current Menu Data
	/**
	 * Menu ID we are currently on
	 */
	private int              m_menuID;

	/**
	 * Number of Items in Menu
	 */
	private int              m_itemCount;

	/**
	 * Title Text ID
	 */
	private int              m_titleID;

	/**
	 * Selected Index
	 */
	private int              m_selection = 0;
	
	/**
	 * Item Text IDs (-1 = language name)
	 */
	private int[]            m_itemIDs = new int[10];

	/**
	 * Item Menu IDs
	 */
	private int[]            m_itemMenuIDs = new int[10];

	/**
	 * X coordinates of the drawn labels
	 */
	private int[]            m_itemXcords = new int[10];

	/** Y coordinates of the drawn labels
	 */
	private int[]            m_itemYcords = new int[10];

	/**
	 * Widths of the drawn labels
	 */
	private int[]            m_itemWidths = new int[10];
	
	/**
	 * Selected world index
	 */
	private int              m_subIndex;

    // Menu Stack
	/**
	 * Previous menu IDs
	 */
	private int[]            m_menuStack = new int[10];

	/**
	 * Saved Selections
	 */
	private int[]            m_selStack = new int[10];

	/**
	 * Stack Level
	 */
	private int              m_stackIdx = 0;

    //Text Area
	/**
	 * Current Text Msg to Print
	 */
	private byte[]           m_textToPrint;

	/**
	 * Offset into wrapped text
	 */
	private int              m_textOffset;

	/**
	 *  Max text offset
	 */
	private int              m_textMaxOffset;

	/**
	 * Number of wrapped text lines
	 */
	private int              m_textLines;

	/**
	 * Number of text lines that fit on one page
	 */
	private int              m_linesPerPage;

	/**
	 * Usable height for text
	 */
	private int              m_textHeight;

	/**
	 * Single line height
	 */
	private int              lineHeight;

    // Fonts
	/**
	 * Default font
	 */
	Font                   defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Item labels for entries whose text ID is -1, indexed by the item's position, so the five
	 * language-table entries map one-to-one onto these five names.
	 */
	private String[]         m_langNames = { "ENGLISH","FRANÇAIS","DEUTSCH","ITALIANO","ESPAÑOL" };
	/**
	 * Left hint for the language menu, indexed by the highlighted entry; handleKey updates it on
	 * each cursor move.
	 */
	private String[]         m_selStrings = { "SELECT","SÉLECT.","AUSWÄHLEN","SELEZIONA","SELEC." };
	private String[]         m_quitStrings = { "EXIT","QUITTER","BEENDEN","ESCI","SALIR" };
	/**
	 * Drawn in the title position of the language menu, indexed by the highlighted entry.
	 */
	private String[]         m_langStrings = { "LANGUAGE","LANGUE","SPRACHE","LINGUA","IDIOMA" };

    /**
     * Table layout, also used by every table below: a first value under 2000 is an item's text ID
     * and its second value is either a menu ID under 2000 to push or an action code from 2000 up.
     * A first value from 2000 up is a marker whose second value is its argument; for example 15, 6
     * opens m_gameModeMenu, index 6 of m_menuArray.
     */
    private final short m_mainMenu[] = {
        15, 6,
        16, 2,
        17, 4,
        19, 5,
        40, 12,
        20, 13
    };

    /**
     * Same as the main menu plus item 94 with action 2025, which handleKey turns into result 28;
     * the constructor picks this table when GameEngine.hasBuyUrl is set.
     */
    private final short m_mainMenuAlt[] = {
    	15, 6,
    	16, 2,
    	17, 4,
    	19, 5,
    	40, 12,
    	94, 2025,
    	20, 13
	};

	/**
	 * 2028 locks the items so fire does nothing here, and 2002's value 0 is the item slot next to
	 * which drawItems prints the current setting; left and right still change it through
	 * updateInput.
	 */
	private final short m_soundSettingMenu[] = {
        2028, 0,
        2003, 16,
        24, 2000,
        2002, 0
    };

    /**
     * 2004 enables scroll keys and scroll drawing but loads no text, so it shows whatever
     * m_textToPrint last held.
     */
    private final short m_soundMenu[] = {
        2028, 0,
        2003, 18,
        2004, -1
    };

    /**
     * 2005 loads string 36 as scrollable text.
     */
    private final short m_helpMenu[] = {
        2028, 0,
        2003, 17,
        2005, -1
    };

    /**
     * Items open the story scores (menu 15) and endless scores (menu 16).
     */
    private final short m_highScoresMenu[] = {
        2003, 19,
        29, 15,
        28, 16
    };

    /**
     * Items open the story world list (menu 7) and the endless world list (menu 17).
     */
    private final short m_gameModeMenu[] = {
        2003, 27,
        29, 7,
        28, 17
    };

    /**
     * 2011 resets m_subIndex to 0 and turns the screen into the eight-world list; it adds no
     * items, so fire is handled in updateInput.
     */
    private final short m_storyWorldsMenu[] = {
        2003, 30,
        2011, 0
    };

    /**
     * 2016 builds the info text for m_subIndex; item 50 is drawn blank and its action 2027 either
     * opens the story briefing or starts play.
     */
    private final short m_worldInfoMenu[] = {
        2003, 34,
        2016, -1,
        50, 2027
    };

    /**
     * Each 2017–2021 entry adds a language item with action 2012, giving result 19 plus the
     * selected position.
     */
    private final short m_languageMenu[] = {
        2017, 2012,
        2018, 2012,
        2019, 2012,
        2020, 2012,
        2021, 2012
    };

    /**
     * Item 38 resumes with result 18 through action 2014; the last item opens the quit-game
     * confirmation (menu 14).
     */
    private final short m_pauseMenu[] = {
        2003, 37,
        38, 2014,
        16, 2,
        17, 4,
        39, 14
    };

    /**
     * Locked menu whose items lead to help (menu 4) and the sound menu (menu 3).
     */
    private final short m_newGameMenu[] = {
        2028, 0,
        2003, 17,
        41, 4,
        18, 3
    };

    /**
     * 2006 builds the credits text with the application properties appended.
     */
    private final short m_aboutMenu[] = {
        2028, 0,
        2003, 40,
        2006, -1
    };

    /**
     * Item 21 confirms with action 2001, giving result 27.
     */
    private final short m_quitMenu[] = {
        2003, 20,
        21, 2001
    };

    /**
     * Item 21 confirms with action 2015, giving result 17.
     */
    private final short m_quitGameMenu[] = {
        2003, 39,
        21, 2015
    };

    /**
     * Locked; 2007 makes drawItems draw the story best-score table.
     */
    private final short m_storyScoresMenu[] = {
        2028, 0,
        2003, 29,
        2007, -1
    };

    /**
     * Locked; 2008 makes drawItems draw the endless best-score table.
     */
    private final short m_endlessScoresMenu[] = {
        2028, 0,
        2003, 28,
        2008, -1
    };

    /**
     * Same layout as the story list, but updateInput treats fire differently because this table's
     * menu ID is 17, not 7.
     */
    private final short m_endlessWorldsMenu[] = {
        2003, 30,
        2011, 0
    };

    /**
     * Item 61 with action 2022 gives result 24; handleKey also turns the back key into result 25
     * in this menu (ID 18).
     */
    private final short m_gameOverMenu[] = {
        2003, 60,
        61, 2022
    };

    /**
     * No items; 2023 loads string 63 as scroll text and 2024 makes fire give result 26 through
     * updateInput.
     */
    private final short m_gameCompleteMenu[] = {
        2003, 62,
        2023, -1,
        2024, -1
    };

    /**
     * 2026 loads briefing text 99 + m_subIndex; the blank item 50 starts play with result 1 +
     * m_subIndex via action 2010.
     */
    private final short m_storyBriefingMenu[] = {
        2003, 104,
        2026, -1,
        50, 2010
    };

    /**
     * As the story briefing, but action 2009 gives result 9 + m_subIndex.
     */
    private final short m_endlessBriefingMenu[] = {
        2003, 104,
        2026, -1,
        50, 2009
    };

    // Menu tables, indexed by menu ID
    private final short[][] m_menuArray = {
        m_mainMenu, m_mainMenuAlt, m_soundSettingMenu, m_soundMenu,
        m_helpMenu, m_highScoresMenu, m_gameModeMenu, 
        m_storyWorldsMenu, m_worldInfoMenu, m_languageMenu, m_pauseMenu,
        m_newGameMenu, m_aboutMenu, m_quitMenu, m_quitGameMenu,
        m_storyScoresMenu, m_endlessScoresMenu, m_endlessWorldsMenu,
        m_gameOverMenu, m_gameCompleteMenu, m_storyBriefingMenu, m_endlessBriefingMenu
    };

	/**
	 * Text font
	 */
    static SpriteSheet             spideyFont = null;

	/**
	 * Small font
	 */
	static SpriteSheet             smallFont;


    /**
     * Initialize the menu: loads fonts and the background image,
     * then opens the start menu for the given shortcut
     */
    Menu(GameEngine  ms, int t_shortcut)
    {
        // The engine must already own its canvas, since text lookups and repaints go through m_C
        // and m_GE.canvas.
        m_GE = ms;
        
        // Keep Game Canvas and Screen Info
        m_C = m_GE.canvas;
        // Screen size is copied from GameCanvas statics once; layout math below assumes it does
        // not change.
        m_screenW = GameCanvas.screenWidth;
        m_screenH = GameCanvas.screenHeight;

        // Load fonts once
        if (spideyFont == null)
        {
            // Fonts are static, so only the first Menu pays this cost; release clears only the
            // cache and the logo, and leaves the fonts loaded.
            SpriteSheet.loadFont("/spideyfont");
            spideyFont = SpriteSheet.loadTextPack(37);
            smallFont = SpriteSheet.loadTextPack(38);
            smallFont.refreshCache(48);

            if (m_C.charTable != null) { SpriteSheet.readCharTable( m_C.charTable ); }
        }

        // Set label height
        m_textHeight = m_screenH - 70;
        // The line height from the text font drives paging, world-list spacing and score-row
        // spacing.
        lineHeight = spideyFont.getLineHeight();
        // For example, a 320-pixel screen gives m_textHeight 250, and with 12-pixel lines that
        // fits 20 lines per page; the scrollbar uses this count.
        m_linesPerPage = m_textHeight / lineHeight;
		
        // If loading fails, logo is left as it was, and paint falls back to
        // GameEngine.paintBackground whenever it is null.
        try
        {
			m_GE.logo = Image.createImage("/menubg.png");
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Shortcut to start menu: 0 gives the main menu (alternate when hasBuyUrl), 1 pause (10),
        // 2 language (9), 3 game over (18), 4 game complete (19), 5 world info (8); any other
        // value opens menu 0 without the hasBuyUrl check.
        int t_initID = 0;

        // Init Shortcut Menu ID
        switch( t_shortcut )
        {
            case 0:
                t_initID = GameEngine.hasBuyUrl ? 1 : 0;
                m_GE.stopSound( 0 );
                break;

            case 1:
                t_initID = 10;
                break;

            case 2:
                t_initID = 9;
                break;

            case 3:
                t_initID = 18;
                break;

            case 4:
                t_initID = 19;
                m_GE.stopSound( 0 );
                break;

            case 5:
                t_initID = 8;
                // m_subIndex must be set before loadMenu, because the 2016 entry builds its text
                // from it.
                m_subIndex = GameEngine.worldIndex;
                break;

            default:
                break;
        }

        // The stack is empty here, so the back key does nothing on the start menu and no back hint
        // is shown.
        loadMenu(t_initID);
    }

    /**
     * Drops the logo reference and the small font's cache so the collector can reclaim them once
     * this menu closes.
     */
    public void release()
    {
        smallFont.refreshCache(0);
        m_GE.logo = null;
        System.gc();
    }
    
    // Special font loading
    static SpriteSheet loadFont(int t_type)
    {
        // Chooses SpriteSheet's global width, max-width and spacing settings for a font type;
        // drawLabel uses 0 for highlighted text, 1 for normal and 2 for greyed entries.
        int t_widthBase = 256, t_maxWidth = 256, t_spacing = 256;
        boolean t_loadSpecial = false;
        // Assign font
        switch (t_type)
        {
            case 1:
                t_widthBase = 2097152;
                t_maxWidth = t_spacing = 0;
                t_loadSpecial = true;
                break;

            case 2:
                t_widthBase = 1048576;
                t_maxWidth = 4096;
                t_spacing = 16;
                t_loadSpecial = true;
                break;

            case 3:
        		t_widthBase = 18874368;
        		t_maxWidth = 16785408;
        		t_spacing = 16777248;
                t_loadSpecial = true;
                break;

            default:
                break;
        }

        // Types 1–3 overwrite the three static font parameters; type 0 or any other resets draw
        // flags and font defaults instead.
        if (t_loadSpecial)
        {
            SpriteSheet.fontWidthBase = t_widthBase;
            SpriteSheet.fontMaxWidth = t_maxWidth;
            SpriteSheet.fontSpacing = t_spacing;

        }else
        {
            SpriteSheet.setDrawFlags(0);
            SpriteSheet.setFontDefaults();
        }

        // Always returns the same shared font; the type only changes the global settings applied
        // before the next draw.
        return spideyFont;
    }

    /**
	 * Updates input and returns the menu result
     * 
     * 0 : Don't Change Program State
     * != 0 : New GameState
     * 
     * in: void
     * out: Integer Command
     */
    public int takeResult()
    {
        // Runs the per-mode handlers with key code 0 on each poll before the result is read.
        updateInput(0);

        // m_result is not cleared here, so once non-zero every later call returns the same state;
        // hints are blanked and sound silenced on that transition.
        if( m_result != 0 )
        {
            setHints( " ", " " );
			m_GE.silenceAll();
        }

        return m_result;
    }

    /**
     * Paint Screen
     */
    public void paint(Graphics g)
    {
        // Resets the clip to the full screen; drawLabel and drawStringId do the same before each
        // draw.
        setClip( g );

        if (m_GE.logo != null)
        {
            g.drawImage( m_GE.logo, 0, 0, Graphics.TOP|Graphics.LEFT );
        }else
        {
            GameEngine.paintBackground( g );
        }

        g.setFont(defaultFont);

        // m_titleID stays -1 unless the table has a 2003 entry, so menus like the language list
        // draw no localized title.
        if (m_titleID != -1)
        {
            smallFont.setExtraSpacing( 2 );
            SpriteSheet.resetDefaults();
			SpriteSheet.setFontDefaults();
            // The title is upper-cased and drawn with 2 pixels of extra letter spacing, which is
            // reset to 0 right after.
            smallFont.drawString( g, m_C.getText( m_titleID ).toUpperCase(), 4, 14, Graphics.BASELINE | Graphics.LEFT );
            smallFont.setExtraSpacing( 0 );
        }

		// Items start at (4, 50) and step 20 pixels down, so the third item sits at y 90 before
		// drawLabel's 5-pixel shift.
		int t_xCoord = 4;
        int t_yCoord = 50;


        // Draw all selectable options
        for ( int i=0; i<m_itemCount; i++ )
        {
            // In the language menu the title area shows the word for "language" in the highlighted
            // language.
            if (m_menuID == 9 && m_selection == i)
            {
				drawLabel( g, m_langStrings[i], 4, 14, 0, Graphics.BASELINE | Graphics.LEFT, false );
            }

            // Draw Text
            int t_font2 = m_selection == i ? 0 : 1;

            String t_string;

            // Text ID -1 takes the language name at this position; ID 50 is drawn blank, which is
            // how the briefing and world-info start items appear; anything else is looked up
            // through the canvas.
            if (m_itemIDs[i] == -1)
            {
                t_string = m_langNames[i];
            }else if (m_itemIDs[i] == 50)
            {
                t_string = " ";
            }else
            {
                t_string = m_C.getText(m_itemIDs[i]);
            }

            // The selected item uses font type 0, others type 1.
            drawLabel( g, t_string, t_xCoord, t_yCoord, t_font2, Graphics.BASELINE | Graphics.LEFT, false );
            // Keep X coord for modes that draw display bars
            m_itemXcords[i] = t_xCoord;
            m_itemYcords[i] = t_yCoord;
            // The width comes from defaultFont; drawItems adds it to the stored x to place the
            // sound-setting label after its item.
            m_itemWidths[i] = defaultFont.stringWidth( t_string );
            t_yCoord += 20;
        }

        // This does all the extra fancy stuff handled by various modes
        drawItems(g);

        // Labels for help
        int t_bb = defaultFont.getBaselinePosition() - 9; // 9 = font size
        // Clip and font defaults are reset because drawItems may have drawn clipped scroll text
        // with changed settings.
        setClip(g);
        SpriteSheet.resetDefaults();
        
        if (m_showHints)
        {
            smallFont.setExtraSpacing( 2 );
			SpriteSheet.setFontDefaults();


            // Left hint is anchored at x 4 and right hint right-aligned at 4 pixels from the edge,
            // both on the same baseline near the bottom.
            smallFont.drawString( g, m_leftLabel, 4, m_screenH - t_bb, Graphics.BASELINE | Graphics.LEFT );
            smallFont.drawString( g, m_rightLabel, m_screenW - 4, m_screenH - t_bb, Graphics.BASELINE | Graphics.RIGHT );

            smallFont.setExtraSpacing( 0 );
        }

        // m_exiting is set just before the forced repaint in the start-play paths, so the title
        // overlay appears before the new state is returned.
        if (m_exiting) { m_GE.paintTitle( g ); }

        // The pause and game-over menus leave font settings at defaults after painting.
        if (m_menuID == 10 || m_menuID == 18)
		{
		    SpriteSheet.resetDefaults();
        }
    }

    /**
	 * Set clip
     */
    private void setClip(Graphics g)
    {
        g.setClip(0, 0, m_screenW, m_screenH);	// start X, start Y, width, height
    }

    /**
     * Keypad pressed
     */
    public void onKey(int keyCode)
    {
        handleKey(keyCode);
    }

    /**
     * Go Back One Menu
     */
    private void goBack()
    {
        // Does nothing at the root. loadMenu resets the selection to 0, so the saved selection is
        // restored after it; loadMenu also rebuilds the hints using the already-decremented depth.
        if (m_stackIdx > 0)
        {
            m_stackIdx--;
            int t_selIdx = m_selStack[m_stackIdx];
            loadMenu( m_menuStack[m_stackIdx] );
            m_selection = t_selIdx;
        }
    }

    /**
     * Handle Keypad
     * @param keyCode
     */
    private void handleKey(int keyCode)
    {
        // Back key
        if ( keyCode == GameCanvas.rightSoftKey )
        {
            // The right soft key goes back everywhere except game over (menu 18), where it sets
            // result 25 and key handling continues.
            if (m_menuID != 18)
            {
            	goBack();
            	return;
            }
			else
			{
                m_result = 25;
            }
        }

		// Spot Key Pressed
        if ( GameEngine.isFireKey(keyCode, true) && !m_lockItems && m_itemCount > 0 )
        {
            // Fire is ignored in locked menus and in menus with no items, such as the world lists,
            // whose fire is handled in updateInput.
            int t_subMenu = m_itemMenuIDs[m_selection];

            if (t_subMenu < 2000)	// Values below 2000 are menu IDs
            {
                // Returning here keeps the same key from also reaching the new menu's updateInput
                // handlers.
                pushMenu( t_subMenu );
                return;
            }

            // Values from 2000 on are special actions
            switch( t_subMenu )
            {
                case 2001:
                    m_result = 27;
                break;

                // The start-play paths hide hints, mark exiting and force an immediate repaint so
                // the overlay is visible; here world index 5 gives result 14.
                case 2009:
                    m_showHints = false;
                    m_exiting = true;
                    m_GE.canvas.repaint();
                    m_GE.canvas.serviceRepaints();
                    m_result = 9 + m_subIndex;
                break;

                // Result is 1 + m_subIndex, so world index 0 gives 1.
                case 2010:
                    m_showHints = false;
                    m_exiting = true;
                    m_GE.canvas.repaint();
                    m_GE.canvas.serviceRepaints();
                    m_result = 1 + m_subIndex;
                break;

                // Language selection
                case 2012:
                    // Selection order matches the language table, so the third language gives
                    // result 21.
                    m_result = 19 + m_selection;
                break;

                case 2014:
                    m_result = 18;
                break;

                case 2015:
                    m_result = 17;
                break;

                case 2022:
                    m_result = 24;
                break;

                case 2025:
                    m_result = 28;
                break;

                // Worlds below index 5 first show the story briefing (menu 20); the break inside
                // the if leaves the switch, and later worlds start play at once.
                case 2027:
                    if (m_subIndex < 5)
                    {
                        pushMenu(20);
                        break;
                    }
                    m_showHints = false;
                    m_exiting = true;
                    m_GE.canvas.repaint();
                    m_GE.canvas.serviceRepaints();
                    m_result = 1 + m_subIndex;
                break;

                default:
                break;
            }
        }

		// Cursor up
        if ( GameEngine.isUpKey( keyCode ) )
        {
			// Moving up from the first item wraps to the last; in a menu with no items this sets
			// -1, which the fire check above never indexes.
			if (m_selection > 0)
            {
                m_selection--;
            }
			else
			{
				m_selection = m_itemCount - 1;
            }
            if (m_menuID == 9)
            {
                setHints( m_selStrings[m_selection] , " " );
            }
        }

		// Cursor down
        if ( GameEngine.isDownKey( keyCode ) )
        { 
            // Moving down from the last item wraps to the first.
            if (m_selection < m_itemCount-1)
            {
                m_selection++;
            }
			else
			{
				m_selection = 0;
            }
            if (m_menuID == 9)
            {
                setHints( m_selStrings[m_selection], " " );
            }
        }

        // Handle Program State
        updateInput( keyCode );
    }

    /**
     * Save menu state and load up new menu
     */
    private void pushMenu(int t_menuID)
    {
        // Saves the current menu and selection so goBack can restore both; the stack has ten
        // levels.
        m_menuStack[m_stackIdx] = m_menuID;
        m_selStack[m_stackIdx] = m_selection;
        m_stackIdx++;
        loadMenu(t_menuID);
        // Sound 0 plays on every push as navigation feedback.
        m_GE.playSound( 0 );
    }

    /**
     * Initialize the menu data
     * from array to Menu ID
     * 
     * @param t_menuIDX
     */
    private void loadMenu(int t_menuIDX)
    {
        // Find array
        short[] t_menuArr = m_menuArray[t_menuIDX];

        // Reset menus
        m_itemCount = 0;
        // Title, selection, menu ID and lock are reset so nothing leaks from the previous table;
        // m_subIndex is kept unless the table has a 2011 entry.
        m_titleID = -1;
        m_selection = 0;
        m_menuID = t_menuIDX;
        m_lockItems = false;

        // Get the number of menu items
        int t_items = (t_menuArr.length / 2);

        // Set up menus
        int t_itemSlot = 0;
        // Each pair is read as (code, value); items fill slots in table order, and the largest
        // table, mainMenuAlt, uses seven of the ten slots.
        for (int i = 0; i < t_items; i++)
        {
            switch(t_menuArr[i*2])
            {
                // Title
                case 2003:
                    // The pair's value is the title's text ID.
                    m_titleID = t_menuArr[(i*2)+1];
                    break;

                // Nothing is loaded, so scrolling continues to use the existing m_textToPrint and
                // offsets.
                case 2004:
                    break;

                case 2005:
                    // Text is wrapped to the screen width less 12 pixels; max offset is total
                    // height minus view height, so a 400-pixel text in a 250-pixel view gives 150,
                    // and text that fits gives a negative value that blocks scrolling.
                    m_textToPrint = SpriteSheet.getString(36);
					m_textLines = spideyFont.wrapText( m_textToPrint, m_screenW - 12 );
                    m_textOffset = 0;
                    m_textMaxOffset = spideyFont.measureHeight( m_textToPrint ) - m_textHeight;
                    break;

                // Credits text with the application properties
                case 2006:
                {
                    // The credits get a blank line, then the vendor, name and "V" plus version,
                    // each on its own line, read from the application's properties.
                    String t_text = m_text + '\n';
                    t_text += '\n';
                    t_text += SpidermanPursuit.instance.getAppProperty("MIDlet-Vendor");
                    t_text += '\n';
                    t_text += SpidermanPursuit.instance.getAppProperty("MIDlet-Name");
                    t_text += '\n';
                    t_text += "V" + SpidermanPursuit.instance.getAppProperty("MIDlet-Version");
                    System.out.println("s:" + t_text);
                    // The string is converted into the byte form the sprite font draws and wraps.
                    m_textToPrint = SpriteSheet.encodeString(t_text);
                    m_textLines = spideyFont.wrapText( m_textToPrint, m_screenW - 12 );
                    m_textOffset = 0;
                    m_textMaxOffset = spideyFont.measureHeight( m_textToPrint ) - m_textHeight;
                    break;
                }

                case 2011:
                    // Each time a world list loads, the highlight returns to the first world.
                    m_subIndex = 0;
                    break;

                // World info text
                case 2016:
                    // Combines string IDs 31, 42 + m_subIndex and 53 with literal pieces holding
                    // the 1-based world number, a blank line and this world's score threshold; for
                    // index 2 these are text 44, " 3" and scoreThresholds[2].
                    m_textToPrint = SpriteSheet.concatStrings(new int[]{
                        31,
                        42 + m_subIndex,
                        53
                    }, new String[]{
                        " " + (m_subIndex + 1) + "\n\n",
                        "\n\n",
                        " " + m_GE.scoreThresholds[m_subIndex]
                    });
                    m_textLines = spideyFont.wrapText( m_textToPrint, m_screenW - 12 );
                    m_textOffset = 0;
                    m_textMaxOffset = spideyFont.measureHeight( m_textToPrint ) - m_textHeight;
                    break;

                // Display Dropdown menu - add this table item as a valid menu option
                case 2017:
                case 2018:
                case 2019:
                case 2020:
                case 2021:
                        // -1 tells paint to use m_langNames at this slot.
                        m_itemIDs[t_itemSlot] = -1;
                        m_itemMenuIDs[t_itemSlot] = t_menuArr[(i*2)+1];
                        m_itemCount ++;
                        t_itemSlot ++;
                    break;

                case 2023:
					m_textToPrint = SpriteSheet.getString(63);
                    m_textLines = spideyFont.wrapText( m_textToPrint, m_screenW - 12 );
                    m_textOffset = 0;
                    m_textMaxOffset = spideyFont.measureHeight( m_textToPrint ) - m_textHeight;
                    break;

                case 2026:
					// Briefing text is chosen per world, so world index 2 uses string 101.
					m_textToPrint = SpriteSheet.getString(99+m_subIndex);
                    m_textLines = spideyFont.wrapText( m_textToPrint, m_screenW - 12 );
                    m_textOffset = 0;
                    m_textMaxOffset = spideyFont.measureHeight( m_textToPrint ) - m_textHeight;
                    break;

                // Disabled Items, no selection
                case 2028:
                    // Locks fire on items and blanks the select hint in the hint logic below.
                    m_lockItems = true;
                    break;

                default:
                    // Markers from 2000 up without a case here, such as 2002, 2007, 2008 and 2024,
                    // add no item and act only in updateInput or drawItems.
                    if (t_menuArr[i*2] < 2000)
                    {
                        m_itemIDs[t_itemSlot] = t_menuArr[i*2];
                        m_itemMenuIDs[t_itemSlot] = t_menuArr[(i*2)+1];
                        m_itemCount ++;
                        t_itemSlot++;
                    }
                    break;
            }
        }

        // Autoset Hint Text
        if( m_menuID == 18 || m_menuID == 13 || m_menuID == 14 )
        {
			// Game over, quit and quit-game menus use hint texts 66 and 67 instead of the usual
			// select and back.
			setHints( m_C.getText( 66 ), m_C.getText( 67 ) );
        }else if( m_menuID == 9 )
        {
            // The language menu's left hint is shown in the first language, matching the initial
            // selection.
            setHints( m_selStrings[0] , " " );
        }else
        {
			// The select hint is blank in locked menus, and the back hint appears only when the
			// stack has a menu to return to.
			setHints( m_lockItems ? " " : m_C.getText( 32 ), m_stackIdx > 0 ? m_C.getText( 33 ) : " " );

        }
    }

    /**
	 * These modes need live update
     * 
     * @param i key code
     */
    private void updateInput(int i)
    {
        // Button presses in this mode
		short[] t_menuArray = m_menuArray[m_menuID];
        // Walks the current table every call, so each marker present reacts to the same key code.
        int t_items = (t_menuArray.length / 2);

        for (int j = 0; j < t_items; j++)
        {
            switch(t_menuArray[j*2])
            {
                // Toggle the sound setting
                case 2002:
                    // soundSetting is kept between 0 and 1; each change is saved and applied
                    // immediately.
                    if ( GameEngine.isLeftKey( i ) && m_GE.soundSetting > 0 )
                    {
                        m_GE.soundSetting --;
                        m_GE.saveProgress();
                        m_GE.applySoundSetting();
                    }
                    if ( GameEngine.isRightKey( i ) && m_GE.soundSetting < 1 )
                    {
                        m_GE.soundSetting ++;
                        m_GE.saveProgress();
                        m_GE.applySoundSetting();
                    }
                break;

                // Scroll text
                case 2004:
                case 2005:
                case 2006:
                case 2016:
                case 2023:
                case 2026:
                {
                    // The page step is one line less than the view, so one line stays visible
                    // across pages; for example 250 − 12 = 238 pixels.
                    int t_textHeight = m_textHeight - spideyFont.getLineHeight();

                    if ( GameEngine.isUpKey( i ) )
                    {
                        m_textOffset -= t_textHeight;
                        if (m_textOffset < 0) { m_textOffset = 0; }
                    }
                    // Down only moves while below the maximum, and the last step is clamped to it,
                    // so a 150-pixel maximum with a 238 step lands on 150.
                    if ( GameEngine.isDownKey( i ) && m_textOffset < m_textMaxOffset )
                    {
                        m_textOffset += t_textHeight;
                        if (m_textOffset > m_textMaxOffset)
                        {
                            m_textOffset = m_textMaxOffset;
                        }
                    }
                }
                break;

                // World selection
                case 2011:
                {
                    // The highest selectable world is progress, or 7 when the cheat is on, and
                    // never more than 7; with progress 3, up from world 0 wraps to world 3.
                    int t_cap2 = m_GE.cheatUnlocked ? 7 : m_GE.progress;
                    if ( t_cap2 > 7 ) { t_cap2 = 7; }

                    if ( GameEngine.isUpKey( i ) )
                    {
                        if (m_subIndex > 0)
                        {
                            m_subIndex--;
                        }else
                        {
                            m_subIndex = t_cap2;
                        }
                    }

                    if ( GameEngine.isDownKey( i ) )
                    {
                        if (m_subIndex < t_cap2)
                        {
                            m_subIndex++;
                        }else
                        {
                            m_subIndex = 0;
                        }
                    }

                    // Start game at this level?
                    if ( GameEngine.isFireKey( i, true ) )
                    {
                        // Story list (menu 7) opens world info; the endless list opens its
                        // briefing (menu 21) for worlds below 5 and otherwise starts play with
                        // result 9 + m_subIndex.
                        if (m_menuID == 7)
                        {
                            pushMenu(8);
                        }else if ( m_subIndex < 5 )
						{
							pushMenu( 21 );
                        }else
                        {
                            m_showHints = false;
                            m_exiting = true;
                            m_GE.canvas.repaint();
                            m_GE.canvas.serviceRepaints();
                            m_result = 9 + m_subIndex;
                        }
					}
                }
                break;

                // Fire goes back one menu.
                case 2013:
                    if ( GameEngine.isFireKey( i, true ) )
                    {
                        goBack();
                    }
                break;

                case 2024:
                    if ( GameEngine.isFireKey( i, true ) )
                    {
                        // Fire ends the screen with result 26.
                        m_result = 26;
                    }
                break;

                default:
                    break;
            }
        }
    }

    /**
	 * Draw any dynamic stuff
     */
    private void drawItems(Graphics g)
    {
        short[] t_menuArray = m_menuArray[m_menuID];
        int t_items = (t_menuArray.length / 2);
        for (int i = 0; i < t_items; i++)
        {
            switch(t_menuArray[i*2])
            {
                // Current sound setting next to its item
				case 2002:
                {
                    // Setting 0 shows text 26 and setting 1 shows text 25, followed by a bracket
                    // that depends on the setting.
                    int[] IDs = new int[]    { 26,    25 };
                    // The table value is the item slot whose recorded position and width place
                    // this label 5 pixels to its right.
                    short t_item = t_menuArray[i*2+1];
                    drawLabel(g, m_C.getText(IDs[m_GE.soundSetting]) + " " + ((m_GE.soundSetting==1)?"[":"]"), 
                        m_itemXcords[t_item] + m_itemWidths[t_item] + 5, 
                          m_itemYcords[t_item], 0, Graphics.BASELINE | Graphics.LEFT, false);
                }
				break;

                // Scrolling text
                case 2004:
                case 2005:
                case 2006:
                case 2016:
                case 2023:
                case 2026:
                {
                    // Text starts one line above y 50 and is indented 10 pixels when a scrollbar
                    // is drawn, else 2; it draws m_textHeight pixels starting at m_textOffset.
                    int t_textYCords = 50;
                    int t_textPos = m_textOffset;
                    int t_xTextOffset = drawScrollbar(g) ? 10 : 2;

                    SpriteSheet.resetDefaults();

                    spideyFont.drawText(g, m_textToPrint, t_xTextOffset, t_textYCords - spideyFont.getLineHeight(), -1, m_textHeight, t_textPos, Graphics.TOP | Graphics.LEFT) ;
                }
                break;

                case 2007:
                    drawScores( g, m_GE.storyBestScores );
                    break;

                case 2008:
                    drawScores( g, m_GE.endlessBestScores );
                    break;

                // World list
                case 2011:
                {
                    int t_yCoords = 50;
                    int t_xCoords = 4;

                    for (int j = 0; j < 8; j++) // always display all 8 worlds
                    {
                        int t_font;
                        // Worlds up to the unlocked limit use the normal font and the rest use the
                        // greyed font; the highlighted world overrides both.
                        if (j <= (m_GE.cheatUnlocked ? 7 : m_GE.progress)) { t_font = 1; }
                        else { t_font = 2; } // gray out locked worlds

                        if( j == m_subIndex ) { t_font = 0; }
					    drawLabel( g, m_C.getText(31)+" "+(j + 1), t_xCoords, t_yCoords, t_font, Graphics.BASELINE | Graphics.LEFT, true);
                        
                        // Next line
                        t_yCoords += lineHeight;
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Draw scrollbar if necessary, also return if its drawn
     * 
     * @param g
     * @return
     */
    private boolean drawScrollbar(Graphics g)
    {
        // The bar appears only when the text overflows in pixels and in wrapped lines; the first
        // check also keeps the division by m_textMaxOffset below from using zero.
        if (m_textMaxOffset > 0 && m_linesPerPage < m_textLines)
        {
            // A one-pixel-wider dark rectangle under the track gives it a shadow edge.
            g.setColor( 0x000000);
            g.fillRect( 1, 39, 6, barHeight+3 );	
			g.setColor( 0xFF0000 );
            g.fillRect( 1, 39, 5, barHeight+2 );	
			g.setColor( 0x00FF );


            // The thumb is proportional to the visible share: 20 of 40 lines on a 240-pixel bar
            // gives 120, and at full offset its top sits at 40 + 120.
            int t_barHeight = m_linesPerPage * barHeight / m_textLines;
            g.fillRect( 2, 40 + ((m_textOffset * (barHeight-t_barHeight)) / m_textMaxOffset), 3, t_barHeight );
                return true;
        }
        return false;
    }

    /**
     * Draw the scoreboard
     * 
     * @param g
     * @param t_rec
     */
    private void drawScores(Graphics g, int[] t_rec)
    {
        // Draw Field Labels
        int t_left = 4;
        // Column headers use text 52 on the left and text 51 right-aligned on the right.
        int t_right = m_screenW - 4;
        int t_yCoords = 34;
        drawStringId( g, 52, t_left, t_yCoords, 0, Graphics.BASELINE | Graphics.LEFT, false );
        drawStringId( g, 51, t_right, t_yCoords, 0, Graphics.BASELINE | Graphics.RIGHT, false );

        t_yCoords += 5;
        
        // Divider line
        g.setColor(0xFFFFFF);
        // A white divider with a grey line offset one pixel right and down below it.
        g.drawLine( t_left, t_yCoords, t_right, t_yCoords );
        g.setColor(0x444444);
        g.drawLine( t_left + 1, t_yCoords + 1, t_right + 1, t_yCoords + 1 );

        // Rows start 18 pixels under the divider and step by the text line height.
        t_yCoords += 18;

        // Draw Numbers
        for (int i = 0; i < 8; i++)
        {
            // Faded font for empty entries
            int t_font = ( t_rec[i] != 0 ) ? 0 : 2;
            // The score array must hold at least eight entries; zero scores are drawn in the
            // greyed font.
            drawLabel( g, ""+(i+1)+".", t_left, t_yCoords, t_font, Graphics.BASELINE | Graphics.LEFT, true);
            drawLabel( g, ""+(t_rec[i]), t_right, t_yCoords, t_font, Graphics.BASELINE | Graphics.RIGHT, true);

            t_yCoords += lineHeight;
        }
    }

    /**
     * Draw a text label
     */
    private void drawLabel(Graphics g, String t_text, int t_xCoord, int t_yCoord, int t_fontType, int t_anchor, boolean shiftY)
    {
        // Every label is drawn 5 pixels below the given y, after loadFont applies the settings for
        // the requested type to the shared font.
        setClip(g);
        SpriteSheet t_font = loadFont(t_fontType);
        t_font.drawString( g, t_text, t_xCoord, t_yCoord + 5, t_anchor );
    }

    /**
     * Draw a label by string ID
     */
    private void drawStringId(Graphics g, int t_stringID, int t_xCoord, int t_yCoord, int t_fontType, int t_anchor, boolean shiftY)
    {
        setClip(g);
        SpriteSheet t_font = loadFont(t_fontType);
        // Same as drawLabel but draws a string by its ID directly from the font's text pack.
        t_font.drawStringIndexed( g, t_stringID, t_xCoord, t_yCoord + 5, t_anchor );
    }

    /**
     * paint draws these at the bottom while hints are enabled; " " is used as a blank label.
     */
    private void setHints(String lefthint, String rtHint)
    {
        m_leftLabel = lefthint;
        m_rightLabel = rtHint;
    }
}
