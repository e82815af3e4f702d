import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and text panel layer. Menu items slide in and out
 * of the screen; panels open, scroll their text and close.
 */
public class ScreenLayer {
    /** Menu text color. */
    public int textColor;
    /** Last line that had to be broken without a separator. */
    public String lastLine = "";
    /** Sprite drawn beside the highlighted menu item. */
    FrameAnimation textSprite;
    /** Sprite used for framed panels. */
    FrameAnimation frameSprite;
    /** Whether the menu is active. */
    public boolean animating;
    /** Time until the next movement of menu items. */
    public int animTimer;
    /** Font height. */
    public int itemHeight;
    /** Type of menu spawned. */
    public int menuType = -1;
    /** Labels of menu items. */
    static String[] itemText;
    /** Right-aligned column of the level list. */
    static String[] itemScore;
    /** Current x of menu items. */
    static short[] itemX;
    /** Text codes of menu items. */
    static short[] itemCodes;

    /** Reference to containing GameScreen. */
    GameScreen owner;
    /** Graphics used for painting. */
    Graphics graphics;
    /**
     * Menu rows that fit the screen at 16 pixels each, plus one, set in the constructor; a
     * 208-pixel screen gives 13 + 1 = 14. It caps visibleItems and decides when firstItem must
     * scroll.
     */
    static int itemSlots;
    /**
     * Anchor passed to drawText for menu items: HCENTER|TOP for most menus, LEFT|TOP for the score
     * list; startSlide tests its LEFT bit to choose the target x.
     */
    static int textAlign;
    /**
     * focusItem indexes the highlighted item in the whole list and firstItem the first one drawn;
     * pendingMenu holds a menu type to build once the current one has slid out, -1 when none;
     * itemsTop and itemStep are the y of the first row and the spacing between rows.
     */
    private int focusItem = 0,
            firstItem = 0,
            visibleItems = 0,
            pendingMenu = -1,
            itemCount,
            itemsTop = 0,
            itemStep = 0;
    /**
     * animFrames counts slide steps and decides which items have started moving; animPhase is 0
     * while sliding in, 1 while sliding out and 2 once settled, and activateItem acts only in
     * phase 2.
     */
    private int animFrames = 0, animPhase;
    /**
     * Copied from GameScreen at construction.
     */
    private int screenWidth,
            screenHeight;
    /**
     * x each item slides toward, set by startSlide.
     */
    static short[] itemTargetX;
    /**
     * Set by paintPanel when it draws the down and up arrows.
     */
    private int downArrowX;
    private int downArrowY;
    private int upArrowX;
    private int upArrowY;
    /**
     * Text rows per page; starts as screen height over font height, then wrapText and paintPanel
     * recompute it from listHeight with one pixel of leading per row, one row fewer when the soft
     * keys overlap the text.
     */
    private int linesPerPage;
    /**
     * Bits of flags: 2 and 4 scrolling up and down, 8 text longer than a page, 0x20 centered, 0x40
     * scroll key held, 0x80 opening, 0x100 closing, 0x200 centered lines, 0x400 framed, 0x800,
     * 0x1000 and 0x2000 slide direction, 0x4000 random direction, 0x8000 change pending.
     */
    private int totalLines = 0,
            panelTextColor = 0xFF0000,
            fillColor = 0,
            flags = 0,
            textMargin,
            drawY,
            drawX,
            drawWidth,
            drawHeight,
            textWidth;
    /**
     * topLineOffset is the y of the first text row; openStep runs from 0 to 100 percent of open;
     * topLine is the first wrapped line drawn; scrollOffset is a pixel shift between -(itemHeight
     * + 1) and 0 during smooth scrolling; listHeight is the text area height and titleMarginY its
     * top margin.
     */
    private int topLineOffset,
            openStep = 0,
            topLine = 0,
            scrollOffset = 0,
            listHeight, titleMarginY;
    /**
     * Lines painted per frame: at most linesPerPage + 2 so partly scrolled rows at both edges are
     * drawn, and never more than the lines after topLine, which keeps lineOffsets index i + 1 in
     * range.
     */
    private int visibleLines = 0;
    /**
     * Whether the marker sprites are drawn beside the focused item; off for the score list and for
     * the lone placeholder of the level list.
     */
    private boolean showHint;
    /**
     * Framed panel size in 16-pixel tiles; layoutPanel lowers both by one so paintPanel can use
     * them as the index of the last tile column and row.
     */
    private int columnCount;
    private int rowCount;
    Image downArrow, upArrow;
    /**
     * Set when a menu is requested while a panel is opening or closing; update starts the menu
     * animation once those transition bits clear.
     */
    public boolean pendingHide;
    /**
     * True from the moment a panel opens until its close finishes in animatePanel.
     */
    public boolean visible;
    /**
     * Pack whose scores the score list shows: 0 for item code 31, n for code 182 + n - 1.
     */
    public int category;
    /**
     * Recomputed by updatePanelState and paintPanel: the whole screen when settled, otherwise a
     * centered box scaled by openStep percent; openPanel zeroes them.
     */
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;

    /**
     * ScreenLayer constructor.
     *
     * @param parent Field <code>owner</code> will refer to.
     */
    public ScreenLayer(GameScreen parent) {
        // Screen and font sizes are read from GameScreen's static fields, so those need values
        // before this constructor runs.
        owner = parent;
        screenHeight = GameScreen.screenHeight;
        screenWidth = GameScreen.screenWidth;
        itemHeight = GameScreen.fontHeight;
        itemSlots = screenHeight / 16 + 1;
        // Text, score and code arrays hold 12 entries while the x arrays hold itemSlots, so any
        // menu built must keep itemCount at or below 12.
        itemText = new String[12];
        itemScore = new String[12];
        itemX = new short[itemSlots];
        itemTargetX = new short[itemSlots];
        itemCodes = new short[12];
        // Initial page size; wrapText replaces it once a panel is laid out.
        linesPerPage = screenHeight / itemHeight;
        animating = false;
        pendingHide = false;
        visible = false;
        deferred = false;
        // Sets softKeyMode to -1, so hasCommands stays false until setCommands runs.
        clearCommands();
    }

    /**
     * Paints the menu items while the menu is active.
     *
     * @see ScreenLayer#animating
     */
    public void paintIfAnimating() {
        // Menu items are drawn only while the menu is active; paint covers the panel and soft
        // keys.
        if (animating)
            paintItems();
    }

    /**
     * Paints the panel, if visible, and the soft keys.
     */
    public void paint() {
        // Panel first and soft keys after, so the labels land on top of the panel.
        if (visible)
            paintPanel();
        drawSoftKeys();
    }

    /**
     * Repaints only the soft keys.
     */
    public void paintSoftKeys() {
        drawSoftKeys();
    }

    /**
     * @param elapsed Elapsed time since last update.
     */
    public void update(long elapsed) {
        // A 50 ms floor means every call with the slide timers of 25 or 50 ms set here drives
        // animTimer to zero or below, so each update makes exactly one slide step.
        if (elapsed < 50)
            elapsed = 50;
        // 0x180 is the opening and closing pair; a menu requested during either starts only once
        // both have cleared.
        if (pendingHide && (flags & 0x180) == 0) {
            animating = true;
            pendingHide = false;
        }
        if (animating)
            slideItems(elapsed);
        // A deferred panel waits for the menu to stop animating; then visible is cleared and
        // openPanel is replayed with the stored arguments, and because visible and animating are
        // both false it opens at once instead of deferring again.
        if (deferred) {
            if (!animating) {
                deferred = false;
                visible = false;
                openPanel(pendingLeft,
                        pendingTop,
                        pendingWidth,
                        pendingHeight,
                        pendingText,
                        pendingTextColor,
                        pendingFillColor,
                        pendingFlags,
                        pendingIcon, pendingIndex);
            }
            // While the menu still animates, deferred stays set and animatePanel returns at once,
            // so the panel already shown holds still until the replay.
            animatePanel(elapsed);
        } else if (visible)
            animatePanel(elapsed);
    }

    /**
     * Gets a text given its code.
     *
     * @param code Text index.
     * @return Text for the specified index.
     */
    private String textOf(int code) {
        return owner.getString(code);
    }

