package brarifen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.CarSet;
import unnamed.RaceCanvas;
import unnamed.SoundManager;
import unnamed.TextRenderer;

public class BrariFen extends MIDlet implements Runnable {
    public Display display;

    public RaceCanvas canvas;

    public TextRenderer textRenderer;
    public SoundManager soundPlayer;

    public int[] levelHeights = new int[slotCount];
    public int[] levelWidths = new int[slotCount];
    public int[] counts = new int[slotCount];
    public byte[][][][] mapData = new byte[slotCount][][][];
    public int tileShift = 5;
    public int[] levelStartY = new int[slotCount];
    public int[] colStart = new int[slotCount];
    public int[] colEnd = new int[slotCount];
    public int[] bonusValues = new int[5];

    public int currentLevel;
    public boolean carTracking;
    public int panelWidth = 80;
    public int bumpLimit = 8;
    public int carHalfWidth;
    public int carQuarterLength;
    public int carWidth2 = 32;
    public int frameCount2 = 5;
    public int raceLength = 1200;
    public int elapsedTime;
    public int carCount;
    public int cameraShift;
    public boolean bonusPending;
    public long bonusTimeout = 3000L;
    public int carSlots = 6;
    public int[] carLane = new int[carSlots];
    public int displayX;
    public int displayY;
    public int crashCount;
    public int fuelLevel;
    public int accelX;
    public int accelY;
    public int heading;
    public int fuel;
    public int baseThrust;
    public boolean bonusReady;
    
    
    public int arrowX;
    public int gemFrame;
   
	public int maxEntries=10;
	public int[] particleX =new int[maxEntries]; //position of starting point on segment A
	public int[] particleY =new int[maxEntries];
	
	public int[] particleVx =new int[maxEntries]; //position of ending point on segment B
	public int[] particleVy =new int[maxEntries];
	
	/**
	 * Dividing by maxEntries spreads the fade over the ring: 10 entries give 2841.
	 */
	public int particleLifeA = 28416/maxEntries;
	public int particleLifeB = 28416/maxEntries;
	public int particleLifeC = 28416/maxEntries;
	public int lastTargetX;
	
	public boolean hudVisible;
	public int  effectHalfW  ;
	public int  effectHalfH  ;
	public int hudWidth;
	public int hudHeight;

