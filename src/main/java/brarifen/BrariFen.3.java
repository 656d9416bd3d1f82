package brarifen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.RaceCanvas;
import unnamed.SoundManager;

public class BrariFen extends MIDlet implements Runnable {
    public Display display;
    public RaceCanvas canvas;
    public SoundManager soundPlayer;
    public Thread gameThread = null;
    public int slotCount = 6;
    /**
     * These arrays take their size from slotCount when the object is built. Changing slotCount
     * afterwards does not resize them.
     */
    public int[] levelHeights = new int[slotCount];
    public int[] levelWidths = new int[slotCount];
    public int[] counts = new int[slotCount];
    public byte[][][][] mapData = new byte[slotCount][][][];
    public int tileSize = 32;
    public int carHeightOffset = 16;
    /**
     * This must stay log2 of tileSize (2^5 = 32). Changing one without the other misplaces every
     * cell lookup.
     */
    public int tileShift = 5; // divide by 32 for cell
    public int[] levelStartY = new int[slotCount];
    public int[] colStart = new int[slotCount];
    public int[] colEnd = new int[slotCount];
    public int[] gaugeX = new int[5];
    public int[] bonusValues = new int[5];
    /**
     * There is one row per level slot, and an empty row means that level has none. This table and
     * blockedTiles below must both keep slotCount rows.
     */
    public int[][] hazardTileIds = 
    { 
        new int[0], 
        new int[0], 
        { 5, 6, 7, 14, 15 }, 
        new int[0], 
        { 2, 3, 4, 5, 8, 15, 18, 19, 20, 21, 23, 27 }, 
        new int[0] 
    }; 
    public int countdownLimit = 10;

    public int[][] blockedTiles = 
    {
        { 1, 4, 5, 8 }, 
        { 1, 5, 6, 7, 8, 9, 10, 14, 15, 16, 17 },
        { 1, 10, 16 }, 
        { 5, 7, 8 }, 
        { 1, 9, 11, 12, 13, 14, 16, 17, 24, 26, 28, 29, 30 }, 
        { 3, 9, 10, 13, 14, 17, 19, 20 }
    };

    public int currentLevel;
    public int currentSlot = -1;
    public boolean carTracking;

    public int cursorIndex;
    public int livesLeft = 8192;
    public int crashDivisor = 128;
    public int gridStep = 64;
    public int cellSize2 = 32;
    public int baseTractionX;
    public int baseTractionY;
    public int viewRange = 80;
    public int viewStep = 8;

