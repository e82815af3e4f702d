import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's canvas. It owns the menu and panel layer, the racers on the track and the game
 * thread, and leads a game from the title through the levels to the high scores.
 */
public class GameScreen extends Canvas implements Runnable {
    /** Canvas size in full-screen mode and the height of the game's font. */
    static int screenWidth, screenHeight, fontHeight;
    /** Title art, drawn at the bottom of the title screen. */
    static Image titleImage;
    /** Shared animation of a tumbling or finishing racer. */
    static FrameAnimation playerSprite;
    /** The running screen. */
    static GameScreen gameInfo;
    static int score;
    /** Racers' speed for the current level. */
    static int baseSpeed;
    /** False only in a bonus round. */
    static boolean scoringEnabled = true;
    /** 0 title, 1 level select, 2 round set up but held, 3 playing, 7 round over. */
    static int gameMode;
    /** 1 campaign, 0 one level played alone. */
    static int campaignMode;
    /** A round is paused behind menu 4. */
    static boolean resumable;
    /** A campaign checkpoint is saved and tries are left. */
    static boolean canResume;
    /** Racers on the track. */
    private static Vector racers = new Vector();

    TrialMidlet resources;
    /** High-score category: 0 campaign, 1 to 5 a level played alone. */
    int category;
    private ScreenLayer layer;
    private Font font;
    /** Sound, vibration and the third option (stored only). */
    private boolean[] options = new boolean[3];
    private Player player;
    private Thread thread;
    private volatile boolean running, pauseRequested;
    /** Key bits pressed and released since the last step. */
    private int pressedKeys, releasedKeys;
    private int scene = -1, pendingScene = -1;
    private Image background;
    private FrameAnimation racerAnimation;
    /** Per level: base speed, clock in seconds, racers on the track, lives, goal. */
    private int[] levels;
    private int level, levelChoice, tries, lives, goal, maxRacers, timeLeft, spawnTimer,
            levelScore, bonusHits;
    private boolean wonRound;

    /** Racers start 200 units up the track (1/512 unit steps) and can be hit within 60. */
    private static final int TRACK = 200 << 9, REACH = 60 << 9;
    private static final int LEVELS = 5, TRIES = 3;

    public GameScreen(TrialMidlet midlet) throws IOException {
        resources = midlet;
        gameInfo = this;
        // Results of every game enter the high-score table
        TrialMidlet.highScoresEnabled = true;
        // Full-screen mode is set first, so the sizes read next are those of the whole canvas.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        layer = new ScreenLayer(this);
        layer.textColor = 0xFFFFFF;
        layer.upArrow = loadImage(3);
        layer.downArrow = loadImage(4);
        layer.textSprite = FrameAnimation.load(this, 11);
        layer.frameSprite = FrameAnimation.load(this, 10);
        titleImage = loadImage(5);
        racerAnimation = FrameAnimation.load(this, 12);
        playerSprite = FrameAnimation.load(this, 13);
        // Each level takes five ints of this table, so it needs at least LEVELS * 5 = 25 of them.
        levels = TrialMidlet.readIntArray(40);
        // Scene 20 is the title background; scene starts at -1, so it is always loaded here.
        applyScene(20, true);
    }

    public String getString(int i) {
        return resources.getString(i);
    }

    public int measureText(String s) {
        return font.stringWidth(s);
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    // Reads an image entry of the packed resource file
    public Image loadImage(int id) {
        byte[] data = TrialMidlet.readResourceEntry(id);
        return Image.createImage(data, 0, data.length);
    }

    public boolean isOptionOn(int i) {
        return options[i];
    }

    public void setMenuOption(int i, boolean on) {
        options[i] = on;
        // Turning sound off silences a sound already playing, and the choice is stored at once.
        if (!options[0]) {
            stopAllSounds();
        }
        saveOptions();
    }

    public boolean[] getOptions() {
        return options;
    }

    public void applyOptions(boolean[] chosen) {
        options = chosen;
        saveOptions();
    }

    public void loadOptions() {
        String s = resources.getSetting("options");
        // Each option is one character, '1' for on; without a stored setting the options keep
        // their defaults of off.
        for (int i = 0; s != null && i < options.length; i++) {
            options[i] = s.charAt(i) == '1';
        }
        // canResume is refreshed here from the stored tries.
        checkProgress();
    }

    public void saveOptions() {
        // One character per option: sound on, vibration off, third on gives "101".
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < options.length; i++) {
            s.append(options[i] ? '1' : '0');
        }
        resources.putSetting("options", s.toString(), true);
    }