	public final void drawTrail(int x, int y, int sector, int abs) {
		boolean prevVisible =hudVisible;  //needed to detect turn ON
		hudVisible =  Math.abs(abs) > 9;  //hidden at very low speeds
		if ((!prevVisible) && (hudVisible) ) {//is appearing now:
			// -1 makes the first sample after turn-on land in index 0; carCount counts each
			// turn-on.
			lastTargetX =-1; 
			carCount++ ;
		}
		if (hudVisible ) {
			lastTargetX++;
			if (lastTargetX == maxEntries) lastTargetX=0;
		
			// Each sample stores two points offset from (x, y) by carQuarterLength and
			// carHalfWidth, rotated by the sector's cos and sin; the two lines below join
			// successive samples of each.
			particleX[lastTargetX]=x-shiftSigned(carQuarterLength*canvas.cosTable[sector]+carHalfWidth*canvas.sinTable[sector],7);
			particleY[lastTargetX]=y+shiftSigned(carHalfWidth*canvas.cosTable[sector]-carQuarterLength*canvas.sinTable[sector],7);
			
			particleVx[lastTargetX]=x+shiftSigned(carQuarterLength*canvas.cosTable[sector]-carHalfWidth*canvas.sinTable[sector],7);
			particleVy[lastTargetX]=y+shiftSigned(carHalfWidth*canvas.cosTable[sector]+carQuarterLength*canvas.sinTable[sector],7);
		}
		// A full-screen clip is set first because sprite draws can leave it narrowed, such as the
		// one-cell clip in drawSkids.
		canvas.bufferGraphics.setClip(0,0,canvas.width,canvas.height);
	
		int colorRed;
		int colorGreen;
		int colorBlue;
		
		// Segment i joins sample i to i+1, so only samples 0..lastTargetX are connected; after the
		// index wraps to 0, samples past it are not drawn.
		for (int i=0;i<lastTargetX;i++){
		
		// Brightness falls from 111 by (i*2841)>>8, about 11 per segment: i = 8 gives 111 - 88 =
		// 23.
		colorRed = 111-((i*particleLifeA)>>8);
		colorGreen = 111-((i*particleLifeB)>>8);
		colorBlue = 111-((i*particleLifeC)>>8);
		canvas.bufferGraphics.setColor(colorRed,colorGreen, colorBlue);
		
		// frame and phase are subtracted at draw time, so stored samples stay in the same
		// coordinates while those offsets change.
		canvas.bufferGraphics.drawLine(particleX[i]-canvas.frame,particleY[i]-canvas.phase, particleX[i+1]-canvas.frame,particleY[i+1]-canvas.phase);
		canvas.bufferGraphics.drawLine(particleVx[i]-canvas.frame,particleVy[i]-canvas.phase, particleVx[i+1]-canvas.frame,particleVy[i+1]-canvas.phase);
	
	
			}

			
		}
	/**
	 * tire smoke puffs
	 */
	public int pathLength=3;
	public int[] pathX=new int[pathLength] ;
	public int[] pathY=new int[pathLength] ;
	public int[] pathDir=new int[pathLength] ;
	public int[] skidOffsets ={1,2,1,0,-1} ;
    public int lastTargetY;
    public boolean skidActive; 
    public long skidIntervalMs=200L; //ms between updates
    public long lastSkidTime;
    public final boolean hasActiveSkid() {
    	for (int i=0;i<pathLength;i++)
    		if ( pathDir[i]<4) return true;
    	return false;
    }	
	public final void drawSkids(Graphics graphics, int x, int y, int sector, boolean isFront) {
		boolean prevVisible=skidActive;  //needed to detect turn ON
		// Puffs keep drawing while any entry is still animating, even after isFront goes false.
		skidActive = isFront || hasActiveSkid();
		if ((!prevVisible) && (skidActive)) {//is appearing now:
			// Starting at -1 puts the first puff in slot 0; the draw loop below covers only slots
			// up to lastTargetY.
			lastTargetY =-1; 
		}
		int  lane=carHalfWidth+5;
		long newTime= System.currentTimeMillis();
		// A new puff is placed at most once per skidIntervalMs; between ticks the existing puffs
		// are only redrawn.
		if (  (skidActive  ) && (newTime-lastSkidTime > skidIntervalMs)) {
			lastSkidTime = newTime;
			
			lastTargetY++;
			if (lastTargetY==pathLength)  lastTargetY=0;  //round robin
			  int xa= x- shiftSigned(carQuarterLength*canvas.cosTable[sector]+ lane*canvas.sinTable[sector],7);
		      int ya= y+ shiftSigned(lane*canvas.cosTable[sector]-carQuarterLength*canvas.sinTable[sector],7);
			  int xb= x+ shiftSigned(carQuarterLength*canvas.cosTable[sector]-lane*canvas.sinTable[sector],7);
			  int yb= y+ shiftSigned(lane*canvas.cosTable[sector]+carQuarterLength*canvas.sinTable[sector],7);
			  // The midpoint cancels the carQuarterLength terms, leaving a point lane pixels to
			  // the side of (x, y), rotated by the sector; lane is carHalfWidth plus 5, so puffs
			  // sit just past the car's side.
			  pathX[lastTargetY] = (xa+xb)>>1;
			  pathY[lastTargetY] = (ya+yb)>>1;
			  
			  if(isFront) {
				  pathDir[lastTargetY]=0; //start to draw
			  } else {							
				  pathDir[lastTargetY]=4; //start of a pause
		      }
			  // The other entries age one step per tick and stop at 4, the hidden value, so
			  // hasActiveSkid turns false once every puff has run out.
			  for (int t=1;t<pathLength;t++) {
				  int idx=(lastTargetY+t)%pathLength;
				  if (pathDir[idx]<4) pathDir[idx]+=1;
			  }
		}
	if (!skidActive) return  ;
	textRenderer.graphics=graphics;
	for (int i=0;i<=lastTargetY;i++) {
		int xx=pathX[i]-hudWidth-canvas.frame;
		int yy=pathY[i]-hudHeight-canvas.phase;
		// pathDir 0..4 picks 1, 2, 1, 0, -1 here, so a puff shows cell 1, then 2, 1, 0, and at -1
		// the strip moves right of the clip and nothing shows. pathDir must never exceed 4 or this
		// index overflows.
		int disp= skidOffsets[pathDir[i]] ;

		
		// The clip is one cell (2*hudWidth) wide and the strip is shifted left by 2*disp*hudWidth,
		// so only cell disp is visible; a 96 px strip gives hudWidth 16 and 32 px cells.
		graphics.setClip(xx,yy,2*hudWidth,2*hudHeight);
		textRenderer.drawSprite(38,xx-2*disp*hudWidth,yy,20);
		
	}
}
	//sectorNumber:16 segments
	public final int angleToSector(int deg ) {
		
		
		// Sectors are 22.5 degrees wide, centred on multiples of 22.5 and rounded to whole
		// degrees: 100 gives 4 (79..101). Sector 0 takes 349..359, 0..11 and any value outside
		// 0..359, negatives included.
		if ( (deg >=12) &&   (deg <35)  ) return 1;
		if ( (deg >=35) &&   (deg <57)  ) return 2;
		if ( (deg >=57) &&   (deg <79)  ) return 3;
		if ( (deg >=79) &&   (deg <102)  ) return 4;
		if ( (deg >=102) &&   (deg <125)  ) return 5;
		if ( (deg >=125   ) &&   (deg <147)  ) return 6;
		if ( (deg >=147   ) &&   (deg <169)  ) return 7;
		if ( (deg >=169   ) &&   (deg < 192)  ) return 8;
		if ( (deg >=192   ) &&   (deg < 215)  ) return 9;
		if ( (deg >=215   ) &&   (deg < 237)  ) return 10;
		if ( (deg >=237   ) &&   (deg < 259)  ) return 11;
		if ( (deg >=259   ) &&   (deg < 282)  ) return 12;
		if ( (deg >=282   ) &&   (deg < 305)  ) return 13;
		if ( (deg >=305   ) &&   (deg < 327)  ) return 14;
		if ( (deg >=327   ) &&   (deg < 349)  ) return 15;
	    
		return 0;
		
	}

/**
 * Takes degrees despite the parameter name and snaps them to their sector's centre, using the same
 * bounds as angleToSector: 100 returns 90, 350 returns 0.
 */
public final int sectorCenterAngle(int sector ) {
	
	if (sector>=12 && sector<35 ) return 22;
	if ( (sector >=35) &&   (sector <57)  ) return 45;
	if ( (sector >=57) &&   (sector <79)  ) return 67;
	if ( (sector >=79) &&   (sector <102)  ) return 90;
	if ( (sector >=102) &&   (sector <125)  ) return 112;
	if ( (sector >=125   ) &&   (sector <147)  ) return 135;
	if ( (sector >=147   ) &&   (sector <169)  ) return 157;
	if ( (sector >=169   ) &&   (sector < 192)  ) return 180;
	if ( (sector >=192   ) &&   (sector < 215)  ) return 202;
	if ( (sector >=215   ) &&   (sector < 237)  ) return 225;
	if ( (sector >=237   ) &&   (sector < 259)  ) return 247;
	if ( (sector >=259   ) &&   (sector < 282)  ) return 270;
	if ( (sector >=282   ) &&   (sector < 305)  ) return 292;
	if ( (sector >=305   ) &&   (sector < 327)  ) return 315;
	if ( (sector >=327   ) &&   (sector < 349)  ) return 337;
    
	return 0;
	
}
	
