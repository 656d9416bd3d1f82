package brarifen;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.CarSet;
import unnamed.RaceCanvas;
import unnamed.SoundManager;
import unnamed.TextRenderer;

public class BrariFen extends MIDlet implements Runnable {

  // globals
  public Display display;
  public RaceCanvas racecnv;
  public TextRenderer sprites;
  public SoundManager soundman;

  public boolean running = false;

  public int tileshift = 5;

  public int[] startscan = new int[slotCount];
  public int[] startx = new int[slotCount];

  public int[] instx = new int[5];
  public int[] insty = new int[5];

  public int cpointer;
  public int inputStep = 32;
  public int textY;
  public int level;
  public int carWidth = 80;

  // number of decoration frames cycled through by the menu items
  public int decorFrames = 8;

  public int travelDelta;
  public int scanMaxX;
  public int scanMaxZ;

  // hint timer started on a selection change
  public boolean timerActive;
  public long timerStart;
  public long timerDuration = 3000L;

  public int[] carStates = new int[carSlots];

  public int bumpCount;
  public int raceTime;
  public int machineCars;
  public int tileOffsetX;
  public int wallHeight;
  public int scanOffsetZ;
  public int lobbyPoint;
  public boolean touchRight;
  public int failState;
  public int pageTime;
  public int carVx;
  public int[] fuelSteps = {0, 5, 10};
  public int fuel;
  public int mustApps;
  public int bumpLimit = 10;
  public int statusMenuY;
  public CarSet carSet = null;
  public boolean arrowsHidden;

  // menu layout: item count, label index per item (-1 = decorated option line)
  public int[] itemsPerMenu = {5, 3, 3, 2, 2, 3};
  /**
   * Each row must have itemsPerMenu entries. Entry 0 must be a label, because playMenu selects it
   * first. The -1 positions must match the cases handled in drawMenuItemDecor.
   */
  public int[][] menuItemLabels = {{0, 1, 12, 2, 3}, {5, 6, 20}, {14, 15, -1}, {16, -1}, {21, -1}, {1, 2, 24}};
  public int[][] menuItemY = new int[itemTypes][];
  public int[][] menuItemX = new int[itemTypes][];
  public int[] decorX;
  public int currentMenu;
  public int[] selectedItem = new int[itemTypes];
  public String[] labels = null;

  public int timerOffset = basePoints + menuGap;

  public int menuItemHeight;
  public int menuMusicId = 1;

  // speed phase pulse
  public int pulseMax = 5;
  public int wdelta = 1;
  public long tottl = 1200L;
  public long phasettl = 300L;

  // menu item colors
  public int blinkpp;
  public int reda;
  public int greena;
  public int bluea;
  public int rdelta;
  public int gdelta;
  public int bdelta;

  public String toalfa = "trash";

  public boolean layoutSettled;
  public boolean gameover;

  // phase timer and speed cut
  public boolean spup;
  public boolean spdown;
  public long phaseinit;
  public long tostop;

  // scrolling text screen
  public String[] strings = null;
  public boolean strReading = false;
  public int scrollY;
  public int scrollTop;
  public int scrollSpeedBase = 2;
  public int scrollSpeedMax = 5;
  public int scrollSpeed = scrollSpeedBase;
  public int firstLine = 0;
  public int greenBase;
  public int greenStep;

  public int autoMode = 1;

  // states
  public int stateMenu = 1;
  public int statePlay = 4;
  public int stateRush = 5;
  public int stateText = 7;
  public int stateScores = 11;
  public int statePause = 13;
  public int stateInfo = 14;
  public int currentState;

  public int defaultVolume = 60;

  /**
   * This is the largest text that loadTextFile will take. The buffer is shared with readLines.
   */
  public int bufferSize = 6000;
  public byte[] buffer = new byte[bufferSize];