    /**
     * Builds the specified menu.
     *
     * @param type Menu type.
     */
    private void buildMenu(int type) {
        // menuY is added to the screen height before centering, pushing the rows down by half its
        // value.
        int i, l, menuY = 0;

        // Hint markers are on by default; the placeholder and score-list branches turn them off.
        showHint = true;
        // Type 0 becomes type 4 when a game can be resumed; type 4 adds one item with code 0 and
        // then falls through into type 0's list.
        if (type == 0 && GameScreen.resumable)
            type = 4;
        // Any current menu is replaced: focus, scroll and count restart at zero.
        menuType = type;
        focusItem = firstItem = itemCount = 0;
        textAlign = Graphics.HCENTER | Graphics.TOP;
        switch (type) {
            case 4:
                itemCodes[itemCount] = 0;
                // The array index on the left is evaluated before itemCount++ on the right, so the
                // text at slot n comes from the code just stored at slot n.
                itemText[itemCount] = textOf(itemCodes[itemCount++]);
            // Case 4 falls through here with one item already added, giving eight items against
            // seven for type 0.
            case 0:
                itemCodes[itemCount] = 31;
                itemText[itemCount] = textOf(itemCodes[itemCount++]);
                itemCodes[itemCount] = 51;
                itemText[itemCount] = textOf(itemCodes[itemCount++]);
                itemCodes[itemCount] = 2;
                itemText[itemCount] = textOf(itemCodes[itemCount++]);
                itemCodes[itemCount] = 19;
                itemText[itemCount] = textOf(itemCodes[itemCount++]);
                itemCodes[itemCount] = 1;
                itemText[itemCount] = textOf(itemCodes[itemCount++]);
                itemCodes[itemCount] = 10;
                itemText[itemCount] = textOf(itemCodes[itemCount++]);
                itemCodes[itemCount] = 9;
                itemText[itemCount] = textOf(itemCodes[itemCount++]);
                menuY = 46;
                break;
            case 1:
                // Each option row is its label plus one of texts 122 or 123 chosen by the owner's
                // option state: option 1 for code 120 and option 0 for code 121.
                itemCodes[itemCount] = 120;
                itemText[itemCount] = textOf(itemCodes[itemCount++]) + " " +
                        (owner.isOptionOn(1) ? textOf(122) : textOf(123));
                itemCodes[itemCount] = 121;
                itemText[itemCount] = textOf(itemCodes[itemCount++]) + " " +
                        (owner.isOptionOn(0) ? textOf(122) : textOf(123));
                itemCodes[itemCount] = 12;
                itemText[itemCount] = textOf(itemCodes[itemCount++]);
                menuY = 46;
                break;
            case 2:
                // Only show accessible levels
                if (TrialMidlet.counts[0] == 0 && TrialMidlet.counts[1] == 0
                        && TrialMidlet.counts[2] == 0 && TrialMidlet.counts[3] == 0
                        && TrialMidlet.counts[4] == 0 && TrialMidlet.counts[5] == 0) {
                    // With every count zero a single item with code 55 is shown and markers are
                    // turned off; activateItem ignores that code.
                    itemCodes[itemCount] = 55;
                    itemText[itemCount] = textOf(itemCodes[itemCount++]);
                    showHint = false;
                }
                // Each nonzero count adds one pack row: code 31 for index 0 and codes 182 to 186
                // for indexes 1 to 5.
                if (TrialMidlet.counts[0] != 0) {
                    itemCodes[itemCount] = 31;
                    itemText[itemCount] = textOf(itemCodes[itemCount++]);
                }
                if (TrialMidlet.counts[1] != 0) {
                    itemCodes[itemCount] = 182;
                    itemText[itemCount] = textOf(itemCodes[itemCount++]);
                }
                if (TrialMidlet.counts[2] != 0) {
                    itemCodes[itemCount] = 183;
                    itemText[itemCount] = textOf(itemCodes[itemCount++]);
                }
                if (TrialMidlet.counts[3] != 0) {
                    itemCodes[itemCount] = 184;
                    itemText[itemCount] = textOf(itemCodes[itemCount++]);
                }
                if (TrialMidlet.counts[4] != 0) {
                    itemCodes[itemCount] = 185;
                    itemText[itemCount] = textOf(itemCodes[itemCount++]);
                }
                if (TrialMidlet.counts[5] != 0) {
                    itemCodes[itemCount] = 186;
                    itemText[itemCount] = textOf(itemCodes[itemCount++]);
                }
                // Mode 9 with packs puts text 12 on the left key, which handleCommand maps to
                // backToMainMenu, while handleKeys uses the right key to select the focused item;
                // with only the placeholder, text 12 moves to the right key.
                if (itemCodes[0] != 55)
                    setCommands(9, textOf(12),
                            textOf(44), -1, true);
                else
                    setCommands(9, null,
                            textOf(12), -1, true);
                menuY = 46;
                break;
            // Score list: a centered title row, then rows aligned left with a right-aligned score
            // column.
            case 3:
                showHint = false;
                textAlign = Graphics.LEFT | Graphics.TOP;
                itemCount = 0;
                // Pack 0 uses text 31. Pack n uses text 182 + n - 1, which matches the mapping
                // from codes to category in activateItem.
                if (category == 0) {
                    itemText[itemCount++] = owner.getString(31);
                } else {
                    itemText[itemCount++] =
                            owner.getString(182 + category - 1);
                }
                // A filled entry uses two rows, rank with name and score, then the level text; an
                // empty entry uses one blank row. Five filled entries give 1 + 10 = 11 rows.
                l = TrialMidlet.entryScores[category].length;
                for (i = 0; i < l; ++i) {
                    itemCodes[itemCount] = -1;
                    if (TrialMidlet.entryNames[category][i] == null) {
                        itemText[itemCount] = "";
                        itemScore[itemCount] = "";
                        ++itemCount;
                        continue;
                    }
                    // Rank prefix counts from 1, as in "1. ".
                    String s = (i + 1) + ". ";
                    itemScore[itemCount] = "";
                    // Packs above 0 put "$" before the score.
                    if (category > 0) {
                        itemScore[itemCount] += "$";
                    }
                    itemScore[itemCount] += TrialMidlet.entryScores[category][i];
                    // The second row of the entry gets an empty score so its right column stays
                    // blank.
                    itemScore[itemCount + 1] = "";
                    // Width reserved for the rank and score, which the name must fit beside.
                    int scoreWidth = owner.measureText(s + itemScore[itemCount]);
                    int nameLength = TrialMidlet.entryNames[category][i].length();
                    // Shorten the name until it fits beside the right column
                    for (; nameLength >= 0; --nameLength) {
                        String name =
                                TrialMidlet.entryNames[category][i].substring(0, nameLength);
                        if (owner.measureText(name) + scoreWidth
                                < screenWidth - 4) {
                            itemText[itemCount] = s + name;
                            // A level of -1 leaves the second row empty; any other level shows
                            // text 270 plus that level in quotes.
                            if (TrialMidlet.entryLevels[category][i] != -1)
                                itemText[itemCount + 1] =
                                        " '" +
                                        textOf(270 +
                                                TrialMidlet.entryLevels[category][i]) +
                                        "'";
                            else
                                itemText[itemCount + 1] = "";
                            break;
                        }
                    }
                    // Two increments step past both rows of the entry.
                    ++itemCount;
                    ++itemCount;
                }
                // Focus starts past the last row, so no row matches focusItem when painting.
                focusItem = itemCount;
                // Mode 10 makes handleCommand reopen the level list; it is chosen when pack 1 has
                // a first entry, otherwise mode 9.
                if (TrialMidlet.entryNames[1][0] != null) {
                    setCommands(10, null, textOf(12), -1, true);
                    break;
                }
                setCommands(9, null, textOf(12), -1, true);
                break;
            default:
                break;
        }
        // At most itemSlots rows are positioned and drawn; firstItem selects which part of a
        // longer list they show.
        visibleItems = Math.min(itemCount, itemSlots);
        // Each visible row is parked left of the screen by half the widest label, measured with
        // the shift by one.
        int maxItemW = 0;
        for (i = 0; i < itemCount; ++i) {
            l = owner.measureText(itemText[i]) >> 1;
            if (l > maxItemW)
                maxItemW = l;
        }
        for (i = 0; i < visibleItems; ++i)
            itemX[i] = (short) (-maxItemW);

        // Phase 0 slides in; the first step comes after 50 ms.
        animPhase = 0;
        animTimer = 50;

        // When all rows fit they are centered: itemsTop = (screenHeight + menuY - itemCount *
        // itemStep) >> 1. A 208-pixel screen, menuY 46 and seven rows at 20 pixels give (254 -
        // 140) >> 1 = 57. Lists filling every slot start at y 2.
        if (itemCount < itemSlots) {
            if (type == 3) {
                itemStep = 16;
            } else if (type == 4) {
                itemStep = 18;
            } else {
                itemStep = 20;
            }
            itemsTop =
                    ((screenHeight + menuY) -
                    (itemCount * itemStep)) >> 1;
        } else {
            itemsTop = 2;
        }
    }