    public int dirUp = 1;
    public int dirRight = 2;

    public CarSet levelResult = null;

    public final void loadRaceAssets() {
        //load force meter
        textRenderer.loadSpriteFile(60, "/force_meter.png");
        advanceLoading(3);
        textRenderer.loadSpriteFile(61, "/gallery.png");
        advanceLoading(3);
        textRenderer.loadFrameTable(61, "/gallery.stb", gaugeSprite);
        advanceLoading(3);

        int i2 = getBaseOrientation(animIndex);
        // Reads frame gaugeSprite + 2 of the table loaded just above, so it must follow
        // loadFrameTable.
        this.gaugeWidth = textRenderer.frameWidth[gaugeSprite + 2];
        // The car runs from carStartX to carEndX, which sits one gauge width inside the right
        // edge.
        carEndX = canvas.width - 1 - this.gaugeWidth;
        this.carStartX = carEndX - carSpriteOffsetX[i2];
        int x1 = this.carStartX;
        int y1 = menuBottomY - carSpriteOffsetY[i2];

        // Fills paletteTarget, which CarSet receives below.
        textRenderer.loadPalette(getPaletteFile(animIndex), paletteTarget);
        advanceLoading(3);

		levelResult = new CarSet(this, textRenderer,
				x1,
				y1,
				i2,
				canvas.centerX,
				147, 
				spriteFrames[i2],
				carFrames,
				carDelays,
				menuBottomY,
				carFrameSteps[i2],
				carFrameDelays[i2],
           paletteTarget);

    }

