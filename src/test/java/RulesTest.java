/*
 * Checks game rules by reaching into the running MIDlet through reflection, with the game's
 * classes loaded through the MIDlet's own class loader. Before each test a fresh Phone is started,
 * its first screen is confirmed with command text 21, and menu 0 is awaited. The helpers build
 * racers registered with GameScreen, step them in the air, drive insertScore on a second thread
 * while answering the name box, and sum character widths. The tests cover racer hits and scoring,
 * the high-score table, resource reads with and without the file in memory, text wrapping, panel
 * scaling, animation frames and hint-panel wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rules the jobs rest on, run in the MIDlet's own classes at the title screen. */
public class RulesTest {
    private Phone phone;
    /**
     * Loader of the MIDlet's classes, so names loaded through it resolve to the same classes, and
     * the same static fields, that the running game uses.
     */
    private ClassLoader classes;

    @Before
    public void open() throws Exception {
        phone = Phone.start();
        phone.command(phone.text(21));
        // Every test starts from menu 0 of the title screen, after the command above has answered
        // the first screen.
        phone.waitMenu(0);
        classes = phone.midlet().getClass().getClassLoader();
    }

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    private Object racer() throws Exception {
        // Builds a Racer, resets it, gives it its own FrameAnimation built from the screen's
        // racerAnimation, and registers it through GameScreen.addVehicle.
        Object r = classes.loadClass("Racer").getDeclaredConstructor().newInstance();
        Phone.call(r, "reset");
        Object animation = Phone.get(phone.screen(), "racerAnimation");
        // Each racer gets its own sprite object, so a hit that swaps in the player sprite shows up
        // as a change of identity.
        r.getClass().getField("sprite").set(r, classes.loadClass("FrameAnimation")
                .getConstructor(animation.getClass()).newInstance(animation));
        Phone.call(classes.loadClass("GameScreen"), "addVehicle", r);
        return r;
    }

    private int racerInt(Object r, String name) throws Exception {
        return (Integer) Phone.get(r, name);
    }

    // Steps a racer in 40 ms steps until it leaves the boosted state or the track
    private void fly(Object r) throws Exception {
        Vector racers = (Vector) phone.get("GameScreen", "racers");
        // Capped at 500 steps, which is 20 seconds of game time at 40 ms a step, so a racer that
        // never lands ends the loop instead of hanging the test.
        for (int i = 0; i < 500 && racerInt(r, "state") == 2 && racers.contains(r); i++) {
            Phone.call(r, "update", 40L);
        }
    }

    @Test
    public void aHitRacerTumblesFromPower1920AndLandsByTheRules() throws Exception {
        Object player = phone.get("GameScreen", "playerSprite");
        Object r = racer();
        // The threshold is exactly 1920: at 1919 the racer keeps its own sprite, and at 1920 it
        // takes the player sprite with an offset of -8.
        Phone.call(r, "boost", 1919);
        assertNotSame(player, Phone.get(r, "sprite"));
        r = racer();
        Phone.call(r, "boost", 1920);
        assertSame(player, Phone.get(r, "sprite"));
        assertEquals(-8, racerInt(r, "spriteOffset"));
        // Scoring: one landing short of 400 units comes back and scores, one past it is taken off
        Vector racers = (Vector) phone.get("GameScreen", "racers");
        // After flying, the 1100 racer is still in racers with state 1, and the 2048 racer is gone
        // with state 2; the score rises in both cases.
        int[] powers = {1100, 2048};
        for (int i = 0; i < powers.length; i++) {
            r = racer();
            int score = (Integer) phone.get("GameScreen", "score");
            Phone.call(r, "boost", powers[i]);
            fly(r);
            assertTrue((Integer) phone.get("GameScreen", "score") > score);
            assertEquals(i == 0, racers.contains(r));
            assertEquals(i == 0 ? 1 : 2, racerInt(r, "state"));
            // Clears the shared racers vector, so the containment check in the next pass sees only
            // that pass's racer.
            racers.removeAllElements();
        }
        // A bonus round: the hit counts a bounce and the racer stays down
        java.lang.reflect.Field scoring =
                classes.loadClass("GameScreen").getDeclaredField("scoringEnabled");
        // scoringEnabled is private and static, so it is opened with setAccessible and set with a
        // null target.
        scoring.setAccessible(true);
        scoring.set(null, false);
        r = racer();
        Phone.call(r, "boost", 2048);
        // With scoring off, the hit counts one bounce and leaves no side speed, and the flight
        // ends in state 3.
        assertEquals(1, racerInt(r, "bounces"));
        assertEquals(0, racerInt(r, "sideSpeed"));
        fly(r);
        assertEquals(3, racerInt(r, "state"));
        scoring.set(null, true);
    }