    /**
     * Updates the offsets for each item, eventually finishing the
     * slide in / out sequence.
     *
     * @param elapsed Elapsed time since last update.
     */
    private void slideItems(long elapsed) {
        // The marker sprite advances on every update, not only on slide steps.
        textSprite.advance(elapsed);
        animTimer -= elapsed;
        if (animTimer <= 0) {
            // Later steps come every 25 ms of timer.
            animTimer = 25;
            int settled = 0;
            if (animPhase == 0) {
                // Each started item moves 2 * speed pixels per step, one pixel slower than the item
                // above. For example, 7 items give speed 32: the first item moves 64 px and the
                // second 62 px. Item i starts once animFrames reaches i, so the items start one
                // step apart.
                int speed =
                        4 + (Math.max(4, visibleItems) << 2);
                // The counter stops after visibleItems * 3 + 1 steps; by then it is past every
                // index, so the cap never stops a row from moving.
                if (animFrames <= visibleItems * 3) {
                    ++animFrames;
                }
                for (int i = 0; i < visibleItems; i++) {
                    if (animFrames >= i) {
                        itemX[i] += speed << 1;
                        // Overshoot is clamped to the target, and settled counts rows at their
                        // target after this step.
                        if (itemX[i] >= itemTargetX[i]) {
                            itemX[i] = itemTargetX[i];
                            ++settled;
                        }
                        --speed;
                    }
                }
                // Phase 2 begins once every visible row has settled; with no visible rows, settled
                // 0 equals visibleItems and the phase ends on the first step.
                if (settled == visibleItems) {
                    animPhase = 2;
                }
            } else if (animPhase == 1) {
                // Slide-out uses the same speeds and start order, moving left.
                int speed =
                        4 + (Math.max(4, visibleItems) << 2);
                if (animFrames <= visibleItems * 3) {
                    ++animFrames;
                }
                for (int i = 0; i < visibleItems; i++) {
                    if (animFrames >= i) {
                        itemX[i] -= speed << 1;
                        if (itemX[i] <= itemTargetX[i]) {
                            itemX[i] = itemTargetX[i];
                            ++settled;
                        }
                        --speed;
                    }
                }
                // When every row has left, a menu queued in pendingMenu is built and slid in;
                // otherwise the menu ends with no rows, menuType taken from pendingMenu as -1, and
                // animating off.
                if (settled == visibleItems) {
                    animPhase = 2;
                    if (pendingMenu != -1) {
                        buildMenu(pendingMenu);
                        pendingMenu = -1;
                        startSlide(true);
                    } else {
                        visibleItems = 0;
                        menuType = pendingMenu;
                        animating = false;
                    }
                }
            }
        }
    }

    /**
     * Enacts the code specified in <code>itemCodes</code>
     * for the selected item.
     */
    private void activateItem(int index) {
        // Wait until previous animation is over
        if (animPhase != 2)
            return;
        // Codes are read from the row index passed in, the focused row from handleKeys.
        switch (menuType) {
            case 0:
            case 4:
                switch (itemCodes[index]) {
                    case 0:
                        // Code 0, added only for type 4, hides the menu at once through
                        // switchMenu(-1, false) and then calls owner.returnToTitle.
                        switchMenu(-1, false);
                        owner.returnToTitle();
                        break;
                    case 1:
                        openMenu(2);
                        break;
                    case 2:
                        showHelp();
                        break;
                    // Code 9 slides the menu out and opens confirm mode 13 with text 53 on the
                    // left key; handleCommand ends the application when that label is chosen.
                    case 9:
                        startSlide(false);
                        showConfirm(13, 41, true);
                        break;
                    case 10:
                        showAbout();
                        break;
                    case 19:
                        openMenu(1);
                        break;
                    // Code 31 starts at once from a fresh menu, but in a type 4 menu it first asks
                    // through confirm mode 14.
                    case 31:
                        startSlide(false);
                        if (menuType == 4) {
                            showConfirm(14, 41, true);
                            break;
                        }
                        owner.startGame();
                        break;
                    // Code 51 shows scores at once, or asks through confirm mode 15 in a type 4
                    // menu.
                    case 51:
                        startSlide(false);
                        if (menuType == 4) {
                            showConfirm(15, 41, true);
                            break;
                        }
                        owner.showHighScores();
                        break;
                }
                break;
            case 1:
                switch (itemCodes[index]) {
                    case 12:
                        openMenu(0);
                        break;
                    // Flips option 1 and rewrites rows 0 and 1, which buildMenu fills with the
                    // labels for codes 120 and 121.
                    case 120:
                        owner.setMenuOption(1, !owner.isOptionOn(1));
                        itemText[0] = textOf(120) + " " +
                                (owner.isOptionOn(1) ? textOf(122) : textOf(123));
                        itemText[1] = textOf(121) + " " +
                                (owner.isOptionOn(0) ? textOf(122) : textOf(123));
                        break;
                    case 121:
                    case 125:
                        owner.setMenuOption(0, !owner.isOptionOn(0));
                        itemText[0] = textOf(120) + " " +
                                (owner.isOptionOn(1) ? textOf(122) : textOf(123));
                        itemText[1] = textOf(121) + " " +
                                (owner.isOptionOn(0) ? textOf(122) : textOf(123));
                        break;
                    // Flips option 2 and rewrites row 2 with its label and on or off text.
                    case 124:
                        owner.setMenuOption(2, !owner.isOptionOn(2));
                        itemText[2] = textOf(124) + " " +
                                (owner.isOptionOn(2) ? textOf(122) : textOf(123));
                        break;
                }
                break;
            case 2:
                // The placeholder row has no action.
                if (itemCodes[index] == 55)
                    return;
                // Code 31 selects pack 0 and codes from 182 select packs 1 and up. For example,
                // 184 gives category 3.
                if (itemCodes[index] == 31)
                    category = 0;
                else
                    category = (itemCodes[index] -
                            182) + 1;
                // Builds the score list for the category just set.
                openMenu(3);
                break;
        }
    }
    /**
     * Soft keys are drawn and handled only when set; setCommands sets it from its soft argument,
     * and animatePanel sets it when a panel finishes opening.
     */
    private boolean opened = false;

    /**
     * Both opened and a mode other than -1 are needed.
     */
    public boolean hasCommands() {
        return opened && softKeyMode != -1;
    }

    /**
     * A null label hides that side; keyColor becomes the draw color and softKeyHeight is font
     * height plus 2. Passing soft false keeps the keys hidden until the next panel finishes
     * opening.
     */
    public void setCommands(int mode,
            String c1, String c2, int keyColor, boolean soft) {
        softKeyMode = mode;
        softKeyLabels[0] = c1;
        softKeyLabels[1] = c2;
        opened = soft;
        softKeyColor = keyColor;
        softKeyHeight = itemHeight + 2;
    }

    /**
     * Only the mode is reset; the labels remain for a later setCommands to replace.
     */
    public void clearCommands() {
        softKeyMode = -1;
    }

    private void drawSoftKeys() {
        int softY = screenHeight - softKeyHeight;
        if (!hasCommands())
            return;
        graphics.setColor(softKeyColor);
        // The clip is widened to the whole screen because paintPanel may have left it narrowed to
        // the text area.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Left label anchored at x 2, right label anchored at screenWidth - 2, both two pixels
        // below softY.
        if (softKeyLabels[0] != null)
            owner.drawText(graphics, softKeyLabels[0],
                    2, softY + 2, Graphics.LEFT | Graphics.TOP);
        if (softKeyLabels[1] != null)
            owner.drawText(graphics, softKeyLabels[1],
                    screenWidth - 2, softY + 2,
                    Graphics.RIGHT | Graphics.TOP);
    }