	/**
	 * Needs loadRaceAssets first; levelResult is null before that and after this call.
	 */
	public final void unloadRaceAssets() {
		levelResult.releaseImages();
		levelResult=null;
		textRenderer.spriteImages[60] = null;
        textRenderer.spriteImages[61] = null;
        System.gc();
    }


    public final void clearMarkedTiles() {

        // The layer-1 access below needs counts of at least 2. Layer 1 is indexed [column][row];
        // tiles 15 and 25 become 5.
        if (this.counts[currentLevel] < 2) return;
        for (int i = 0; i < this.levelHeights [currentLevel]; i++) {
            for (int j = 0; j < levelWidths [currentLevel]; j++) {
                int k = this.mapData [currentLevel][1][j][i];
                if (k == 15 || k == 25) {
                    mapData[currentLevel][1][j][i] = (byte) 5;
                }
            }
        }
    }


    public int gaugeWidth;
    public int menuBottomY;
    public int carStartX;
    public int carEndX;

    /**
     * One entry per orientation index i2, which also picks the row of carFrameSteps and
     * carFrameDelays, so all four tables must stay the same length.
     */
    public int[] carSpriteOffsetX = {118, 121, 106, 120};
    public int[] carSpriteOffsetY = {35, 36, 36, 36};

    public int[][] carFrameSteps = {
            {2, 2, 2, 2, 2, 2, 2, 2},
            {2, 2, 2, 2, 2, 2, 2, 2},
            {1, 3, 2, 2, 2, 1, 2, 2},
            {1, 2, 2, 2, 2, 1, 2, 2}};

    public int[][] carFrameDelays = {
            {1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1}
    };

    public int[] carFrames = new int[]{70, 71, 72, 73, 74, 75, 76, 77};
    public int[] carDelays = new int[]{78, 78, 79, 79, 79, 79};

    public final void startRaceSound() {
        soundPlayer.stop(dirRight);
    }

    public final void startMenuSounds() {
        soundPlayer.release(dirUp);
        soundPlayer.release(dirRight);
    }

    public final void stopMenuSounds() {
        soundPlayer.stop(dirUp);
        soundPlayer.stop(dirRight);
    }

    public int countdownSlot = 3;

    /**
     * These also serve as sound slot numbers 1 to 6, shared with countdownSlot 3; each loaded
     * sound needs its own slot.
     */
    public int dirLeft = 4;
    public int dirBack = 5;
    public int dirSpecial = 6;

    /**
     * suspendState and resumeState keep the progress view up: five steps of 15 reach 75 before
     * resumeState sets 100.
     */
    public final void loadLaughAssets() {
        int s = suspendState();
        textRenderer.loadSpriteFile(55, "/giornale.png");
        advanceLoading(15);
        textRenderer.loadSpriteFile(56, "/font_03.png");
        advanceLoading(15);
        textRenderer.loadSpriteFile(57, "/fotocar.png");
        advanceLoading(15);
        textRenderer.loadSpriteFile(58, "/pagina.png");
        advanceLoading(15);
        textRenderer.loadSpriteFile(59, "/dummybig.png");
        advanceLoading(15);
        this.soundPlayer.load(countdownSlot, "/laugh", 1);
        resumeState(s);
    }

