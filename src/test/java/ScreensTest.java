/*
 * Drives the MIDlet's screens outside a round through the Phone harness, with key presses and
 * commands, then reads screen and layer state by reflection to check menus, panels and kept
 * settings. The open helper starts the MIDlet on its first call and restarts it after that, so
 * options saved on exit and records written with Phone.writeRecord are read back at the next
 * start. Every path confirms the settings list first and then waits for menu 0; the After method
 * quits whichever phone was started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** The screens outside a round: start, main menu, options, help, about, high scores, exit. */
public class ScreensTest {
    /**
     * Set by open or directly by a test, and reused by later open calls through restart.
     */
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    // Starts the MIDlet and confirms the settings list, with its first item checked or not
    private void open(boolean sound) throws Exception {
        // Restarting instead of starting again keeps the same phone, so records written in between
        // are read at startup.
        if (phone == null) {
            phone = Phone.start();
        } else {
            phone.restart();
        }
        assertEquals(phone.text(45), phone.current().getTitle());
        if (sound) {
            // FIRE checks the first item, which is left unchecked otherwise.
            phone.key(Phone.FIRE);
        }
        phone.command(phone.text(21));
        phone.waitMenu(0);
    }

    private boolean option(int i) throws Exception {
        return (Boolean) Phone.call(phone.screen(), "isOptionOn", i);
    }

    @Test
    public void startAppliesTheSettingsAndOpensTheTitle() throws Exception {
        open(true);
        assertTrue(option(0));
        assertFalse(option(1));
        // After the settings, the screen is in mode 0 and the canvas is the current display.
        assertEquals(0, phone.mode());
        assertEquals(phone.screen(), phone.current());
        // Unchecking the first item turns both options off
        open(false);
        assertFalse(option(0));
        assertFalse(option(1));
    }

    @Test
    public void aTrialRecordPastTheTrialOrFromTheFutureShowsTheNoticeAndExitQuits() throws Exception {
        long day = 86400000L, now = System.currentTimeMillis();
        // One record 31 days old and one a day ahead; each on its own must bring up the notice.
        long[][] records = {{now - 31 * day, 0}, {now + day, 0}};
        phone = Phone.start();
        for (int i = 0; i < records.length; i++) {
            Phone.writeRecord("TS", records[i][0], records[i][1]);
            phone.restart();
            Form notice = (Form) phone.current();
            assertEquals(phone.text(14), notice.getTitle());
            assertEquals(phone.text(99), ((StringItem) notice.get(0)).getText());
            // Command text 9 on the notice ends the MIDlet, which the wait then confirms.
            phone.command(phone.text(9));
            phone.waitFor("the MIDlet to quit", () -> !phone.running());
        }
    }

    @Test
    public void theMainMenuSlidesInAndTheMarkerMovesAndSelects() throws Exception {
        phone = Phone.start();
        phone.command(phone.text(21));
        // The items start off screen and slide to the centre
        assertTrue(((short[]) phone.get("ScreenLayer", "itemX"))[0] < 88);
        phone.waitMenu(0);
        assertEquals(88, ((short[]) phone.get("ScreenLayer", "itemX"))[0]);
        phone.key(Phone.DOWN);
        assertEquals(1, phone.layerInt("focusItem"));
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        // Two UPs from item 1 pass item 0 and wrap round to item 6.
        assertEquals(6, phone.layerInt("focusItem"));
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        // Three more UPs go from 6 down to item 3, and FIRE on it opens menu 1.
        phone.key(Phone.FIRE);
        phone.waitMenu(1);
    }

