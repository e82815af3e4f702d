import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrialMidlet extends MIDlet implements CommandListener {
    public String defaultLabel = null;

    // Stored player's score information
    public String playerName;
    public int entryCount;
    public String[] names;
    public int[] scores;
    // Names for record storage for score and options
    private String highScoreStore, settingsStore;
    // MIDlet's display
    protected Display display;
    boolean saveFailed;
    // Command which can be included in any Form
    protected Command exitCommand;
    // Key-value player settings
    private Hashtable settings = new Hashtable();

    // Localized strings
    protected String[] strings = new String[0];

    public boolean enabled, flagE, flagI, flagB;

    // Packed resource file and its loaded data
    static String resourcePath;
    static int resourceSize, resourceFlag;
    static byte[] resourceData;

    // Randomizer seed
    static long randomSeed;

    // Commands of the name input box
    public Command okCommand, saveCommand, cancelCommand;

    // Name input text box
    protected TextBox nameBox;
    // Result of last input: none, save, ok or cancel respectively
    private int inputResult;
    GameScreen gameScreen;
    // Flag indicating first MIDlet.startApp() call
    boolean firstStart;
    // Set when the MIDlet is resumed or paused
    protected boolean paused;
    private List optionsList;
    private boolean optionsClosed = true;
    static int[] counts;
    static String[][] entryNames;
    static int[][] entryScores;
    static int[][] entryLevels;
    String lastName;
    // Whether results are entered into the high score table
    public static boolean highScoresEnabled;

    static {
        System.gc();
        randomSeed = System.currentTimeMillis();
    }

    public void onOtherCommand(Command c, Displayable d) {
    }

    // Truncate player name to 12 characters
    public String trimName(String v) {
        // Twelve characters matches the maximum size of the name TextBox.
        if (v.length() > 12)
            v = v.substring(0, 12);
        return v;
    }

    // Builds resource entry name path using entry ID and type
    public final static String buildResourcePath(int id, String type) {
        // For example, id 26 and type "png" give "/_1A.png".
        return new StringBuffer().append('/').append('_').append(Integer.toHexString(id).toUpperCase()).append('.').append(type).toString();
    }

    // Load strings from resource with given matched language and subtag
    public void loadStrings(String resource, String language) throws IOException {
        // Open string table resource
        DataInputStream s = new DataInputStream(getClass().getResourceAsStream(resource));
        // Check number of available language sets
        int n = s.readInt();
        int i = 0;
        int len = 4;
        String lang;
        int offset;
        // Find matching language set, counting bytes read so far
        do {
            lang = s.readUTF();
            offset = s.readInt();
            // Counts the 4-byte offset, the 2-byte UTF length and one byte per character. This
            // matches the stream only while language tags are single-byte characters. After
            // reading "en" past the leading count, len is 4 + 4 + 2 + 2 = 12.
            len += 4 + lang.length() + 2;
        } while (++i < n && !language.startsWith(lang));
        // Skip to the strings of the chosen set
        s.skip(offset - len);
        // Number of strings in set
        n = s.readInt();
        int last = s.readInt();
        // Grows the table only when needed, so strings from an earlier set stay in place unless
        // this set replaces the same index.
        if (last > strings.length - 1) {
            // Keep already loaded strings until overridden
            String[] more = new String[last + 1];
            System.arraycopy(strings, 0, more, 0, strings.length);
            strings = more;
        }
        // Load strings from set
        for (int j = 0; j < n; j++) {
            // Read string index and value
            int index = s.readInt();
            strings[index] = s.readUTF();
        }
        s.close();
    }

    void loadLocaleStrings() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) locale = "";
        // Convert all letters in lower case
        String suffix = locale.toLowerCase();
        try {
            // Tries the full locale first, such as "en-us", then its two-letter language, then the
            // default table.
            loadStrings(new StringBuffer().append("/sr_").append(suffix).append(".ini").toString(), suffix);
        } catch (Exception ex) {
            if (suffix.length() > 2)
                try {
                    loadStrings(new StringBuffer().append("/sr_").append(suffix.substring(0, 2)).append(".ini").toString(),
                            suffix);
                    return;
                } catch (Exception x) {
                }
            try {
                loadStrings("/sr.ini", suffix);
            } catch (Exception ex2) {
            }
        }
    }

    // Returns localized string which can be modified later
    public String getString(int i) {
        // Loads strings lazily if getString is called before initResources.
        if (strings.length == 0)
            loadLocaleStrings();
        return strings[i];
    }

    // Reads resources and performs initialization
    public void initResources() {
        loadLocaleStrings();
        highScoreStore = "RSHS7";
        settingsStore = "RSAD8";
        setResourcePath("/res.raw");
        // Load player options and high score
        if (names == null)
            loadSettings();
    }

    public void putSetting(String type, String key, boolean immediate) {
        if (key == null) {
            settings.remove(type);
        } else {
            settings.put(type, key);
        }
        // Save immediately?
        if (immediate) {
            // Save settings record
            saveSettings();
        }
    }

    // Get string option
    public String getSetting(String key) {
        return (String) settings.get(key);
    }

    // Read record from given record store
    public byte[] readRecord(String store) {
        // Max record store name limitation
        if (store.length() > 32) store = store.substring(0, 32);
        try {
            byte[] raw = null;
            RecordStore records = RecordStore.openRecordStore(store, false);
            RecordEnumeration re = records.enumerateRecords(null, null, false);
            // Only the first record is used. writeRecord keeps one record per store.
            if (re.hasNextElement()) {
                // Read data from the first record
                raw = re.nextRecord();
                records.closeRecordStore();
                return raw;
            } else
                records.closeRecordStore();
        } catch (Exception e) {
        }
        return null;
    }

    public DataInputStream openRecordStream(String store) {
        byte[] buffer = readRecord(store);
        // Parse available record as input stream of raw data
        return buffer != null ? new DataInputStream(new ByteArrayInputStream(buffer)) : null;
    }

    protected void loadSettings() {
        // Must run before loadData: createNameInput calls resetData, which allocates the arrays
        // that loadData fills.
        createNameInput();
        // Score data
        loadData(openRecordStream(highScoreStore));

        // Player options
        try {
            DataInputStream stream = openRecordStream(settingsStore);
            if (stream != null) {
                // Setting counter
                int n = stream.readInt();
                for (int i = 0; i < n; i++) {
                    // Put setting key and value
                    settings.put(stream.readUTF(), stream.readUTF());
                }
            }
        } catch (Exception e) {
        }
    }

    // Save high score record
    public void saveRecord(byte[] buffer) {
        writeRecord(highScoreStore, buffer);
    }

    // Write this record replacing the old one
    public void writeRecord(String store, byte[] buffer) {
        if (store.length() > 32) store = store.substring(0, 32);
        RecordStore records = null;
        try {
            records = RecordStore.openRecordStore(store, true);
            int old = -1;
            // Are there any records yet?
            if (records.getNumRecords() > 0) {
                RecordEnumeration re = records.enumerateRecords(null, null, false);
                // Old record will be removed when new one is saved
                old = re.nextRecordId();
                re.destroy();
            }

            // Save new record
            records.addRecord(buffer, 0, buffer.length);
            if (old != -1) {
                // Delete old record
                records.deleteRecord(old);
            }
            records.closeRecordStore();
            // Record has been saved successfully
            saveFailed = false;
        } catch (Exception e) {
            // showStatus reads this flag to warn the player that saving did not work.
            saveFailed = true;
            try {
                if (records != null) {
                    records.closeRecordStore();
                }
            } catch (RecordStoreException rre) {
            }
        }
    }

    public void saveSettings() {
        try {
            // Get options values mapped to names
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);
            	// Number of player options
            stream.writeInt(settings.size());
            if (!settings.isEmpty()) {
                Enumeration keys = settings.keys();
                Enumeration data = settings.elements();
                // For an unmodified Hashtable, keys() and elements() walk the same order, so each
                // key is paired with its own value.
                while (keys.hasMoreElements()) {
                    // Write setting key and value
                    stream.writeUTF((String) keys.nextElement());
                    stream.writeUTF((String) data.nextElement());
                }
            }
            writeRecord(settingsStore, baos.toByteArray());
        } catch (Exception e) {
        }
    }

    protected boolean checkTrial() {
        // Can the trial be expired?
        String freeDaysStr = getString(98);
        if (freeDaysStr == null)
            return false;
        int freeDays;
        try {
            // Read trial length in days
            freeDays = Integer.parseInt(freeDaysStr);
        } catch (Exception ex) {
            return true;
        }
        // Trial info record name
        String store = "TS";
        // The trial record stores the time of the last run and the total time used so far. Each
        // run adds the gap since the previous run.
        long currentTime = System.currentTimeMillis();
        long firstTime = currentTime;
        long usedTime = 0;
        DataInputStream date = openRecordStream(store);
        try {
            if (date != null) {
                firstTime = date.readLong();
                usedTime = date.readLong();
            }
        } catch (Exception e) {
            // Reset if cannot access trial record
            firstTime = currentTime;
        }

        // Get time difference that has passed since last usage
        usedTime += Math.max(0, currentTime - firstTime);
        // Convert trial information to record stream
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeLong(currentTime + 0);
            dout.writeLong(usedTime + 0);
        } catch (Exception ex) {
        }
        // Written on every check, so the next run measures from now.
        writeRecord(store, bout.toByteArray());
        // Expired if the clock went back or the trial time is used up
        return firstTime > currentTime || usedTime > 86400000L * freeDays;
    }

    protected boolean showStatus() {
        display = Display.getDisplay(this);
        // Check whether trial period has expired
        String error = null;
        if (checkTrial()) {
            error = getString(99);
        } else if (saveFailed) {
            error = getString(26);
        }

        // Created before the check below so the error form can offer the exit command.
        exitCommand = new Command(getString(9), Command.CANCEL, 10);
        // Display error message if needed
        if (error != null) {
            // Leaves any form already on screen in place instead of replacing it.
            if (!(display.getCurrent() instanceof Form)) {
                // Create warning form for caution message
                Form status = new Form(getString(14));
                status.append(error);
                status.setCommandListener(this);
                status.addCommand(exitCommand);
                display.setCurrent(status);
            }
            return false;
        }
        return true;
    }

    public static byte[] readResourceBytes(String name) {
        try {
            DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (Throwable e) {
            return null;
        }
    }

    public static byte[] readResource(Object base, String name) {
        try {
            // Open specified resource
            DataInputStream s = new DataInputStream(base.getClass().getResourceAsStream(name));
            // Resource size
            int r = s.readInt();
            // Frees memory before allocating a possibly large array of r bytes.
            System.gc();
            byte[] b = new byte[r];
            // Read also resource into array
            s.readFully(b);
            // Close and return resource data
            s.close();
            return b;
        } catch (Throwable e) {
            return null;
        }
    }

    public int getResourceFlag() {
        return resourceFlag;
    }

    public static void setResourcePath(String name) {
        // Drops the old data before reading, so two packed files are never held in memory at once.
        clearResource();
        resourcePath = name;
        // The path is absolute, so the class used to locate the resource does not affect the
        // lookup.
        resourceData = readResource(resourcePath, name);
    }

    public static void clearResource() {
        resourceData = null;
        System.gc();
    }

    public static InputStream openResourceEntry(int id) {
        try {
            DataInputStream s;
            // Is resource already loaded in array?
            if (resourceData != null) {
                s = new DataInputStream(new ByteArrayInputStream(resourceData));
            } else {
                s = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
                // Read and discard the size
                s.skip(4);
            }
            // Number of resource entries
            int n = s.read() & 0xff;
            int i = 0;
            int eid, flags, off, size;
            do {
                eid = s.readByte() & 0xff;
                flags = s.readByte() & 0xff;
                off = s.readInt();
                size = s.readInt();
                i++;
            } while (i < n && id != eid);
            // Requested entry ID found?
            if (id != eid) {
                // Stops after the first match or after n entries, so if the loop ran out without a
                // match the last entry read is not the requested one.
                s.close();
                return null;
            }
            // Skip to data of this entry
            s.skip(off + n * 10 - i * 10);
            resourceSize = size;
            resourceFlag = flags;
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    // Load array of 4-byte integers specified by ID
    public synchronized static int[] readIntArray(int id) {
        byte[] array = readResourceEntry(id);
        if (array == null) {
            return null;
        }
        int[] newArray = new int[(array.length / 4)];
        int x = 0;
        for (int i = 0; i < newArray.length; i++) {
            // Each four bytes form one big-endian int. Trailing bytes when the length is not a
            // multiple of 4 are ignored.
            newArray[i] = (array[x] & 0xff) << 24 | ((array[x + 1] & 0xff) << 16) | ((array[x + 2] & 0xff) << 8) | (array[x + 3] & 0xff);
            x += 4;
        }
        return newArray;
    }

    // Finds resource entry with specified ID and reads its raw data
    public synchronized static byte[] readResourceEntry(int id) {
        try {
            if (resourceData != null) {
                // resourceData holds the packed file without its 4-byte size prefix, which
                // readResource consumes, so byte 0 is the entry count.
                int entryCount = resourceData[0] & 0xff;
                int i = 0;
                int j = 1;
                int indexId = 0;
                int indexFlags = 0;
                int indexOff = 0;
                int indexSize = 0;
                while (true) {
                    indexId = resourceData[j] & 0xff;
                    indexFlags = resourceData[j + 1] & 0xff;
                    indexOff = ((((resourceData[j + 2] & 0xff) << 24) | ((resourceData[j + 3] & 0xff) << 16)) | ((resourceData[j + 4] & 0xff) << 8)) |
                               (resourceData[j + 5] & 0xff);
                    indexSize = ((((resourceData[j + 6] & 0xff) << 24) | ((resourceData[j + 7] & 0xff) << 16)) | ((resourceData[j + 8] & 0xff) << 8)) |
                                (resourceData[j + 9] & 0xff);
                    j += 10;
                    i++;
                    if (i >= entryCount || id == indexId)
                        break;
                }
                // Requested entry ID found?
                if (id != indexId) {
                    return null;
                }

                resourceFlag = indexFlags;
                byte[] returnArray = new byte[indexSize];
                // Here j equals 1 + i * 10, so j + (entryCount - i) * 10 is 1 + entryCount * 10,
                // the first data byte. With 3 entries, data starts at index 31 and the entry
                // starts at 31 + indexOff.
                System.arraycopy(resourceData, indexOff + j + (entryCount - i) * 10,
                        returnArray, 0, indexSize);
                return returnArray;
            }
            DataInputStream s2 = (DataInputStream) openResourceEntry(id);
            byte[] b = new byte[resourceSize];
            s2.readFully(b);
            s2.close();
            return b;
        } catch (Exception e) {
            return null;
        }

    }

    public static int nextRandom(int limit) {
        // Simple linear congruential method
        randomSeed = randomSeed * 1091289595L + 2542161L;
        // Scale upper 16 bits of the seed to the limit
        return (int) (((randomSeed >> 16) & 0xffffL) * limit / 65536L);
    }

    // Create player name input form and its commands
    protected void createNameInput() {
        // Title and maximal name length
        nameBox = new TextBox(getString(18), playerName, 12, TextField.ANY);
        okCommand = new Command(getString(21), Command.OK, 0);
        nameBox.addCommand(okCommand);
        cancelCommand = new Command(getString(22), Command.BACK, 0);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);

        // Reset high score table
        resetData();
    }

    // Display name input and wait for result
    public boolean askName(Alert alert) {
        // inputResult is set by onCommand from command callbacks: 1 for save, 2 for ok, 3 for
        // cancel. This loop blocks the calling thread until one of them arrives.
        inputResult = 0;
        // Prefill player's previous name
        nameBox.setString(playerName != null ? playerName : "");

        Display display = Display.getDisplay(this);
        // Provided alert?
        if (alert != null) {
            display.setCurrent(alert, nameBox);
        } else {
            showScreen(nameBox);
        }

        // Wait until valid or canceled name is entered
        try {
            while (inputResult == 0) {
                Thread.sleep(250);
            }
        } catch (Exception e) {
            return false;
        }
        // Player saved name?
        return (inputResult < 3);
    }

    public void onCommand(Command c, Displayable d) {
        if (c == saveCommand || c == okCommand) {
            playerName = trimName(nameBox.getString());
            // Must be at least 3 characters long
            if (playerName.length() < 3) {
                // Display warning alert
                Alert alert = new Alert(getString(1), getString(23), null, null);
                showScreen(alert);
            } else {
                // Remember which command confirmed the name
                if (c == okCommand) {
                    inputResult = 2;
                } else {
                    inputResult = 1;
                }
            }
        } else if (c == cancelCommand) {
            inputResult = 3;
        } else if (c == exitCommand) {
            try {
                destroyApp(true);
                notifyDestroyed();
                return;
            } catch (Exception ex) {
            }
        } else {
            // Handling for possible other commands
            onOtherCommand(c, d);
        }
    }

    public void startApp() {
        if (gameScreen != null) {
            // Resuming normal application?
            paused = true;
            gameScreen.showNotify();
            return;
        }

        // Read resources and perform initialization
        initResources();
        firstStart = true;
        try {
            gameScreen = createGameScreen();
        } catch (Exception e) {
            // Without a game screen the MIDlet shows nothing further.
            return;
        }

        // Display available status message
        if (!showStatus())
            return;

        // Load player options to apply them later
        gameScreen.loadOptions();

        // Show the options list on first start
        if (firstStart) {
            showOptionsList();
        } else {
            // Proceed to saved state
            gameScreen.resumeState();
        }
    }

    // Creates the list of options asked on first start
    private void showOptionsList() {
        // List with two checkable options
        optionsList = new List(getString(45), Choice.MULTIPLE, new String[]{getString(7), getString(8)}, null);
        // Confirms the choices; commandAction applies them
        optionsList.addCommand(new Command(getString(21), Command.OK, 1));
        optionsList.setCommandListener(this);
        optionsClosed = false;
        display.setCurrent(optionsList);
    }

    public void commandAction(Command c, Displayable s) {
        onCommand(c, s);

        // Process the options list only once
        if (!optionsClosed) {
            optionsClosed = true;
            // Read chosen options
            boolean firstChecked = optionsList.isSelected(0);
            optionsList = null;

            boolean[] options = gameScreen.getOptions();
            // Unchecking the first item turns both options off. Checking it with both off turns on
            // the first one, and any other combination is kept.
            if (!firstChecked) {
                // First item unchecked: turn both options off
                options[0] = false;
                options[1] = false;
            } else if (!options[0] && !options[1]) {
                // Checked with both options off: turn the first one on
                options[0] = true;
            }
            gameScreen.applyOptions(options);
        } else {
            return;
        }
        // Now proceed to saved state
        gameScreen.resumeState();
    }

    public void pauseApp() {
        if (gameScreen != null) {
            // Stopping normal application?
            paused = true;
            gameScreen.hideNotify();
        }
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            gameScreen.stopGame();
            // Save common options immediately
            gameScreen.saveOptions();
            gameScreen.stopAllSounds();
        }
        notifyDestroyed();
    }

    public void showScreen(Displayable d) {
        if (gameScreen != null) {
            gameScreen.showScreen(d);
        }
    }

    // Create high score information
    public void resetData() {
        // No player was registered yet
        playerName = "";
        // List of previous high score names and stored scores
        names = new String[5];
        scores = new int[5];
        // Each category has only numbers of entries in the list
        counts = new int[6];
        // Two-dimensional arrays for name, score and level of achievement
        entryNames = new String[6][5];
        entryScores = new int[6][5];
        entryLevels = new int[6][5];
        entryCount = 0;
    }

    public void loadData(DataInputStream s) {
        try {
            if (s != null) {
                // The field order must match saveData exactly: per category a byte count, then
                // name, score and level for each entry, then the last name.
                for (int k = 0; k < counts.length; k++) {
                    // Read list size for each category
                    counts[k] = s.readByte();
                    for (int i = 0; i < counts[k]; i++) {
                        // Read name, score and level for each entry
                        entryNames[k][i] = s.readUTF();
                        entryScores[k][i] = s.readInt();
                        entryLevels[k][i] = s.readInt();
                    }
                }
                lastName = s.readUTF();
            }
        } catch (Exception e) {
        }
    }

    public void saveData() {
        try {
            // Initialize byte array output stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(baos);
            for (int k = 0; k < counts.length; k++) {
                // Number of entries in this category
                s.writeByte(counts[k]);
                for (int i = 0; i < counts[k]; i++) {
                    // Write name, score and level for each entry
                    s.writeUTF(entryNames[k][i]);
                    s.writeInt(entryScores[k][i]);
                    s.writeInt(entryLevels[k][i]);
                }
            }
            // lastName is read back as the prefill for the next name prompt.
            s.writeUTF(lastName);
            // Finally, write record data to persistent storage
            saveRecord(baos.toByteArray());
        } catch (Exception e) {
        }
    }

    public int rankFor(int level) {
        // High score table not in use or no result?
        if (!highScoresEnabled || level == 0) {
            return 1;
        }

        // Ranked and can save newly achieved score?
        if (insertScore(GameScreen.gameInfo.category, level)) {
            // Save score data immediately
            saveData();
        }
        return 3;
    }

    public boolean insertScore(int category, int level) {
        // Check if player can join score table
        int i;
        // Finds the first slot whose level is lower than the new one, so an equal level is placed
        // after existing entries.
        for (i = 0; i < counts[category] && level <= entryLevels[category][i]; i++) {
        }

        // All five places hold a level at least as high, so the result is not ranked.
        if (i == 5) return false;
        // Ask for player name and check input result
        playerName = lastName;

        if (!askName(null)) return false;

        lastName = playerName;
        // One more entry in this category
        if (counts[category] < 5) {
            counts[category]++;
        }

        // Roll down list entries
        for (int k = counts[category] - 1; k > i; k--) {
            entryNames[category][k] = entryNames[category][k - 1];
            entryScores[category][k] = entryScores[category][k - 1];
            entryLevels[category][k] = entryLevels[category][k - 1];
        }

        entryNames[category][i] = playerName;
        entryScores[category][i] = GameScreen.score;
        entryLevels[category][i] = level;
        return true;
    }

    public GameScreen createGameScreen() throws IOException {
        return new GameScreen(this);
    }

}
