/*
 * Draws text with a bitmap font. init reads a line count and then that many lines from the
 * resource text.txt. It derives each glyph's advance width from a SpriteSheet, where the shadow
 * sprite for a glyph sits shadowOffset entries after it. It also maps character codes to sprite
 * indices and measures every line. drawLine, drawLineValue and drawNumber then draw each character
 * as a glyph plus its shadow, using that measured data. All state is static, including the loop
 * counters index and innerIndex, so init must run before any drawing and all draw calls share
 * these counters.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**************************************************************************
 Diese Klasse dient zum einfachen Schreiben von Text.

 Der Text wird ermittelt indem die Text-Datei "text.txt" geparst wird. Dabei
 wird von jeder Zeile die Breite sowie die aus der Anzahl an Umbrüchen
 ergebende Höhe als x bzw y-Verschiebung für die Zeile gespeichert.

 In das lines[]-Array wird dann der jeweilige Zeilentext kopiert. Aus der
 Vorarbeit des Parsens kann dann die Zeile ohne weitere Scans ausgegeben
 werden.
 **************************************************************************/
public class TextPrinter {

  //Zeilen des Texts
    public static String[] lines;
    //breite der zeilen
    public static short[] lineWidths;
    //Höhe der Zeilenumbrüche
    public static short[] lineOffsets;
    //anzahl an zeilen und Abstand zwischen Zeichen- und Schattenbild
    private static int lineCount,  shadowOffset;
    /**
     * Maps a character code to its sprite index. Codes 32 to 126 become firstChar+code-32 and
     * codes 160 to 255 become firstChar+code-64. So 'A' (65) becomes firstChar+33, and code 160
     * sits right after the 95 ASCII glyphs at firstChar+96.
     */
    public static short[] charIndex; //konvertierung ASCII in den Index der bilder
    /**
     * Holds the advance width for each sprite index minus firstChar; slot 16 is the digit '0' and
     * slot 0 is the space.
     */
    public static byte[] charWidths;
    public static SpriteSheet sprites;
    public static int firstChar;
    //Ist die Vorarbeit geleistet?
    private static boolean ready = false;
    //Schleifenzähler
    private static int index, innerIndex;
    public static int lineHeight;

    /**
     * Writes static fields, so the latest call on any instance sets the font for all drawing. The
     * sheet must hold sprites up to firstChar+383 for the width loop.
     */
    public void init(int firstChar, SpriteSheet sheet) { //initializing
        int i = 0;
        this.firstChar = firstChar;
        sprites = sheet;
        // The shadow sprite for glyph k sits at k+192, and 192 is also the number of width slots.
        shadowOffset = 192; //Konstante, gibt den Unterschied
        //zwischen Schatten- und Zeichenbild an.
        loadText("text.txt");
        charWidths = new byte[shadowOffset];
        charIndex = new short[256];
        lineWidths = new short[lineCount];
        lineOffsets = new short[lineCount];
        //Buchstaben-Breite ermitteln
        for (index = 1; index < shadowOffset; index++) {
            i = index + firstChar;
            // getOffsetX is the negated stored draw offset, meaning the sprite's left edge
            // relative to the drawing x, so left plus width gives the right edge.
            byte glyphLeft = sprites.getOffsetX(i),
                    shadowLeft = sprites.getOffsetX(i + shadowOffset);
            int glyphRight = sprites.getOffsetX(i) + sprites.getWidth(i),
                    shadowRight = sprites.getOffsetX(i + shadowOffset)
                    + sprites.getWidth(i + shadowOffset);

            // When the shadow is not empty, the width spans both sprites: a glyph from 0 to 5 and
            // a shadow from 1 to 6 give 6 - 0 - 1 = 5.
            if (shadowLeft != shadowRight) {
                charWidths[index] = (byte) (Math.max(glyphRight, shadowRight)
                        - Math.min(glyphLeft, shadowLeft) - 1);
            } else {
                charWidths[index] = (byte) (glyphRight - glyphLeft - 1);
            }
        }

        //Breite des Leerzeichens
        charWidths[0] = (byte) (charWidths[33] * 2 / 3 - 1);
        // The line height is 1.25 times the height of 'A': a height of 8 gives 80 >> 3 = 10.
        lineHeight = sprites.getHeight(firstChar + 33) * 10 >> 3;
        //konvertieren in den Buchstabenindex
        for (index = 0; index < 256; index++) {
            if (index >= 32 && index <= 126) {
                i = firstChar - 32 + index;
            } else if (index >= 160 && index <= 255) {
                i = firstChar - 64 + index;
            }

            charIndex[index] = (short) i;
        }

        // Each '|' ends a segment. lineWidths keeps the widest segment, and lineOffsets keeps the
        // segment count times lineHeight, so "AB|CD|" gets an offset of 2*lineHeight.
        for (index = 0; index < lineCount; index++) {
            int newlines = 0,
                    dx = 0;

            lineWidths[index] = 0;

            for (innerIndex = 0; innerIndex < lines[index].length(); innerIndex++) {
                char currentChar = lines[index].charAt(innerIndex);
                short sheetIndex = charIndex[currentChar];

                if (currentChar == '|') {
                    newlines++;

                    //Wenn es breiter als bisherige Zeilen ist, ist dies die
                    //breiteste Zeile.
                    if (lineWidths[index] < dx) {
                        lineWidths[index] = (short) dx;
                    }
                    dx = 0;
                } else if (currentChar == '^') {
                    // '^' marks a number that is inserted at draw time, and it is measured as
                    // three digit widths.
                    dx += charWidths[16] * 3;
                } else {
                    // sheetIndex - firstChar turns the sprite index back into its charWidths slot.
                    dx += charWidths[sheetIndex - firstChar];
                }
            }

            if (lineWidths[index] < dx) {
                lineWidths[index] = (short) dx;
            }

            if (lineWidths[index] > 0) {
                // One is taken off the total, matching the dx-- applied to each segment in
                // drawLineValue.
                lineWidths[index]--;
            }

            //Zeilen-Offset
            lineOffsets[index] = (short) (lineHeight * newlines);
        }

        ready = true;
    }