    public void handleCommand(String s) {
        // A side with no label does nothing when pressed.
        if (s == null)
            return;
        // The label is mapped back to a code by comparing it with five texts; any other text gives
        // -1. If two of those texts were equal, the earlier code would win.
        int labelCode = s.compareTo(textOf(12)) == 0 ? 12
                : s.compareTo(textOf(56)) == 0 ? 56
                : s.compareTo(textOf(44)) == 0 ? 44
                : s.compareTo(textOf(53)) == 0 ? 53
                : s.compareTo(textOf(54)) == 0 ? 54
                : -1;
        // Most modes close the panel first and then pick the next screen from the label code and
        // game state.
        switch (softKeyMode) {
            case 0:
                setPanelState(false);
                backToMainMenu();
                break;
            case 1:
                setPanelState(false);
                if (labelCode == 56) {
                    if (!GameScreen.canResume) {
                        owner.showLevels();
                    } else {
                        owner.showRetry();
                    }
                } else {
                    backToMainMenu();
                }
                break;
            case 2:
                setPanelState(false);
                if (labelCode == 56) {
                    owner.showBonus();
                } else {
                    if (!GameScreen.canResume) {
                        owner.showLevelLost();
                    } else {
                        owner.showRetry();
                    }
                }
                break;
            case 3:
                setPanelState(false);
                if (labelCode == 56) {
                    owner.updateMenu(true);
                } else {
                    owner.showLevels();
                }
                break;
            case 4:
                setPanelState(false);
                owner.onLevelKey();
                break;
            case 5:
                setPanelState(false);
                // The soft keys are dropped as well before the owner resets.
                clearCommands();
                owner.resetGame();
                break;
            case 6:
                setPanelState(false);
                owner.updateMenu(false);
                break;
            case 7:
                setPanelState(false);
                owner.showLevels();
                break;
            case 8:
                setPanelState(false);
                owner.updateFinal();
                break;
            // Mode 9 is also used by the level list; labels other than 12 are left to handleKeys,
            // which selects the focused row.
            case 9:
                if (labelCode == 12) {
                    setPanelState(false);
                    backToMainMenu();
                }
                break;
            case 10:
                setPanelState(false);
                openMenu(2);
                break;
            case 11:
                setPanelState(false);
                // The menu slides out while the owner shows scores.
                startSlide(false);
                owner.showHighScores();
                break;
            case 12:
                setPanelState(false);
                if (labelCode == 44) {
                    owner.updateMenu(true);
                } else {
                    if (!GameScreen.canResume) {
                        backToMainMenu();
                    } else {
                        owner.showRetry();
                    }
                }
                break;
            // Confirm exit
            case 13:
                setPanelState(false);
                // destroyApp(true) asks the MIDlet to end unconditionally.
                if (labelCode == 53) {
                    owner.resources.destroyApp(true);
                } else {
                    backToMainMenu();
                }
                break;
            case 14:
                setPanelState(false);
                if (labelCode == 53) {
                    owner.startGame();
                } else {
                    backToMainMenu();
                }
                break;
            case 15:
                setPanelState(false);
                if (labelCode == 53) {
                    owner.showHighScores();
                } else {
                    backToMainMenu();
                }
                break;
            case 16:
                setPanelState(false);
                if (labelCode == 53) {
                    // Progress is restored before the round begins.
                    owner.restoreProgress();
                    owner.beginRound();
                } else {
                    owner.showLevelLost();
                }
                break;
            case 17:
                setPanelState(false);
                if (labelCode == 53) {
                    owner.restoreProgress();
                    owner.updateMenu(false);
                } else {
                    owner.showLevelIntro();
                }
                break;
            case 18:
                setPanelState(false);
                owner.finishSound(true);
                break;
            case 19:
                setPanelState(false);
                owner.setScreenState(3);
                break;
            case 20:
                setPanelState(false);
                // campaignMode 1 sends label 12 to the main menu; otherwise label 12 goes to
                // showLevelLost.
                if (GameScreen.campaignMode == 1) {
                    if (labelCode == 12) {
                        backToMainMenu();
                    } else {
                        owner.showLevelIntro();
                    }
                } else {
                    if (labelCode == 12) {
                        owner.showLevelLost();
                    } else {
                        owner.showLevels();
                    }
                }
                break;
            // Unknown modes return before updatePanelState, leaving flags untouched.
            default:
                return;
        }
        // Applies the close just requested: with 0x80 clear, updatePanelState puts openStep at
        // 100, from which animatePanel counts down.
        updatePanelState();
    }

    /**
     * Opens the main menu and returns to the title screen state.
     */
    private void backToMainMenu() {
        // Type 0 becomes type 4 inside buildMenu when a game can be resumed.
        openMenu(0);
        owner.setScreenState(0);
    }

    private void paintItems() {
        // The clip is reset because panel painting may have narrowed it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(textColor);
        // k is the y of the current row, starting at itemsTop and growing by itemStep.
        int j, l, k = itemsTop;

        // Paint each visible item
        for (int i = 0; i < visibleItems; ++i) {
            // Row i on screen shows item firstItem + i of the whole list.
            j = i + firstItem;
            // Draw indicators
            if (showHint && j == focusItem && itemCodes[j] >= 0) {
                // Markers are drawn only for the focused row with a code of zero or above; score
                // rows carry -1 and are never marked.
                int tw = owner.measureText(itemText[j]);
                // l is each marker's distance from the row's x: half the text width plus one frame
                // width, reduced when less than half a frame would remain to the screen edge.
                // Screen 176, text 150 and frame 16 give l = 75 + 16 = 91, gap 88 - 91 = -3,
                // shortfall 8 + 3 = 11, so l = 80.
                l = (tw >> 1) + textSprite.getFrameWidth();
                if (((screenWidth >> 1) - l) <
                        (textSprite.getFrameWidth() >> 1)) {
                    l -= ((textSprite.getFrameWidth() >> 1) -
                            ((screenWidth >> 1) - l));
                }
                // One marker on each side, at mid-row height.
                textSprite.paintAt(graphics, itemX[i] - l,
                        k + (itemHeight >> 1));
                textSprite.paintAt(graphics, itemX[i] + l,
                        k + (itemHeight >> 1));
            }
            // Draw item text (first center text)
            if (menuType == 3) {
                // In the score list row 0 is the title centered at itemX from mid-screen.
                if (i == 0) {
                    owner.drawText(graphics, itemText[j],
                            itemX[i] + screenWidth / 2,
                            k, Graphics.HCENTER | Graphics.TOP);
                } else {
                    // The score is anchored right at screenWidth - itemX, a mirror of the name's
                    // x, so both columns slide together.
                    owner.drawText(graphics, itemScore[j], screenWidth - itemX[i],
                            k, Graphics.RIGHT | Graphics.TOP);
                    owner.drawText(graphics, itemText[j], itemX[i], k,
                            textAlign);
                }
            } else {
                owner.drawText(graphics, itemText[j], itemX[i], k, textAlign);
            }
            // Rows follow at a fixed step regardless of font height.
            k += itemStep;
        }
    }

    public void openMenu(int type) {
        switchMenu(type, true);
    }

    /**
     * During a panel transition the menu waits through pendingHide; otherwise it starts animating
     * now.
     */
    public void switchMenu(int type, boolean animate) {
        if (visible && (flags & 0x180) != 0) {
            pendingHide = true;
        } else {
            this.animating = true;
        }
        int i;
        // Any open panel is asked to close and the request is applied at once.
        setPanelState(false);
        updatePanelState();
        clearCommands();
        // Type -1 removes the menu immediately without a slide.
        if (type == -1) {
            visibleItems = 0;
            animating = false;
            pendingHide = false;
            menuType = -1;
            return;
        } else if (this.menuType != -1) {
            pendingMenu = type;
            if (!animate) {
                for (i = 0; i < visibleItems; ++i) {
                    itemX[i] = (short) (screenWidth / 2);
                }
                animPhase = 2;
            } else {
                startSlide(false);
            }
        } else {
            // With no menu up, the new menu is built now and slides in, or appears at mid-screen
            // when animate is false.
            this.menuType = type;
            buildMenu(type);
            if (!animate) {
                for (i = 0; i < visibleItems; ++i) {
                    itemX[i] = (short) (screenWidth / 2);
                }
                animPhase = 2;
            } else {
                startSlide(true);
            }
        }
    }

    /**
     * Starts a sliding animation.
     * @param enter Whether the slide is in (true) or out (false).
     */
    private void startSlide(boolean enter) {
        // Restarts the step counter and the 50 ms timer, then sets a start and target x for each
        // visible row.
        animFrames = 0;
        int i = 0;
        int j = screenWidth >> 1;
        animTimer = 50;
        // Sliding in, centered rows start at -screenWidth / 2 and stop at mid-screen; the score
        // list starts a full screen to the left and stops at x 2.
        if (enter) {
            for (; i < visibleItems; ++i) {
                if (menuType == 3) {
                    itemX[i] = (short) -(screenWidth);
                } else {
                    itemX[i] = (short) (-screenWidth >> 1);
                }
                if ((textAlign & Graphics.LEFT) != 0) {
                    itemTargetX[i] = 2;
                } else {
                    itemTargetX[i] = (short) (screenWidth / 2);
                }
            }
            animPhase = 0;
        }
        else {
            // Sliding out, rows start from mid-screen, or 0 for the score list, and head to
            // -screenWidth for left-aligned lists or -screenWidth / 2 for centered ones.
            for (; i < visibleItems; ++i) {
                if (menuType == 3) {
                    itemX[i] = 0;
                } else {
                    itemX[i] = (short) (screenWidth / 2);
                }
                if ((textAlign & Graphics.LEFT) != 0) {
                    itemTargetX[i] = (short) (-(2 * j));
                } else {
                    itemTargetX[i] = (short) (-j);
                }
            }
            animPhase = 1;
        }
    }