    public final void unloadLaughAssets() {
        for (int i = 55; i <= 59; i++)
            textRenderer.spriteImages[i] = null;
        this.soundPlayer.release(countdownSlot);
        System.gc();
    }


    public final void unloadMenuImages() {
        textRenderer.spriteImages[31] = null;
        // Slot panelWidth + bumpLimit (88) must match the one loadHudImages uses for ombra.png.
        textRenderer.spriteImages[panelWidth + bumpLimit] = null;

        for (int i = 35; i <= 49; i++)
            textRenderer.spriteImages[i] = null;
        System.gc();
    }

    public int hitW;
    public int hitH;
    public int iconSize;
    public int bombW;
    public int bombH;
    public int birilliWidth;
    public int birilliHalfHeight;
    public int integraFrameWidth;
    public int integraHalfHeight;
    public int arrowSize;
    public final void loadHudImages() {
        textRenderer.loadSpriteFile(31, "/frecce.png");
        textRenderer.loadSpriteFile(panelWidth + bumpLimit, "/ombra.png");
        advanceLoading(5);
        textRenderer.loadSpriteFile(35, "/broken.png");
        textRenderer.loadSpriteFile(36, "/cruscotto.png");
        advanceLoading(5);
        textRenderer.loadSpriteFile(37, "/semaforo.png");
        textRenderer.loadSpriteFile(38, "/fumo.png");
        //6 frames:

        hudWidth = (textRenderer.getSpriteWidth(38)) / 6;
        // hudWidth and hudHeight are half a smoke cell: drawSkids centres puffs with them and
        // clips to 2*hudWidth by 2*hudHeight.
        hudHeight = (textRenderer.getSpriteHeight(38)) >> 1;

        textRenderer.loadSpriteFile(39, "/stelline.png");
        //6 frames:
        effectHalfW = (textRenderer.getSpriteWidth(39)) / 6;
        effectHalfH = (textRenderer.getSpriteHeight(39)) >> 1;
        advanceLoading(5);

        textRenderer.loadSpriteFile(40, "/tunnel.png");
        textRenderer.loadSpriteFile(41, "/omini.png");
        //8 frames:

        this.hitW = (textRenderer.getSpriteWidth(41)) >> 3;
        this.hitH = (textRenderer.getSpriteHeight(41));

        advanceLoading(5);

        textRenderer.loadSpriteFile(42, "/c.png");
        textRenderer.loadSpriteFile(43, "/r.png");
        advanceLoading(5);

        textRenderer.loadSpriteFile(44, "/a.png");
        textRenderer.loadSpriteFile(45, "/s.png");
        textRenderer.loadSpriteFile(46, "/h.png");
        advanceLoading(5);
        this.iconSize = (textRenderer.getSpriteHeight(42)) >> 1;

        textRenderer.loadSpriteFile(47, "/updash.png");
        textRenderer.loadSpriteFile(48, "/key.png");
        //10 frames:
        this.bombW = (textRenderer.getSpriteWidth(48)) / 10;
        this.bombH = (textRenderer.getSpriteHeight(48));
        advanceLoading(3);

        textRenderer.loadSpriteFile(49, "/birilli.png");
        //6 frames:
        this.birilliWidth = (textRenderer.getSpriteWidth(49)) / 6;
        this.birilliHalfHeight = (textRenderer.getSpriteHeight(49)) >> 1;
        advanceLoading(3);
        textRenderer.loadSpriteFile(50, "/integra.png");
        //10 frames:
        this.integraFrameWidth = (textRenderer.getSpriteWidth(50)) / 10;
        this.integraHalfHeight = (textRenderer.getSpriteHeight(50)) >> 1;
        advanceLoading(3);
    }

    public int gridStepX = 25;
    public int gridStepY = 25;
    public int cellScale = 1;

    public final void drawDotGrid(Graphics graphics) {
        graphics.setClip(0, 0, canvas.width, canvas.height);
        graphics.setColor(0xffffff);
        // The first dot sits half a step in: step 25 gives 12, 37, 62 and so on; cellScale 1 draws
        // 1-pixel dots with no offset.
        for (int x = gridStepX >> 1; x < canvas.width; x += gridStepX) {
            for (int y = gridStepY >> 1; y < canvas.height; y += gridStepY) {
                graphics.fillArc(x - (cellScale >> 1), y - (cellScale >> 1), cellScale, cellScale, 0, 360);
            }
        }
    }