  public final void updateSpeedPhase(long millisecond)
  {
    if ( !this.spup && !this.spdown && millisecond - this.phaseinit > this.tottl )
    {
      this.tostop = millisecond;
      this.phaseinit = millisecond;
      this.spup = true;
    }
    // wdelta changes by one per call, not per millisecond, so going from 1 to pulseMax (5) takes
    // four calls.
    if( this.spup )
    {
      ++this.wdelta;
      if( this.wdelta >= this.pulseMax )
      {
        this.spup = false;
        this.spdown = true;
        // Returning here leaves the first decrement to the next call.
        return;
      }
    }
    else
    if( this.spdown )
    {
      --this.wdelta;

      // tostop is moved tottl into the future, so the next restart from the falling state cannot
      // come sooner than tottl + phasettl ms.
      if( ( millisecond - this.tostop ) > this.phasettl )
      {
        this.tostop = millisecond + this.tottl;
        this.spdown = false;
        this.spup = true;
      }
      // Reaching 1 ends the fall and drops back to idle, clamped so wdelta never goes below 1.
      if( this.wdelta <= 1 )
      {
        this.wdelta = 1;
        this.spdown = false;
      }
    }
  }

  public final void drawScrollingText(Graphics g)
  {
    int y0 = this.racecnv.centerY;
    for( int i = this.firstLine; i < this.strings.length; i++ )
    {
      // Line i sits i line heights below scrollY. Lines above scrollTop or too close to the bottom
      // soft-key row are culled.
      int y = this.scrollY + ( i * this.sprites.lineHeights[ this.sprites.currentFont ] );

      if( ( y >= this.scrollTop )
       && ( y < this.racecnv.height - this.sprites.lineHeights[ this.sprites.currentFont ] - 5 ) )
      {
        this.sprites.graphics = g;
        // The green shade grows with screen position and is clamped to 0..255, because setColor
        // rejects components outside that range.
        g.setColor( 0, Math.max( 0, Math.min( this.greenBase + ( ( y + y0 ) * this.greenStep ), 255 ) ), 0 );
        this.sprites.drawString( this.strings[i], this.racecnv.centerX, y, 17 );
      }

      // The screen ends on its own once the last line has scrolled above scrollTop.
      if( i == ( this.strings.length - 1 ) && y < this.scrollTop )
      {
        this.strReading = false;
      }
    }

    // Soft-key labels are drawn in font 0, then font 2 is restored because the text screen runs
    // with it.
    this.sprites.selectFont( 0 );
    drawSoftKeyLabels( g );
    this.sprites.selectFont( 2 );
  }

  public final void showTextScreen(int screenid)
  {
    int maxy = this.racecnv.height - 1 - this.sprites.lineHeights[ 2 ];
    // Integer division: the step is 0 whenever 255 - greenBase is smaller than maxy, which leaves
    // a single shade.
    this.greenStep = ( 255 - this.greenBase ) / maxy;

    suspendState();
    advanceLoading( 10 );

    boolean up = false;
    boolean down = false;
    this.firstLine = 0;

    if( screenid == 0 )// credits
    {
      // loadTextFile returns a line count; readLines uses it as the number of lines to split out
      // of the buffer.
      int buflen = loadTextFile( "/credits.txt", -1L, -1L, false );
      advanceLoading( 60 );
      this.strings = readLines( buflen );

      StringBuffer buff = new StringBuffer();
      // credits.txt must yield at least six lines. If the property is absent, StringBuffer.append
      // adds the text null.
      this.strings[5] = buff.append( this.strings[5] ).append( this.getAppProperty( "MIDlet-Version" ) ).toString();
    }
    else
    if( screenid == 1 )// help
    {
      int buflen = loadTextFile( "/help.txt", -1L, -1L, false );
      advanceLoading( 60 );
      this.strings = readLines( buflen );
    }

    resumeState( this.stateText );

    int oldfont = this.sprites.currentFont;
    this.sprites.selectFont( 2 );

    // The first line starts just above the bottom, so the text scrolls in from below. firstLine is
    // 0 here, so the offset term adds nothing.
    this.scrollY = this.racecnv.height - 1 - this.sprites.lineHeights[ 0 ] - this.firstLine * 20;
    // This is one line height above the top, so a line leaves the screen completely before it is
    // culled.
    this.scrollTop = -this.sprites.lineHeights[ this.sprites.currentFont ];

    this.strReading = true;
    this.wdelta = 1;

    while ( this.strReading )
    {
      this.racecnv.finishIfDone();

      if( !this.soundman.isPlaying( this.menuMusicId ) )
      {
        this.soundman.play( this.menuMusicId, this.soundman.volume, -1 );
      }

      Thread.yield();
      this.scrollY -= this.scrollSpeed;

      // Key 5, fire or the right soft key closes the screen. Up and down only change the speed
      // while held.
      if (      !this.racecnv.isKeyDown( 53 ) // key 5
             && !this.racecnv.gameActionDown[ 8 ] // fire
             && !isRightSoftKeyHeld() )
      {
        if ( this.racecnv.gameActionDown[ 1 ] ) // up
        {
          up = true;
        }
        else
        if ( this.racecnv.gameActionDown[ 6 ] ) // down
        {
          down = true;
        }
        else
        {
          this.racecnv.clearKeys();
          up = false;
          down = false;
          this.scrollSpeed = this.scrollSpeedBase;
        }
      }
      else
      {
        this.racecnv.clearKeys();
        this.strReading = false;
      }

      // Speed stays within plus or minus scrollSpeedMax; a negative speed scrolls the text back
      // down.
      if( down )
      {
        if( this.scrollSpeed < this.scrollSpeedMax )
          this.scrollSpeed++;
      }
      else
      if( up && this.scrollSpeed > -this.scrollSpeedMax )
      {
        this.scrollSpeed--;
      }

      this.racecnv.repaintBuffer();
      this.racecnv.throttle( 100 );
    }

    // The lines are dropped so the next screen starts with the memory free.
    this.strings = null;
    System.gc();

    this.sprites.selectFont( oldfont );
  }