    /**
     * @param keys Bit-field of pressed keys.
     * @return True to consume keys.
     */
    public boolean handleKeys(long keys) {
        // Panel keys are routed first, then soft keys, then menu keys; the result reports whether
        // the press was used, and panel routing alone never sets it.
        boolean keyProcessed = false;
        if (visible) {
            routeKeys(keys, true);
        }
        if (hasCommands()) {
            // Key bit 0x8000 fires the left label, 0x4000 the right one, and 0x100000 or 0x20 also
            // fire the right one.
            if ((keys & 0x8000L) != 0) {
                handleCommand(softKeyLabels[0]);
                keyProcessed = true;
            } else if ((keys & 0x4000L) != 0) {
                handleCommand(softKeyLabels[1]);
                keyProcessed = true;
            } else if ((keys & 0x100000L) != 0 ||
                    (keys & 0x20L) != 0) {
                handleCommand(softKeyLabels[1]);
                keyProcessed = true;
            }
        }
        // Menu keys work in phases 0 and 2, so a press can move focus while rows are still sliding
        // in.
        if (animating) {
            int count = 0;
            // Ignore keys while the items slide out
            if (animPhase != 1) {
                keyProcessed = true;
                // Move between items
                if ((keys & 0x40000L) != 0 ||
                        (keys & 4L) != 0) {
                    // Moves focus up with wraparound, skipping rows with negative codes; count
                    // ends the loop after itemCount tries, so a list with no selectable row still
                    // stops.
                    do {
                        if (--focusItem < 0) {
                            focusItem = itemCount - 1;
                        }
                        ++count;
                    } while (itemCodes[focusItem] < 0 &&
                            count < itemCount);
                    // Keeps focus inside the drawn window, making it the last visible row when it
                    // lies past the slots. itemSlots 14 and focus 15 give firstItem (15 + 1) - 14
                    // = 2.
                    if (focusItem < firstItem) {
                        firstItem = focusItem;
                    } else if (focusItem >= itemSlots) {
                        firstItem = (focusItem + 1) - itemSlots;
                    }
                } else if ((keys & 0x80000L) != 0 ||
                        (keys & 0x100L) != 0) {
                    // Moves focus down with wraparound to 0, skipping rows with negative codes in
                    // the same way.
                    do {
                        if (++focusItem >= itemCount) {
                            focusItem = 0;
                        }
                        ++count;
                    } while (itemCodes[focusItem] < 0 &&
                            count < itemCount);
                    if (focusItem >= itemSlots) {
                        firstItem = (focusItem + 1) - itemSlots;
                    } else if (focusItem < firstItem) {
                        firstItem = focusItem;
                    }
                } else {
                    // Select keys, or the right soft key in mode 9, act on the focused row.
                    if ((keys & 0x100000L) != 0 ||
                            (keys & 0x20L) != 0 ||
                            (softKeyMode == 9 &&
                            ((keys & 0x4000L) != 0))) {
                        activateItem(focusItem);
                    }
                }
            }
            // Consume soft keys as well
            if (!keyProcessed) {
                // While the menu is up the soft key bits count as used, even during slide-out.
                if ((keys & 0x4000L) != 0 ||
                        (keys & 0x8000L) != 0) {
                    keyProcessed = true;
                }
            }
        }
        return keyProcessed;
    }

    /**
     * @param keys Bit-field of pressed keys.
     */
    public void releaseKeys(long keys) {
        // Releases matter only to a shown panel, where they end a held scroll.
        if (visible) {
            routeKeys(keys, false);
        }
    }

    /**
     * pressed true starts scrolling; false only clears the key-held bit.
     */
    private void routeKeys(long keys, boolean pressed) {
        // Wait until opened / closed
        if ((flags & 0x180) != 0)
            return;
        if (pressed) {
            // Scroll up / down through content
            if ((flags & 6) == 0) {
                // A new scroll starts only when none is running, with bits 2 and 4 both clear.
                if ((keys & 0x80000L) != 0 ||
                        (keys & 0x100L) != 0) {
                    // Down is refused once the page reaches the last line: totalLines 11 (10
                    // lines) and linesPerPage 6 with topLine 4 give 10 >= 10.
                    if (topLine + linesPerPage >= totalLines - 1)
                        return;
                    // 0x44 marks scrolling down with the key held; the press makes an immediate
                    // two-pixel step and animatePanel continues after 50 ms.
                    scrollTimer = 50;
                    flags |= 0x44;
                    scrollLines(false, 1);
                } else if ((keys & 0x40000L) != 0 ||
                        (keys & 4L) != 0) {
                    if (topLine < 0)
                        return;
                    scrollTimer = 50;
                    // 0x42 marks scrolling up with the key held; scrollLines stops it at the top.
                    flags |= 0x42;
                    scrollLines(true, 1);
                } else if ((keys & 0x4000L) != 0) {
                    // The right soft key leaves for the main menu only when no soft keys are
                    // shown, no menu is animating and gameMode is not 3.
                    if (!hasCommands() && !animating && GameScreen.gameMode
                            != 3) {
                        backToMainMenu();
                    }
                }
            }
        } else if ((flags & 6) != 0) {
            // On release only the held bit 0x40 clears; scrollLines keeps moving until the next
            // whole line, then clears the direction bit.
            if ((keys & 0xc0000L) != 0 ||
                    (keys & 0x104L) != 0) {
                flags &= ~0x40;
            }
        }
    }

    /**
     * @see ScreenLayer#showPanel(int,int,int,int,String,int,int,int,int)
     */
    public void showPanel(int x, int y, int w, int h, String s, int panelTextColor, int fillColor, int panelFlags) {
        // Same panel with selection -1.
        showPanel(x, y, w, h, s, panelTextColor, fillColor, panelFlags, -1);
    }

    /**
     * Opens a panel without icon.
     */
    public void showPanel(int x, int y, int w, int h, String s, int panelTextColor, int fillColor, int panelFlags, int selection) {
        // Passes no icon to openPanel.
        openPanel(x, y, w, h, s, panelTextColor, fillColor, panelFlags, null, selection);
    }

    /**
     * @see ScreenLayer#showHintPanel(int,int,int,int,String,int,int,int,int)
     */
    public void showHintPanel(int x, int y, int w, int h, String s, int panelTextColor, int panelFlags, int hintAlign) {
        showHintPanel(x, y, w, h, s, panelTextColor, panelFlags, hintAlign, -1);
    }

    /**
     * Opens a framed panel whose hint marker sits at <code>hintAlign</code>
     * percent of its width.
     */
    public void showHintPanel(int x, int y, int w, int h, String s, int panelTextColor, int panelFlags, int hintAlign, int selection) {
        // The marker position in percent is kept for paintPanel.
        this.hintAlign = hintAlign;
        // Pick a random slide direction
        if ((panelFlags & 0x4000) != 0) {
            // nextRandom(3) result 2 picks slide bit 0x1000, 1 picks 0x2000, anything else 0x800.
            int f = TrialMidlet.nextRandom(3);
            if (f == 2) {
                panelFlags |= 0x1000;
            } else if (f == 1) {
                panelFlags |= 0x2000;
            } else {
                panelFlags |= 0x800;
            }
        }
        // Framed panels get fill 0 and the frame bit 0x400.
        openPanel(x, y, w, h, s, panelTextColor, 0x0,
                panelFlags | 0x400,
                null, selection);
    }
    /**
     * Arguments of a deferred openPanel, replayed by update once the menu has stopped.
     */
    private int pendingLeft, pendingTop, pendingWidth, pendingHeight, pendingTextColor,
            pendingFillColor, pendingFlags, pendingIndex;
    private String pendingText;
    private Image pendingIcon;
    /**
     * True while a panel request waits in the pending fields.
     */
    public boolean deferred;
    /**
     * Opens a new panel. A panel presents a list of text lines and can scroll through them.
     * @param x Leftmost point of panel.
     * @param y Topmost point of panel.
     * @param w Width of panel.
     * @param h Height of panel.
     * @param s Panel content.
     * @param panelTextColor Panel text color.
     * @param fillColor Panel fill color (-1 for none).
     * @param panelFlags Panel configuration flags.
     * @param icon Icon kept while the panel is deferred.
     * @param selection Selection index kept with the panel.
     */
    private void openPanel(int x, int y, int w, int h, String s, int panelTextColor, int fillColor, int panelFlags, Image icon, int selection) {
        // The panel rectangle restarts from zero, even when the request is deferred.
        panelWidth = panelHeight = 0;
        panelX = panelY = 0;
        // Defer while another panel or the menu is showing
        if ((panelFlags & 0x10000) == 0 && (visible || animating)) {
            // Bit 0x10000 in the request skips deferral; without it a panel arriving while a panel
            // is visible or the menu animates is stored and nothing else changes.
            deferred = true;
            pendingLeft = x;
            pendingTop = y;
            pendingWidth = w;
            pendingHeight = h;
            pendingText = s;
            pendingTextColor = panelTextColor;
            pendingFillColor = fillColor;
            pendingFlags = panelFlags;
            pendingIcon = icon;
            pendingIndex = selection;
            return;
        }

        deferred = false;
        // Kept only when the panel opens now.
        pendingSelection = selection;

        // Framed panel layout, in 16 pixel tiles
        if ((panelFlags & 0x400) != 0) {
            // The original bottom edge is kept so a shrunken panel stays anchored there.
            int bottom = y + h;
            // Width rounds down to whole 16-pixel tiles and height becomes the tile rows plus one
            // more row, so h 175 gives 10 rows and a height of 176; textWidth is the tiled width
            // minus padding on both sides.
            columnCount = w >> 4;
            rowCount = h >> 4;
            w = (columnCount << 4);
            h = ((rowCount + 1) << 4);
            textWidth = w - TEXT_PADDING - TEXT_PADDING;
            // The tile rows lose a top and a bottom margin, each the larger of the padding and the
            // arrow height plus one; 10 rows and a 7-pixel arrow give 160 - 8 - 8 = 144.
            listHeight = (rowCount << 4) -
                    Math.max(TEXT_PADDING, downArrow.getHeight() + 1) -
                    Math.max(TEXT_PADDING, downArrow.getHeight() + 1);
            // wrapText reads the framed bit of this panel's flags, which layoutPanel sets later
            flags = panelFlags;
            // Wrapping now yields visibleLines for the shrink test below.
            wrapText(s);
            // Shrink the panel to its text, keeping its bottom edge
            if ((visibleLines + 2) * (itemHeight + 1) < h) {
                // The panel shrinks to its lines plus two rows of leading when that is smaller:
                // three lines at font 12 give 5 * 13 = 65 < 176, so h is 65, rowCount 4, and y
                // moves up from the kept bottom but not above 0.
                h = (visibleLines + 2) * (itemHeight + 1);
                rowCount = (h >> 4);
                y = Math.max(0, bottom - h);
            }
        }

        // Layout comes before the open request so setPanelState sees this panel's flags.
        layoutPanel(x, y, w, h, panelTextColor, fillColor, panelFlags);
        setPanelState(true);
        updatePanelState();
        // Unframed panels wrap after layoutPanel has set textWidth and listHeight.
        if ((panelFlags & 0x400) == 0) {
            wrapText(s);
        }
    }