    public TextPrinter() {
        ready = false;
    }

    //Läd den Text
    private boolean loadText(String textFilePath) {
        // If the resource is missing, readLine throws, the count stays "0", lineCount becomes 0
        // and no lines are read.
        String numEntries = "0";
        InputStream textFile = getClass().getResourceAsStream("/" + textFilePath);
        try {
            numEntries = readLine(textFile);

        } catch (Exception e) {
        }
        lineCount = Integer.parseInt(numEntries);
        numEntries = null;
        lines = new String[lineCount];
        try {

            for (index = 0; index < lineCount; index++) {
                lines[index] = readLine(textFile); //Zeile einlesen

                //Zeile um ein einziges Strich verlängern
                if (!lines[index].endsWith("|")) {
                    lines[index] = new StringBuffer().append(lines[index]).append("|").toString();
                }
            }

            textFile.close();
            textFile = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Failed loading text file.");
        }
        return false;
    }

    //read next line from file
    private String readLine(InputStream textFile) throws IOException {
        int i = 0;
        char inChar;
        StringBuffer stringBuffer = new StringBuffer();
        if (textFile != null) {
            do {
                i = textFile.read();
                inChar = (char) i;
                if (inChar != 13) //cr
                {
                    if (i == 10 || i <= 0) {
                        return stringBuffer.toString(); //"lf" Zeilenende oder File Ende
                    } else {
                        stringBuffer.append((char) i);
                    }
                }
            } while (true);
        }
        System.err.println("read string: InputStream==null!");
        throw new IOException();
    }

    /**
     * -999999 means no value, and in that case drawLineValue draws '^' as an ordinary glyph.
     */
    public static void drawLine(Graphics g, int x, int y, int pos, int depth, int line) {
        drawLineValue(g, x, y, pos, depth, line, -999999);
    }