    public boolean gameOver;
    public int bestX;
    public int bestY;
    public int bestScore;
    public int[] carColorHue = {190, 180, 165, 140, 175, 210, 180, 175};
    public int[] carColorSat = {5, 8, 5, 2, 9, 10, 2, 9};
    public int animIndex;
    public int animGroup;
    public int animCount;

    /**
     * Only scoreZ = (newY + carColorSat) * 100 ranks results, and ties keep the earlier one. With
     * animIndex 0, newX 50 and newY 30, it stores bestX 95, bestY 30 and score 3500.
     */
    public final void updateBestScore(int newX, int newY) {
        int scoreX = newX * carColorHue[animIndex] / 100;
        int scoreY = newY;
        int scoreZ = newY * 100 + carColorSat[animIndex] * 100;
        if (scoreZ > bestScore) {
            bestX = scoreX;
            bestY = scoreY;
            bestScore = scoreZ;
        }
    }
    public final void loadCarSounds() {
        this.soundPlayer.load(dirLeft, "/carpass", 1);
        this.soundPlayer.load(dirBack, "/hicrash", 1);
        this.soundPlayer.load(dirSpecial, "/lowcrash", 1);
    }

    public final void unloadCarSounds() {
        this.soundPlayer.release(dirLeft);
        this.soundPlayer.release(dirBack);
        this.soundPlayer.release(dirSpecial);
    }


    public int needleAngle;