    public void setGraphics(Graphics g) {
        graphics = g;
    }
    /**
     * Static and shared; while set, paintPanel only fills the panel rectangle and animatePanel
     * skips its work.
     */
    private static boolean layoutBusy = false;
    /**
     * Set by each state request and by every opening or closing step, cleared at the start of an
     * animatePanel pass.
     */
    public boolean dirty;

    /**
     * Sets parameters for panel drawing routines.
     *
     * @param x Leftmost point of panel.
     * @param y Topmost point of panel.
     * @param w Width of panel.
     * @param h Height of panel.
     * @param panelTextColor Panel text color.
     * @param fillColor Panel fill color (-1 for none).
     * @param panelFlags Panel configuration flags.
     */
    private void layoutPanel(int x, int y, int w, int h, int panelTextColor, int fillColor, int panelFlags) {
        layoutBusy = true;
        // Framed panels turn tile counts into last-tile indexes; unframed ones use the full width
        // and take an arrow row plus one pixel off top and bottom.
        if ((panelFlags & 0x400) != 0) {
            --columnCount;
            --rowCount;
        } else {
            textWidth = w;
            listHeight = h - (downArrow.getHeight() + 1) -
                    (upArrow.getHeight() + 1);
        }
        // Center panel
        if ((panelFlags & 0x20) != 0) {
            // Bit 0x20 centers the panel and ignores x and y.
            drawX = (screenWidth - w) >> 1;
            drawY = (screenHeight - h) >> 1;
        } else {
            drawX = x;
            drawY = y;
        }
        textMargin = TEXT_PADDING;
        // The first text row sits below the larger of the arrow height plus one and the padding.
        titleMarginY = Math.max(downArrow.getHeight() + 1, TEXT_PADDING);
        topLineOffset = drawY + titleMarginY;
        // Configure panel's interface
        this.panelTextColor = panelTextColor;
        this.fillColor = fillColor;
        // All flag bits are replaced, transition bits included, so the open request that follows
        // starts from a clean state.
        flags = panelFlags;
        drawWidth = w;
        drawHeight = h;
        layoutBusy = false;
    }
    /**
     * Millisecond countdown shared by scrolling, in 50 ms steps, and by opening and closing, in 10
     * ms units.
     */
    private int scrollTimer;

    public void showConfirm(int code, int dialogCode, boolean confirmLeft) {
        // Scene 22 is applied through the owner before the box appears.
        owner.applyScene(22, false);
        // A framed box from x 5, 175 pixels tall, whose bottom sits at the screen height less the
        // title image height with its top no higher than 0; bit 0x4000 picks a random slide side
        // and the marker sits at 30 percent.
        showHintPanel(5,
                Math.max(0, (screenHeight - GameScreen.titleImage.getHeight()) - 175),
                screenWidth - 5, 175,
                textOf(dialogCode), 0,
                0x4000, 30);
        // confirmLeft puts text 53 on the left key; the confirm modes act on label 53 wherever it
        // sits.
        if (confirmLeft) {
            // soft false hides the keys until animatePanel finishes opening the box.
            setCommands(code, textOf(53), textOf(54), -1, false);
        } else {
            setCommands(code, textOf(54), textOf(53), -1, false);
        }
        // When openPanel did not defer, the opening bit is already set, so setPanelState only
        // marks dirty and updatePanelState restarts openStep at 0.
        setPanelState(true);
        updatePanelState();
    }
    /**
     * Start index of each wrapped line plus one final end index, so line n spans entries n and n +
     * 1.
     */
    Vector lineOffsets = new Vector();
    private String[] softKeyLabels = new String[2];
    private int softKeyHeight;
    private int softKeyMode;
    private int softKeyColor;

    /**
     * Adds each character's width; a line ends on a newline, on reaching maxWidth, or at the last
     * character. Overflow breaks after the last space, slash or hyphen, or at the current
     * character when none was seen. Empty text gives offsets {0} and 0 lines. With 6-pixel
     * characters and width 40, "ab cd efgh" overflows at 'e' (42), breaks after the space at index
     * 5, and ends with offsets 0, 6, 10 and a result of 2.
     */
    public int wrapLines(String s, int maxWidth, Vector lineOffsets) {
        boolean spaceWrap = false,
                isLastLine = false;
        int numlines = 0, start = 0, lastSpace = -1, lineWidth = 0,
                i = 0,
                letter;
        // The caller's vector is refilled from scratch.
        lineOffsets.removeAllElements();
        // Each character is measured alone, so kerning between characters is not counted.
        for (; i < s.length(); i++) {
            // Add letter width
            lineWidth += owner.measureText(s.charAt(i) + "");
            // Set no-wrapping on last line (will continue til end of text)
            if (i == s.length() - 1) {
                // The last character always closes a line, so trailing text is never lost.
                isLastLine = true;
            }
            // Hard break on newline
            letter = s.charAt(i);
            // A newline forces a break whatever the width.
            spaceWrap = (letter == '\n');
            if (lineWidth < maxWidth && !isLastLine && !spaceWrap) {
                // Space, slash and hyphen are break points; a space right after one is absorbed so
                // the next line does not begin with it.
                if (s.charAt(i) == ' ' ||
                        s.charAt(i) == '/' || s.charAt(i) == '-' || spaceWrap) {
                    if (i < s.length() - 1 && s.charAt(i + 1) == ' ') {
                        ++i;
                    }
                    lastSpace = i;
                }
            } else {
                // A following space is taken into the finished line instead of starting the next.
                if (i < s.length() - 1 && s.charAt(i + 1) == ' ') {
                    i++;
                }
                // Records where the finished line starts and counts it.
                lineOffsets.addElement(new Integer(start));
                ++numlines;
                lineWidth = 0;
                if (spaceWrap) {
                    start = i + 1;
                } else {
                    // After the last line no new start is needed.
                    if (!isLastLine) {
                        // No break point since the line began: the line is cut at this character,
                        // copied with a "# " prefix into lastLine, and the next line starts after
                        // it.
                        if (start > lastSpace) {
                            lastLine = "# " + s.substring(start, i);
                            start = i + 1;
                        } else {
                            // i is rewound so the loop resumes at the character after the break
                            // point and remeasures from there.
                            start = lastSpace + 1;
                            i = start - 1;
                        }
                    }
                }
            }
        }

        // The end index closes the last line.
        lineOffsets.addElement(new Integer(i));
        return numlines;
    }

    /**
     * Splits panel's text into lines, using the full text width
     * for framed panels and a padded width otherwise.
     *
     * @param text Text to wrap.
     */
    private void wrapText(String text) {
        layoutBusy = true;
        // 144 pixels at font 12 give 144 / 13 = 11 rows per page.
        linesPerPage = listHeight / (itemHeight + 1);
        scrollOffset = 0;
        topLine = 0;
        // Framed panels already took the padding out of textWidth; unframed ones remove it here.
        if ((flags & 0x400) > 0) {
            // +1 makes totalLines - 1 the wrapped line count, which is also the index of the last
            // entry of lineOffsets.
            totalLines = wrapLines(
                    text,
                    textWidth,
                    lineOffsets) + 1;
        } else {
            totalLines = wrapLines(
                    text,
                    textWidth - TEXT_PADDING - TEXT_PADDING,
                    lineOffsets) + 1;
        }
        visibleLines = Math.min(totalLines - 1, linesPerPage + 2);
        // Bit 8 marks text longer than one page.
        if (totalLines - 1 > linesPerPage) {
            flags |= 8;
        } else {
            flags &= ~8;
        }
        // Newlines become spaces in the drawn copy; the length is kept, so the offsets still
        // match.
        scrollText = text.replace('\n', ' ');
        layoutBusy = false;
    }
    final static int TEXT_PADDING = 5;