    public int carWidth2;
    public int carHeight2;
    public int levelHorizon = 32;
    public int[][] stepPatterns = { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 1, 0 }, { 1, 1, 1 }, { 2, 2, 2 } };

    public int frameCount2 = 5;
    public boolean inCountdown;
    public int raceLength = 1200;
    public int elapsedTime;
    public long lastStamp;

    public int carCount;
    public int cameraShift;
    public boolean bonusPending;
    public long timerStart;

    public int currentSprite = 6;
    public int relRotX;
    public int relRotY;
    public int crashCount;
    public int fuelLevel;
    public int speedX;
    public int speedY;
    public int heading;
    public int fuel;
    public int gravityScale;
    public int sideSlipLevel;
    public int maxSpeed;
    public int baseSpeed;
    public int baseDistance;
    public int baseGrip;
    public int farthestDistance;
    public int halfDistance;
    public int dangerRadius;
    public int shiftBits;
    public int frameTag;
    public int cameraX;
    public int cameraY;
    public int groundHeight;
    public int damage;

    public boolean bonusReady;
    public long lastInputTime;
    public boolean descentPhase;
    public int descentStep;
    public long blinkStartTime;
    public boolean blinkOn;
    public int dragCoefficient = 12;
    public int maxSpawns = 100;
    public int penaltyCount;
    public int animFrame;

    public boolean[] collected = new boolean[5];
    public int[] checkpointDelays = { 0, 5, 10 };
    public int totalCheckpointDelay;

    public int maxEntries = 10;
    public int[] particleX = new int[maxEntries];
    public int[] particleY = new int[maxEntries];
    public int[] particleVx = new int[maxEntries];
    public int[] particleVy = new int[maxEntries];
    public int lastTargetX;
    public int lastTargetY;
    public boolean gameOver;
    public boolean restartRequested = false;

    public int helpPage;
    public int helpPages;
    public int hudY = basePoints + menuGap;
    public int hudX = buttonBottom + labelPad;
    public int labelRows = 9;
    public boolean[] flags = new boolean[hintCount];

    public int dirUp = 1;
    public int dirRight = 2;
    public String[] messages = new String[messageCount];

    public int animIndex;
    public int autoPilotFlag = 1;
    public int landerScreenId = 2;
    public int playScreenId = 14;
    public int currentState;

    /**
     * The menu may change currentState, so it is saved and restored for the caller. Declining also
     * stops the sound on channel dirUp.
     */
    public final boolean promptRetry() {
        bonusPending = false;
        int savedState = currentState;
        canvas.clearBuffer();
        boolean chosen = playMenu(5);
        currentState = savedState;
        if (!chosen) {
            soundPlayer.stop(dirUp);
        }
        resetSelector();
        return chosen;
    }

    public final void waitForStart() {
        stopMenuSounds();
        startMenuSounds();
        canvas.repaintBuffer();
        boolean pressed = false;
        // This polls every 100 ms until key 42 ('*' in MIDP) is down. An interrupt does not end
        // the wait.
        while (!pressed) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            pressed = canvas.isKeyDown(42);
        }
        // Clearing keys here keeps the start press from reaching the menu.
        canvas.clearKeys();
        loadMenuAssets();
        canvas.finished = false;
        canvas.repaintBuffer();
    }

    public final void playLevel() {
        int savedLevel = currentLevel;
        clearMarkedTiles();
        currentState = playScreenId;
        canvas.clearKeys();
        boolean done = false;
        canvas.resetFrameTimer();

        // Multiplying before halving keeps half tiles: columns 2 and 7 give 32 × 9 / 2 = 144,
        // which is 4.5 tiles.
        int posX = tileSize * (colStart[currentLevel] + colEnd[currentLevel]) / 2;
        int posY = tileSize * (levelStartY[currentLevel] + 7);
        heading = 0;
        cameraX = canvas.centerX;
        cameraY = canvas.centerY;
        setCameraTarget(posX, posY);

        int frameCount = 0;
        boolean triggered = false; // crash animation triggered
        damage = 100;
        inCountdown = false;
        helpPages = 180;
        boolean[] stepFlags = { false, false, false, false, false, false, false, false, false, false, false,
                false, false, false };
        Object pending = null;
        int phase = -1; // level animation state
        bonusPending = false;
        boolean advancePhase = true;
        boolean[] centered = { false, false, false, false, false };
        int checkpointIndex = -1;
        long checkpointTime = 0L;
        makeValuesPositive();

        int offsetX = 0; // horizontal offset during animation
        int offsetY = 0; // vertical offset during animation
        boolean returned = false;
        while (!done) {
            canvas.finishIfDone();
            if (!soundPlayer.isPlaying(dirRight)) {
                soundPlayer.play(dirRight, soundPlayer.volume, -1);
            }
            System.currentTimeMillis();

            int stepX = 0;
            int stepY = 0;

            if (isRightSoftKeyHeld()) {
                clearRightSoftKey();
                done = true;
            }

            if (currentLevel == 3) {
                moveNpcs();
            }

            int moving = 0;

            // gaugeX holds the checkpoint row and bonusValues the column. Within ±2 px the axis
            // counts as centred, which stops the 2 px minimum step from overshooting forever. For
            // example, posX 200 toward column 3 (96) moves 32 px this frame.
            if (checkpointIndex < 5 && checkpointIndex >= 0) {
                if (!centered[checkpointIndex]) {
                    // move the view towards the checkpoint, at most one tile and at least 2 pixels per frame
                    int cx = posX - bonusValues[checkpointIndex] * tileSize;
                    int cy = posY - gaugeX[checkpointIndex] * tileSize;
                    int ax = Math.min(tileSize, Math.abs(cx));
                    int ay = Math.min(tileSize, Math.abs(cy));
                    ax = Math.max(ax, 2);
                    ay = Math.max(ay, 2);
                    boolean centeredX = false;
                    boolean centeredY = false;

                    if (posX - bonusValues[checkpointIndex] * tileSize > 2) {
                        posX -= ax;
                    } else if (posX - bonusValues[checkpointIndex] * tileSize < -2) {
                        posX += ax;
                    } else {
                        centeredX = true;
                    }

                    if (posY - gaugeX[checkpointIndex] * tileSize > 2) {
                        posY -= ay;
                    } else if (posY - gaugeX[checkpointIndex] * tileSize < -2) {
                        posY += ay;
                    } else {
                        centeredY = true;
                    }

                    setCameraTarget(posX, posY);
                    if (centeredX && centeredY) {
                        centered[checkpointIndex] = true;
                        checkpointTime = System.currentTimeMillis();
                    }
                } else if (System.currentTimeMillis() - checkpointTime > 1000L) {
                    gaugeX[checkpointIndex] = -1;
                    bonusValues[checkpointIndex] = -1;
                    collected[checkpointIndex] = true;
                    // The pre-increment applies before both comparisons, so phase advances after
                    // the second and the fifth checkpoint.
                    if (++checkpointIndex == 2 || checkpointIndex == 5) {
                        advancePhase = true;
                    }

                    // After the last checkpoint the view returns to the level start and the
                    // triggered state begins.
                    if (checkpointIndex == 5) {
                        canvas.flashScreen(0, 0, 0, 0, true);
                        triggered = true;
                        posX = tileSize * (colStart[currentLevel] + colEnd[currentLevel]) / 2;
                        posY = tileSize * (levelStartY[currentLevel] + 7);
                        heading = 0;
                        setCameraTarget(posX, posY);
                        advancePhase = true;
                    }
                }
            } else if (phase == 3 && !returned && System.currentTimeMillis() - timerStart > 3000L) {
                posY -= offsetY;
                setCameraTarget(posX, posY);
                offsetY = Math.min(offsetY + 1, 8);
            } else if (phase == 4) {
                posY -= offsetY;
                setCameraTarget(posX, posY);
                offsetY = Math.min(offsetY + 1, 8);
                offsetX = 2;
            } else if (phase == 5) {
                posY -= offsetY;
                posX -= offsetX;
                // The +360 keeps the modulo non-negative, since Java % keeps the dividend's sign.
                // Turning 10° per frame clamps at 180; for example, 190 becomes 180, and 180 stays
                // 180.
                heading = Math.max((heading - 10 + 360) % 360, 180);
                offsetX = Math.max(offsetX - 1, 0);
                // offsetY falls from up to 8 down to -6, so the vertical motion reverses from
                // upward to downward.
                offsetY = Math.max(offsetY - 1, -6);
                setCameraTarget(posX, posY);
            } else if (phase == 6) {
                posY -= offsetY;
                posX -= offsetX;
                // This turns 10° per frame up to 270. For example, 180 becomes 190, and 265
                // becomes 270.
                heading = Math.min((heading + 10) % 360, 270);
                offsetX = Math.min(offsetX + 1, 6);
                offsetY = Math.min(offsetY + 1, 0);
                setCameraTarget(posX, posY);
            } else if (phase == 7) {
                posX -= 2;
                heading = Math.max((heading - 10 + 360) % 360, 210);
            }

            if (triggered) {
                if (isOnRoad(posX + carWidth2, posY + carHeight2)) {
                    posX = 3 * tileSize - carWidth2;
                    posY = (levelHeights[0] - 3) * tileSize;
                    currentLevel = 0;
                    setCameraTarget(posX, posY);
                } else if (isOnPitArea(posX + carWidth2, posY + carHeight2 + relRotY)) {
                    gameOver = false;
                    // Coming back from the race restores the saved level and resumes at phase 4,
                    // 11 columns from the right edge and 2 rows below the middle.
                    runRace(70, 70, 0);
                    triggered = false;
                    makeValuesPositive();
                    currentState = playScreenId;
                    returned = true;
                    currentLevel = savedLevel;
                    posX = (levelWidths[currentLevel] - 11) * tileSize;
                    posY = (levelHeights[currentLevel] / 2 + 2) * tileSize;
                    setCameraTarget(posX, posY);
                    offsetY = 0;
                    phase = 4;
                    resetSelector();
                    startTimer(1, hudX, 4);
                }
            }

            // phase starts at -1 with advancePhase true, so the first frame enters phase 0. It
            // never passes labelRows - 1 (8).
            if (advancePhase) {
                if (phase < labelRows - 1) {
                    phase++;
                }

                if (phase == 1) {
                    checkpointIndex = 0;
                } else if (phase == 6) {
                    offsetX = 0;
                    offsetY = -2;
                }
                resetSelector();
                startTimer(1, hudX, phase);
                advancePhase = false;
            } else if (bonusPending && System.currentTimeMillis() - timerStart > 3000L) {
                bonusPending = false;
                if (phase == 0 || phase > 3) {
                    advancePhase = true;
                }

                if (phase == labelRows - 1) {
                    done = true;
                }
            }

            if (!done && canvas.lagging) {
                renderScene(posX, posY, false, triggered, phase == 0 || phase > 2);
                canvas.repaintBuffer();
            }
            canvas.throttle(50);
        }

        soundPlayer.stop(dirRight);
        canvas.clearBuffer();
        makeValuesPositive();
        bonusPending = false;
    }

    /**
     * The bonus ends 30 s after it was taken. The check does nothing once the bonus is already
     * off.
     */
    public final void expireMessage(long currentTime) {
        if (!bonusReady) {
            return;
        }
        if (currentTime - lastInputTime > 30000L) {
            bonusReady = false;
        }
    }

    public final void playLanding() {
        clearMarkedTiles();
        currentState = landerScreenId;
        canvas.clearKeys();

        boolean exit = false;

        canvas.resetFrameTimer();
        int targetX = getMapLength();
        int targetY = getStartY();
        heading = getStartAngle();

        fuel = 5;
        setCameraTarget(targetX, targetY);
        relRotX = 0;
        relRotY = 0;
        crashCount = 0;
        fuelLevel = 0;
        speedX = 0;
        speedY = 0;
        gravityScale = 750;
        sideSlipLevel = 100;
        maxSpeed = gravityScale;
        baseSpeed = gravityScale;
        baseDistance = 200;
        baseGrip = 500;
        farthestDistance = 800;
        dangerRadius = baseDistance;
        shiftBits = 6;
        frameTag = 20;

        for (int i = 0; i < maxEntries; i++) {
            particleX[i] = -10;
            particleY[i] = -10;
            particleVx[i] = -10;
            particleVy[i] = -10;
        }

        boolean spinning = false;
        boolean spinActive = false;
        long spinDuration = 300L;
        long spinStart = 0L;
        boolean braking = false;
        long brakeDuration = 500L;
        long brakeStart = 0L;
        descentPhase = false;
        descentStep = 0;
        long descentStart = 0L;
        boolean crashed = false;
        damage = 100;

        halfDistance = baseDistance >> 1;
        groundHeight = 128 * maxSpeed * 128 * maxSpeed / (halfDistance * halfDistance);

        long lastTick = System.currentTimeMillis();
        helpPages = 180; // seconds left before the car stops
        penaltyCount = 0;
        boolean hitCar = false;
        boolean turning = false;
        boolean accelerating = false;
        inCountdown = true;
        elapsedTime = 0;
        long countdownStart = System.currentTimeMillis();
        lastTargetX = -1;
        lastTargetY = -1;
        int savedLevel = currentLevel;
        carTracking = false;
        resetHints();
        boolean transported = false;
        makeValuesPositive();
        unmarkCells();

        // Only levels 3 and 4 have NPC cars. The same check guards moveNpcs each frame.
        if (currentLevel == 3 || currentLevel == 4) {
            initNpcs();
        }

        int frame = 0;

        if (helpPage == 3) {
            resetSelector();
            startTimer(1, hudY, 5);
        }
        bonusReady = false;
        while (!exit) {
            canvas.finishIfDone();
            if (!soundPlayer.isPlaying(dirRight)) {
                soundPlayer.play(dirRight, soundPlayer.volume, -1);
            }
            long currentTime = System.currentTimeMillis();

            int prevX = targetX;
            int prevY = targetY;
            if (isRightSoftKeyHeld()) {
                clearRightSoftKey();
                restartRequested = promptRetry();
                exit = restartRequested;
            }

            if (!inCountdown) {
                // steering
                if (!canvas.isKeyDown(49) && !canvas.isKeyDown(52) && !canvas.gameActionDown[2]) {
                    if (!canvas.isKeyDown(51) && !canvas.isKeyDown(54) && !canvas.gameActionDown[5]) {
                        turning = false;
                    } else if (!spinning) {
                        fuel -= computeZoom(crashCount, fuelLevel);
                        turning = true;
                    }
                } else if (!spinning) {
                    fuel += computeZoom(crashCount, fuelLevel);
                    turning = true;
                }

                // throttle and handbrake
                if (!canvas.isKeyDown(49) && !canvas.isKeyDown(51) && !canvas.isKeyDown(50)
                        && !canvas.gameActionDown[1]) {
                    if (!canvas.isKeyDown(56) && !canvas.gameActionDown[6]) {
                        accelerating = false;
                    } else {
                        // The key is released as soon as it is read, so holding '8' starts only
                        // one spin.
                        canvas.releaseKey(56);
                        canvas.gameActionDown[6] = false;
                        if (!spinning) {
                            // spinning is never cleared inside this loop. One handbrake press
                            // therefore blocks steering changes for the rest of the run and arms
                            // the "stopped after spin" exit.
                            spinning = true;
                            spinActive = true;
                            spinStart = System.currentTimeMillis();
                        }
                    }
                } else {
                    accelerating = true;
                }
            } else if (currentTime - countdownStart > raceLength) {
                elapsedTime++;
                if (elapsedTime == frameCount2) {
                    inCountdown = false;
                }
                countdownStart = currentTime;
            }

            // With autoPilotFlag at 1 (the default), throttle is always on once the countdown is
            // over, whatever keys are held.
            accelerating |= !inCountdown && autoPilotFlag == 1;

            // Once per second after the countdown the timer counts down. At zero, the speed inputs
            // are cut to 0, so the car can only coast.
            if (!inCountdown && currentTime - lastTick > 1000L) {
                if (helpPages > 0) {
                    helpPages--;
                    lastTick = currentTime;
                } else {
                    sideSlipLevel = 0;
                    gravityScale = 0;
                    maxSpeed = 0;
                }
            }
            updateAnimation(currentTime);
            updateClock(currentTime);
            expireMessage(currentTime);

            updateHeading(turning);
            // Only one car state runs per frame, in this priority: spin, then exit braking, then
            // descent, then normal driving.
            if (spinActive) {
                resetCarState();
                if (System.currentTimeMillis() - spinStart > spinDuration) {
                    spinActive = false;
                    triggerHint(false, false, -1, true, false, false);
                }
            } else if (braking) {
                dangerRadius = computeTraction(baseDistance, crashCount, fuelLevel, fuel);
                maxSpeed = computeBrakeLimit(sideSlipLevel, crashCount, fuelLevel, fuel);
                if (fuel == 0) {
                    fuel += 20;
                } else {
                    // This pushes the steering value 20 further from zero each frame for
                    // brakeDuration (500 ms). For example, -30 becomes -50. Zero is treated as
                    // positive.
                    fuel += canvas.sign(fuel) * 20;
                }
                braking = System.currentTimeMillis() - brakeStart < brakeDuration;
            } else if (descentPhase) {
                maxSpeed = 0;
                int tileX = targetX >> tileShift;
                int tileY = targetY >> tileShift;

                // A car on the outer column or row of the map has its speed on that axis zeroed,
                // so it cannot drift off the map during descent.
                if (tileX == levelWidths[currentLevel] - 1 || tileX == 0) {
                    crashCount = 0;
                }

                if (tileY == levelHeights[currentLevel] - 1 || tileY == 0) {
                    fuelLevel = 0;
                }

                // descentStart is not refreshed. After the first 500 ms, descentStep grows by one
                // every frame until it reaches the larger car half-size. The loop then ends once
                // no bonus message is pending.
                if (currentTime - descentStart > 500L) {
                    crashCount = 0;
                    fuelLevel = 0;
                    if (descentStep < Math.max(carWidth2, carHeight2)) {
                        descentStep++;
                    } else if (!bonusPending) {
                        exit = true;
                    }
                }
            } else {
                if (isOnHazard(targetX + carWidth2, targetY + carHeight2)) {
                    dangerRadius = computeTraction(farthestDistance, crashCount, fuelLevel, fuel);
                } else {
                    dangerRadius = computeTraction(baseGrip, crashCount, fuelLevel, fuel);
                }
                maxSpeed = computeBrakeLimit(gravityScale, crashCount, fuelLevel, fuel);
                if (isNearExit(targetX + carWidth2, targetY + carHeight2)) {
                    braking = true;
                    brakeStart = System.currentTimeMillis();
                } else if (isSpecialTile(targetX + carWidth2, targetY + carHeight2)) {
                    descentPhase = true;
                    descentStart = currentTime;
                    resetSelector();
                    startTimer(0, hudY, 4);
                }
            }

            updatePhysics(accelerating, braking, targetX);

            boolean userMoving = true;
            cameraX = canvas.centerX;
            cameraY = canvas.centerY;

            // A car hit stays latched until it is handled below, and is cleared after
            // handleSpinOut.
            if (!hitCar) {
                hitCar = findNearestCar(targetX + relRotX + carWidth2, targetY + relRotY + carHeight2, transported);
            }

            if (currentLevel == 3 || currentLevel == 4) {
                // On levels 3 and 4 this overrides both key input and autopilot. There is no
                // throttle while the car is in a collision slot or during the countdown.
                accelerating = currentSlot == -1 && !inCountdown;
                int prevCarCollision = currentSlot;
                trackCarCollision(targetX + relRotX + carWidth2, targetY + relRotY + carHeight2);
                // A collision is handled only on the frame currentSlot changes, so staying in
                // contact with the same car does not repeat it.
                if (currentSlot > -1 && currentSlot != prevCarCollision) {
                    handleCollision(targetX, targetY, spinActive);
                    userMoving = false;
                }
            }

            if (hitCar) {
                handleSpinOut(targetX, targetY, spinning);
                hitCar = false;
                userMoving = false;
            }

            // The car position and canvas.frame/canvas.phase advance by the same delta, so they
            // stay in step. Frames with a collision skip both.
            if (userMoving) {
                targetX += relRotX;
                canvas.frame += relRotX;
                targetY += relRotY;
                canvas.phase += relRotY;
                updateViewBounds();
            }
            activateCell(targetX + carWidth2, targetY + carHeight2);
            transported |= tryCollect(targetX + carWidth2, targetY + carHeight2);

            int collectedItem;
            // Item 7 restores grip, speed and damage to their starting values. Item 6 starts the
            // bonus, which expireMessage clears 30 s after it was taken.
            if ((collectedItem = takeItem(targetX + carWidth2, targetY + carHeight2)) == 7) {
                gravityScale = baseSpeed;
                sideSlipLevel = 100;
                damage = 100;
                triggerHint(false, false, -1, false, true, false);
            } else if (collectedItem == 6) {
                bonusReady = true;
                lastInputTime = currentTime;
                triggerHint(false, false, -1, false, false, false);
            }

            // Both speed components are divided by 128 toward zero before use. The same 7-bit
            // shift is applied wherever these values leave their scaled form.
            steerAngle(shiftSigned(crashCount, 7), shiftSigned(fuelLevel, 7), groundHeight, heading);
            triggerHint(damage < 60, false, -1, false, false, false);

            if (!bonusPending) {
                // The run ends in three cases: damage below 60 unless a spin was started; the
                // timer reaching zero; or, after a spin has finished, a frame in which the car did
                // not move at all. None of these apply while bonusPending is set.
                exit |= damage < 60 && !spinning || helpPages == 0
                        || spinning && !spinActive && prevX == targetX && prevY == targetY;
            }

            // A transported car on a road tile is moved to level 0, three rows above the bottom.
            // Otherwise, landing on a pit area counts as a crash and ends the loop.
            if (transported) {
                if (isOnRoad(targetX + carWidth2, targetY + carHeight2)) {
                    targetX = 3 * tileSize - carWidth2;
                    targetY = (levelHeights[0] - 3) * tileSize;
                    currentLevel = 0;
                    setCameraTarget(targetX, targetY);
                } else {
                    crashed = isOnPitArea(targetX + carWidth2, targetY + carHeight2 + relRotY);
                    exit |= crashed;
                }
            }

            if (currentLevel == 3 || currentLevel == 4) {
                moveNpcs();
            }

            if (!exit && canvas.lagging) {
                renderScene(targetX, targetY, accelerating, transported, true);
                canvas.repaintBuffer();
            }

            canvas.throttle(50);
        }

        startRaceSound();
        resetSelector();
        inCountdown = false;

        if (crashed) {
            canvas.bufferGraphics.setClip(0, 0, canvas.width, canvas.height);
            canvas.flashScreen(0, 232, 112, 0, true);

            int crashMultiplier = getGripLevel(targetX + carWidth2 + relRotX, targetY + carHeight2 + relRotY, heading);
            maxSpeed = baseSpeed;
            crashCount = shiftSigned(crashCount, 7);
            fuelLevel = shiftSigned(fuelLevel, 7);
            // Addition binds tighter than >>, so this is (200 + 500) >> 1 = 350 with the values
            // set at the start of the landing, not 200 + 250.
            dangerRadius = baseDistance + baseGrip >> 1;

            // With frameTag 20 this gives |1000 / 20 - 1| = 49 and the sign of the current speed.
            // The same 49 is used for driftY.
            int driftX = Math.abs(1000 / frameTag - 1) * canvas.sign(speedX);
            int crashCos = (maxSpeed * canvas.cosTable[heading] - shiftSigned(driftX << shiftBits, 7)) / dangerRadius;
            int driftY = Math.abs(1000 / frameTag - 1) * canvas.sign(speedY);
            int crashSin = (-maxSpeed * canvas.sinTable[heading] - shiftSigned(driftY << shiftBits, 7)) / dangerRadius;

            int crashSqr = fuelLevel * fuelLevel;
            int maxCrashSqr = crashCos * crashCos + crashSin * crashSin;
            // This is the ratio of squared magnitudes as a percentage, clamped to 0..100 on the
            // next line. runRace is then given at least 30 for it.
            int effCrashSpeedFactor = 100 * crashSqr / maxCrashSqr;
            int crashspeedFactor = Math.max(0, Math.min(effCrashSpeedFactor, 100));
            int strengthMultiplier = crashMultiplier * 100 * crashSqr / (maxCrashSqr * crashDivisor);
            strengthMultiplier = Math.max(0, Math.min(strengthMultiplier, 100));
            System.out.println(new StringBuffer().append("Effective speed: ").append(crashSqr).append(" Max speed: ")
                    .append(maxCrashSqr).toString());
            System.out.println(new StringBuffer().append("Crash Multiplier: ").append(crashMultiplier).toString());
            System.out.println(new StringBuffer().append("crash sin_cos: ").append(baseTractionY).append(" ")
                    .append(baseTractionX).toString());
            System.out.println(new StringBuffer().append("Speed efficiency: ").append(crashspeedFactor).append("% ")
                    .toString());
            System.out.println(new StringBuffer().append("Crash efficiency: ").append(strengthMultiplier)
                    .append("% ").toString());
            gameOver = true;
            runRace(Math.max(crashspeedFactor, 30), strengthMultiplier, angleToSector(heading));
        } else {
            canvas.lagging = true;
            canvas.clearBuffer();
            canvas.repaintBuffer();
        }
        // The transport above can switch to level 0, so the level is restored on the way out.
        currentLevel = savedLevel;
    }

    /**
     * This blinks only on level 5, toggling once more than a second has passed since the last
     * toggle.
     */
    public final void updateBlink() {
        if (currentLevel != 5) {
            return;
        }
        long currentTime;
        if ((currentTime = System.currentTimeMillis()) - blinkStartTime > 1000L) {
            blinkStartTime = currentTime;
            blinkOn = !blinkOn;
        }
    }

    public final void renderScene(int targetX, int targetY, 
            boolean ignKeyReleased, boolean flag, boolean triggerSkid) {
        canvas.bufferGraphics.setClip(0, 0, canvas.width, canvas.height);
        int horizon = 40;
        // Level 0 uses a horizon of 40, and every other level uses levelHorizon.
        if (currentLevel > 0) {
            horizon = levelHorizon;
        }

        updateBlink();
        drawMap(canvas.bufferGraphics, horizon, true, flag);
        drawTrail(targetX + carWidth2, targetY + carHeight2, heading, fuel);

        if (flag && !isOffScreen()) {
            drawMapTiles(canvas.bufferGraphics);
        }

        if (triggerSkid) {
            drawSprite(canvas.bufferGraphics, animIndex, cameraX, cameraY, angleToSector(heading), descentStep);
            if (bonusReady) {
                drawSpinner(canvas.bufferGraphics, targetX + carWidth2, targetY + carHeight2);
            }
        }

        drawSkids(canvas.bufferGraphics, targetX + carWidth2, targetY + carHeight2, heading, ignKeyReleased);

        drawEffect(canvas.bufferGraphics);

        // grows as damage rises, capped at 80
        int intensity = Math.min(2 * (100 - damage), 80);
        drawWorld(canvas.bufferGraphics, targetX + carWidth2, targetY + carHeight2, intensity, flag);
    }

    // shifts the magnitude right, keeping the sign
    public final int shiftSigned(int value, int shift) {
        if (value > 0) {
            return value >> shift;
        } else if (value < 0) {
            return -(-value >> shift);
        } else
            return 0;
    }

    public final int computeSideForce(int dir, int speed, int vx, int vy) {
        int vx7 = shiftSigned(vx, 7);
        int vy7 = shiftSigned(vy, 7);
        // Below this threshold the force is zero. With maxSpawns 100 that means scaled speed under
        // 10: vx = 1280, vy = 0 gives 10² = 100 and already produces a force.
        if (vx7 * vx7 + vy7 * vy7 < maxSpawns) {
            return 0;
        } else {
            // The force grows with speed squared and takes the speed's sign, so it acts against
            // the direction of travel. computeLiftForce is the same with cosine instead of sine.
            return -dragCoefficient * (speed * speed) * canvas.sinTable[dir] * canvas.sign(speed);
        }
    }

    public final int computeLiftForce(int dir, int speed, int vx, int vy) {
        int vx7 = shiftSigned(vx, 7);
        int vy7 = shiftSigned(vy, 7);
        if (vx7 * vx7 + vy7 * vy7 < maxSpawns) {
            return 0;
        } else {
            return -dragCoefficient * (speed * speed) * canvas.cosTable[dir] * canvas.sign(speed);
        }
    }

}