  /**
   * Starts with a rise. Because tostop lies tottl ahead, the falling state can restart the rise no
   * earlier than tottl + phasettl ms after this call (1500 ms with the defaults).
   */
  public final void startSpeedPhase()
  {
    this.spup = true;
    this.spdown = false;
    this.phaseinit = System.currentTimeMillis();
    this.tostop = this.phaseinit + this.tottl;
  }

  public final boolean playMenu(int requescreen)
  {
    boolean selectItem = false;

    this.currentState = this.stateMenu;
    this.currentMenu = requescreen;

    layoutPointers( requescreen );
    layoutMenuItems( requescreen );

    this.racecnv.resetFrameTimer();

    boolean done = false;
    // Selection always restarts at item 0, which in every menu has a label.
    this.selectedItem[this.currentMenu] = 0;
    startSpeedPhase();

    while ( !done )
    {
      this.racecnv.finishIfDone();

      if( !this.soundman.isPlaying( this.menuMusicId ) )
      {
        this.soundman.play( this.menuMusicId, this.soundman.volume, -1 );
      }

      // Only the decorations clear this flag, so item boxes may still be sliding when the layout
      // counts as settled.
      this.layoutSettled = true;

      for ( int i = 0; i < this.itemsPerMenu[requescreen]; ++i)
      {
        if( this.menuItemLabels[requescreen][i] > -1 )
        {
          // slide the menu items towards the center
          if ( this.menuItemX[requescreen][i] < this.racecnv.centerX )
          {
            // Items move 15 pixels per frame and are clamped so they stop exactly on centerX,
            // which drawMenu compares against.
            this.menuItemX[requescreen][i] = Math.min( this.menuItemX[requescreen][i] + 15, this.racecnv.centerX );
          }
          else
          if ( this.menuItemX[requescreen][i] > this.racecnv.centerX )
          {
            this.menuItemX[requescreen][i] = Math.max( this.menuItemX[requescreen][i] - 15, this.racecnv.centerX );
          }

          // slide the decorations out, left on even and right on odd items
          if ( ( i % 2 ) == 0 )
          {
            if ( this.decorX[i] > -this.racecnv.centerX )
            {
              this.decorX[i] -= 15;
              this.layoutSettled = false;
            }
          }
          else
          if ( this.decorX[i] < this.racecnv.width + this.racecnv.centerX )
          {
            this.decorX[i] += 15;
            this.layoutSettled = false;
          }
        }
      }

      int selev = this.selectedItem[this.currentMenu];

      if ( this.racecnv.gameActionDown[ 6 ] ) // down
      {
        // The flag is cleared here so that one press moves one step.
        this.racecnv.gameActionDown[ 6 ] = false;
        // A -1 entry is stepped over. When it is the last item the selection stays put, so the
        // selected index never points at a -1 label.
        if ( this.selectedItem[this.currentMenu] < this.itemsPerMenu[requescreen] - 1 )
        {
          if( this.menuItemLabels[requescreen][this.selectedItem[this.currentMenu] + 1] != -1 )
          {
            this.selectedItem[this.currentMenu]++;
          }
          else
          if ( this.selectedItem[this.currentMenu] < this.itemsPerMenu[requescreen] - 2 )
          {
            this.selectedItem[this.currentMenu] += 2;
          }
        }
      }
      else if ( this.racecnv.gameActionDown[ 1 ] ) // up
      {
        this.racecnv.gameActionDown[ 1 ] = false;
        if ( this.selectedItem[this.currentMenu] > 0 )
        {
          if( this.menuItemLabels[requescreen][this.selectedItem[this.currentMenu] - 1] != -1 )
          {
            this.selectedItem[this.currentMenu]--;
          }
          else
          if ( this.selectedItem[this.currentMenu] > 1 )
          {
            this.selectedItem[this.currentMenu] -= 2;
          }
        }
      }
      else if ( this.racecnv.gameActionDown[ 2 ] ) // left
      {
        this.racecnv.gameActionDown[ 2 ] = false;
        handleLeftKey( this.selectedItem[this.currentMenu] );
      }
      else if ( this.racecnv.gameActionDown[ 5 ] ) // right
      {
        this.racecnv.gameActionDown[ 5 ] = false;
        handleRightKey( this.selectedItem[this.currentMenu] );
      }
      else if ( !this.racecnv.gameActionDown[ 8 ] && !isLeftSoftKeyHeld() )
      {
        if ( isRightSoftKeyHeld() )
        {
          this.timerActive = false;
          this.racecnv.clearKeys();
          done = true;
        }
      }
      else
      {
        this.racecnv.clearKeys();
        selectItem = handleMenuAction( this.selectedItem[this.currentMenu] );
        done |= selectItem;
      }

      // Any change of selection restarts the hint for the new item.
      if( selev != this.selectedItem[this.currentMenu] )
      {
        awardBonus();
      }

      updateSpeedPhase( System.currentTimeMillis() );

      // A running hint expires after timerDuration ms.
      if( this.timerActive && System.currentTimeMillis() - this.timerStart > this.timerDuration )
      {
        resetSelector();
      }

      if ( !done )
        this.racecnv.repaintBuffer();

      this.racecnv.throttle( 100 );
    }

    return selectItem;
  }

