package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

    public TextRenderer(RaceCanvas racecanvas) {
        nFont = 0;
        clipS = new int[6];
        clipT = new int[6];
        clipU = new int[6];
        clipV = new int[6];
        bTxtBuff = null;
        iTxtBuffSize = 1024;
        bTxtEOF = false;
        nBuffPointer = 0;
        nBuffTotal = 0;
        nBuffLoad = 0;
        nBuffLoadBase = 0;
        random = new Random();
        spriteGfx = new Image[512];
        frameX = new short[256];
        frameY = new short[256];
        frameWidth = new short[256];
        frameHeight = new short[256];
        frameBase = new short[64];
        bTxtEntryList = null;
        System.out.println("Init Serv....");
        setSystemFont(0, 0, 0, 8);
    }

    public final void setFont(int slot) {
        if(font[slot] != null) {
            uGraphics.setFont(font[slot]);
        }
        nFontHeight = _gapY[slot];
        nFontHeightHalf = nFontHeight >> 1;
        nFont = slot;
    }

    // Bitmap font: image with 14 rows of 8 glyphs, widths read from the matching .fnt file
    public final void loadGfxFont(int slot, String filename) {
        int nId = 0;
        font[slot] = null;

        gfxFont[slot] = loadImage(filename, 0);
        _width[slot] = new short[112];
        _offset[slot] = new short[112];
        // The image holds 15 glyph-height rows even though only 14 rows of widths are read, so the
        // row height is image height / 15.
        _gapY[slot] = (short)(gfxFont[slot].getHeight() / 15);
        // The widths file has the same name with the last three characters replaced by "fnt", e.g.
        // "font.png" becomes "font.fnt".
        openStream((new StringBuffer()).append(filename.substring(0, filename.length() - 3)).append("fnt").toString());
        int nTotalCharWidth = 0;
        for(int nCharY = 0; nCharY < 14; nCharY++) {
            nTotalCharWidth = 0;
            for(int nCharX = 0; nCharX < 8; nCharX++) {
                _width[slot][nId] = (short)readBufferedByte();
                // Offsets restart at 0 on each row of 8, because each row of the image starts at
                // the left edge.
                _offset[slot][nId] = (short)nTotalCharWidth;
                nTotalCharWidth += _width[slot][nId];
                nId++;
            }

        }

        closeStream();
    }

    public final byte[] readFully(String filename) {
        int nMoved = -2;
        int nPointer = 0;
        if(!openStream(filename)) {
            return null;
        }
        // Sized by openStream's count, so the read loop stops once the buffer is full (read
        // returns 0) or at end of stream.
        byte buffer[] = new byte[nBuffTotal];
        try {
            while(nMoved != -1 & nMoved != 0) {
                nMoved = initializeData.read(buffer, nPointer, nBuffTotal - nPointer);
                if(nMoved != -1) {
                    nPointer += nMoved;
                }
            }
        }
        catch(IOException e) { }
        closeStream();
        return ((buffer));
    }

    // Maps Latin-1 accented letters to their base letter; a few symbols map to extra glyphs 0x80-0x85
    public final int toBaseChar(int i) {
        // Other codes up to 143 pass through unchanged and have their own glyph; codes above that
        // give '?'.
        char c = (char)i;
        if(i >= 192 & i <= 197) {
            c = 'A';
        } else if(i >= 199 & i <= 199) {
            c = 'C';
        } else if(i >= 200 & i <= 203) {
            c = 'E';
        } else if(i >= 204 & i <= 207) {
            c = 'I';
        } else if(i >= 209 & i <= 209) {
            c = 'N';
        } else if(i >= 210 & i <= 214) {
            c = 'O';
        } else if(i >= 217 & i <= 220) {
            c = 'U';
        } else if(i >= 221 & i <= 221) {
            c = 'Y';
        } else if(i >= 224 & i <= 229) {
            c = 'a';
        } else if(i >= 231 & i <= 231) {
            c = 'c';
        } else if(i >= 232 & i <= 235) {
            c = 'e';
        } else if(i >= 236 & i <= 239) {
            c = 'i';
        } else if(i >= 241 & i <= 241) {
            c = 'n';
        } else if(i >= 242 & i <= 246) {
            c = 'o';
        } else if(i >= 249 & i <= 252) {
            c = 'u';
        } else if(i >= 253 & i <= 255) {
            c = 'y';
        } else if(i == 161) {
            c = '\200';
        } else if(i == 181) {
            c = '\201';
        } else if(i == 198) {
            c = '\202';
        } else if(i == 230) {
            c = '\203';
        } else if(i == 191) {
            c = '\204';
        } else if(i == 223) {
            c = '\205';
        } else if(i > 143) {
            // The font has glyphs for codes 32 to 143 only.
            c = '?';
        }
        return c;
    }

    // Glyph code of the accent drawn above an accented letter, 0 if none
    public final int accentCode(int i) {
        int nCode = 0;
        if(i == 192 | i == 200 | i == 204 | i == 210 | i == 217 | i == 224 | i == 232 | i == 236 | i == 242 | i == 249) {
            nCode = 136;
        } else if(i == 193 | i == 201 | i == 205 | i == 211 | i == 218 | i == 221 | i == 225 | i == 233 | i == 237 | i == 243 | i == 250 | i == 253) {
            nCode = 137;
        } else if(i == 194 | i == 202 | i == 206 | i == 212 | i == 219 | i == 226 | i == 234 | i == 238 | i == 244 | i == 251) {
            nCode = 138;
        } else if(i == 199 | i == 231) {
            nCode = 139;
        } else if(i == 196 | i == 203 | i == 207 | i == 214 | i == 220 | i == 228 | i == 235 | i == 239 | i == 246 | i == 252 | i == 255) {
            nCode = 140;
        } else if(i == 197 | i == 229) {
            nCode = 141;
        } else if(i == 195 | i == 209 | i == 213 | i == 227 | i == 241 | i == 245 | i == 234 | i == 238 | i == 244 | i == 251) {
            nCode = 142;
        }
        return nCode;
    }

    public final void drawGfxString(String str, int nX, int nY, int nOpts) {
        int ch = 0;
        int nLen = 0;
        short nH = _gapY[nFont];
        int nCharH = 0;
        nLen = str.length();
        if((nOpts & 0x40) != 0) {
            // With flag 0x40 the baseline offset is taken from the width entry of the last glyph,
            // index 111.
            nY -= _width[nFont][111];
        } else if((nOpts & 0x20) != 0) {
            nY -= nH;
        }
        if((nOpts & 1) != 0) {
            nX -= stringWidth(str) >> 1;
        }
        pushClip();
        // Flag 8 draws right-aligned: characters are laid out backwards from nX, each one moving
        // left by its own width before it is drawn.
        if((nOpts & 8) != 0) {
            for(int i = nLen - 1; i >= 0; i--) {
                // Codes above 128 are mapped to a base glyph plus an optional accent glyph drawn
                // half a row higher with a double-height clip, so the accent can sit above the
                // letter.
                if((ch = str.charAt(i)) > 128) {
                    nCharH = accentCode(ch) - 32;
                    ch = toBaseChar(ch) - 32;
                    nX -= _width[nFont][ch];
                    if(nCharH > 0) {
                        uGraphics.setClip(nX, nY - (nH >> 1), _width[nFont][nCharH], nH << 1);
                        uGraphics.drawImage(gfxFont[nFont], nX - _offset[nFont][nCharH], nY - (nCharH >> 3) * nH - (nH >> 1), 20);
                    }
                } else {
                    // Glyph indexes start at character 32 (space); codes below 32 give a negative
                    // index.
                    ch -= 32;
                    nX -= _width[nFont][ch];
                }
                uGraphics.setClip(nX, nY, _width[nFont][ch], nH);
                // Glyph index ch sits at column ch & 7 and row ch >> 3; shifting the image by the
                // offset and row height puts that cell at nX, nY inside a clip of its size, e.g.
                // ch 33 is row 4, column 1.
                uGraphics.drawImage(gfxFont[nFont], nX - _offset[nFont][ch], nY - (ch >> 3) * nH, 20);

            }

        } else {
            for(int i = 0; i < nLen; i++) {
                if((ch = str.charAt(i)) > 128) {
                    nCharH = accentCode(ch) - 32;
                    ch = toBaseChar(ch);
                    if(nCharH > 0) {
                        uGraphics.setClip(nX, nY - (nH >> 1), _width[nFont][nCharH], nH << 1);
                        uGraphics.drawImage(gfxFont[nFont], nX - _offset[nFont][nCharH], nY - (nCharH >> 3) * nH - (nH >> 1), 20);
                    }
                }
                ch -= 32;
                uGraphics.setClip(nX, nY, _width[nFont][ch], nH);
                uGraphics.drawImage(gfxFont[nFont], nX - _offset[nFont][ch], nY - (ch >> 3) * nH, 20);
                nX += _width[nFont][ch];
            }

        }
        popClip();
    }

    // Picks the system font size (0, 8, 16) whose height is closest to iW1 without exceeding iW2
    public final int selectFontSize(int iFace, int iStyle, int iW1, int iW2) {
        int iSize = 0;
        int iMaxH = 0;
        int iBestDiff = 1000;
        int iFontSz = 0;
        int iBestSz = 0;
        System.out.println("--------------------------------------------");
        System.out.println((new StringBuffer()).append("Requested size:").append(iW1).append("/").append(iW2).toString());
        // Tries sizes 0, 8 and 16, which are Font.SIZE_MEDIUM, SIZE_SMALL and SIZE_LARGE; if none
        // fits under iW2 the result stays 0 (medium) while the logged height is 0.
        for(int i = 0; i < 3;) {
            iSize = Font.getFont(iFace, iStyle, iFontSz).getHeight();
            System.out.println((new StringBuffer()).append("Testing size:").append(iSize).toString());
            // Keeps the first size with the smallest distance to iW1; ties keep the earlier size.
            if(absValue(iSize - iW1) < iBestDiff && iSize <= iW2) {
                iMaxH = iSize;
                iBestDiff = absValue(iSize - iW1);
                iBestSz = iFontSz;
            }
            i++;
            iFontSz += 8;
        }

        System.out.println((new StringBuffer()).append("Selected size:").append(iMaxH).toString());
        return iBestSz;
    }

    public final void loadFontList() {
        int nHou = 0;
        String aStr[] = new String[7];
        openStream("/fontlist");
        // The font list holds at most 7 lines, matching the 7 font slots; more lines overflow
        // aStr.
        while(!bTxtEOF) {
            aStr[nHou] = readLine();
            nHou++;
        }
        closeStream();
        for(int i = 0; i < nHou; i++) {
            String str = aStr[i];
            // An empty line, such as the one read after a final line end, sets no font.
            if(str.length() == 0) {
                continue;
            }
            // Each line is "GFX" or "SYS", one separator character, then the arguments; a SYS line
            // gives target height, maximum height, then face and style letters, e.g.
            // "SYS,12,14,P,B".
            String str1 = str.substring(0, 3);
            String str2 = str.substring(4, str.length());
            if(str1.equals("GFX")) {
                // Skips one further character at each end of the argument, so the image path sits
                // between two delimiter characters.
                loadGfxFont(i, str.substring(5, str.length() - 1));
            } else if(str1.equals("SYS")) {
                String str3 = str.substring(4, str.length());
                int iW1 = parseIntSafe(splitField(str3, 1, ','));
                int iW2 = parseIntSafe(splitField(str3, 2, ','));
                int iStyle = 0;
                int iFace = 0;
                String strFontStyle = "X";
                // Reads style fields from the fourth onward until splitField returns ""; the loop
                // relies on that literal being the same interned instance, since it compares by
                // reference.
                for(int iF = 3; strFontStyle != "";) {
                    strFontStyle = splitField(str3, iF, ',');
                    if(strFontStyle.equals("S")) {
                        iFace = 0;
                    }
                    if(strFontStyle.equals("M")) {
                        iFace = 32;
                    }
                    if(strFontStyle.equals("P")) {
                        iFace = 64;
                    }
                    if(strFontStyle.equals("B")) {
                        iStyle |= 1;
                    }
                    if(strFontStyle.equals("U")) {
                        iStyle |= 4;
                    }
                    if(strFontStyle.equals("I")) {
                        iStyle |= 2;
                    }
                    iF++;
                }

                if(iStyle == 0) {
                    iStyle = 0;
                }
                int iSz = selectFontSize(iFace, iStyle, iW1, iW2);
                setSystemFont(i, iFace, iStyle, iSz);
            }
        }

    }

    public final void setSystemFont(int nId, int iFace, int iStyle, int iSz) {
        font[nId] = Font.getFont(iFace, iStyle, iSz);
        _gapY[nId] = (short)font[nId].getHeight();
    }

    /**
     * A 6-entry ring of saved clip rectangles: nesting deeper than 6 wraps round and overwrites
     * the oldest, and every push must be matched by one pop.
     */
    public final void pushClip() {
        clipS[iCS] = uGraphics.getClipX();
        clipT[iCS] = uGraphics.getClipY();
        clipU[iCS] = uGraphics.getClipWidth();
        clipV[iCS] = uGraphics.getClipHeight();
        iCS++;
        if(iCS > 5) {
            iCS = 0;
        }
    }

    public final void popClip() {
        iCS--;
        if(iCS < 0) {
            iCS = 5;
        }
        uGraphics.setClip(clipS[iCS], clipT[iCS], clipU[iCS], clipV[iCS]);
    }

    public final void drawString(String str, int nX, int nY, int nOpts) {
        // Flag 2 (vertical centre) is changed to 0x10 (top) with the Y moved up by half the font
        // height.
        if((nOpts & 2) != 0) {
            nOpts &= 0xfffffffd;
            nOpts |= 0x10;
            nY -= nFontHeightHalf;
        }
        // A slot with no system Font is a bitmap font drawn by drawGfxString.
        if(font[nFont] == null) {
            drawGfxString(str, nX, nY, nOpts);
            return;
        } else {
            uGraphics.drawString(str, nX, nY, nOpts);
            return;
        }
    }

    public final void loadPalette(String strFile, byte palette[]) {
        String strEx = strFile.substring(strFile.length() - 3, strFile.length()).toLowerCase();
        if(strEx.compareTo("act") == 0) {
            openStream(strFile);
            try {
                for(int ng = 0; ng < 256; ng++) {
                    int w1 = readBufferedByte();
                    int w2 = readBufferedByte();
                    int w3 = readBufferedByte();
                    palette[ng * 3 + 0] = (byte)w1;
                    palette[ng * 3 + 1] = (byte)w2;
                    palette[ng * 3 + 2] = (byte)w3;
                }

            }
            catch(NumberFormatException e) { }
            closeStream();
        } else {
            loadImageBytes(strFile, palette, 9);
        }
    }

    public final void loadSprite(int gfxNo, String strFile) {
        spriteGfx[gfxNo] = null;
        System.gc();
        spriteGfx[gfxNo] = loadImage(strFile, 0);
    }

    public final void _loadSprite(int gfxNo, String strFile, byte palette[], int divMode) {
        spriteGfx[gfxNo] = null;
        System.gc();
        spriteGfx[gfxNo] = loadImageBytes(strFile, palette, divMode);
        if(spriteGfx[gfxNo] == null) {
            System.out.println((new StringBuffer()).append("nBob = ").append(gfxNo).append(" is null").toString());
        }
    }

    public final Image loadImage(String strFile, int divMode) {
        // Clears bit 0 of divMode before delegating; both branches in loadImageBytes currently
        // load the same way.
        return loadImageBytes(strFile, null, divMode & 0xfffffffe);
    }

    // Loads from the jar first, then falls back to the resource archive
    public final Image loadImageBytes(String strFile, byte palette[], int divMode) {

        Image image = null;
        try {
            if((divMode & 1) != 0) {
                image = Image.createImage(strFile.toLowerCase());
            } else {
                image = Image.createImage(strFile.toLowerCase());
            }
            System.out.println((new StringBuffer()).append("LoadBob Successful: ").append(strFile).toString());
        }
        catch(IOException e) {
            byte data[] = null;
            // The fallback looks in the resource archive by file name alone, with any directories
            // stripped.
            if((data = readArchiveEntry(strFile)) != null) {
                try {
                    image = Image.createImage(data, 0, data.length);
                    System.out.println((new StringBuffer()).append("LoadBob Successful From Res: ").append(strFile).toString());
                }
                catch(Exception e2) {
                    System.out.println((new StringBuffer()).append("LoadBob Failed From Res: ").append(strFile).toString());
                }
            } else {
                System.out.println((new StringBuffer()).append("LoadBob Failed: ").append(strFile).toString());
            }
        }

        return ((image));
    }

    public final int _getSpriteHeight(int gfxNo) {
        return spriteGfx[gfxNo].getHeight();
    }

    public final int stringWidth(String s) {
        int nX = 0;
        int nLen = 0;
        if(font[nFont] == null) {
            nLen = s.length();
            int nO = 0;
            for(int i = 0; i < nLen; i++) {
                nO = toBaseChar(s.charAt(i)) - 32;
                nX += _width[nFont][nO];
            }

            return nX;
        }
        int g = font[nFont].stringWidth(s);
        return ((g));
    }

    public final int getSpriteWidth(int gfxNo) {
        int nWidth;
        if(spriteGfx[gfxNo] == null) {
            System.out.println((new StringBuffer()).append("").append(gfxNo).append(" is null").toString());
        }
        nWidth = spriteGfx[gfxNo].getWidth();
        return ((nWidth));
    }

    // Frame table: 8 bytes per frame, four big-endian 16-bit values (x, y, width, height)
    public final void loadFrames(int gfxNo, String strFile, int nX) {
        initializeData = null;
        int nTxtLen;
        if((nTxtLen = openAndCount(strFile.toLowerCase())) == 0) {
            return;
        }
        bTxtBuff = null;
        System.gc();
        bTxtBuff = new byte[nTxtLen];
        // Any trailing bytes short of a full 8-byte record are ignored.
        int nTtlFrames = nTxtLen >> 3;
        initializeData = getClass().getResourceAsStream(strFile.toLowerCase());
        try {
            new DataInputStream(initializeData).readFully(bTxtBuff);
            initializeData.close();
            for(int i = 0; i < nTtlFrames; i++) {
                int w1 = 0;
                int w2 = 0;
                int w3 = 0;
                int w4 = 0;
                // Bytes are signed in Java, so adding 256 to negative values gives the unsigned
                // 0-255 value before combining, e.g. bytes 0x01 0xF4 give 500.
                int b1 = bTxtBuff[(i << 3) + 0];
                if(b1 < 0) {
                    b1 += 256;
                }
                w1 = w1 + (b1 << 8);
                b1 = bTxtBuff[(i << 3) + 1];
                if(b1 < 0) {
                    b1 += 256;
                }
                w1 = w1 + b1;
                b1 = bTxtBuff[(i << 3) + 2];
                if(b1 < 0) {
                    b1 += 256;
                }
                w2 = w2 + (b1 << 8);
                b1 = bTxtBuff[(i << 3) + 3];
                if(b1 < 0) {
                    b1 += 256;
                }
                w2 = w2 + b1;
                b1 = bTxtBuff[(i << 3) + 4];
                if(b1 < 0) {
                    b1 += 256;
                }
                w3 = w3 + (b1 << 8);
                b1 = bTxtBuff[(i << 3) + 5];
                if(b1 < 0) {
                    b1 += 256;
                }
                w3 = w3 + b1;
                b1 = bTxtBuff[(i << 3) + 6];
                if(b1 < 0) {
                    b1 += 256;
                }
                w4 = w4 + (b1 << 8);
                b1 = bTxtBuff[(i << 3) + 7];
                if(b1 < 0) {
                    b1 += 256;
                }
                w4 = w4 + b1;
                frameX[i + nX] = (short)w1;
                frameY[i + nX] = (short)w2;
                frameWidth[i + nX] = (short)w3;
                frameHeight[i + nX] = (short)w4;
            }

            frameBase[gfxNo] = (short)nX;

        }
        catch(IOException e) {
            initializeData = null;
        }
    }

    public final void drawSprite(int gfxNo, int x, int y, int paintMode) {
        // Without mirror flags 0x100 or 0x200 the whole image is drawn directly with paintMode as
        // the anchor.
        if((paintMode & 0x300) == 0) {
            uGraphics.drawImage(spriteGfx[gfxNo], x, y, paintMode);
            return;
        }
        drawFrame(gfxNo, -1, x, y, paintMode);
    }

    // Flags 0x100 / 0x200 mirror the image horizontally / vertically by drawing it in 1-pixel strips
    public final void drawFrame(int gfxNo, int frame, int nX, int nY, int divMode) {
        int nCX = 0;
        int nCY = 0;
        int nCW = 0;
        int nCH = 0;
        // Frame -1 means the whole image rather than a frame from the table.
        if(frame == -1) {
            nCX = 0;
            nCY = 0;
            nCW = getSpriteWidth(gfxNo);
            nCH = _getSpriteHeight(gfxNo);
        } else {
            frame += frameBase[gfxNo];
            nCX = frameX[frame];
            nCY = frameY[frame];
            nCW = frameWidth[frame];
            nCH = frameHeight[frame];
        }
        // Flags 1 and 8 centre or right-align horizontally; flags 2 and 0x20 centre or
        // bottom-align vertically.
        if((divMode & 1) != 0) {
            nX -= nCW >> 1;
        } else if((divMode & 8) != 0) {
            nX -= nCW;
        }
        if((divMode & 2) != 0) {
            nY -= nCH >> 1;
        } else if((divMode & 0x20) != 0) {
            nY -= nCH;
        }
        int nC1 = 0;
        int nC2 = 0;
        if((divMode & 0x300) != 0 || frame != -1) {
            // Without 0x400 the clip is replaced by the frame rectangle, dropping any outer clip;
            // with 0x400 it is intersected with the current clip, and nC1/nC2 record how far the
            // clip starts inside the frame so mirrored strips stay in place.
            if((divMode & 0x400) == 0) {
                uGraphics.setClip(nX, nY, nCW, nCH);
            } else {
                nC1 = uGraphics.getClipX() - nX;
                nC2 = uGraphics.getClipY() - nY;
                if(nC1 < 0) {
                    nC1 = 0;
                }
                if(nC2 < 0) {
                    nC2 = 0;
                }
                uGraphics.clipRect(nX, nY, nCW, nCH);
            }
        }
        if((divMode & 0x300) == 0) {
            uGraphics.drawImage(spriteGfx[gfxNo], nX - nCX, nY - nCY, 20);
            return;
        }
        // The clip left here is not restored for unmirrored frames; callers that need their clip
        // back must reset it.
        int nW = uGraphics.getClipX();
        int nH = uGraphics.getClipY();
        int nCI = uGraphics.getClipWidth();
        int nCJ = uGraphics.getClipHeight();
        Image img = spriteGfx[gfxNo];
        if((divMode & 0x100) != 0) {
            int nI = nW + nCI;
            // Each 1-pixel column nL draws source column nL - nJ; starting nJ at the right edge
            // and moving it by 2 per column while nL moves by 1 walks the source right to left.
            int nJ = nX - nCX - nCW + 1;
            nJ += nC1 << 1;
            int nK = nY - nCY;
            for(int nL = nW; nL < nI; nL++) {
                uGraphics.setClip(nL, nH, 1, nCJ);
                uGraphics.drawImage(img, nJ, nK, 20);
                nJ += 2;
            }

        } else if((divMode & 0x200) != 0) {
            int nI = nH + nCJ;
            int nJ = nX - nCX;
            int nK = nY - nCY - nCH + 1;
            nK += nC2 << 1;
            for(int nL = nH; nL < nI; nL++) {
                uGraphics.setClip(nW, nL, nCI, 1);
                uGraphics.drawImage(img, nJ, nK, 20);
                nK += 2;
            }

        }
        // Restores the frame clip, not the clip in force before the call.
        uGraphics.setClip(nW, nH, nCI, nCJ);
    }

    /**
     * Finds the last entry of bTxtEntryList that matches the bare file name and reads
     * iTxtEntrySize bytes starting at iTxtEntryPos from the archive file sTxtFile; returns null
     * when no list is loaded or nothing matches.
     */
    public final byte[] readArchiveEntry(String fName) {
        int nEntry = -1;
        int nSlash = 0;
        if(bTxtEntryList == null) {
            return null;
        }
        for(int i = 0; i < fName.length(); i++) {
            if(fName.charAt(i) == '/') {
                nSlash = i + 1;
            }
        }

        fName = fName.substring(nSlash);
        for(int i = 0; i < bTxtEntryList.length; i++) {
            if(bTxtEntryList[i].equals(fName)) {
                nEntry = i;
            }
        }

        if(nEntry < 0) {
            return null;
        }
        // The result is the shared bTxtBuff, which the next stream operation replaces.
        bTxtBuff = new byte[iTxtEntrySize[nEntry]];
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(sTxtFile));
        int nSrc = 0;
        int nDst = bTxtBuff.length;
        try {
            stream.readFully(new byte[iTxtEntryPos[nEntry]]);
            int nRd = 0;
            // Reads until a single call returns everything still wanted; an end of stream (-1)
            // before that throws and lands in the catch, which returns the partly filled buffer.
            while((nRd = stream.read(bTxtBuff, nSrc, nDst)) != nDst) {
                nDst -= nRd;
                nSrc += nRd;
            }
            stream.close();
        }
        catch(Exception e) {
            try {
                stream.close();
            }
            catch(Exception e2) { }
        }
        return ((bTxtBuff));
    }

    public final int parseIntSafe(String s) {
        int nRet = -1;
        try {
            nRet = Integer.parseInt(s);
        }
        catch(NumberFormatException e) { }
        return nRet;
    }

    public final int absValue(int nNum) {
        if(nNum > 0) {
            return nNum;
        } else {
            return -nNum;
        }
    }

    // Reads the whole resource once to find its length; 0 if missing or unreadable
    public final int openAndCount(String fName) {
        int iRd = -2;
        int iName = 0;
        bTxtBuff = null;
        initializeData = null;
        System.gc();
        bTxtBuff = new byte[iTxtBuffSize];
        initializeData = getClass().getResourceAsStream(fName.toLowerCase());
        if(initializeData == null) {
            return 0;
        }
        try {
            while(iRd != -1 & iRd != 0) {
                iRd = initializeData.read(bTxtBuff);

                if(iRd != -1) {
                    iName += iRd;
                }
            }
            initializeData.close();

        }
        catch(IOException e) {
            initializeData = null;
            return 0;
        }
        return ((iName));
    }

    public final boolean openStream(String fName) {
        bTxtEOF = false;
        strEnc = "ISO-LATIN-1";
        nBuffLoad = 0;
        nBuffPointer = 0;
        nBuffLoadBase = 0;
        initializeData = null;
        // The resource is opened twice, once to count its length into nBuffTotal and once more to
        // read it.
        nBuffTotal = openAndCount(fName.toLowerCase());
        if(nBuffTotal == 0) {
            return false;
        }
        initializeData = getClass().getResourceAsStream(fName.toLowerCase());
        if(initializeData == null) {
            return false;
        }
        bTxtBuff = null;
        bTxtBuff = new byte[iTxtBuffSize];
        if(initializeData == null) {
            return false;
        } else {
            return true;
        }
    }

    public final void closeStream() {
        try {
            initializeData.close();
            bTxtEOF = false;
        }
        catch(IOException e) {

        }
        bTxtEOF = false;
        bTxtBuff = null;
        nBuffPointer = 0;
        nBuffLoad = 0;
        nBuffLoadBase = 0;
        System.gc();
    }

    /**
     * Returns the next byte of the open stream, refilling bTxtBuff one read at a time; returns -1
     * at end of stream and 0 if the read throws, so a real zero byte reads the same as an error to
     * callers that test for 0.
     */
    public final int readBufferedByte() {
        nBuffPointer++;
        if(nBuffPointer > nBuffLoad) {
            int nRd = 0;
            try {
                if((nRd = initializeData.read(bTxtBuff)) == -1 | nRd == 0) {

                    return -1;
                }
            }
            catch(Exception e) {
                return 0;
            }
            // The refill starts at bTxtBuff[0] however many bytes it brought, so the base is the
            // count loaded before it plus iTxtBuffSize.
            nBuffLoadBase = nBuffLoad + iTxtBuffSize;
            nBuffLoad += nRd;
        }
        // This maps the 1-based running position into the current buffer; e.g. with size 1024,
        // position 1025 after a full first block gives index 1025 - 2048 + 1023 = 0.
        byte b = bTxtBuff[(nBuffPointer - nBuffLoadBase) + iTxtBuffSize - 1];
        return b;
    }

    // A UTF-8 byte order mark switches the rest of the stream to UTF-8
    public final String readLine() {
        int nLen = 0;
        char c = '\0';
        int nRd = -2;
        // Lines longer than 2048 bytes overflow this buffer and throw.
        byte bTxtReadLine[] = new byte[2048];
        // Loops until a CR or LF byte, or until the byte reader returns -1 or 0; the terminator
        // itself is not stored.
        while(((c) != '\n' && c != '\r')& nRd != -1 && nRd != 0) {
            if((nRd = readBufferedByte()) == -1 | nRd == 0) {
                bTxtEOF = true;

            }
            c = (char)((byte)nRd);
            if(((c) != '\n' && c != '\r')& nRd != -1 && nRd != 0) {
                bTxtReadLine[nLen] = (byte)nRd;
                nLen++;
            }

        }
        // After a CR one more byte is read so the LF of a CRLF pair is skipped; any other byte is
        // given back by stepping the position back one.
        if(c == '\r' && readBufferedByte() != '\n') {
            nBuffPointer--;
        }
        // Only the first line can start with the UTF-8 byte order mark EF BB BF; seeing it sets
        // strEnc so every later line of this stream is decoded as UTF-8 too.
        if(((bTxtReadLine[0]) == -17 & (bTxtReadLine[1]) == -69 & (bTxtReadLine[2]) == -65)) {

            strEnc = "UTF8";
            try {
                return ((new String(bTxtReadLine, 3, nLen - 3, strEnc)));
            }
            catch(UnsupportedEncodingException e) {
                return ((new String(bTxtReadLine, 0, nLen)));
            }
        }
        if(strEnc.equals("UTF8")) {
            try {
                String s = (new String(bTxtReadLine, 0, nLen, "UTF8"));

                return ((s));
            }
            catch(UnsupportedEncodingException e) {
                return ((new String(bTxtReadLine, 0, nLen)));
            }
        } else {
            return (new String(bTxtReadLine, 0, nLen));
        }
    }

    // Returns the 1-based field targetPos of s split by ch, or "" if there is none
    public final String splitField(String s, int targetPos, char ch) {
        int nPos = 0;
        int nPrev = 0;
        // targetPos -1 returns the whole string unsplit.
        if(targetPos == -1) {
            return s;
        }
        for(int i = 0; i < s.length(); i++) {
            // The last character always closes a field, even when it is not the separator, so
            // "a,b" has two fields and a trailing separator does not add an empty one.
            if(s.charAt(i) == ch | i == s.length() - 1) {
                nPos++;

                if(targetPos == nPos) {
                    if(i == s.length() - 1) {
                        return s.substring(nPrev, i + 1);
                    } else {
                        return s.substring(nPrev, i);
                    }
                }
                nPrev = i + 1;
            }
        }

        return "";
    }

    public final int randomInt(int nNum) {
        int nNum2;
        // Integer.MIN_VALUE stays negative after negation, so the result can rarely be negative;
        // nNum must be non-zero.
        if((nNum2 = random.nextInt()) < 0) {
            nNum2 = -nNum2;
        }
        return nNum2 % nNum;
    }

    public boolean bTxtEOF;
    public String strEnc;
    public int nBuffLoad;
    public int iTxtBuffSize;
    public int nBuffPointer;
    public int nBuffTotal;
    public InputStream initializeData;
    public byte bTxtBuff[];
    public int nBuffLoadBase;
    public String sTxtFile;
    public String bTxtEntryList[];
    public int iTxtEntrySize[];
    public int iTxtEntryPos[];
    public int nFont;
    public Graphics uGraphics;
    public int nFontHeight;
    public int nFontHeightHalf;
    public int iCS;
    public int clipS[];
    public int clipT[];
    public int clipU[];
    public int clipV[];
    public Random random;
    public Image spriteGfx[];
    public short frameX[];
    public short frameY[];
    public short frameWidth[];
    public short frameHeight[];
    public short frameBase[];
    private Font font[] = new Font[7];
    private Image gfxFont[] = new Image[7];
    public short _width[][] = new short[7][];
    public short _offset[][] = new short[7][];
    public short _gapY[] = new short[7];
}
