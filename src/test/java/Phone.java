/*
 * Starts MicroEmulator's headless device on the built classes and JAD, then works the MIDlet
 * through MIDletBridge. Keys and commands go to the current DisplayAccess, much as a player would
 * use them. State is read or called by reflection, with static fields taken through the MIDlet's
 * own class loader. Waits poll a condition every 20 ms for up to 40 s. Each key is followed by a
 * pause long enough for the game thread, which steps about every 40 ms, to take it.
 */
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The MIDlet in MicroEmulator's headless device (record stores in memory), worked through its
 * keys and commands as a player would, with its state read for the assertions.
 */
class Phone {
    /**
     * The two soft-key values are the ones GameScreen.keyBits checks directly. The others reach
     * the game through getGameAction of the emulated canvas.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Phone start() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "TrialMidlet",
                "--propertiesjad", new File("target/TrialMidlet.jad").getAbsolutePath()});
        Phone phone = new Phone();
        phone.waitStarted();
        return phone;
    }

    private void waitStarted() throws Exception {
        waitFor("the MIDlet to start", () -> current() != null);
    }

    /** Quits the MIDlet, keeping the record stores, and starts it again. */
    void restart() throws Exception {
        quit();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitStarted();
    }

    void quit() throws Exception {
        // Destroys the MIDlet only while TrialMidlet is the current one.
        if (running()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    boolean running() {
        Object m = MIDletBridge.getCurrentMIDlet();
        // Compares by class name, so the test needs no TrialMidlet class of its own.
        return m != null && m.getClass().getName().equals("TrialMidlet");
    }

    Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        // Null while no TrialMidlet is current, which waitStarted polls for.
        return running() ? display().getCurrent() : null;
    }

    String text(int code) throws Exception {
        return (String) call(midlet(), "getString", code);
    }

    /** Presses and releases a key, then lets the game thread take it. */
    void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        // 120 ms spans about three game steps, so the pressed and released bits have been consumed
        // before the next action.
        Thread.sleep(120);
    }

    void command(String label) throws Exception {
        // MIDP's Displayable has no public way to list its commands, so the emulator's declared
        // getCommands is called by reflection. The first command with a matching label is then
        // fired through commandAction, as if chosen.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Displayable d = current();
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    Object screen() throws Exception {
        return get(midlet(), "gameScreen");
    }

    Object layer() throws Exception {
        return get(screen(), "layer");
    }

    int mode() throws Exception {
        return (Integer) get("GameScreen", "gameMode");
    }

    int layerInt(String name) throws Exception {
        return (Integer) get(layer(), name);
    }

    /** The text of the panel on screen. */
    String panel() throws Exception {
        return (String) get("ScreenLayer", "scrollText");
    }

    /** Waits until menu type is settled on screen. */
    void waitMenu(int type) throws Exception {
        // All three conditions must hold in the same poll for the menu to count as settled.
        waitFor("menu " + type, () -> layerInt("menuType") == type && layerInt("animPhase") == 2
                && (Boolean) get(layer(), "animating"));
    }

    /** Waits until a panel with soft-key mode is open and takes its keys. */
    void waitPanel(int mode) throws Exception {
        // Requires the panel's soft-key mode, commands present and no deferred panel change before
        // any key is sent to it.
        waitFor("panel " + mode, () -> layerInt("softKeyMode") == mode
                && (Boolean) call(layer(), "hasCommands") && !(Boolean) get(layer(), "deferred"));
    }

    /** Moves the marker of the menu on screen to the item of a text code and selects it. */
    void select(int code) throws Exception {
        // itemCodes holds the text code of each menu item. DOWN is pressed until the focused
        // item's code matches, up to 13 presses before the test fails.
        short[] codes = (short[]) get("ScreenLayer", "itemCodes");
        for (int i = 0; codes[layerInt("focusItem")] != code; i++) {
            if (i > 12) {
                fail("no menu item " + code);
            }
            key(DOWN);
        }
        key(FIRE);
    }

    String item(int i) throws Exception {
        return ((String[]) get("ScreenLayer", "itemText"))[i];
    }

    /** Plays until the round is over, hitting racers when they are close if aim is set. */
    void playRound(boolean aim) throws Exception {
        // A round stays in mode 7 after the clock ends until its racers have finished, so the loop
        // waits for both modes to pass.
        waitFor("the round to start", () -> mode() == 3);
        long end = System.currentTimeMillis() + 60000;
        while (mode() == 3 || mode() == 7) {
            Vector racers = (Vector) get("GameScreen", "racers");
            for (int i = 0; aim && i < racers.size(); i++) {
                Object r = racers.elementAt(i);
                // 4096 is 8 units in the game's 1/512 steps, well inside REACH of 60 units. hit()
                // boosts harder the closer the racer is: at posY 4096 it boosts 2048 -
                // 4096*1024/30720 = 1912.
                if ((Integer) get(r, "state") == 1 && (Integer) get(r, "posY") < 4096) {
                    display().keyPressed(FIRE);
                    display().keyReleased(FIRE);
                    // Gives the game thread time to take the hit before the racers are checked
                    // again.
                    Thread.sleep(50);
                    break;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("the round did not end");
            }
            Thread.sleep(15);
        }
    }

    /** Replaces the record of a store with the given longs, ints or strings. */
    static void writeRecord(String store, Object... values) throws Exception {
        // Writes 8 bytes per Long, 4 per Integer and 1 per Byte; any other value is cast to String
        // and written with writeUTF.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object v : values) {
            if (v instanceof Long) {
                out.writeLong((Long) v);
            } else if (v instanceof Integer) {
                out.writeInt((Integer) v);
            } else if (v instanceof Byte) {
                out.writeByte((Byte) v);
            } else {
                out.writeUTF((String) v);
            }
        }
        RecordStore rs = RecordStore.openRecordStore(store, true);
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        // Every earlier record is deleted, so the store ends with exactly this one record.
        while (e.hasNextElement()) {
            rs.deleteRecord(e.nextRecordId());
        }
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    Object get(String cls, String name) throws Exception {
        // Loads the class through the MIDlet's class loader, so the static field read is the one
        // the running game uses.
        return field(midlet().getClass().getClassLoader().loadClass(cls), name).get(null);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    private static Field field(Class c, String name) throws Exception {
        // Walks up the superclasses until one declares the field; the NoSuchFieldException is
        // rethrown only from the topmost class.
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls a method of an object, or a static one of a class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call with a null receiver. Methods match by name and
        // argument count only, so the first one listed wins when several have the same count.
        boolean type = target instanceof Class;
        for (Class c = type ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(type ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
