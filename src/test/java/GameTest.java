/*
 * Drives the game end to end through Phone with JUnit. Each test gets a freshly started MIDlet
 * from open(), which waits for menu 0 before the test walks menus and panels. Panels are
 * recognised by the soft-key mode the game passes to showMessage or showConfirm. Results are
 * checked on fields read by reflection. The helpers play and round wrap Phone.playRound in the
 * level intro (mode 19) and the round-over panel (mode 18). checkpoint writes the settings that
 * keepProgress writes, so a restart offers the saved game. enterName gets through the name box and
 * its rejection alert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rounds and the level flow: campaign, retries, bonus rounds, levels alone, pausing. */
public class GameTest {
    /**
     * One emulated phone per test; open creates it and quit destroys its MIDlet.
     */
    private Phone phone;

    @Before
    public void open() throws Exception {
        phone = Phone.start();
        // Sound on: hits, crashes and round ends play their sounds
        phone.key(Phone.FIRE);
        phone.command(phone.text(21));
        phone.waitMenu(0);
    }

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /**
     * Reads an instance field of the GameScreen held in the MIDlet's gameScreen field; static
     * fields go through Phone.get with a class name instead.
     */
    private int screenInt(String name) throws Exception {
        return (Integer) Phone.get(phone.screen(), name);
    }

    /**
     * score is static in GameScreen, so it is read through the class as loaded by the MIDlet's
     * class loader.
     */
    private int score() throws Exception {
        return (Integer) phone.get("GameScreen", "score");
    }

    // Plays the round of the intro on screen
    private void play(boolean aim) throws Exception {
        // Mode 19 is the intro panel that showLevelIntro opens; its right soft key starts the
        // round.
        phone.waitPanel(19);
        phone.key(Phone.RIGHT_SOFT);
        round(aim);
    }

    // Plays a round and answers the round-over panel
    private void round(boolean aim) throws Exception {
        phone.playRound(aim);
        // stepRound opens mode 18 once lives reach zero, or once the clock has run out and the
        // track is empty.
        phone.waitPanel(18);
        phone.key(Phone.RIGHT_SOFT);
    }

    // Saves a campaign checkpoint with the settings, as an intro does, and restarts
    private void checkpoint(int level, int tries) throws Exception {
        // Level and score are put with false and tries with true, the same arguments keepProgress
        // uses. A tries value above zero makes checkProgress set canResume, so item 31 opens
        // confirm panel 17 instead of the first intro. The left soft key there continues from this
        // checkpoint, as the later tests rely on.
        Phone.call(phone.midlet(), "putSetting", "level", "" + level, false);
        Phone.call(phone.midlet(), "putSetting", "score", "0", false);
        Phone.call(phone.midlet(), "putSetting", "tries", "" + tries, true);
        phone.restart();
        phone.command(phone.text(21));
        phone.waitMenu(0);
        phone.select(31);
        phone.waitPanel(17);
        phone.key(Phone.LEFT_SOFT);
    }

    // Answers the name box, first with a name too short for it
    private void enterName(String name) throws Exception {
        // A two-letter name is refused with an alert showing text 23; dismissing it brings the box
        // back for the real name.
        phone.waitFor("the name box", () -> phone.current() instanceof TextBox);
        ((TextBox) phone.current()).setString("Al");
        phone.command(phone.text(21));
        phone.waitFor("the alert", () -> phone.current() instanceof Alert);
        assertEquals(phone.text(23), ((Alert) phone.current()).getString());
        phone.display().commandAction(Alert.DISMISS_COMMAND, phone.current());
        phone.waitFor("the name box again", () -> phone.current() instanceof TextBox);
        ((TextBox) phone.current()).setString(name);
        phone.command(phone.text(21));
        phone.waitFor("the canvas", () -> phone.current() == phone.screen());
    }

    @Test
    public void aCampaignLevelIsIntroducedPlayedScoredAndWon() throws Exception {
        phone.select(31);
        phone.waitPanel(19);
        // The panel text has the intro's line break as a space. The first level's goal in the
        // level table is 80, and mode 2 is a round set up but held.
        assertEquals(phone.text(182) + " " + phone.text(303) + "80", phone.panel());
        assertEquals(2, phone.mode());
        play(true);
        // Aimed hits keep the racers back, so the score gained is at least the goal and wonRound
        // is set; finishSound then opens panel mode 2.
        assertTrue(score() >= 80);
        phone.waitPanel(2);
        assertEquals(phone.text(306) + " " + phone.text(308) + score(), phone.panel());
        // The bonus round: hit racers stay down and each hit is a bonus point
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("the bonus round", () -> phone.mode() == 3);
        assertFalse((Boolean) phone.get("GameScreen", "scoringEnabled"));
        int before = score();
        round(true);
        phone.waitPanel(12);
        // During the bonus round hit() adds 10 points for every hit it counts in bonusHits. For
        // example, 4 hits mean 40 points over before.
        assertEquals(before + 10 * screenInt("bonusHits"), score());
        phone.key(Phone.RIGHT_SOFT);
        phone.waitPanel(19);
        // Leaving panel 12 moves on to the next level, whose name is text 183.
        assertTrue(phone.panel().startsWith(phone.text(183)));
        assertEquals(1, ((Integer) Phone.get(phone.screen(), "level")).intValue());
    }