    // Starts a sound entry of the packed resource file when sound is on
    private void playSound(int id) {
        if (!options[0]) {
            return;
        }
        // Only one player is kept, so a new sound cuts off the previous one.
        stopAllSounds();
        // A sound that cannot be played is dropped without stopping the game.
        try {
            byte[] wav = TrialMidlet.readResourceEntry(id);
            player = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
            player.start();
        } catch (Exception e) {
        }
    }

    public void stopAllSounds() {
        if (player != null) {
            // stop can fail; close still runs, so the player is released and the field cleared.
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    public void showNotify() {
        repaint();
    }

    // The game thread pauses a running round at its next step
    public void hideNotify() {
        pauseRequested = true;
    }

    public void showScreen(Displayable d) {
        Display.getDisplay(resources).setCurrent(d);
    }

    public void resumeState() {
        showScreen(this);
        setScreenState(0);
        layer.openMenu(0);
        // Only the first call starts the game thread; later calls just bring back the canvas and
        // menu 0.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stopGame() {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // A long stall, such as the name box, counts as one short step
            step((int) Math.min(100, now - last));
            last = now;
            repaint();
            serviceRepaints();
            try {
                // Aims at one step per 40 ms by taking the step's own time off, but always sleeps
                // at least 5 ms. A 12 ms step sleeps 28 ms.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    private void step(int elapsed) {
        int pressed, released;
        // Keys are taken and cleared under the key handlers' lock, so a key arriving during a step
        // is kept for the next one.
        synchronized (this) {
            pressed = pressedKeys;
            released = releasedKeys;
            pressedKeys = releasedKeys = 0;
        }
        if (pauseRequested) {
            pauseRequested = false;
            pause();
        }
        if (pressed != 0 && !layer.handleKeys(pressed)) {
            gameKeys(pressed);
        }
        // Releases go only to the layer; the round reacts to presses alone.
        if (released != 0) {
            layer.releaseKeys(released);
        }
        layer.update(elapsed);
        // A panel or menu on screen holds the round
        if (!resumable && !layer.visible && !layer.animating && !layer.deferred) {
            stepRound(elapsed);
        }
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this) {
            pressedKeys |= bits;
        }
    }

    protected void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this) {
            releasedKeys |= bits;
        }
    }