    @Test
    public void optionsToggleAndAreKeptAcrossARestart() throws Exception {
        open(false);
        phone.select(19);
        phone.waitMenu(1);
        // Each label is the option text, a space and its state text; text 123 changes to 122 after
        // a toggle and back again after a second one.
        assertEquals(phone.text(120) + " " + phone.text(123), phone.item(0));
        phone.select(120);
        assertEquals(phone.text(120) + " " + phone.text(122), phone.item(0));
        phone.select(121);
        assertEquals(phone.text(121) + " " + phone.text(122), phone.item(1));
        phone.select(121);
        assertEquals(phone.text(121) + " " + phone.text(123), phone.item(1));
        phone.select(12);
        phone.waitMenu(0);
        // Vibration stays on; checking the first item turns sound on as both were not off
        open(true);
        assertTrue(option(1));
        assertFalse(option(0));
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersionThenBackReturns() throws Exception {
        open(false);
        phone.select(2);
        phone.waitPanel(0);
        // The panel shows the help text's newlines as spaces, so the expected start is compared
        // with spaces in their place.
        assertTrue(phone.panel().startsWith(phone.text(206).replace('\n', ' ')));
        // Pressed without a release, so the key is held and the text keeps scrolling.
        phone.display().keyPressed(Phone.DOWN);
        phone.waitFor("the text to scroll", () -> phone.layerInt("topLine") > 0);
        // Held down, it scrolls until the last line is on the last row of the page, and no further
        phone.waitFor("the scroll to stop", () -> (phone.layerInt("flags") & 6) == 0);
        phone.display().keyReleased(Phone.DOWN);
        // One more press after scrolling stops does not move past the end: the top line plus a
        // page equals the total minus one.
        phone.key(Phone.DOWN);
        assertEquals(phone.layerInt("totalLines") - 1,
                phone.layerInt("topLine") + phone.layerInt("linesPerPage"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitMenu(0);
        phone.select(10);
        phone.waitPanel(0);
        assertTrue(phone.panel().contains("1.0.0"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitMenu(0);
    }

    @Test
    public void highScoresListTheCategoriesWithEntriesAndResultsShowTheLastOne() throws Exception {
        open(false);
        phone.select(1);
        phone.waitMenu(2);
        // With no scores recorded, the first item of menu 2 is text 55.
        assertEquals(phone.text(55), phone.item(0));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitMenu(0);
        // Category 0 (campaign) with two entries and category 2 (level 2) with one
        Phone.writeRecord("RSHS7", (byte) 2, "Alice", 900, 5, "Bob", 300, 2, (byte) 0, (byte) 1,
                "Carol", 120, 1, (byte) 0, (byte) 0, (byte) 0, "Carol");
        open(false);
        phone.select(1);
        phone.waitMenu(2);
        assertEquals(phone.text(31), phone.item(0));
        assertEquals(phone.text(183), phone.item(1));
        phone.select(183);
        phone.waitMenu(3);
        // Category 2 lists Carol first, with quoted text 271 below her name and her 120 shown as
        // "$120".
        assertEquals("1. Carol", phone.item(1));
        assertEquals(" '" + phone.text(271) + "'", phone.item(2));
        assertEquals("$120", ((String[]) phone.get("ScreenLayer", "itemScore"))[1]);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitMenu(0);
        // Text 51 opens menu 3 for category 0, where Bob is second and text 275 appears in quotes.
        phone.select(51);
        phone.waitMenu(3);
        assertEquals(phone.text(31), phone.item(0));
        assertEquals("2. Bob", phone.item(3));
        assertEquals(" '" + phone.text(275) + "'", phone.item(2));
    }

    @Test
    public void exitAsksNoReturnsToTheMenuYesSavesTheOptionsAndQuits() throws Exception {
        open(true);
        phone.select(9);
        phone.waitPanel(13);
        assertEquals(phone.text(41), phone.panel());
        // RIGHT_SOFT answers no to the exit question and returns to menu 0.
        phone.key(Phone.RIGHT_SOFT);
        phone.waitMenu(0);
        // Changed without saving, so only the exit saves it
        ((boolean[]) Phone.call(phone.screen(), "getOptions"))[1] = true;
        phone.select(9);
        phone.waitPanel(13);
        // LEFT_SOFT answers yes, and the MIDlet quits.
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor("the MIDlet to quit", () -> !phone.running());
        open(true);
        // Option 1 is still on after the restart, so the exit saved it.
        assertTrue(option(1));
    }
}