  // starts the hint belonging to the newly selected item
  public final void awardBonus()
  {
    // hintflags are single bits (1, 2, 4, 8), one per hinted item. Items without a hint only stop
    // the running timer.
    this.timerActive = false;

    boolean creatcs = false;
    int hintid = 0;
    int hintflags = 0;

    if ( this.currentMenu == 1 )
    {
      if ( this.selectedItem[1] == 0 )
      {
        creatcs = true;
        hintid = 1;
        hintflags = 1;
      }
      else
      if ( this.selectedItem[1] == 1 )
      {
        creatcs = true;
        hintid = 2;
        hintflags = 2;
      }
      else
      if ( this.selectedItem[1] == 2 )
      {
        creatcs = true;
        hintid = 0;
        hintflags = 4;
      }
    }
    else if ( this.currentMenu == 5 && this.selectedItem[5] == 2 )
    {
      creatcs = true;
      hintid = 0;
      hintflags = 8;
    }

    if ( creatcs )
    {
      resetSelector();
      startTimer( hintid, this.timerOffset, hintflags );
    }
  }

  public final boolean isLeftSoftKeyHeld()
  {
    return this.racecnv.isKeyDown( -6 );
  }

  public final boolean isRightSoftKeyHeld()
  {
    return this.racecnv.isKeyDown( -7 );
  }

  public final void clearLeftSoftKey()
  {
    this.racecnv.releaseKey( -6 );
  }

  public final void clearRightSoftKey()
  {
    this.racecnv.releaseKey( -7 );
  }