    // Runs insertScore as the game thread would and answers the name box, null cancels
    private boolean insert(int category, int level, String name) throws Exception {
        // A one-element array lets the lambda hand back its result, because a local it captures
        // must be effectively final.
        boolean[] result = new boolean[1];
        Thread game = new Thread(() -> {
            try {
                result[0] = (Boolean) Phone.call(phone.midlet(), "insertScore", category, level);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        game.start();
        // Stops waiting either when the name box is shown or when insertScore returns without
        // showing it, which is what happens for a result that is not placed.
        phone.waitFor("the name box", () -> phone.current() instanceof TextBox || !game.isAlive());
        if (game.isAlive()) {
            ((TextBox) phone.current()).setString(name == null ? "" : name);
            phone.command(phone.text(name == null ? 22 : 21));
        }
        // The join is bounded, so a stuck game thread fails the asserts that follow instead of
        // blocking forever.
        game.join(10000);
        // Puts the canvas back and waits for it, so each insert starts from the same display.
        Phone.call(phone.screen(), "showScreen", phone.screen());
        phone.waitFor("the canvas", () -> phone.current() == phone.screen());
        return result[0];
    }

    @Test
    public void theHighScoreTableRanksByLevelWithTiesBelowAndAsksOnlyWhenPlaced() throws Exception {
        assertTrue(insert(1, 2, "Ann"));
        assertTrue(insert(1, 2, "Ben"));
        assertTrue(insert(1, 3, "Cid"));
        // Cancelling the name box makes insertScore return false and leaves the table unchanged,
        // even though places are still free.
        assertFalse(insert(1, 1, null));
        // Row 1 holds category 1's names; places not yet filled are null.
        String[] names = ((String[][]) phone.get("TrialMidlet", "entryNames"))[1];
        assertArrayEquals(new String[] {"Cid", "Ann", "Ben", null, null}, names);
        // Dan and Eve fill places four and five, so the table now holds five results of level 1 or
        // higher.
        assertTrue(insert(1, 1, "Dan"));
        assertTrue(insert(1, 1, "Eve"));
        // Five places of higher or equal levels: the result is not placed and no name is asked
        Object box = Phone.get(phone.midlet(), "nameBox");
        // A marker text in the box that is still there afterwards proves the box was never shown.
        Phone.call(box, "setString", "unasked");
        assertFalse(insert(1, 1, null));
        assertEquals("unasked", Phone.call(box, "getString"));
        assertEquals(5, ((int[]) phone.get("TrialMidlet", "counts"))[1]);
    }

    @Test
    public void theResourceReadersAgreeWithAndWithoutTheFileInMemory() throws Exception {
        Class midlet = classes.loadClass("TrialMidlet");
        // Entry 40 read as ints gives 25 values, the fifth of which is 80.
        int[] table = (int[]) Phone.call(midlet, "readIntArray", 40);
        assertEquals(25, table.length);
        assertEquals(80, table[4]);
        // Entry 13 is first read while the resource file is in memory; entry 99 gives null.
        byte[] loaded = (byte[]) Phone.call(midlet, "readResourceEntry", 13);
        assertNull(Phone.call(midlet, "readResourceEntry", 99));
        // clearResource drops the in-memory copy, so the reads below must come out the same
        // through the other path.
        Phone.call(midlet, "clearResource");
        try {
            assertArrayEquals(loaded, (byte[]) Phone.call(midlet, "readResourceEntry", 13));
            assertNull(Phone.call(midlet, "readResourceEntry", 99));
        } finally {
            // Restores the resource path in finally, so later reads find the file even if an
            // assertion fails.
            Phone.call(midlet, "setResourcePath", "/res.raw");
        }
    }

    // Width of a text as wrapLines sums it, one character at a time
    private int width(String s) throws Exception {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += (Integer) Phone.call(phone.screen(), "measureText", s.charAt(i) + "");
        }
        return w;
    }

    @Test
    public void textWrapsAtNewlinesAndSeparatorsAndCutsWordsLongerThanALine() throws Exception {
        Vector offsets = new Vector();
        Object layer = phone.layer();
        // The limit is one pixel past "aaaa bbbb", yet the lines start at 0, 5 and 13 and end at
        // 15: "aaaa ", then "bbbb cc" ended by the newline, then "dd".
        assertEquals(3, Phone.call(layer, "wrapLines", "aaaa bbbb cc\ndd", width("aaaa bbbb") + 1,
                offsets));
        assertEquals("[0, 5, 13, 15]", offsets.toString());
        // The same vector comes back holding only the new offsets, so wrapLines clears it first;
        // the break here falls after the hyphen, at 5.
        assertEquals(2, Phone.call(layer, "wrapLines", "aaaa-bbbb", width("aaaa-") + 1, offsets));
        assertEquals("[0, 5, 9]", offsets.toString());
        // A twelve-letter word in a width of four letters is cut, and lastLine ends as "# aaaa".
        Phone.call(layer, "wrapLines", "aaaaaaaaaaaa", width("aaaa") + 1, offsets);
        assertEquals("# aaaa", Phone.get(layer, "lastLine"));
    }

    @Test
    public void aScalingPanelGrowsFromTheCentreOfItsOwnRectangle() throws Exception {
        // Stops the game and waits up to two seconds for its thread, so nothing else paints the
        // layer while this test draws into its own image.
        Phone.call(phone.screen(), "stopGame");
        ((Thread) Phone.get(phone.screen(), "thread")).join(2000);
        Object layer = phone.layer();
        // A 160 x 110 panel centred on the 176 x 220 screen, at half of its opening
        Phone.call(layer, "showPanel", 0, 0, 160, 110, "", 0xFFFFFF, 0x000060, 0x10020);
        java.lang.reflect.Field step = layer.getClass().getDeclaredField("openStep");
        step.setAccessible(true);
        // Sets the private openStep to 50, the half-open state named in the comment above.
        step.set(layer, 50);
        Image image = Image.createImage(176, 220);
        Phone.call(layer, "setGraphics", image.getGraphics());
        Phone.call(layer, "paint");
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        // The bounds start inverted, so the first matching pixel sets all four of them.
        int left = 176, top = 220, right = 0, bottom = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off, so only the fill colour 0x000060 is matched.
            if ((rgb[i] & 0xFFFFFF) == 0x000060) {
                left = Math.min(left, i % 176);
                right = Math.max(right, i % 176);
                top = Math.min(top, i / 176);
                bottom = Math.max(bottom, i / 176);
            }
        }
        // The panel's corner is at ((176-160)/2, (220-110)/2) = (8, 55); at half size it is 80 by
        // 55, inset by (160-80)/2 = 40 and (110-55)/2 = 27 with integer division, so the fill
        // spans x 48 to 127 and y 82 to 136.
        assertEquals(8 + 40, left);
        assertEquals(8 + 40 + 79, right);
        assertEquals(55 + 27, top);
        assertEquals(55 + 27 + 54, bottom);
    }

    @Test
    public void aLoopingAnimationWrapsAndAnOtherStaysOnItsLastFrame() throws Exception {
        Object player = phone.get("GameScreen", "playerSprite");
        Phone.call(player, "setSequenceFrame", 0);
        // 330 ms brings the looping player sequence back round to frame 0, and 170 ms more reaches
        // frame 2.
        Phone.call(player, "advance", 330L);
        assertEquals(0, Phone.call(player, "getSequenceFrame"));
        Phone.call(player, "advance", 170L);
        assertEquals(2, Phone.call(player, "getSequenceFrame"));
        Object frame = Phone.get(phone.layer(), "frameSprite");
        Phone.call(frame, "setSequenceFrame", 10);
        // Started at frame 10 and advanced a whole second, the frame sprite stops at frame 11 with
        // cell 11.
        Phone.call(frame, "advance", 1000L);
        assertEquals(11, Phone.call(frame, "getSequenceFrame"));
        assertEquals(11, Phone.get(frame, "cell"));
        // Frames of no duration: a sequence of two, played once and then looping, still returns
        Object still = classes.loadClass("FrameAnimation").getConstructor(Image.class, int.class,
                int.class).newInstance(Image.createImage(8, 8), 8, 8);
        Phone.call(still, "allocateSequences", 1);
        Phone.call(still, "allocateFrames", 0, 2);
        for (int loop = 0; loop < 2; loop++) {
            ((boolean[]) Phone.get(still, "loopable"))[0] = loop == 1;
            Thread advance = new Thread(() -> {
                try {
                    Phone.call(still, "advance", 40L);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // advance runs on a daemon thread with a two-second join, so a loop that never ends
            // fails the assertion instead of keeping the JVM alive.
            advance.setDaemon(true);
            advance.start();
            advance.join(2000);
            assertFalse(advance.isAlive());
        }
        assertEquals(0, Phone.call(still, "getSequenceFrame"));
    }

    @Test
    public void aFramedPanelWrapsToItsOwnWidthWhateverPanelCameBefore() throws Exception {
        Phone.call(phone.screen(), "stopGame");
        ((Thread) Phone.get(phone.screen(), "thread")).join(2000);
        Object layer = phone.layer();
        // Texts 206 and 207 together make a text long enough to wrap over several lines.
        String text = phone.text(206) + phone.text(207);
        Phone.call(layer, "showPanel", 0, 0, 176, 220, text, 0xFFFFFF, 0x000060, 0x10000);
        Phone.call(layer, "showHintPanel", 5, 0, 171, 175, text, 0, 0x10000, 30);
        // lineOffsets from a hint panel shown after a full-screen panel must equal those from one
        // shown after another hint panel.
        String afterUnframed = Phone.get(layer, "lineOffsets").toString();
        Phone.call(layer, "showHintPanel", 5, 0, 171, 175, text, 0, 0x10000, 30);
        assertEquals(Phone.get(layer, "lineOffsets").toString(), afterUnframed);
    }
}
