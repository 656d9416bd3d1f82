/*
 * Loads fonts, images and frame tables from resources and draws text and sprites onto a shared
 * MIDP Graphics. Text uses either a system Font or a bitmap font cut from a glyph-sheet image.
 * Seven font slots are filled by loadFontList, loadGfxFont or setSystemFont, and setFont makes one
 * current through nFont for drawString, stringWidth and drawGfxString. File reading goes through
 * openStream, which measures a resource with openAndCount, reopens it and resets the counters that
 * readBufferedByte and readLine advance; closeStream then drops the buffer. Images come from the
 * jar, with a fallback to entries of a packed resource file, and frame tables map frame numbers to
 * rectangles in those images.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State lives in instance fields that every method shares: the text buffer and its counters, the
 * current font slot, the clip ring and the image and frame tables.
 */
public final class TextRenderer {

    /**
     * Slot 0 starts as the small plain system font, so it can be used before loadFontList runs.
     * The 512 image slots, 256 frame rectangles and 64 frame bases cap sprite numbers and frame
     * indices.
     */
    public TextRenderer(RaceCanvas racecanvas) {
        nFont = 0;
        clipX = new int[6];
        clipY = new int[6];
        clipWidth = new int[6];
        clipHeight = new int[6];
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
        setSystemFont(0, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * graphics must already be set when the slot holds a system font. A bitmap slot, whose font is
     * null, leaves the Graphics font untouched. Either way, the slot's height and half height are
     * cached for drawString's VCENTER handling.
     */
    public final void setFont(int slot) {
        if(font[slot] != null) {
            graphics.setFont(font[slot]);
        }
        nFontHeight = fontHeights[slot];
        nFontHeightHalf = nFontHeight >> 1;
        nFont = slot;
    }

    // Bitmap font: image with 14 rows of 8 glyphs, widths read from the matching .fnt file
    public final void loadGfxFont(int slot, String filename) {
        // Glyph index n is character code n + 32 and sits in sheet row n >> 3, column n & 7. nId
        // runs from 0 to 111 across the 14 rows of 8.
        int nId = 0;
        // Clearing the system font marks this slot as bitmap for setFont, drawString and
        // stringWidth.
        font[slot] = null;

        gfxFont[slot] = loadImage(filename, 0);
        glyphWidths[slot] = new short[112];
        glyphOffsets[slot] = new short[112];
        // Line height is the sheet height divided by 15, rounded down; for example a 150-pixel
        // sheet gives 10.
        fontHeights[slot] = (short)(gfxFont[slot].getHeight() / 15);
        // The width table's name is the image name with its last three characters replaced by fnt,
        // so font.png reads font.fnt. The image is loaded first because an archive fallback
        // replaces bTxtBuff, which openStream then reallocates.
        openStream((new StringBuffer()).append(filename.substring(0, filename.length() - 3)).append("fnt").toString());
        int nTotalCharWidth = 0;
        for(int nCharY = 0; nCharY < 14; nCharY++) {
            // The running offset restarts for each row, so glyphOffsets holds the x position
            // inside the glyph's row; widths 5, 6 and 4 give offsets 0, 5 and 11.
            nTotalCharWidth = 0;
            for(int nCharX = 0; nCharX < 8; nCharX++) {
                glyphWidths[slot][nId] = (short)readBufferedByte();
                glyphOffsets[slot][nId] = (short)nTotalCharWidth;
                nTotalCharWidth += glyphWidths[slot][nId];
                nId++;
            }

        }

        closeStream();
    }

    public final byte[] readFully(String filename) {
        int nMoved = -2;
        int nPointer = 0;
        // A missing resource and an empty one both give null, because openStream fails when the
        // measured length is 0.
        if(!openStream(filename)) {
            return null;
        }
        // The array has the measured length, so the loop ends when read is asked for 0 remaining
        // bytes and returns 0, or at end of stream.
        byte buffer[] = new byte[nBuffTotal];
        try {
            while(nMoved != -1 & nMoved != 0) {
                nMoved = inputStream.read(buffer, nPointer, nBuffTotal - nPointer);
                if(nMoved != -1) {
                    nPointer += nMoved;
                }
            }
        }
        catch(IOException e) { }
        closeStream();
        return buffer;
    }

    // Maps Latin-1 accented letters to their base letter; a few symbols map to extra glyphs 0x80-0x85
    public final int toBaseChar(int i) {
        // Other codes up to 143 pass through unchanged and have their own glyph; codes above that
        // give '?'.
        char c = (char)i;
        // Callers subtract 32 from the result to get the glyph index. For example 233 becomes 'e'
        // (101), which is glyph 69, and 161 becomes 128, which is glyph 96.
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
        // Codes 136 to 142 become glyph indices 104 to 110 after the usual minus 32, in sheet row
        // 13. The groups are tested in order and the first match wins. A result of 0 gives a
        // negative index in drawGfxString, so no accent is drawn.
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
        // Each glyph is drawn by clipping to its cell on screen and drawing the whole sheet
        // shifted so that cell lands at nX, nY. For example 'A' is glyph 33 in row 4, so the sheet
        // is drawn 4 * nH pixels above nY.
        short nH = fontHeights[nFont];
        int nAccent = 0;
        nLen = str.length();
        if((nOpts & Graphics.BASELINE) != 0) {
            // With BASELINE the baseline offset is taken from the width entry of the last glyph,
            // index 111.
            nY -= glyphWidths[nFont][111];
        } else if((nOpts & Graphics.BOTTOM) != 0) {
            nY -= nH;
        }
        if((nOpts & Graphics.HCENTER) != 0) {
            // Centring halves the width that stringWidth measures with the same current slot.
            nX -= stringWidth(str) >> 1;
        }
        // The per-glyph setClip calls overwrite the caller's clip, so the clip is saved here and
        // restored by popClip at the end.
        pushClip();
        // RIGHT draws right-aligned: characters are laid out backwards from nX, each one moving
        // left by its own width before it is drawn.
        if((nOpts & Graphics.RIGHT) != 0) {
            for(int i = nLen - 1; i >= 0; i--) {
                // Only codes above 128 go through the accent and base-letter mapping; codes up to
                // 128 index the sheet directly after the minus 32.
                if((ch = str.charAt(i)) > 128) {
                    nAccent = accentCode(ch) - 32;
                    ch = toBaseChar(ch) - 32;
                    nX -= glyphWidths[nFont][ch];
                    if(nAccent > 0) {
                        // The accent is clipped to its own width at the letter's x. The clip and
                        // the sheet both move up half a line, so the accent cell lands half a line
                        // above the letter's top.
                        graphics.setClip(nX, nY - (nH >> 1), glyphWidths[nFont][nAccent], nH << 1);
                        graphics.drawImage(gfxFont[nFont], nX - glyphOffsets[nFont][nAccent], nY - (nAccent >> 3) * nH - (nH >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    ch -= 32;
                    nX -= glyphWidths[nFont][ch];
                }
                graphics.setClip(nX, nY, glyphWidths[nFont][ch], nH);
                graphics.drawImage(gfxFont[nFont], nX - glyphOffsets[nFont][ch], nY - (ch >> 3) * nH, Graphics.TOP | Graphics.LEFT);

            }

        } else {
            // Left to right, nX advances by each base glyph's width after drawing it. Accents add
            // no width, which matches stringWidth.
            for(int i = 0; i < nLen; i++) {
                if((ch = str.charAt(i)) > 128) {
                    nAccent = accentCode(ch) - 32;
                    ch = toBaseChar(ch);
                    if(nAccent > 0) {
                        graphics.setClip(nX, nY - (nH >> 1), glyphWidths[nFont][nAccent], nH << 1);
                        graphics.drawImage(gfxFont[nFont], nX - glyphOffsets[nFont][nAccent], nY - (nAccent >> 3) * nH - (nH >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                }
                ch -= 32;
                graphics.setClip(nX, nY, glyphWidths[nFont][ch], nH);
                graphics.drawImage(gfxFont[nFont], nX - glyphOffsets[nFont][ch], nY - (ch >> 3) * nH, Graphics.TOP | Graphics.LEFT);
                nX += glyphWidths[nFont][ch];
            }

        }
        popClip();
    }

    // Picks the system font size (0, 8, 16) whose height is closest to iTargetH without exceeding iLimitH
    public final int selectFontSize(int iFace, int iStyle, int iTargetH, int iLimitH) {
        // Each size's real height comes from Font.getFont at run time and is compared with the
        // request. For example, with target 14, limit 16 and heights 15, 12 and 18, medium differs
        // by 1 and is kept. Small's difference of 2 is not smaller, and large exceeds the limit,
        // so 0 is returned.
        int iHeight = 0;
        int iBestH = 0;
        int iBestDiff = 1000;
        int iFontSz = 0;
        int iBestSz = 0;
        System.out.println("--------------------------------------------");
        System.out.println((new StringBuffer()).append("Requested size:").append(iTargetH).append("/").append(iLimitH).toString());
        // Tries sizes 0, 8 and 16, which are Font.SIZE_MEDIUM, SIZE_SMALL and SIZE_LARGE; if none
        // fits under iLimitH the result stays 0 (medium) while the logged height is 0.
        for(int i = 0; i < 3;) {
            iHeight = Font.getFont(iFace, iStyle, iFontSz).getHeight();
            System.out.println((new StringBuffer()).append("Testing size:").append(iHeight).toString());
            // Keeps the first size with the smallest distance to iTargetH; ties keep the earlier size.
            if(absValue(iHeight - iTargetH) < iBestDiff && iHeight <= iLimitH) {
                iBestH = iHeight;
                iBestDiff = absValue(iHeight - iTargetH);
                iBestSz = iFontSz;
            }
            i++;
            iFontSz += 8;
        }

        System.out.println((new StringBuffer()).append("Selected size:").append(iBestH).toString());
        return iBestSz;
    }

    public final void loadFontList() {
        int nLines = 0;
        // Line i configures font slot i, and the array has room for seven lines, one per slot.
        String aStr[] = new String[7];
        openStream("/fontlist");
        // readLine raises bTxtEOF itself, so the line in which the end was reached is still stored
        // before the loop stops.
        while(!bTxtEOF) {
            aStr[nLines] = readLine();
            nLines++;
        }
        closeStream();
        for(int i = 0; i < nLines; i++) {
            String str = aStr[i];
            // An empty line, such as the one read after a final line end, sets no font.
            if(str.length() == 0) {
                continue;
            }
            // The first three characters choose the kind; a line starting with anything else
            // leaves its slot unchanged.
            String strType = str.substring(0, 3);
            if(strType.equals("GFX")) {
                // The sheet name runs from index 5 to one character before the end, so five
                // leading characters and one trailing character are dropped.
                loadGfxFont(i, str.substring(5, str.length() - 1));
            } else if(strType.equals("SYS")) {
                // Arguments start at index 4. Field 1 is the target height, field 2 the limit, and
                // fields 3 onward are one-letter codes; with "12,16,P,B" they are 12, 16, P and B.
                // An unparsable height becomes -1, and a limit of -1 lets no size fit, so medium
                // is used.
                String strArgs = str.substring(4, str.length());
                int iTargetH = parseIntSafe(splitField(strArgs, 1, ','));
                int iLimitH = parseIntSafe(splitField(strArgs, 2, ','));
                int iStyle = Font.STYLE_PLAIN;
                int iFace = Font.FACE_SYSTEM;
                String strFontStyle = "X";
                for(int iField = 3; strFontStyle != "";) {
                    strFontStyle = splitField(strArgs, iField, ',');
                    if(strFontStyle.equals("S")) {
                        iFace = Font.FACE_SYSTEM;
                    }
                    if(strFontStyle.equals("M")) {
                        iFace = Font.FACE_MONOSPACE;
                    }
                    if(strFontStyle.equals("P")) {
                        iFace = Font.FACE_PROPORTIONAL;
                    }
                    if(strFontStyle.equals("B")) {
                        iStyle |= Font.STYLE_BOLD;
                    }
                    if(strFontStyle.equals("U")) {
                        iStyle |= Font.STYLE_UNDERLINED;
                    }
                    if(strFontStyle.equals("I")) {
                        iStyle |= Font.STYLE_ITALIC;
                    }
                    iField++;
                }

                int iSz = selectFontSize(iFace, iStyle, iTargetH, iLimitH);
                setSystemFont(i, iFace, iStyle, iSz);
            }
        }

    }

    public final void setSystemFont(int nId, int iFace, int iStyle, int iSz) {
        font[nId] = Font.getFont(iFace, iStyle, iSz);
        fontHeights[nId] = (short)font[nId].getHeight();
    }

    /**
     * Clips are saved in a ring of six entries, and a seventh nested push wraps to entry 0 and
     * overwrites the first saved clip. Pushes and pops must therefore pair up and nest at most six
     * deep.
     */
    public final void pushClip() {
        clipX[clipIndex] = graphics.getClipX();
        clipY[clipIndex] = graphics.getClipY();
        clipWidth[clipIndex] = graphics.getClipWidth();
        clipHeight[clipIndex] = graphics.getClipHeight();
        clipIndex++;
        if(clipIndex > 5) {
            clipIndex = 0;
        }
    }

    /**
     * Steps back one entry, wrapping from 0 to 5, and restores the clip saved there.
     */
    public final void popClip() {
        clipIndex--;
        if(clipIndex < 0) {
            clipIndex = 5;
        }
        graphics.setClip(clipX[clipIndex], clipY[clipIndex], clipWidth[clipIndex], clipHeight[clipIndex]);
    }

    public final void drawString(String str, int nX, int nY, int nOpts) {
        // VCENTER is changed to TOP with the Y moved up by half the font height.
        if((nOpts & Graphics.VCENTER) != 0) {
            nOpts &= ~Graphics.VCENTER;
            nOpts |= Graphics.TOP;
            nY -= nFontHeightHalf;
        }
        // A null font means the current slot is a bitmap font.
        if(font[nFont] == null) {
            drawGfxString(str, nX, nY, nOpts);
            return;
        } else {
            graphics.drawString(str, nX, nY, nOpts);
            return;
        }
    }

    public final void loadPalette(String strFile, byte palette[]) {
        String strEx = strFile.substring(strFile.length() - 3, strFile.length()).toLowerCase();
        // A .act file, matched case-insensitively, is read as 256 entries of three bytes, so
        // palette must hold at least 768 bytes.
        if(strEx.compareTo("act") == 0) {
            openStream(strFile);
            try {
                for(int nEntry = 0; nEntry < 256; nEntry++) {
                    // readBufferedByte returns signed values, and the byte casts below keep the
                    // original bits.
                    int w1 = readBufferedByte();
                    int w2 = readBufferedByte();
                    int w3 = readBufferedByte();
                    palette[nEntry * 3 + 0] = (byte)w1;
                    palette[nEntry * 3 + 1] = (byte)w2;
                    palette[nEntry * 3 + 2] = (byte)w3;
                }

            }
            catch(NumberFormatException e) { }
            closeStream();
        } else {
            loadImageBytes(strFile, palette, 9);
        }
    }

    public final void loadSprite(int gfxNo, String strFile) {
        // The old image is dropped and the collector run before loading, so the old and new images
        // need not be held at once.
        spriteGfx[gfxNo] = null;
        System.gc();
        spriteGfx[gfxNo] = loadImage(strFile, 0);
    }

    public final void loadSprite(int gfxNo, String strFile, byte palette[], int divMode) {
        spriteGfx[gfxNo] = null;
        System.gc();
        spriteGfx[gfxNo] = loadImageBytes(strFile, palette, divMode);
        if(spriteGfx[gfxNo] == null) {
            System.out.println((new StringBuffer()).append("nBob = ").append(gfxNo).append(" is null").toString());
        }
    }

    public final Image loadImage(String strFile, int divMode) {
        return loadImageBytes(strFile, null, divMode & 0xfffffffe);
    }

    // Loads from the jar first, then falls back to the resource archive
    public final Image loadImageBytes(String strFile, byte palette[], int divMode) {

        // Image.createImage(String) throws IOException for a missing resource, which triggers the
        // archive fallback. The jar lookup uses a lowercased name, but the archive gets the name
        // unchanged. The result is null when both sources fail.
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
            // The archive read replaces bTxtBuff, the buffer shared with the text reader.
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

        return image;
    }

    /**
     * The slot must hold a loaded image.
     */
    public final int getSpriteHeight(int gfxNo) {
        return spriteGfx[gfxNo].getHeight();
    }

    public final int stringWidth(String s) {
        int nX = 0;
        int nLen = 0;
        // A bitmap font's width is the sum of the base glyph widths, so accented letters measure
        // as their plain letters; for example "Aé" measures glyphWidths[33] + glyphWidths[69].
        if(font[nFont] == null) {
            nLen = s.length();
            int nO = 0;
            for(int i = 0; i < nLen; i++) {
                nO = toBaseChar(s.charAt(i)) - 32;
                nX += glyphWidths[nFont][nO];
            }

            return nX;
        }
        return font[nFont].stringWidth(s);
    }

    public final int getSpriteWidth(int gfxNo) {
        if(spriteGfx[gfxNo] == null) {
            System.out.println((new StringBuffer()).append("").append(gfxNo).append(" is null").toString());
        }
        return spriteGfx[gfxNo].getWidth();
    }

    // Frame table: 8 bytes per frame, four big-endian 16-bit values (x, y, width, height)
    public final void loadFrames(int gfxNo, String strFile, int nFirstFrame) {
        inputStream = null;
        int nTxtLen;
        // The counting pass gives the size; a missing or empty file returns with the tables
        // unchanged.
        if((nTxtLen = openAndCount(strFile.toLowerCase())) == 0) {
            return;
        }
        bTxtBuff = null;
        System.gc();
        bTxtBuff = new byte[nTxtLen];
        // Each frame takes 8 bytes, and a shorter tail is ignored; for example a 20-byte file
        // gives 2 frames.
        int nTtlFrames = nTxtLen >> 3;
        // The counting pass closed its stream, so the file is opened again here.
        inputStream = getClass().getResourceAsStream(strFile.toLowerCase());
        try {
            new DataInputStream(inputStream).readFully(bTxtBuff);
            inputStream.close();
            for(int i = 0; i < nTtlFrames; i++) {
                int w1 = 0;
                int w2 = 0;
                int w3 = 0;
                int w4 = 0;
                // Negative bytes get 256 added to make them unsigned, then pairs are combined
                // big-endian. For example bytes 00 10 00 20 00 08 00 0C give x 16, y 32, width 8
                // and height 12.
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
                // Frames are stored from nFirstFrame on, in tables that every sprite shares, so
                // the ranges loaded for different sprites must not overlap. Values above 32767
                // turn negative in the short cast.
                frameX[i + nFirstFrame] = (short)w1;
                frameY[i + nFirstFrame] = (short)w2;
                frameWidth[i + nFirstFrame] = (short)w3;
                frameHeight[i + nFirstFrame] = (short)w4;
            }

            // This lets drawFrame take frame numbers relative to this sprite's first frame.
            frameBase[gfxNo] = (short)nFirstFrame;

        }
        catch(IOException e) {
            // readFully fails before the loop, so on an error the tables and frameBase stay
            // unchanged.
            inputStream = null;
        }
    }

    public final void drawSprite(int gfxNo, int x, int y, int paintMode) {
        // Without a mirror flag (0x100 or 0x200), paintMode goes straight to drawImage as its
        // anchor; with one, drawFrame draws the whole image as frame -1.
        if((paintMode & 0x300) == 0) {
            graphics.drawImage(spriteGfx[gfxNo], x, y, paintMode);
            return;
        }
        drawFrame(gfxNo, -1, x, y, paintMode);
    }

    // Flags 0x100 / 0x200 mirror the image horizontally / vertically by drawing it in 1-pixel strips
    public final void drawFrame(int gfxNo, int frame, int nX, int nY, int divMode) {
        // Frame -1 means the whole image; any other value is added to the sprite's frameBase.
        int nCX = 0;
        int nCY = 0;
        int nCW = 0;
        int nCH = 0;
        if(frame == -1) {
            nCX = 0;
            nCY = 0;
            nCW = getSpriteWidth(gfxNo);
            nCH = getSpriteHeight(gfxNo);
        } else {
            frame += frameBase[gfxNo];
            nCX = frameX[frame];
            nCY = frameY[frame];
            nCW = frameWidth[frame];
            nCH = frameHeight[frame];
        }
        // HCENTER and RIGHT centre or right-align horizontally; VCENTER and BOTTOM centre or
        // bottom-align vertically.
        if((divMode & Graphics.HCENTER) != 0) {
            nX -= nCW >> 1;
        } else if((divMode & Graphics.RIGHT) != 0) {
            nX -= nCW;
        }
        if((divMode & Graphics.VCENTER) != 0) {
            nY -= nCH >> 1;
        } else if((divMode & Graphics.BOTTOM) != 0) {
            nY -= nCH;
        }
        int nInsetX = 0;
        int nInsetY = 0;
        // Clipping is skipped only when the whole image is drawn without mirroring.
        if((divMode & 0x300) != 0 || frame != -1) {
            // Without 0x400 the clip is replaced by the frame rectangle, dropping any outer clip;
            // with 0x400 it is intersected with the current clip, and nInsetX/nInsetY record how far the
            // clip starts inside the frame so mirrored strips stay in place.
            if((divMode & 0x400) == 0) {
                graphics.setClip(nX, nY, nCW, nCH);
            } else {
                // For example, a frame at nX 10 with the clip starting at x 13 gives nInsetX 3,
                // and a clip starting left of the frame gives 0.
                nInsetX = graphics.getClipX() - nX;
                nInsetY = graphics.getClipY() - nY;
                if(nInsetX < 0) {
                    nInsetX = 0;
                }
                if(nInsetY < 0) {
                    nInsetY = 0;
                }
                graphics.clipRect(nX, nY, nCW, nCH);
            }
        }
        if((divMode & 0x300) == 0) {
            // The image is shifted so the frame's corner lands at nX, nY. The clip is still the
            // frame rectangle on return, so a caller needing its own clip back must save it, for
            // instance with pushClip.
            graphics.drawImage(spriteGfx[gfxNo], nX - nCX, nY - nCY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The clip read back here is the area the strips must cover.
        int nClipX = graphics.getClipX();
        int nClipY = graphics.getClipY();
        int nClipW = graphics.getClipWidth();
        int nClipH = graphics.getClipHeight();
        Image img = spriteGfx[gfxNo];
        // Horizontal mirroring is tested first, so when both bits are set only the horizontal flip
        // is drawn.
        if((divMode & 0x100) != 0) {
            int nEnd = nClipX + nClipW;
            // Each 1-pixel column nStrip draws source column nStrip - nImgX; starting nImgX at the
            // right edge and moving it by 2 per column while nStrip moves by 1 walks the source right
            // to left.
            int nImgX = nX - nCX - nCW + 1;
            nImgX += nInsetX << 1;
            int nImgY = nY - nCY;
            // For example, with nX 10, nCX 0, nCW 4 and no inset, nImgX starts at 7, and columns
            // 10 to 13 show source columns 3, 2, 1 and 0. With nInsetX 3 the clip starts at 13 and
            // nImgX at 13, so column 13 still shows column 0.
            for(int nStrip = nClipX; nStrip < nEnd; nStrip++) {
                graphics.setClip(nStrip, nClipY, 1, nClipH);
                graphics.drawImage(img, nImgX, nImgY, Graphics.TOP | Graphics.LEFT);
                nImgX += 2;
            }

        } else if((divMode & 0x200) != 0) {
            int nEnd = nClipY + nClipH;
            int nImgX = nX - nCX;
            // Rows work the same way: the first strip shows source row nCY + nCH - 1 - nInsetY,
            // and each later strip steps the source up one row.
            int nImgY = nY - nCY - nCH + 1;
            nImgY += nInsetY << 1;
            for(int nStrip = nClipY; nStrip < nEnd; nStrip++) {
                graphics.setClip(nClipX, nStrip, nClipW, 1);
                graphics.drawImage(img, nImgX, nImgY, Graphics.TOP | Graphics.LEFT);
                nImgY += 2;
            }

        }
        // This restores the clip read before the strips, which is the frame clip set above.
        graphics.setClip(nClipX, nClipY, nClipW, nClipH);
    }

    public final byte[] readArchiveEntry(String fName) {
        int nEntry = -1;
        int nSlash = 0;
        // Without a loaded archive directory there is nothing to find.
        if(bTxtEntryList == null) {
            return null;
        }
        // Only the part after the last slash is compared, so "/gfx/car.png" is looked up as
        // "car.png".
        for(int i = 0; i < fName.length(); i++) {
            if(fName.charAt(i) == '/') {
                nSlash = i + 1;
            }
        }

        fName = fName.substring(nSlash);
        // The whole list is scanned, so when a name appears twice the last match wins; names are
        // compared case-sensitively.
        for(int i = 0; i < bTxtEntryList.length; i++) {
            if(bTxtEntryList[i].equals(fName)) {
                nEntry = i;
            }
        }

        if(nEntry < 0) {
            return null;
        }
        // bTxtBuff is also readBufferedByte's buffer, so this must not run while a stream from
        // openStream is being read.
        bTxtBuff = new byte[iTxtEntrySize[nEntry]];
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(sTxtFile));
        int nPos = 0;
        int nLeft = bTxtBuff.length;
        try {
            // The archive is read from its start, and iTxtEntryPos bytes go into a throwaway array
            // to reach the entry.
            stream.readFully(new byte[iTxtEntryPos[nEntry]]);
            int nRd = 0;
            // read may return fewer bytes than asked for, so reading repeats until one call
            // delivers exactly what is left.
            while((nRd = stream.read(bTxtBuff, nPos, nLeft)) != nLeft) {
                nLeft -= nRd;
                nPos += nRd;
            }
            stream.close();
        }
        catch(Exception e) {
            try {
                stream.close();
            }
            catch(Exception e2) { }
        }
        return bTxtBuff;
    }

    public final int parseIntSafe(String s) {
        // A failed parse gives -1, so a field that really holds -1 looks the same as bad input.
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
        int iTotal = 0;
        bTxtBuff = null;
        inputStream = null;
        System.gc();
        // Counting reads into bTxtBuff in iTxtBuffSize chunks, replacing any earlier buffer, and
        // closes the stream afterwards.
        bTxtBuff = new byte[iTxtBuffSize];
        inputStream = getClass().getResourceAsStream(fName.toLowerCase());
        // A missing resource and a read error both count as 0, the same as an empty file.
        if(inputStream == null) {
            return 0;
        }
        try {
            while(iRd != -1 & iRd != 0) {
                iRd = inputStream.read(bTxtBuff);

                if(iRd != -1) {
                    iTotal += iRd;
                }
            }
            inputStream.close();

        }
        catch(IOException e) {
            inputStream = null;
            return 0;
        }
        return iTotal;
    }

    public final boolean openStream(String fName) {
        // Every read state is reset first, including strEnc, so a UTF-8 mark seen in an earlier
        // file does not carry over.
        bTxtEOF = false;
        strEnc = "ISO-LATIN-1";
        nBuffLoad = 0;
        nBuffPointer = 0;
        nBuffLoadBase = 0;
        inputStream = null;
        nBuffTotal = openAndCount(fName.toLowerCase());
        if(nBuffTotal == 0) {
            return false;
        }
        // openAndCount consumed and closed the first stream, so a fresh one is fetched for
        // reading.
        inputStream = getClass().getResourceAsStream(fName.toLowerCase());
        if(inputStream == null) {
            return false;
        }
        bTxtBuff = null;
        // A fresh buffer replaces the one left by counting, and the zeroed counters make
        // readBufferedByte refill on its first call.
        bTxtBuff = new byte[iTxtBuffSize];
        if(inputStream == null) {
            return false;
        } else {
            return true;
        }
    }

    public final void closeStream() {
        try {
            inputStream.close();
            bTxtEOF = false;
        }
        catch(IOException e) {

        }
        bTxtEOF = false;
        // With the buffer gone, openStream must run again before the next readBufferedByte or
        // readLine.
        bTxtBuff = null;
        nBuffPointer = 0;
        nBuffLoad = 0;
        nBuffLoadBase = 0;
        System.gc();
    }

    public final int readBufferedByte() {
        // nBuffPointer counts bytes taken, the first being 1, and nBuffLoad counts bytes fetched;
        // a refill is due once the pointer passes nBuffLoad.
        nBuffPointer++;
        if(nBuffPointer > nBuffLoad) {
            int nRd = 0;
            try {
                // End of stream and a 0-byte read both return -1, while an exception returns 0,
                // which readLine also treats as the end.
                if((nRd = inputStream.read(bTxtBuff)) == -1 | nRd == 0) {

                    return -1;
                }
            }
            catch(Exception e) {
                return 0;
            }
            // The refill starts at bTxtBuff[0] however many bytes it brought, so the base is the
            // count loaded before it plus iTxtBuffSize.
            nBuffLoadBase = nBuffLoad + iTxtBuffSize;
            // With this base, the index below reduces to nBuffPointer - 1 minus the bytes loaded
            // before this block.
            nBuffLoad += nRd;
        }
        // This maps the 1-based running position into the current buffer; e.g. with size 1024,
        // position 1025 after a full first block gives index 1025 - 2048 + 1023 = 0.
        byte b = bTxtBuff[(nBuffPointer - nBuffLoadBase) + iTxtBuffSize - 1];
        // The byte is returned sign-extended, so 0xE9 comes back as -23; callers cast back to byte
        // to recover it.
        return b;
    }

    // A UTF-8 byte order mark switches the rest of the stream to UTF-8
    public final String readLine() {
        // Bytes up to the first CR or LF are collected without the ending, in a 2048-byte array. A
        // line cut short by the end of data is returned as it stands, and at the very end an empty
        // string comes back.
        int nLen = 0;
        char c = '\0';
        int nRd = -2;
        byte bTxtReadLine[] = new byte[2048];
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
        // The line array is new and zero-filled each call, so a line shorter than three bytes
        // cannot match the mark.
        if(((bTxtReadLine[0]) == -17 & (bTxtReadLine[1]) == -69 & (bTxtReadLine[2]) == -65)) {

            strEnc = "UTF8";
            try {
                return new String(bTxtReadLine, 3, nLen - 3, strEnc);
            }
            catch(UnsupportedEncodingException e) {
                return new String(bTxtReadLine, 0, nLen);
            }
        }
        // Once set, UTF8 holds for every later line until openStream resets it. Otherwise the
        // bytes are decoded with the platform default encoding.
        if(strEnc.equals("UTF8")) {
            try {
                return new String(bTxtReadLine, 0, nLen, "UTF8");
            }
            catch(UnsupportedEncodingException e) {
                return new String(bTxtReadLine, 0, nLen);
            }
        } else {
            return new String(bTxtReadLine, 0, nLen);
        }
    }

    // Returns the 1-based field targetPos of s split by ch, or "" if there is none
    public final String splitField(String s, int targetPos, char ch) {
        // Each separator ends a field, and so does the last character. For example, with "12,16,B"
        // field 2 is "16" and field 3 is "B", and an empty string has no fields.
        int nPos = 0;
        int nPrev = 0;
        if(targetPos == -1) {
            return s;
        }
        for(int i = 0; i < s.length(); i++) {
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
        // Negative draws are made positive before the remainder, so a positive nNum gives 0 to
        // nNum - 1, and nNum 0 throws ArithmeticException.
        if((nNum2 = random.nextInt()) < 0) {
            nNum2 = -nNum2;
        }
        return nNum2 % nNum;
    }

    /**
     * Set by readLine when the data runs out; cleared by openStream and closeStream.
     */
    public boolean bTxtEOF;
    public String strEnc;
    public int nBuffLoad;
    public int iTxtBuffSize;
    /**
     * 1-based count of bytes handed out; readLine steps it back one to give back a peeked byte.
     */
    public int nBuffPointer;
    public int nBuffTotal;
    public InputStream inputStream;
    /**
     * openAndCount, the text reader, loadFrames and readArchiveEntry all replace this buffer, so
     * only one of them can use it at a time.
     */
    public byte bTxtBuff[];
    public int nBuffLoadBase;
    /**
     * Resource holding the packed entries, with parallel arrays below giving each entry's name,
     * byte length and start offset.
     */
    public String sTxtFile;
    public String bTxtEntryList[];
    public int iTxtEntrySize[];
    public int iTxtEntryPos[];
    public int nFont;
    /**
     * Target of all drawing; it must be assigned before any draw call.
     */
    public Graphics graphics;
    public int nFontHeight;
    public int nFontHeightHalf;
    /**
     * Next entry of the six-entry clip ring used by pushClip and popClip.
     */
    public int clipIndex;
    public int clipX[];
    public int clipY[];
    public int clipWidth[];
    public int clipHeight[];
    public Random random;
    public Image spriteGfx[];
    public short frameX[];
    public short frameY[];
    public short frameWidth[];
    public short frameHeight[];
    public short frameBase[];
    /**
     * One entry per slot: a system Font, or null for a bitmap slot whose sheet is in gfxFont.
     */
    private Font font[] = new Font[7];
    private Image gfxFont[] = new Image[7];
    /**
     * For bitmap slots, the 112 glyph widths and the x offsets inside each glyph's row.
     */
    public short glyphWidths[][] = new short[7][];
    public short glyphOffsets[][] = new short[7][];
    public short fontHeights[] = new short[7];
}