  public final void drawMenu( Graphics g )
  {
    for ( int i = 0; i < this.itemsPerMenu[this.currentMenu]; ++i)
    {
      if( this.menuItemLabels[this.currentMenu][i] > -1 )
      {
        drawMenuItemBox( g, this.labels[this.menuItemLabels[this.currentMenu][i]],
                    this.menuItemX[this.currentMenu][i], this.menuItemY[this.currentMenu][i],
                    (i == this.selectedItem[this.currentMenu]) );

        int decory = this.menuItemY[this.currentMenu][i] + this.sprites.fontHeight + 4;
        int anchor;
        if ( ( i % 2 ) == 0 )
        {
          anchor = 12;
        }
        else
        {
          anchor = 4;
        }

        // decorX is indexed by item, so it needs one slot per item of the largest menu.
        drawDecoration( g, i % this.decorFrames, this.decorX[i], decory, anchor, 0 );
      }
      else
      {
        drawMenuItemDecor( g, this.currentMenu, i );
      }
    }

    // centered current selection
    if ( this.menuItemX[this.currentMenu][this.selectedItem[this.currentMenu]] == this.racecnv.centerX )
    {
      drawCenteredLabel( g, this.labels[ this.menuItemLabels[this.currentMenu][ this.selectedItem[this.currentMenu] ]], this.menuItemY[this.currentMenu][this.selectedItem[this.currentMenu]] );
    }

    drawSoftKeyLabels( g );
  }

  public final void drawMenuItemDecor( Graphics g, int menuid, int item )
  {
    if (!this.layoutSettled)
    {
      return;
    }

    String realName = null;
    boolean showleft = false;
    boolean showright = false;
    int leftx = this.racecnv.centerX;
    int rightx = this.racecnv.centerX;

    // The arrow points the way the value can change: left when sound is on, right when it is off.
    if ((menuid == 2) && (item == 2))// sound on/off
    {
      int fsound = 0;
      if ( this.soundman.volume > 0 )
      {
        fsound = 1;
      }

      realName = this.labels[22 + fsound];

      showleft = fsound == 1;
      showright = fsound == 0;
    }
    else if ((menuid == 4) && (item == 1))// volume bar
    {
      this.sprites.graphics = g;
      g.setClip( 0, 0, this.racecnv.width, this.racecnv.height );

      // The step keeps ten bars on screen beside the arrows. For example, width 208 with a
      // 10-pixel arrow gives (208 - 60) / 10 = 14, capped at the bar sprite width.
      int step = Math.min( this.sprites.getSpriteWidth( 34 ), ( this.racecnv.width - 6 * this.sprites.getSpriteWidth( 22 ) ) / 10 );
      int xpos = this.racecnv.centerX - 5 * step;

      // There is one bar per 10 volume, so volume 60 draws 6 bars. They start 5 steps left of
      // centre, so a full set of ten is centred.
      int bars = this.soundman.volume / 10;

      for ( int i = 0; i < bars; ++i )
      {
        this.sprites.drawSprite( 34, xpos + ( i * step ), this.menuItemY[menuid][item], 20 );
      }

      // The left arrow disappears at one bar and the right arrow at ten.
      showleft = bars > 1;
      showright = bars < 10;

      leftx = xpos - 4;
      rightx = xpos + 10 * step + 4;
    }
    else if ((menuid == 3) && (item == 1))// on/off option
    {
      // autoMode must be 0 or 1; it picks label 17 or 18.
      realName = this.labels[17 + this.autoMode];
      showleft = this.autoMode == 1;
      showright = this.autoMode == 0;
    }

    if (realName != null)
    {
      this.sprites.drawString( realName, this.racecnv.centerX, this.menuItemY[menuid][item], 17 );
      // The arrows sit 4 pixels outside the drawn text.
      int half1 = this.sprites.measureText( realName ) >> 1;

      leftx = this.racecnv.centerX - half1 - 4;
      rightx = this.racecnv.centerX + half1 + 4;
    }

    this.sprites.graphics = g;
    g.setClip( 0, 0, this.racecnv.width, this.racecnv.height );

    if ( showleft )
    {
      this.sprites.drawSprite( 22, leftx, this.menuItemY[menuid][item], 24 );
    }

    if ( showright )
    {
      this.sprites.drawSprite( 22, rightx, this.menuItemY[menuid][item], 276 );
    }
  }