    @Test
    public void aLostLevelIsLeftWithBackAndTheSavedGameContinuesAfterARestart() throws Exception {
        phone.select(31);
        play(false);
        phone.waitPanel(1);
        assertTrue(phone.panel().startsWith(phone.text(307)));
        // Left soft on the lost panel goes back to menu 0. The checkpoint that the intro saved
        // survives the restart below.
        phone.key(Phone.LEFT_SOFT);
        phone.waitMenu(0);
        assertEquals(0, phone.mode());
        phone.restart();
        phone.command(phone.text(21));
        phone.waitMenu(0);
        phone.select(31);
        phone.waitPanel(17);
        assertEquals(phone.text(301), phone.panel());
        phone.key(Phone.LEFT_SOFT);
        // The retry question takes a try, and no ends the game
        play(false);
        phone.waitPanel(1);
        // The right soft key asks for a retry; showRetry has already taken one of three tries,
        // leaving 2, before panel 16 appears.
        phone.key(Phone.RIGHT_SOFT);
        phone.waitPanel(16);
        assertEquals(2, screenInt("tries"));
        // Declining ends the game: showLevelLost clears the checkpoint, so canResume is false on
        // panel 5.
        phone.key(Phone.RIGHT_SOFT);
        phone.waitPanel(5);
        assertFalse((Boolean) phone.get("GameScreen", "canResume"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitMenu(0);
        assertEquals(0, phone.mode());
    }

    @Test
    public void aRetryReplaysWithATryLessThenTheLevelsArePlayedAlone() throws Exception {
        // A single try: the retry below uses it up, and the second loss leads to the level select.
        checkpoint(0, 1);
        play(false);
        phone.waitPanel(1);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitPanel(16);
        phone.key(Phone.LEFT_SOFT);
        assertEquals(0, screenInt("tries"));
        round(false);
        phone.waitPanel(1);
        phone.key(Phone.RIGHT_SOFT);
        // Out of tries: the level select
        phone.waitFor("the level select", () -> phone.mode() == 1);
        // Down moves levelChoice from 0 to 1 and fire plays that level alone, so the score is
        // filed under the category for that level.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitPanel(19);
        assertTrue(phone.panel().startsWith(phone.text(183)));
        // A level won alone ends on panel 20, whose left soft key opens the name box.
        play(true);
        phone.waitPanel(20);
        phone.key(Phone.LEFT_SOFT);
        enterName("Dora");
        phone.waitPanel(5);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitMenu(0);
        phone.select(1);
        phone.waitMenu(2);
        assertEquals(phone.text(183), phone.item(0));
        phone.select(183);
        phone.waitMenu(3);
        assertEquals("1. Dora", phone.item(1));
        assertEquals("$" + score(), ((String[]) phone.get("ScreenLayer", "itemScore"))[1]);
    }

    @Test
    public void theLastLevelEndsTheCampaignWithTheFinalPanelAndTheHighScores() throws Exception {
        // Level index 4 is the last of five, so winning it and its bonus makes updateMenu open the
        // final panel 8.
        checkpoint(4, 3);
        play(true);
        phone.waitPanel(2);
        phone.key(Phone.RIGHT_SOFT);
        round(true);
        phone.waitPanel(12);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitPanel(8);
        assertTrue(phone.panel().startsWith(phone.text(310)));
        phone.key(Phone.RIGHT_SOFT);
        enterName("Erik");
        phone.waitPanel(11);
        // updateFinal clears the checkpoint, so no saved game is offered afterwards.
        assertFalse((Boolean) phone.get("GameScreen", "canResume"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitMenu(3);
        assertEquals("1. Erik", phone.item(1));
        assertEquals(" '" + phone.text(275) + "'", phone.item(2));
    }

    @Test
    public void aPausedRoundWaitsBehindMenu4AndContinues() throws Exception {
        phone.select(31);
        phone.waitPanel(19);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("the round", () -> phone.mode() == 3);
        // The left soft key pauses the round. With resumable set, step skips stepRound, so
        // timeLeft holds still over the half second.
        phone.key(Phone.LEFT_SOFT);
        phone.waitMenu(4);
        assertEquals(phone.text(0), phone.item(0));
        int clock = screenInt("timeLeft");
        Thread.sleep(500);
        assertEquals(clock, screenInt("timeLeft"));
        // Declining to leave keeps the round behind the menu
        phone.select(31);
        phone.waitPanel(14);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitMenu(4);
        phone.select(0);
        phone.waitFor("the clock to run", () -> screenInt("timeLeft") < clock);
        // Hidden and shown again, as when the phone pauses the MIDlet
        javax.microedition.midlet.MIDlet m = (javax.microedition.midlet.MIDlet) phone.midlet();
        // hideNotify only sets pauseRequested; the next game step pauses the round again behind
        // menu 4.
        org.microemu.MIDletBridge.getMIDletAccess(m).pauseApp();
        phone.waitMenu(4);
        org.microemu.MIDletBridge.getMIDletAccess(m).startApp();
        phone.select(0);
        assertEquals(3, phone.mode());
        assertFalse((Boolean) phone.get("GameScreen", "resumable"));
    }
}