    //Gibt die in line genannte Zeile aus
    public static void drawLineValue(Graphics g, int x, int y, int pos, int depth,
            int line, int value) {

        int i = 0, drawOffsetX = 0,
                allChars[] = new int[64], //alle Indexe aller Buchstaben
                charCount = 0, //Nächste Index in allChars
                dx = 0, //aktuelle Breite der Zeile
                newlines = 0, //Zeilenende erreicht
                xN = x, yN = y;

        //Zeilennummer wird negativ übergeben
        line = -line;
        // After negation, a call to drawLine(g, x, y, 0, 0, -3) selects lines[3].
        if (line >= lineCount) {
            System.out.println("print: Line does not exist.");
            return;
        }

        // y starts half a lineHeight down. Depth 1 lifts it by half the block height and depth 2
        // by all of it, so with lineHeight 10 and two segments, depth 1 gives y0 + 5 - 10.
        y = yN + (lineHeight >> 1);
        switch (depth) {
            case 1:
                y -= lineOffsets[line] >> 1;
                break;

            case 2:
                y -= lineOffsets[line];
                break;
        }

        int length = lines[line].length();

        //Einzeilige Zeile ohne Zahlenwert
        if (lineOffsets[line] == lineHeight && value == -999999) {

            // For a single segment without a value, the precomputed width is used, and the first
            // glyph's offset is removed so that its left edge lands on x.
            xN -= sprites.getOffsetX(charIndex[lines[line].charAt(0)]);

            //Position der Zeichnung ausrichten
            switch (pos) {
                //zentriert
                case 1:
                    xN -= lineWidths[line] >> 1;
                    break;
                //rechts
                case 2:
                    xN -= lineWidths[line];
                    break;
            }

            for (innerIndex = 0; innerIndex < length - 1; innerIndex++) //zeilenumbruch weglassen
            {
                i = charIndex[lines[line].charAt(innerIndex)];
                sprites.draw(g, i,
                        xN,
                        y);
                // The shadow sprite, shadowOffset entries further on, is drawn after the glyph,
                // and only when the glyph has a width.
                if (sprites.getWidth(i) != 0) {
                    sprites.draw(g, i + shadowOffset,
                            xN,
                            y);
                }
                xN += charWidths[i - firstChar];
            }

        } else //für speziellere Zeilen
        {
            // On the general path, the sprite indices for one segment are collected in allChars,
            // which holds 64. They are drawn once '|' ends the segment, because alignment needs
            // the segment width first.
            String strValue = "";
            if (value != -999999) {
                strValue = Integer.toString(value);
            }

            for (index = 0; index < length; index++) {
                char currentChar = lines[line].charAt(index);

                //neue zeile
                if (currentChar == '|') {
                    newlines = 1;
                } else if (currentChar == '^' && value != -999999) {
                    // The value's digits replace '^'; a minus sign from a negative value maps
                    // through charIndex like any other character.
                    for (char j = 0; j < strValue.length(); j++) {
                        short charNumber = charIndex[strValue.charAt(j)];
                        allChars[charCount++] = charNumber;
                        dx += charWidths[charNumber - firstChar];
                    }
                } else {
                    short charNumber = charIndex[currentChar];
                    allChars[charCount++] = charNumber;
                    dx += charWidths[charNumber - firstChar];
                }

                if (newlines != 0) {
                    // This is the same one-pixel reduction that init applies to lineWidths.
                    dx--;
                    xN = x;
                    xN -= sprites.getOffsetX(allChars[0]);

                    //Position der Zeichnung anpassen
                    switch (pos) {
                        //zentriert
                        case 1:
                            xN -= dx >> 1;
                            break;
                        //rechts
                        case 2:
                            xN -= dx;
                            break;
                    }


                    //Berechnete Zeichen zeichnen
                    for (innerIndex = 0; innerIndex < charCount; innerIndex++) {
                        i = allChars[innerIndex];
                        sprites.draw(g, i,
                                xN,
                                y);
                        if (sprites.getWidth(i) != 0) {
                            sprites.draw(g, i + shadowOffset,
                                    xN,
                                    y);
                        }
                        xN += charWidths[i - firstChar];
                    }

                    //Zur nächsten Zeile springen
                    xN = x;
                    // The next segment starts one lineHeight lower, at the original x.
                    y += lineHeight;
                    dx = 0;
                    charCount = 0;
                    newlines = 0;
                }
            }
        }
    }

    /**
     * Draws the number negated and pads it on the left to digits characters, using '0' when empty
     * is 1 and spaces otherwise, each in a fixed digit-width cell. For example, number -42 with
     * digits 4 and empty 1 draws "0042".
     */
    public static void drawNumber(Graphics g, int x, int y, int pos, int depth,
            int number, int digits, int empty) {
        int i = 0, xN = x, yN = y,
                yNew = 0, digitWidth = charWidths[16],
                padCount = digits - Integer.toString(0 - number).length();

        //Zahl negieren und wenn nötig mit Nullen oder Leerzeichen auffüllen
        StringBuffer padded = new StringBuffer(Integer.toString(0 - number));
        for (index = 0; index < padCount; index++) {
            if (empty == 1) {
                padded.insert(0, "0");
            } else //Leerzeichen
            {
                padded.insert(0, " ");
            }
        }
        int length = padded.length();


        //set start position
        xN -= sprites.getOffsetX(charIndex[16]);
        // Alignment uses the full field width, not the width of the drawn text.
        int dx = digits * digitWidth - 1;
        switch (pos) {
            //zentriert
            case 1:
                xN -= dx >> 1;
                break;
            //rechts
            case 2:
                xN -= dx;
                break;
        }
        yNew = y;
        // Unlike drawLine, depth 0 moves y down half a lineHeight, depth 1 leaves it as it is, and
        // depth 2 moves it up half.
        switch (depth) {
            case 0:
                yNew += lineHeight >> 1;
                break;

            case 2:
                yNew -= lineHeight >> 1;
                break;
        }


        //Draw digit
        for (index = 0; index < length; index++) {
            i = charIndex[padded.charAt(index)];
            int diff = 0;
            // A narrower glyph is centred in its cell: digitWidth 6 and width 2 give (6 - 2) >> 1
            // = 2.
            if (charWidths[i - firstChar] < digitWidth) {
                diff = digitWidth - charWidths[i - firstChar] >> 1;
            }
            sprites.draw(g, i,
                    xN + diff,
                    yNew);
            if (sprites.getWidth(i) != 0) {
                sprites.draw(g, i + shadowOffset,
                        xN + diff,
                        yNew);
            }
            xN += digitWidth;
        }
    }
}