  public final void drawSoftKeyLabels( Graphics g )
  {
    boolean ok;

    // left softkey
    ok = true;

    if( this.currentState == this.stateMenu )
    {
      if ( ( this.currentMenu == 3 && this.selectedItem[3] == 0 )
         || ( this.currentMenu == 2 && this.selectedItem[2] == 1
           && ( !this.soundman.ready || this.soundman.volume == 0 ) )
         || this.currentMenu == 4 )
        ok = false;
    }
    else if( this.currentState == this.stateText )
    {
      ok = false;
    }
    else if( this.currentState == this.stateRush && !this.arrowsHidden )
    {
      ok = false;
    }
    else if( this.currentState == this.statePause )
    {
      ok = false;
    }
    else if( this.currentState == this.stateInfo )
    {
      ok = false;
    }

    if( ok )
    {
      this.sprites.drawString( this.labels[ 7 ], 2, this.racecnv.height - 3, Graphics.LEFT | Graphics.BASELINE );
    }

    // right softkey
    ok = true;

    if( this.currentState == this.stateRush && this.arrowsHidden )
    {
      ok = false;
    }
    else if( this.currentState == this.stateScores )
    {
      ok = false;
    }
    else if( this.currentState == this.statePlay && this.gameover )
    {
      ok = false;
    }

    if( ok )
    {
      int opt = 8;

      // main menu shows its own right label
      if ( ( this.currentState == this.stateMenu ) && ( this.currentMenu == 0 ) )
      {
        opt = 4;
      }
      this.sprites.drawString( this.labels[ opt ],
            this.racecnv.width - 1, this.racecnv.height - 3,
            Graphics.RIGHT | Graphics.BASELINE );
    }
  }

  public final void drawMenuItemBox( Graphics g, String itemname, int itemx, int itemy, boolean selecteditem )
  {
    g.setClip( 0, 0, this.racecnv.width, this.racecnv.height );

    // The half width is half the text plus 3 pixels; a selected box grows by 3 more plus the blink
    // amount.
    int hw = ( this.sprites.measureText( itemname ) >> 1 ) + 3;

    if (selecteditem)
      hw += 3 + this.blinkpp;

    int millir = this.reda;
    int milig = this.greena;
    int milib = this.bluea;

    // fill menu
    for ( int i = 0; i < this.menuItemHeight; ++i)
    {
      // Row colour starts at reda, greena and bluea and moves by the deltas each row without
      // clamping. The start plus delta times menuItemHeight must stay within 0..255, or setColor
      // throws.
      g.setColor( millir, milig, milib );

      g.drawLine( itemx - hw, itemy + i, itemx + hw, itemy + i );

      millir += this.rdelta;
      milig += this.gdelta;
      milib += this.bdelta;
    }

    // black rectangle
    g.setColor( 0 );

    g.drawLine( itemx - hw, itemy, itemx + hw, itemy );
    g.drawLine( itemx - hw, itemy + this.menuItemHeight, itemx + hw, itemy + this.menuItemHeight );

    // Frame lines stop 10 to 13 pixels from the centre, leaving a gap in the middle of the top and
    // bottom edges.
    g.drawLine( itemx - hw, itemy + 2, itemx - 10 - 3, itemy + 2 );
    g.drawLine( itemx + hw, itemy + 2, itemx + 10 + 3, itemy + 2 );
    g.drawLine( itemx - hw, itemy + this.menuItemHeight - 2, itemx - 10 - 3, itemy + this.menuItemHeight - 2 );
    g.drawLine( itemx + hw, itemy + this.menuItemHeight - 2, itemx + 10 + 3, itemy + this.menuItemHeight - 2 );

    g.setColor( 10000535 );

    g.drawLine( itemx - hw, itemy + 1, itemx - 10 - 3, itemy + 1 );
    g.drawLine( itemx + hw, itemy + 1, itemx + 10 + 3, itemy + 1 );
    g.drawLine( itemx - hw, itemy + this.menuItemHeight - 1, itemx - 10 - 3, itemy + this.menuItemHeight - 1 );
    g.drawLine( itemx + hw, itemy + this.menuItemHeight - 1, itemx + 10 + 3, itemy + this.menuItemHeight - 1 );

    // white highlight
    g.setColor( 16777215 );

    g.drawLine( itemx - hw, itemy, itemx - 10 - 1, itemy );
    g.drawLine( itemx + hw, itemy, itemx + 10 + 1, itemy );
    g.drawLine( itemx - hw, itemy + this.menuItemHeight, itemx - 10 - 1, itemy + this.menuItemHeight );
    g.drawLine( itemx + hw, itemy + this.menuItemHeight, itemx + 10 + 1, itemy + this.menuItemHeight );

    // black shadow
    g.setColor( 0 );

    g.drawLine( itemx - hw, itemy - 1, itemx - 10, itemy - 1 );
    g.drawLine( itemx + hw, itemy - 1, itemx + 10, itemy - 1 );
    g.drawLine( itemx - hw, itemy + this.menuItemHeight + 1, itemx - 10, itemy + this.menuItemHeight + 1 );
    g.drawLine( itemx + hw, itemy + this.menuItemHeight + 1, itemx + 10, itemy + this.menuItemHeight + 1 );

    int half = this.menuItemHeight >> 1;

    this.sprites.graphics = g;

    this.sprites.drawSprite( 2, itemx - hw, itemy + half + 1, 10 );
    this.sprites.drawSprite( 2, itemx + hw, itemy + half + 1, 262 );

    g.setClip( 0, 0, this.racecnv.width, this.racecnv.height );
    this.sprites.drawString( itemname, itemx, itemy + ( this.menuItemHeight >> 1 ), Graphics.HCENTER | Graphics.VCENTER );
  }