    public final void runRace(int carSpeed, int trailIntensity, int trailEdge) {
        updateBestScore(carSpeed, trailIntensity);
        int playingSlot = -1;
        boolean isWinner = false;
        // Only a race entered from landerScreenId plays sounds: lowcrash below intensity 50,
        // otherwise hicrash.
        if (currentState == landerScreenId) {
            if (trailIntensity < 50) {
                playingSlot = dirSpecial;
            } else {
                playingSlot = dirBack;
            }
            isWinner = true;
        }
        currentState = stateIdFive;

        // carSpeed 100 moves the origin 20 px per frame; trailIntensity 60 gives newPos 3 and
        // animGroup 1.
        int camVel = 20 * carSpeed / 100;
        int newPos = 5 * trailIntensity / 100;
        this.animGroup = 0;
        this.animCount = basePoints;
        if (trailIntensity > 80) {
            this.animGroup = 2;
            this.animCount = basePoints + 2;
        } else if (trailIntensity > 40) {
            this.animGroup = 1;
            this.animCount = basePoints + 1;
        }

        canvas.clearKeys();
        boolean finished = false;
        canvas.resetFrameTimer();
        levelResult.resetCars();
		
	levelResult.configureCar(0, 3, 2, -1, trailIntensity, 0, 0, 75, 50, 1, 0, false); 
        levelResult.configureCar(1, 6, 1, -1, trailIntensity, 0, 0, 45, 50, 1, 0, false);
        levelResult.configureCar(2, 4, 20, -5, trailIntensity, 0, 0, 20, 50, 3, -1, true);
        levelResult.configureCar(3, 4, 10, -5, trailIntensity, 0, 0, 20, 50, 3, -1, true);   
	levelResult.configureCar(4, 2, 15, -5, trailIntensity, 1, 0, 20, 50, 3, -1, true);
        levelResult.configureCar(5, 0, 25, -8, trailIntensity, 1, 0, 20, 50, 3, -1, true);
		
		
		levelResult.moveOrigin(0,levelResult.originY);

        this.needleAngle = 0;
        drawSpeedBar(this.menuBottomY);

        resetSelector();
        long countdownStart = 0;
        if (isWinner) {
            this.soundPlayer.play(dirLeft, this.soundPlayer.volume, 1);
        }
        // Exits on the left soft key once gameOver, otherwise 3 s after the needle reaches its
        // target.
        for (; (!finished); ) {
            canvas.finishIfDone();

            if (gameOver) {
                if (isLeftSoftKeyHeld()) {
                    clearLeftSoftKey();
                    finished = true;
                }
            } else {
                if (bonusPending) {
                    if (System.currentTimeMillis() - countdownStart > 3000L) {
                        finished = true;
                    }
                }
            }
            if (levelResult.originX < carStartX) {
                levelResult.moveOrigin(levelResult.originX + camVel, levelResult.originY);
            } else {
                levelResult.update(trailIntensity, newPos, carEndX);
            }
            // The target is trailIntensity percent of 180 degrees; intensity 60 targets 108 and
            // steps 12 per frame, never less than 5.
            if (this.needleAngle < trailIntensity * 180 / 100) {
                this.needleAngle += Math.max(trailIntensity / 5, 5);
            } else {
                // countdownStart is taken only on the first frame the target is reached; for a
                // winner the carpass sound is swapped for the crash sound there.
                if (!bonusPending) {
                    countdownStart = System.currentTimeMillis();
                    if (isWinner) {
                        if (this.soundPlayer.isPlaying(dirLeft)) {
                            this.soundPlayer.stop(dirLeft);
                        }
                        this.soundPlayer.play(playingSlot, this.soundPlayer.volume, 1);
                    }
                }
                bonusPending = true;
            }
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        resetSelector();
        if (isWinner) {
            if (soundPlayer.isPlaying(playingSlot)) {
                soundPlayer.stop(playingSlot);
            }
        }
        canvas.clearBuffer();
    }

    /**
     * The needle pivots at top centre: angle 0 points left, 90 straight down, 180 right; its
     * length is half the meter width minus 2.
     */
    public final void drawNeedle(Graphics graphics) {
        textRenderer.graphics = graphics;
        textRenderer.drawSprite(60, canvas.centerX, 0, 17);
        int midnightX = (textRenderer.getSpriteWidth(60) >> 1) - 2;
        int midnightY = 0;
        graphics.setColor(0);
        int tipX = canvas.centerX - shiftSigned(midnightX * canvas.cosTable[this.needleAngle], 7);
        int tipY = midnightY + shiftSigned(midnightX * canvas.sinTable[this.needleAngle], 7);
        graphics.drawLine(canvas.centerX, midnightY, tipX, tipY);
    }

    /**
     * barWidth + 1 tiles cover the remainder: width 176 with 40 px frames draws 5 tiles up to x
     * 200. Frame 2 caps the right edge.
     */
    public final void drawSpeedBar(int sy) {
        canvas.clearBuffer();
        short frameWidth = textRenderer.frameWidth[gaugeSprite];
        int barWidth = canvas.width / frameWidth;
        textRenderer.graphics = canvas.bufferGraphics;
        for (int segment = 0; segment <= barWidth; segment++) {
            textRenderer.drawSpriteFrame(61, 0, segment * frameWidth, sy, 20);
            textRenderer.drawSpriteFrame(61, 1, segment * frameWidth, sy, 36);
        }
        textRenderer.drawSpriteFrame(61, 2, canvas.width, sy, 40);
    }







    public int stateLogo = 0;
    public int landerScreenId = 2;
    public int stateIdThree = 3;
    public int stateIdFive = 5;
    public int currentState;

    public final void showMicroLogo() {
        currentState = stateLogo;
        textRenderer.loadSpriteFile(0, "/micrologo.png");
        canvas.clearBuffer();
        textRenderer.graphics = canvas.bufferGraphics;
        textRenderer.drawSprite(0, canvas.centerX, canvas.centerY, 3);
        canvas.repaintBuffer();
        // The image is freed right after drawing because the buffer keeps the pixels.
        textRenderer.spriteImages[0] = null;
        System.gc();
        canvas.sleep(2000);
        canvas.flashScreen(0, 0, 0, 0, true);
    }


    public final void showSplash() {
        this.currentState = stateLogo;
        textRenderer.loadSpriteFile(0, "/splash.png");
        canvas.clearBuffer();
        textRenderer.graphics = canvas.bufferGraphics;
        textRenderer.drawSprite(0, canvas.centerX, canvas.centerY, 3);
        canvas.repaintBuffer();
        long splashEnd = System.currentTimeMillis();
        textRenderer.spriteImages[0] = null;
        System.gc();
        textRenderer.loadSpriteFile(34, "/dummy.png");
        labels = readLines(loadTextFile("/menuTexts.txt", -1L, -1L, true));
        // The 3 s run from when the splash was drawn, so loading dummy.png and the menu texts
        // counts toward them.
        for (; System.currentTimeMillis() - splashEnd < 3000L; ) {
            canvas.throttle(50);
        }
        canvas.flashScreen(0, 0, 0, 0, true);
    }

    public int helpScroll;

    public final void advanceLoading(int advance) {
        // Progress is capped at 100.
        this.helpScroll = Math.min(100, this.helpScroll + advance);
        canvas.repaintBuffer();
    }

    /**
     * The caller must pass the returned state to resumeState; until then currentState is
     * stateIdThree and progress restarts at 0.
     */
    public final int suspendState() {
        int savedState = this.currentState;
        this.currentState = stateIdThree;
        this.helpScroll = 0;
        canvas.repaintBuffer();

        return savedState;
    }

    public final void resumeState(int state) {
        this.helpScroll = 100;
        canvas.repaintBuffer();
        this.currentState = state;
    }

    public String[] labels = null;
    public int basePoints = menuLast + hintCount;
    public byte[] imageBuffer = new byte[768];
    public byte[] paletteTarget = new byte[768];

    public String[] entryNames = new String[entryNameCount];
    public String trashName = "trash";
    public String[] textLines = new String[10];
    public String[] extraLabels = null;

    /**
     * Both palettes hold 256 RGB triplets (768 bytes); entry x2 of paletteTarget goes to entry x
     * of imageBuffer, and both indices must be 0..255.
     */
    public final void copyPaletteEntry(int x, int x2) {
        this.imageBuffer[3 * x] = this.paletteTarget[3 * x2];
        this.imageBuffer[3 * x + 1] = this.paletteTarget[3 * x2 + 1];
        this.imageBuffer[3 * x + 2] = this.paletteTarget[3 * x2 + 2];
    }

    public final void loadMenuAssets() {
        soundPlayer.load(dirUp, "/menu", 0);
        soundPlayer.load(dirRight, "/race", 1);
    }
    public final void playMenuSound() {
        soundPlayer.stop(dirUp);
    }


    /**
     * Frees the slots loadPickupImages fills.
     */
    public final void unloadHudImages() {
        releaseSpriteCache();
        textRenderer.spriteImages[24] = null;

        textRenderer.spriteImages[22] = null;

        textRenderer.spriteImages[4] = null;
        textRenderer.spriteImages[3] = null;

        textRenderer.spriteImages[2] = null;
        textRenderer.spriteImages[1] = null;
        System.gc();
    }

    public int gaugeSprite = 4;
    public int borderStyle = 0;
    public int faceFrameWidth;
    public int faceHalfHeight;
    public int blinkOn;
    public int blinkOff;
    public int blinkCount;

    public final void loadPickupImages() {
        int savedState = suspendState();

        textRenderer.loadSpriteFile(22, "/freccia_menu.png");
        advanceLoading(35);
        textRenderer.loadSpriteFile(1, "/moneta.png");
        //4 frames:
        this.blinkOn = (textRenderer.getSpriteWidth(1)) >> 2;
        this.blinkOff = (textRenderer.getSpriteHeight(1)) >> 1;
        this.blinkCount = 0;
        textRenderer.loadSpriteFile(2, "/plack.png");
        advanceLoading(10);
        textRenderer.loadSpriteFile(3, "/faccine.png");
        //6 frames:
        faceFrameWidth = (textRenderer.getSpriteWidth(3)) / 6;
        faceHalfHeight = (textRenderer.getSpriteHeight(3)) >> 1;
        textRenderer.loadSpriteFile(4, "/horn.png");
        advanceLoading(10);
        loadCarSprites2();
        advanceLoading(10);
        textRenderer.loadSpriteFile(24, "/wf_border.png");

        this.arrowSize = (textRenderer.getSpriteWidth(24)) >> 1;
        textRenderer.loadFrameTable(24, "/wf_border.stb", borderStyle);

        resumeState(savedState);
    }

}
