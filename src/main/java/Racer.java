/**
 * Moves one vehicle through a numbered state machine driven by update(dt): a countdown in state 4,
 * forward travel in state 1, a boosted run in state 2, and timed removal in states 5 and 6. tilt
 * and spin form a simple vertical bounce: spin is integrated into tilt, a positive tilt is clamped
 * to 0 with spin turned negative, and a negative tilt lets spin grow each update. reset, launch,
 * boost, crash and finish set the fields a state needs and switch into it. launch also registers
 * the vehicle through GameScreen.addVehicle, and the boosted run later reports its score to
 * GameScreen.
 */
public class Racer {
    public FrameAnimation sprite;
    public int posX;
    public int tilt;
    public int posY;
    public int spriteOffset;
    public int lane;
    public int ramp;
    public int sideSpeed;
    public int state = 0;
    public int spin;
    public int speed;
    public int timer;
    public int bounces = 0;
    public int phase;
    public int stepTimer;
    public int difficulty;

    public void update(long dt) {
        // The capped step is used only for spin changes, so a long frame cannot add a large spin
        // jump; positions still use the full dt.
        long clampedDt = dt;
        if (clampedDt > 100) {
            clampedDt = 100;
        }
        switch (state) {
            case 0:
                return;
            case 1:
                // phase cycles 0..3 each time stepTimer passes 20000; phases 1 and 3 shift by 3
                // instead of 4, so those steps cover twice the distance.
                stepTimer = (int) (stepTimer + speed * dt);
                if (stepTimer > 20000) {
                    phase++;
                    stepTimer = 0;
                    if (phase >= 4) {
                        phase = 0;
                    }
                }
                if (phase == 1 || phase == 3) {
                    posY = (int) (posY - (dt * speed >> 3));
                    posX = (int) (posX - (sideSpeed * dt * speed >> 3 >> 9));
                } else {
                    posY = (int) (posY - (dt * speed >> 4));
                    posX = (int) (posX - (sideSpeed * dt * speed >> 4 >> 9));
                }
                if (GameScreen.gameMode == 7) {
                    state = 8;
                    phase = 0;
                    sprite.setSequenceFrame(phase);
                }
                // tilt grows by spin*dt/4096; rising above 0 clamps it to 0 and sets spin to
                // -min(2*|speed|, |spin|), so the next rise is capped by speed.
                tilt = (int) (tilt + (spin * dt >> 3 >> 9));
                if (tilt > 0) {
                    spin = Math.max(-2 * Math.abs(speed), -Math.abs(spin));
                    tilt = 0;
                    return;
                } else {
                    if (tilt != 0) {
                        // A negative tilt lets spin climb by 4 times the clamped dt until tilt
                        // returns to 0.
                        spin = (int) (spin + 4L * clampedDt);
                        return;
                    }
                    return;
                }
            case 2:
                // Only the shared player sprite is animated here; boost assigns it for powers of
                // 1920 or more when scoring is on.
                if (sprite == GameScreen.playerSprite) {
                    sprite.advance(dt);
                }
                posY = (int) (posY + (dt * speed >> 3));
                posX = (int) (posX + (sideSpeed * dt * speed >> 3 >> 9));
                // The boosted run slows by dt each update while speed is positive and posY is
                // below 204800.
                if (speed > 0 && posY < 204800) {
                    speed = (int) (speed - dt);
                    break;
                } else if (GameScreen.scoringEnabled) {
                    // Example: posY 102400 gives 102400>>9 = 200, so 20 points, plus 5 more if
                    // speed is 55.
                    int bonus = (posY >> 9) / 10;
                    if (speed > 0) {
                        bonus += speed / 10;
                    }
                    GameScreen.addScore(bonus);
                    // Past 204800 the vehicle is removed; otherwise launch restarts it in state 1.
                    if (posY > 204800) {
                        GameScreen.removeVehicle(this);
                        break;
                    } else {
                        launch();
                        break;
                    }
                } else {
                    // Without scoring the vehicle stops in state 3, which only runs the bounce
                    // below.
                    speed = 0;
                    state = 3;
                    break;
                }
            case 3:
                break;
            case 4:
                timer = (int) (timer - dt);
                if (timer < 0) {
                    state = 1;
                }
                return;
            case 5:
                timer = (int) (timer - dt);
                tilt = 0;
                if (timer < 0) {
                    GameScreen.removeVehicle(this);
                }
                return;
            case 6:
                sprite.advance(dt);
                // speed is zeroed after this move, so only the first update in state 6 moves the
                // vehicle.
                posY = (int) (posY + (dt * speed >> 3));
                posX = (int) (posX + (sideSpeed * dt * speed >> 3 >> 9));
                speed = 0;
                timer = (int) (timer - dt);
                if (timer < 0) {
                    GameScreen.removeVehicle(this);
                }
                return;
            case 8:
                tilt = 0;
                posY = (int) (posY - (dt * speed >> 3));
                posX = (int) (posX - (sideSpeed * dt * speed >> 3 >> 9));
                if (speed > 0) {
                    // Slows by dt/8 and clamps at 0 so movement stops.
                    speed = (int) (speed - (dt >> 3));
                    return;
                } else {
                    speed = 0;
                    return;
                }
            default:
                return;
        }
        // states 2 and 3 bounce the tilt back down
        tilt = (int) (tilt + (spin * dt >> 3 >> 9));
        // Example: a landing spin of 1000 becomes -500; once |spin| is below max(800, 8*dt) it is
        // zeroed, ending the bounce.
        if (tilt > 0) {
            if (Math.abs(spin) < Math.max(800L, 8 * dt)) {
                spin = 0;
            } else {
                spin = -Math.abs(spin) / 2;
            }
            tilt = 0;
        } else if (tilt != 0) {
            spin = (int) (spin + 6L * clampedDt);
        }
    }