  /**
   * Runs the whole session: start-up screens, the main menu loop, then sound, image and score
   * shutdown before the MIDlet is destroyed.
   */
  public final void runGame()
  {
    this.racecnv.createBuffer( 208, 300 );

    this.racecnv.initTables();
    this.racecnv.resetFrameTimer();

    this.statusMenuY = this.racecnv.height - 50;

    this.sprites.loadFontList();
    this.sprites.selectFont( 0 );

    showMicroLogo();
    showSplash();

    initLayout();
    loadMenuAssets();

    // Volume is set before the first menu, which starts its music at this volume.
    this.soundman.volume = this.defaultVolume;

    loadPickupImages();
    loadOrClearScores();

    // The return value is ignored; once the main menu exits, the shutdown sequence below runs.
    playMenu( 0 );

    playMenuSound();
    unloadHudImages();
    startMenuSounds();
    saveHighScores();

    showMicroLogo();

    this.destroyApp( false );
  }

  public final void pauseApp() {
     this.racecnv.markFinished();
     this.notifyPaused();
  }

  public void startApp() {

     // Any failure to show the canvas is swallowed, and running is set regardless.
     try { this.display.setCurrent( this.racecnv ); } catch (Exception e) {}

     this.running = true;
  }

  public void destroyApp(boolean unconditional) {
     this.notifyDestroyed();
  }

  //------------------------------------------------------------------------------------
  public final String[] readLines(int linesnum)
  {
    // linesnum is the count returned by loadTextFile. Zero or less yields null rather than an
    // empty array.
    if ( linesnum <= 0)
      return null;

    String str[] = new String[linesnum];

    int strpos = 0;

    for (int si = 0; si < linesnum; si++)
    {
      str[si] = "";

      // Each line runs up to the next CR or LF in the shared buffer, so the buffer must still hold
      // the text of the latest loadTextFile call.
      while ( (this.buffer[strpos] != 13) && (this.buffer[strpos] != 10) )
      {
        str[si] = new StringBuffer()
          .append(str[si])
          .append( mapCharacter( (char) this.buffer[strpos++]) )
          .toString();
      }

      // A following LF is skipped too, so a CR LF pair counts as one line end.
      if ( this.buffer[strpos + 1] == 10)
        strpos += 2; // CR LF
      else
        strpos += 1;
    }

    return str;
  }

  // true when the text between the two buffer positions is too wide for the screen
  public final boolean fitsLine(int arIbeginx, int arIendx, boolean leaveLong)
  {
    if (leaveLong)
    {
      return false;
    }

    String fstr = new String( this.buffer, arIbeginx, arIendx - arIbeginx );

    // The allowed width is the screen width less 60 pixels.
    if ( this.sprites.measureText(fstr) > this.racecnv.width - 60 )
    {
      return true;
    }
    return false;
  }