    /**
     * Starts opening or closing the panel unless a
     * transition is already running.
     *
     * @param open Whether the panel needs to be open (true) or not (false).
     */
    private void setPanelState(boolean open) {
        // Marks an open (0x80) or close (0x100) plus the pending bit 0x8000; updatePanelState must
        // follow to apply it, and animatePanel waits while 0x8000 stays set.
        dirty = true;
        // Already transition
        if ((flags & 0x180) != 0) {
            return;
        }
        if (open) {
            flags |= 0x80;
        } else {
            // With random direction on, a close picks one new slide bit and clears the other two.
            if ((flags & 0x4000) != 0) {
                int f = TrialMidlet.nextRandom(3);
                if (f == 2) {
                    flags |= 0x1000;
                    flags &= ~0x2000;
                    flags &= ~0x800;
                } else if (f == 1) {
                    flags |= 0x2000;
                    flags &= ~0x1000;
                    flags &= ~0x800;
                } else {
                    flags |= 0x800;
                    flags &= ~0x1000;
                    flags &= ~0x2000;
                }
            } else {
                // Otherwise a close only drops the key-held bit.
                flags &= ~0x40;
            }
            flags |= 0x100;
        }
        flags |= 0x8000;
    }

    private void updatePanelState() {
        // Panel has just been opened, reset "open" percentage
        if ((flags & 0x80) != 0) {
            // Opening starts at 0 percent, marks transitioning so paintPanel draws, shows the
            // panel unless deferred, and starts from a centered box of at least one pixel.
            openStep = 0;
            transitioning = true;
            scrollTimer = 50;
            if (!deferred)
                visible = true;
            panelWidth = Math.max((openStep * screenWidth) / 100, 1);
            panelHeight = Math.max((openStep * screenHeight) / 100, 1);
            panelX = (screenWidth - panelWidth) >> 1;
            panelY = (screenHeight - panelHeight) >> 1;
        } // Otherwise the panel is fully open
        else {
            // Any state other than opening, such as a fresh close, starts from 100 percent so the
            // close counts down.
            openStep = 100;
            scrollTimer = 50;
        }

        // The request is applied, so animatePanel may run again.
        flags &= ~0x8000;
    }
    /**
     * Static copy of the panel text with newlines turned into spaces; paintPanel cuts lines from
     * it.
     */
    private static String scrollText;
    /**
     * Static; set on the first open and cleared when a close finishes, and paintPanel draws
     * nothing while it is false.
     */
    private static boolean transitioning = false;

    /**
     * Scrolls lines up or down depending on parameter.
     *
     * @param upwards Scroll direction.
     * @param mult Text scroll speed.
     */
    private final void scrollLines(boolean upwards, int mult) {
        // Moving up, the first step drops topLine by one and puts the offset a full row up, and
        // later steps slide it back toward 0. At font 12 and mult 1: 0 becomes 2, so it resets to
        // -13 and topLine 3 becomes 2; then -11, -9 and so on.
        if (upwards) {
            scrollOffset += 1 + mult;
            if (scrollOffset >= 0) {
                scrollOffset = -(itemHeight + 1);
                --topLine;

                // Stop once the key is released or the top is passed
                if ((flags & 0x40) == 0 ||
                        topLine < 0) {
                    if (topLine < 0) {
                        topLine = 0;
                        scrollOffset = 0;
                    }
                    flags &= ~2;
                }
                visibleLines = Math.min(linesPerPage + 2,
                        totalLines - (topLine + 1));
            }
        } else {
            // Moving down, the offset falls by 1 + mult until a full row of itemHeight + 1, then
            // resets to 0 and topLine advances.
            scrollOffset -= 1 + mult;
            if (scrollOffset <= -(itemHeight + 1)) {
                scrollOffset = 0;

                ++topLine;
                visibleLines = Math.min(linesPerPage + 2,
                        totalLines - (topLine + 1));
                // Stops when the key is up or the last page is reached.
                if ((flags & 0x40) == 0 ||
                        (topLine + linesPerPage) >= (totalLines - 1)) {
                    flags &= ~4;
                }
            }
        }
    }
    /**
     * Selection from the last panel opened without deferral.
     */
    private int pendingSelection = -1;