    // Turns a key code into the bit field that ScreenLayer reads
    private int keyBits(int keyCode) {
        // Digit keys 0 to 9 take bits 0 to 9 (key 5 is 0x20); star and pound take 0x400 and 0x800.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        } else if (keyCode == KEY_STAR) {
            return 0x400;
        } else if (keyCode == KEY_POUND) {
            return 0x800;
        } else if (keyCode == -7) {
            // Right and left soft keys
            return 0x4000;
        } else if (keyCode == -6) {
            return 0x8000;
        }
        // getGameAction throws IllegalArgumentException for a code that is no key, and such a code
        // gives no bits.
        try {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    return 0x10000;
                case RIGHT:
                    return 0x20000;
                case UP:
                    return 0x40000;
                case DOWN:
                    return 0x80000;
                case FIRE:
                    return 0x100000;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    // Keys the layer does not take: level choice, hits and pausing
    private void gameKeys(int keys) {
        if (gameMode == 1) {
            // Up or key 2 (0x40000 | 0x4) moves up and wraps from the first level to the last;
            // adding LEVELS - 1 keeps the value non-negative before the modulo.
            if ((keys & 0x40004) != 0) {
                levelChoice = (levelChoice + LEVELS - 1) % LEVELS;
            } else if ((keys & 0x80100) != 0) {
                levelChoice = (levelChoice + 1) % LEVELS;
            }
        } else if (gameMode == 3 || gameMode == 7) {
            // Either soft key (0xC000) pauses. Fire or key 5 (0x100000 | 0x20) hits, but only
            // while the clock runs.
            if ((keys & 0xC000) != 0) {
                pause();
            } else if (gameMode == 3 && (keys & 0x100020) != 0) {
                hit();
            }
        }
    }

    // A running round waits behind menu 4
    private void pause() {
        // A second request while paused, or one outside a round, changes nothing.
        if (resumable || (gameMode != 3 && gameMode != 7)) {
            return;
        }
        resumable = true;
        stopAllSounds();
        layer.openMenu(0);
    }

    // Hits the nearest running racer within reach, the harder the closer it is
    private void hit() {
        Racer near = null;
        for (int i = 0; i < racers.size(); i++) {
            Racer r = (Racer) racers.elementAt(i);
            // Only running racers (state 1) closer than REACH count, and the lowest posY is the
            // nearest.
            if (r.state == 1 && r.posY < REACH && (near == null || r.posY < near.posY)) {
                near = r;
            }
        }
        if (near != null) {
            // The boost falls from 2048 at posY 0 towards 1024 at REACH. posY 15360, half of
            // REACH, gives 2048 - 512 = 1536. A negative posY counts as 0, so 2048 is the most.
            near.boost(2048 - Math.max(0, near.posY) * 1024 / REACH);
            playSound(30);
            // Only a bonus round scores here, 10 points per hit.
            if (!scoringEnabled) {
                bonusHits++;
                addScore(10);
            }
        }
    }

    private void stepRound(int dt) {
        if (gameMode != 3 && gameMode != 7) {
            return;
        }
        int active = 0;
        // Same lock as paint, so a frame never draws the list while it changes.
        synchronized (racers) {
            // Walking from the end keeps the index valid if a racer leaves the list during the
            // loop.
            for (int i = racers.size() - 1; i >= 0; i--) {
                Racer r = (Racer) racers.elementAt(i);
                r.update(dt);
                // A running racer that reaches the bottom costs a life.
                if (r.state == 1 && r.posY <= 0) {
                    r.crash();
                    lives--;
                    playSound(31);
                    if (options[1]) {
                        Display.getDisplay(resources).vibrate(300);
                    }
                } else if (gameMode == 7 && (r.state == 3 || r.state == 4
                        || r.state == 8 && (r.speed == 0 || r.posY <= 0))) {
                    // Once the clock is out, racers in state 3 or 4 are finished off, and so are
                    // racers in state 8 once stopped or at the bottom.
                    r.finish();
                }
                // States 1, 2 and 4 count against maxRacers.
                if (r.state == 1 || r.state == 2 || r.state == 4) {
                    active++;
                }
            }
        }
        if (gameMode == 3) {
            spawnTimer -= dt;
            // spawnTimer starts at 0, so the first racer comes on the first step. Later ones come
            // at most one per second and never beyond maxRacers.
            if (spawnTimer <= 0 && active < maxRacers) {
                spawn();
                spawnTimer = 1000;
            }
            timeLeft -= dt;
            // With the clock out there are no more spawns or hits, and the round ends once the
            // remaining racers have left the list.
            if (timeLeft <= 0) {
                timeLeft = 0;
                gameMode = 7;
            }
        }
        if (lives <= 0 || gameMode == 7 && racers.isEmpty()) {
            // The round is won only with lives left and at least goal points in this round. With
            // levelScore 120 and goal 80, the score must reach 200.
            wonRound = lives > 0 && score - levelScore >= goal;
            gameMode = 2;
            racers.removeAllElements();
            playSound(32);
            showMessage(18, getString(lives > 0 ? 304 : 305), null, getString(56));
        }
    }

    private void spawn() {
        Racer r = new Racer();
        r.reset();
        r.sprite = new FrameAnimation(racerAnimation);
        r.lane = TrialMidlet.nextRandom(3);
        // Lanes lie 40 pixels apart around the centre: lanes 0, 1 and 2 give -40, 0 and 40, in
        // 1/512 steps -20480, 0 and 20480.
        r.posX = (r.lane - 1) * 40 << 9;
        r.posY = TRACK;
        addVehicle(r);
    }

    static void addScore(int points) {
        score += points;
    }

    // A racer is on the track once, however often it is launched
    static void addVehicle(Racer r) {
        if (!racers.contains(r)) {
            racers.addElement(r);
        }
    }

    static void removeVehicle(Racer r) {
        racers.removeElement(r);
    }

    // A centred panel with the given soft-key mode and labels
    private void showMessage(int mode, String text, String left, String right) {
        layer.showPanel(8, 0, screenWidth - 16, screenHeight >> 1, text, 0xFFFFFF, 0x000060, 0x220);
        layer.setCommands(mode, left, right, -1, false);
    }

    // Sets the current level's round up with the given clock
    private void setupRound(int clock) {
        racers.removeAllElements();
        // A level's entries are speed at level * 5, then clock seconds, racers, lives and goal at
        // +1 to +4; level 2 reads entries 10 to 14.
        baseSpeed = levels[level * 5];
        timeLeft = clock;
        maxRacers = levels[level * 5 + 2];
        lives = levels[level * 5 + 3];
        goal = levels[level * 5 + 4];
        // The score at the start, so wonRound measures only this round's points.
        levelScore = score;
        spawnTimer = 0;
        applyScene(21, true);
    }

    public void startGame() {
        resumable = false;
        setScreenState(0);
        campaignMode = 1;
        category = 0;
        level = 0;
        score = 0;
        tries = TRIES;
        wonRound = false;
        if (canResume) {
            // A stored checkpoint first asks whether to continue it.
            layer.showConfirm(17, 301, true);
        } else {
            showLevelIntro();
        }
    }

    public void showLevelIntro() {
        if (campaignMode == 1) {
            // Each campaign intro saves the level, score and tries at its start, which a continued
            // game goes back to.
            keepProgress(String.valueOf(level), String.valueOf(score), String.valueOf(tries));
        }
        // Seconds from the table become milliseconds: 60 gives 60000.
        setupRound(levels[level * 5 + 1] * 1000);
        gameMode = 2;
        showMessage(19, getString(182 + level) + "\n" + getString(303) + goal, null, getString(56));
    }

    public void beginRound() {
        // Set up again, so a retry starts with a full clock and full lives and counts points from
        // now.
        setupRound(levels[level * 5 + 1] * 1000);
        setScreenState(3);
    }

    // Stops the end-of-round sound and shows the result of the round
    public void finishSound(boolean showResult) {
        stopAllSounds();
        if (!showResult) {
            return;
        }
        String text = getString(308) + score;
        if (!scoringEnabled) {
            scoringEnabled = true;
            showMessage(12, getString(309) + bonusHits + "\n" + text, getString(12), getString(44));
        } else if (campaignMode == 0) {
            showMessage(20, getString(wonRound ? 306 : 307) + "\n" + text, getString(12),
                    getString(56));
        } else if (wonRound) {
            showMessage(2, getString(306) + "\n" + text, getString(300), getString(56));
        } else {
            showMessage(1, getString(307) + "\n" + text, getString(12), getString(56));
        }
    }

    public void showRetry() {
        // The used try is saved at once, so quitting does not give it back; at 0, canResume turns
        // false.
        tries--;
        resources.putSetting("tries", String.valueOf(tries), true);
        checkProgress();
        layer.showConfirm(16, 302, true);
    }

    public void restoreProgress() {
        // Needs all three settings stored, as keepProgress leaves them.
        level = Integer.parseInt(resources.getSetting("level"));
        score = Integer.parseInt(resources.getSetting("score"));
        tries = Integer.parseInt(resources.getSetting("tries"));
        campaignMode = 1;
        category = 0;
        wonRound = false;
    }

    // Keeps the campaign checkpoint with the settings; nulls clear it
    private void keepProgress(String savedLevel, String savedScore, String savedTries) {
        resources.putSetting("level", savedLevel, false);
        resources.putSetting("score", savedScore, false);
        resources.putSetting("tries", savedTries, true);
        checkProgress();
    }

    private void checkProgress() {
        String t = resources.getSetting("tries");
        // A game can continue only while the stored tries are above 0.
        canResume = t != null && Integer.parseInt(t) > 0;
    }

    public void showBonus() {
        scoringEnabled = false;
        bonusHits = 0;
        // A bonus round lasts 10 seconds.
        setupRound(10000);
        setScreenState(3);
    }

    public void updateMenu(boolean next) {
        if (next) {
            level++;
            wonRound = false;
        }
        // After the last level, level equals LEVELS and the campaign ends with the final panel.
        if (level >= LEVELS) {
            showMessage(8, getString(310) + "\n" + getString(308) + score, null, getString(56));
        } else {
            showLevelIntro();
        }
    }

    public void updateFinal() {
        // A finished campaign clears its checkpoint, so it cannot be continued.
        keepProgress(null, null, null);
        resources.rankFor(LEVELS);
        showScreen(this);
        showMessage(11, getString(308) + score, null, getString(56));
    }

    public void showLevelLost() {
        if (campaignMode == 1) {
            keepProgress(null, null, null);
        }
        // Levels cleared in the campaign; a level played alone counts one when won
        resources.rankFor((campaignMode == 1 ? level : 0) + (wonRound ? 1 : 0));
        showScreen(this);
        showMessage(5, getString(311) + "\n" + getString(308) + score, null, getString(56));
    }

    public void resetGame() {
        resumable = false;
        setScreenState(0);
        layer.openMenu(0);
    }

    public void showLevels() {
        setScreenState(0);
        gameMode = 1;
        // After a finished campaign, level is LEVELS, which wraps to the first level.
        levelChoice = level % LEVELS;
        layer.setCommands(4, null, getString(44), -1, true);
    }

    // Plays the chosen level alone
    public void onLevelKey() {
        campaignMode = 0;
        level = levelChoice;
        // High-score categories 1 to 5 stand for levels 0 to 4.
        category = level + 1;
        score = 0;
        wonRound = false;
        showLevelIntro();
    }

    public void showHighScores() {
        resumable = false;
        stopAllSounds();
        setScreenState(0);
        layer.category = category;
        layer.openMenu(3);
    }

    // Menu 4 has closed: the paused round goes on
    public void returnToTitle() {
        resumable = false;
        applyScene(21, true);
    }

    public void setScreenState(int n) {
        if (n == 0 && resumable) {
            // The paused round stays behind menu 4
            applyScene(21, true);
            return;
        }
        gameMode = n;
        if (n == 3) {
            // Play has no soft-key commands
            layer.clearCommands();
        } else if (n == 0) {
            // Back at the title, the track is emptied and scoring restored, even after a bonus
            // round.
            racers.removeAllElements();
            scoringEnabled = true;
            applyScene(20, true);
        }
    }

    // Chooses the background image, at once or when the next panel has opened or closed
    public void applyScene(int id, boolean now) {
        if (!now) {
            pendingScene = id;
        } else if (id != scene) {
            scene = id;
            background = loadImage(id);
        }
    }

    public void applyPendingScene() {
        if (pendingScene >= 0) {
            applyScene(pendingScene, true);
            pendingScene = -1;
        }
    }

    public void paint(Graphics g) {
        // The whole canvas is redrawn each frame, so the clip covers all of it.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (gameMode == 0) {
            g.drawImage(titleImage, screenWidth >> 1, screenHeight,
                    Graphics.HCENTER | Graphics.BOTTOM);
        } else if (gameMode == 1) {
            g.setColor(0xFFFFFF);
            drawText(g, getString(313), screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < LEVELS; i++) {
                g.setColor(i == levelChoice ? 0xFFD200 : 0xFFFFFF);
                drawText(g, getString(182 + i), screenWidth >> 1, 40 + i * (fontHeight + 6),
                        Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            // The track runs from below the score line to 20 pixels above the bottom
            int top = fontHeight + 20, bottom = screenHeight - 20;
            synchronized (racers) {
                for (int i = 0; i < racers.size(); i++) {
                    Racer r = (Racer) racers.elementAt(i);
                    // posY maps to pixels through a whole divisor. On a screen 320 high with font
                    // 16, top is 36 and bottom 300, and TRACK / 264 = 387. So posY TRACK lands at
                    // 300 - 264 = 36, the top.
                    r.sprite.paintAt(g, (screenWidth >> 1) + (r.posX >> 9), bottom
                            - r.posY / (TRACK / (bottom - top)) + (r.tilt >> 1) + r.spriteOffset);
                }
            }
            g.setColor(0xFFFFFF);
            drawText(g, getString(308) + score, 2, 2, Graphics.LEFT | Graphics.TOP);
            // The clock shows whole seconds rounded up: 1 to 1000 ms show 1, 1001 shows 2, and 0
            // shows 0.
            drawText(g, String.valueOf((timeLeft + 999) / 1000), screenWidth >> 1, 2,
                    Graphics.HCENTER | Graphics.TOP);
            drawText(g, getString(312) + lives, screenWidth - 2, 2, Graphics.RIGHT | Graphics.TOP);
        }
        // The layer is drawn last, so menus and panels cover the track.
        layer.setGraphics(g);
        layer.paintIfAnimating();
        layer.paint();
    }
}