  public final char mapCharacter(char mapchar)
  {
    char newchar = 0;

    // Bytes arrive sign-extended through the char cast, so the test uses the byte value. Positive
    // bytes pass through, the listed negative bytes map to the chars given, and any other value is
    // returned unchanged.
    if ( (byte) mapchar > 0 )
      newchar = mapchar;
    else
    if ( (byte) mapchar == -2 )
      newchar =  0xde;
    else
    if ( (byte) mapchar == -3 )
      newchar =  0xfd;
    else
    if ( (byte) mapchar == -4 )
      newchar =  0xfc;
    else
    if ( (byte) mapchar == -5 )
      newchar =  0xfb;
    else
    if ( (byte) mapchar == -6 )
      newchar =  0xfa;
    else
    if ( (byte) mapchar == -7 )
      newchar =  0xf9;
    else
    if ( (byte) mapchar == -10 )
      newchar =  0xf6;
    else
    if ( (byte) mapchar == -11 )
      newchar =  0xf5;
    else
    if ( (byte) mapchar == -12 )
      newchar =  0xf4;
    else
    if ( (byte) mapchar == -13 )
      newchar =  0xf3;
    else
    if ( (byte) mapchar == -14 )
      newchar =  0xf2;
    else
    if ( (byte) mapchar == -15 )
      newchar =  0xf1;
    else
    if ( (byte) mapchar == -16 )
      newchar =  0xf2;
    else
    if ( (byte) mapchar == -17 )
      newchar =  0xef;
    else
    if ( (byte) mapchar == -18 )
      newchar =  0xee;
    else
    if ( (byte) mapchar == -19 )
      newchar =  0xed;
    else
    if ( (byte) mapchar == -20 )
      newchar =  0xec;
    else
    if ( (byte) mapchar == -21 )
      newchar =  0xeb;
    else
    if ( (byte) mapchar == -22 )
      newchar =  0xea;
    else
    if ( (byte) mapchar == -23 )
      newchar =  0xe9;
    else
    if ( (byte) mapchar == -24 )
      newchar =  0xe8;
    else
    if ( (byte) mapchar == -25 )
      newchar =  0xe7;
    else
    if ( (byte) mapchar == -26 )
      newchar =  0xe6;
    else
    if ( (byte) mapchar == -27 )
      newchar =  0xe5;
    else
    if ( (byte) mapchar == -28 )
      newchar =  0xe4;
    else
    if ( (byte) mapchar == -29 )
      newchar =  0xe3;
    else
    if ( (byte) mapchar == -30 )
      newchar =  0xe2;
    else
    if ( (byte) mapchar == -31 )
      newchar =  0xe1;
    else
    if ( (byte) mapchar == -32 )
      newchar =  0xe0;
    else
    if ( (byte) mapchar == -33 )
      newchar =  0xdf;
    else
      newchar = mapchar;

    return newchar;
  }

  public final int loadTextFile(String filename, long seekbyte, long length, boolean overlenwrds)
  {
    int beginx = 0;

    // The buffer is refilled with LF bytes before every load, so readLines always meets a line end
    // after the loaded text instead of stale bytes from an earlier file.
    for( int txc = 0; txc < this.bufferSize; txc++ )
    {
      this.buffer[txc] = 10;
    }

    // A requested range larger than the buffer loads nothing and reports 0 lines. With the default
    // -1, -1 the range is 0 and passes.
    if ( length - seekbyte > this.bufferSize )
      return 0;

    int line = 0;

    InputStream is = this.getClass().getResourceAsStream( filename );

    int endx = 0;

    try
    {
      if ( seekbyte != -1L )
      {
        is.skip(seekbyte);
      }
      byte c = (byte) is.read();

      boolean goin = (c == -1);
      // With both seekbyte and length given, at most length - seekbyte bytes are stored; seekbyte
      // 100 and length 400 stop after 300 bytes. With -1 the whole stream is read. A true goin
      // ends the loop.
      if ((seekbyte != -1L) && (length != -1L))
        goin |= 0L >= length - seekbyte;

      while( !goin )
      {
        this.buffer[endx++] = c;

        if(c == 10)
        {
          beginx = endx;

          line++;
        }
        else
        {
          // Measures from the current line start up to, but not including, the byte just stored. A
          // true result means the line is too wide and must wrap. Passing overlenwrds as true
          // turns wrapping off.
          if (fitsLine(beginx, endx - 1, overlenwrds))
          {
            // wrap at the last space before the current position
            int x = endx;

            while ( (this.buffer[x - 1] != 32) && (x - 1) > 0 )
              x--;

            beginx = x;

            // The space becomes a CR, which readLines treats as a line end; the wrapped line then
            // starts just after it.
            this.buffer[x - 1] = 13;

            line++;
          }
        }

        c = (byte) is.read();

        goin = (c == -1);
        if ((seekbyte != -1L) && (length != -1L))
          goin |= endx >= length - seekbyte;
      }
      is.close();
    }
    catch (IOException ex)
    {
    }

    // Returns the number of line ends seen, counting both LFs and inserted wraps, not a byte
    // count. An empty file gives 0, and a read error ends the load with the count so far.
    return line;
  }
}