    /**
     * Paints panel's content depending on panel's style.
     */
    private void paintPanel() {
        // Nothing is drawn until a panel has begun opening.
        if (!transitioning)
            return;
        // During layout only the rectangle is filled.
        if (layoutBusy) {
            graphics.setColor(fillColor);
            graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
            return;
        }

        // && binds tighter than ||, so this is true while an open is running with no pending
        // change, or while a close is running. sliding is true when a slide direction is set.
        boolean inTransition = ((flags & 0x8000) == 0 &&
                (flags & 0x80) != 0 ||
                (flags & 0x100) != 0);
        boolean sliding = (flags & 0x800) != 0 ||
                (flags & 0x1000) != 0 ||
                (flags & 0x2000) != 0;
        // Settled and not sliding: the panel rectangle covers the whole screen.
        if (!inTransition && !sliding) {
            panelWidth = screenWidth;
            panelHeight = screenHeight;
            panelX = 0;
            panelY = 0;
        } else {
            // Center panel
            panelWidth = Math.max((openStep * screenWidth) / 100, 1);
            // Otherwise the rectangle scales with openStep around the screen center.
            panelHeight = Math.max((openStep * screenHeight) / 100, 1);
            panelX = (screenWidth - panelWidth) >> 1;
            panelY = (screenHeight - panelHeight) >> 1;
        }

        // Determine clipping region
        int clipX, clipY, clipWidth, clipHeight;
        // Unframed panels grow from their center while opening or closing without a slide.
        if (inTransition && !sliding) {
            // Scaling panel
            clipWidth = Math.max((openStep * drawWidth) / 100, 1);
            clipHeight = Math.max((openStep * drawHeight) / 100, 1);
            // Centred in the panel: drawX 10, drawWidth 100 and clipWidth 50 give
            // 10 + ((100 - 50) >> 1) = 35.
            clipX = drawX + ((drawWidth - clipWidth) >> 1);
            clipY = drawY + ((drawHeight - clipHeight) >> 1);
        } else {
            // Full-size panel
            clipX = drawX;
            clipY = drawY;
            clipWidth = drawWidth;
            clipHeight = drawHeight;
        }

        // Framed panels ignore the scaling clip and slide in; the 16-pixel tile grid uses frames 0
        // to 2 for the top row, 3 to 5 for middle rows, and 6 to 8 for the bottom row, each split
        // into left, inner and right tiles.
        if ((flags & 0x400) != 0) {
            // Sliding position of the frame
            int px, py;
            // Bit 0x800 drops from above: py goes from -drawHeight to drawY. drawY 20, drawHeight
            // 100 and openStep 50 give -100 + 60 = -40.
            if ((flags & 0x800) != 0) {
                px = drawX;
                py = -drawHeight + (openStep * (drawY + drawHeight)) / 100;
            } else if ((flags & 0x1000) != 0) {
                px = -drawWidth + (openStep * (drawX + drawWidth)) / 100;
                py = drawY;
            } else if ((flags & 0x2000) != 0) {
                // Bit 0x2000 starts at x drawWidth and moves to drawX as openStep reaches 100.
                px = drawWidth + (openStep * (drawX - drawWidth)) / 100;
                py = drawY;
            } else {
                px = drawX;
                py = drawY;
            }

            // The text area follows the sliding frame and is listHeight tall.
            clipX = px;
            clipY = py;
            clipWidth = drawWidth;
            clipHeight = listHeight;
            // Tiles need the full-screen clip because they may lie outside the text area.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Top bar
            frameSprite.setSequenceFrame(0);
            frameSprite.paintAt(graphics, px, py);
            // Top row
            frameSprite.setSequenceFrame(1);
            for (int i = 1; i < columnCount; ++i) {
                frameSprite.paintAt(graphics, px + (i << 4), py);
            }
            frameSprite.setSequenceFrame(2);
            frameSprite.paintAt(graphics, px + (columnCount << 4), py);

            for (int i = 1; i < rowCount; ++i) {
                frameSprite.setSequenceFrame(3);
                frameSprite.paintAt(graphics, px, py + (i << 4));
                frameSprite.setSequenceFrame(4);
                for (int l = 1; l < columnCount; ++l) {
                    frameSprite.paintAt(graphics, px + (l << 4), py + (i << 4));
                }
                frameSprite.setSequenceFrame(5);
                frameSprite.paintAt(graphics, px + (columnCount << 4), py + (i << 4));
            }

            frameSprite.setSequenceFrame(6);
            frameSprite.paintAt(graphics, px, py + (rowCount << 4));
            frameSprite.setSequenceFrame(7);
            for (int i = 1; i < columnCount; ++i) {
                frameSprite.paintAt(graphics, px + (i << 4), py + (rowCount << 4));
            }
            frameSprite.setSequenceFrame(8);
            frameSprite.paintAt(graphics, px + (columnCount << 4), py + (rowCount << 4));

            // Hint marker below the frame
            int cx =
                    -8 + drawWidth * hintAlign / 100;
            // The marker sits at hintAlign percent of the width less 8 pixels; drawWidth 160 and
            // 30 percent give 40. Below 33 uses frame 9, above 66 frame 11, otherwise frame 10.
            if (hintAlign > 66) {
                frameSprite.setSequenceFrame(11);
            } else if (hintAlign < 33) {
                frameSprite.setSequenceFrame(9);
            } else {
                frameSprite.setSequenceFrame(10);
            }
            // + binds tighter than <<, so the marker is drawn one pixel above the row below the
            // last tile.
            frameSprite.paintAt(graphics, px + cx, py + (rowCount + 1 << 4) - 1);
        } else {
            // Unframed panels clip to the scaled or full area and fill it unless fillColor is -1.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Draw panel background
            if (fillColor != -1) {
                graphics.setColor(fillColor);
                graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
            }
        }
        // Text starts one padding below the top of the area.
        clipY += TEXT_PADDING;

        // Leave room for the soft keys if the panel reaches them
        boolean commands = hasCommands() && topLineOffset + listHeight >
                (screenHeight - (itemHeight + 1));

        // When soft keys overlap the text area, one row is kept free for them.
        if (commands) {
            linesPerPage = (listHeight - (itemHeight + 1)) / (itemHeight + 1);
        } else {
            linesPerPage = listHeight / (itemHeight + 1);
        }
        // Arrows are drawn only when no transition runs and any slide has finished.
        if (!inTransition && (!sliding || openStep == 100)) {
            // Draw arrows, if any
            if (topLine > 0 ||
                    scrollOffset != 0) {
                // An up arrow shows whenever the view is off the first line or mid-scroll.
                upArrowX = clipX + (textWidth >> 1);
                upArrowY = topLineOffset - upArrow.getHeight();
                graphics.drawImage(upArrow, upArrowX, upArrowY,
                        Graphics.HCENTER | Graphics.TOP);
            }

            // A down arrow shows while lines remain below the page.
            if (topLine + linesPerPage < totalLines - 1) {
                // Paint down arrow
                downArrowX = clipX + (textWidth >> 1);
                downArrowY = topLineOffset + listHeight + 1;
                graphics.drawImage(downArrow, downArrowX,
                        downArrowY,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }

        graphics.setColor(panelTextColor);
        int fullHeight;
        // The text clip is cut to whole rows of itemHeight + 1 so no partial row shows at the
        // bottom, losing one font height more with soft keys; listHeight 144 at font 12 gives 144
        // - 144 % 13 = 143.
        if (commands) {
            fullHeight = Math.min(clipHeight, listHeight - itemHeight);
            clipHeight = fullHeight -
                    (fullHeight % (itemHeight + 1));
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            fullHeight = Math.min(clipHeight, listHeight);
            clipHeight = fullHeight -
                    (fullHeight % (itemHeight + 1));
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        int l = 0;
        int textX = clipX + textMargin;
        // scrollOffset shifts every row up while a smooth scroll is between lines.
        int textY = clipY + scrollOffset;
        // Paint lines of text going down screen until margin is reached
        for (int i = topLine; i < topLine + visibleLines; ++i) {
            // Paint each line, depending on next text line offset
            String line = scrollText.substring(((Integer) lineOffsets.elementAt(i)).intValue(),
                    ((Integer) lineOffsets.elementAt(i + 1)).intValue());
            // Each line is the text between two neighbouring offsets; bit 0x200 centers it.
            if ((flags & 0x200) != 0) {
                // - binds tighter than >>, so l = (textWidth - 5 - width) / 2; textWidth 150 and a
                // 90-pixel line give 27.
                l = textWidth - TEXT_PADDING - owner.measureText(line) >> 1;
            }
            owner.drawText(graphics, line,
                    textX + l,
                    textY,
                    Graphics.LEFT | Graphics.TOP);
            // Rows are one pixel farther apart than the font height.
            textY += itemHeight + 1;
        }

    }

    /**
     * Displays information panel.
     */
    public void showAbout() {
        StringBuffer buf;
        int k;
        // Two texts are joined before the symbol replacement.
        buf = new StringBuffer(
                textOf(201) +
                textOf(42));
        // Replace the first "(c)" with '<'
        k = buf.toString().indexOf("(c)");
        if (k >= 0) {
            buf.delete(k, k + 3);
            buf.insert(k, '<');
        }

        // Adds the application's MIDlet-Version property and a fixed stamp line.
        String text = buf + owner.resources.getAppProperty("MIDlet-Version") +
                "\n(2005/07/01 11:09h)";
        // Bit 0x20 centers the full-screen panel on a dark fill.
        showPanel(0, 0, screenWidth, screenHeight, text,
                -1, 0x404040, 0x20);
        // Mode 0 closes the panel and returns to the main menu; soft false hides the key until the
        // panel has opened.
        setCommands(0, null, textOf(12), textColor, false);
        // Repeats the open request, which restarts openStep at 0.
        setPanelState(true);
        updatePanelState();
        // Called from the menu, animating is set, so openPanel deferred the panel; the menu now
        // slides out and update replays the panel when the slide ends.
        startSlide(false);
    }
    /**
     * Percent of the framed panel width where the marker sits.
     */
    private int hintAlign;

    // Help pages
    public void showHelp() {
        // Four help texts joined into one scrolling page.
        String text = textOf(206) +
                textOf(207) +
                textOf(208) +
                textOf(205);
        // Flags 0: unframed, not centered, placed at 0, 0 over the whole screen.
        showPanel(0, 0, screenWidth, screenHeight, text,
                -1, 0x404040, 0);
        // Same soft key and open sequence as showAbout, with the menu sliding out under a deferred
        // panel.
        setCommands(0, null, textOf(12), textColor, false);
        setPanelState(true);
        updatePanelState();
        startSlide(false);
    }

    /**
     * Advances the panel's scrolling and its opening or closing.
     * This function is called just before <code>paintPanel</code>.
     *
     * @param elapsedMillis Milliseconds since last update
     * (ignored if 1500 or more).
     */
    private void animatePanel(long elapsedMillis) {
        // Nothing advances while layout runs or a panel waits to be replayed.
        if (layoutBusy || deferred) {
            return;
        }

        // Gaps of 1.5 seconds or more count as no time at all.
        if (elapsedMillis >= 1500) {
            elapsedMillis = 0;
        }

        // Wait until the pending state change has been applied
        if ((flags & 0x8000) != 0) {
            return;
        }

        // Set again below only while opening or closing.
        dirty = false;
        // Scroll text while a scroll key is held
        if ((flags & 6) != 0) {
            // Scrolling: each whole 50 ms overdue raises mult. Timer 50 and 130 ms elapsed give
            // -80, mult 1, timer -30, a two-pixel step; 60 ms gives -10, mult 0, a one-pixel step
            // with the timer left at -10.
            scrollTimer -= elapsedMillis;
            if (scrollTimer <= 0) {
                int mult = (-scrollTimer) / 50;
                scrollTimer += (mult * 50);
                scrollLines((flags & 2) != 0, mult);
            }
        } else if ((flags & 0x80) != 0) {
            dirty = true;
            scrollTimer -= elapsedMillis;
            // Open panel
            if (scrollTimer <= 0) {
                // Opening: mult counts whole 10 ms units overdue and openStep grows by 5 + 2 *
                // mult; timer 50 and 100 ms elapsed give -50, mult 5, timer 0, and 15 percent
                // more.
                int mult = (-scrollTimer) / 10;
                scrollTimer += (mult * 10);
                openStep += (5 + (mult << 1));
                // At 100 percent the opening bit clears, soft keys become active and the owner
                // applies any pending scene.
                if (openStep >= 100) {
                    openStep = 100;
                    flags &= ~0x80;

                    // Enable soft keys
                    opened = true;
                    if (owner != null) {
                        owner.applyPendingScene();
                    }
                }
            }
        } else if ((flags & 0x100) != 0) {
            // Close panel
            dirty = true;
            scrollTimer -= elapsedMillis;
            if (scrollTimer <= 0) {
                int mult = (-scrollTimer) / 10;
                scrollTimer += (mult * 10);
                // Closing shrinks by 5 + 4 * mult, faster than opening grows.
                openStep -= (5 + (mult << 2));
                if (openStep <= 0) {
                    openStep = 0;
                    flags &= ~0x100;

                    // At 0 percent the panel is hidden and transitioning cleared, so paintPanel
                    // stops drawing until the next open.
                    transitioning = false;
                    visible = false;
                    if (owner != null) {
                        owner.applyPendingScene();
                    }
                }
            }
        }
    }
}