    public void reset() {
        state = 4;
        timer = 2000;
        speed = GameScreen.baseSpeed;
        bounces = 0;
        stepTimer = 0;
        spriteOffset = 0;
        difficulty = TrialMidlet.nextRandom(3);
        phase = 0;
        // sprite is cleared, so it must be assigned before launch, finish, or a scoring boost of
        // 1920 or more, all of which dereference it.
        sprite = null;
        if (difficulty == 1) {
            speed += 40;
        }
        if (speed > 120) {
            // Above speed 120 the vehicle starts with an upward spin of -2*speed, e.g. speed 150
            // gives -300.
            spin = -2 * speed;
        }
    }

    public void crash() {
        state = 5;
        timer = 2000;
        speed = 0;
    }

    public void launch() {
        state = 1;
        // Each boost made with scoring off adds 4 to the relaunch speed through bounces.
        speed = GameScreen.baseSpeed + bounces * 4;
        if (difficulty == 1) {
            speed += 40;
        }
        if (speed > 120) {
            spin = -2 * speed;
        }
        GameScreen.addVehicle(this);
        phase = 0;
        sprite.setSequenceFrame(phase);
    }

    public void boost(int boostPower) {
        state = 2;
        phase = 1 + 2 * TrialMidlet.nextRandom(2);
        spin = -3 * boostPower >> 1;
        if (difficulty == 2) {
            speed = boostPower;
        } else {
            speed = 3 * boostPower >> 1;
        }
        if (GameScreen.scoringEnabled) {
            // Precedence makes this (-512 + r) >> 2.
            sideSpeed = -512 + TrialMidlet.nextRandom(1024) >> 2;
            if (boostPower >= 1920) {
                // The offset is taken from the old sprite's first image before it is replaced by
                // the player sprite.
                spriteOffset = -(sprite.getImage(0).getHeight() >> 1);
                sprite = GameScreen.playerSprite;
                sprite.setSequenceFrame(0);
            }
        } else {
            bounces++;
        }
    }

    public void finish() {
        state = 6;
        spriteOffset = -(sprite.getImage(0).getHeight() >> 1);
        timer = 2000;
        speed = 0;
        spin = 0;
        tilt = 0;
        sprite = GameScreen.playerSprite;
        sprite.setSequenceFrame(0);
    }

    public static int speedTier(int speed) {
        // Example: 300 is above 292 but not 388, giving tier 1; 252 or less gives tier 3.
        return speed > 388 ? 0 : (speed > 292 ? 1 : (speed > 252 ? 2 : 3));
    }
}
