/*
 * Shows a dialog balloon that types script lines out one character at a time, pages through
 * wrapped text, and can list choices instead. Callers set lines, lineIndex and visible, then call
 * showEntry to parse and wrap the current line. paint runs under a lock on GameScreen.instance; it
 * moves the typing cursor forward every third frame and draws the box. nextPage, scrollUp and
 * advance move the page or reveal it at once, and advance loads the next entry once the current
 * one is fully shown. These methods all read and move the typing cursor (charLine, charIndex) and
 * the page window (topLine, visibleLines, maxTopLine).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Dialog balloon device
public final class DialogBox {
    public boolean visible;             // Whether currently visible
    public String[] lines;              // Dialog content (raw lines)
    public byte lineIndex;              // Current processing line index

    private String speaker;             // Speaker name
    public boolean hasChoices;          // Whether has choices
    public String[] choices;            // Choice content
    public byte choiceIndex;            // Current selected choice

    public byte mode;                   // Current mode: 0 = text, 1 = choice
    public static byte MODE_TEXT = 0;
    public static byte MODE_CHOICE = 1;

    private short boxWidth;             // Dialog width
    private short boxHeight;            // Dialog height
    private short textWidth;            // Text area width
    private byte linesPerPage;          // Lines per page
    private short nameWidth;            // Speaker name width
    private short scrollX;              // Horizontal scroll coordinate
    private String[] wrappedLines;      // Wrapped content lines
    private byte maxTopLine;            // Maximum top line
    private byte visibleLines;          // Current visible lines
    private byte topLine;               // Current top line
    private boolean showUp;             // Whether to show up arrow
    private boolean showDown;           // Whether to show down arrow
    private boolean showEnd;            // Whether to show end arrow
    private Image arrowImage;           // Arrow image
    private Image nameImage;            // Speaker name image
    /**
     * charLine and charIndex mark the last character revealed: lines above charLine are drawn
     * whole, charLine up to and including charIndex, and lines below it not at all.
     */
    private byte charLine;              // Current outputting line
    private byte charIndex;             // Current outputting character index

    private Image cursorImage;          // Selection cursor for choices
    public Role owner;
    private boolean typing;             // Whether typing mode

    public DialogBox() {
        linesPerPage = 3;
        // Height of three lines plus margin
        boxHeight = (short) (3 * RectUtil.font.getHeight() + 10);
        // Default name column width; showEntry replaces it for each entry before the text is
        // wrapped.
        nameWidth = 56;
        arrowImage = RectUtil.loadImage("/sys/arrow.ps");
        cursorImage = RectUtil.loadImage("/sys/cloudCursor.ps");
    }

    // Call this to hide
    public final void hide() {
    	visible = false;

        // Clearing the entry index, choice and mode means the next showing starts at the first
        // line in text mode.
        lineIndex = 0;
        choiceIndex = 0;
        mode = MODE_TEXT;
        // Hiding also unpauses the world scene.
        GameScreen.instance.worldScene.isPaused = false;
        System.gc();
    }

    // Scroll up to read historical content
    public final void scrollUp() {
        // Going below zero is clamped, so scrolling up from the first page stays on it.
        topLine-= linesPerPage;
        if (topLine < 0) {
            topLine = 0;
        }
    }

    // Next page
    public final void nextPage() {
        // Two cases: the page is still being typed (the cursor is above the page's last row and
        // more lines exist, or its line is not fully shown), or the page is complete.
        if ((charLine < (topLine + visibleLines) - 1 && charLine < wrappedLines.length - 1) ||
            (charIndex < wrappedLines[charLine].length() - 1)) {
            // If not finished current page, jump to show all
            charLine = (byte) (topLine + visibleLines - 1);
            // On a short last page the bottom row lies past the text, so the cursor stops at the
            // final wrapped line.
            if (charLine > wrappedLines.length - 1) {
                charLine = (byte) (wrappedLines.length - 1);
            }
            charIndex = (byte) (wrappedLines[charLine].length() - 1);
        } else {
            if (topLine + visibleLines - 1 < maxTopLine) {
                topLine+= linesPerPage;
            }
            // Clamp to the last line
            if (topLine> maxTopLine) {
                topLine = maxTopLine;
            }
        }
    }

    // Whether the whole text has been shown
    public final boolean isFinished() {
        // True once the page window reaches the last wrapped line and the cursor's line is fully
        // shown; for example topLine 6 with 3 visible gives 6+3-1 = 8, which is at least 6.
        if (topLine + visibleLines - 1 >= maxTopLine && charIndex >= wrappedLines[charLine].length() - 1) {
            return true;
        } else {
            return false;
        }
    }

    // Reset scroll state
    public final void resetScroll() {
        scrollX = 0;
        boxWidth = GameData.dialogWidth;
        // textWidth depends on nameWidth, so showEntry calls this only after it has chosen
        // nameWidth.
        textWidth = (short) (GameData.dialogWidth - nameWidth);
    }

    // Process current entry
    public final void showEntry() {
        // Get current line text
        String lineText = null;
        // lineText stays null if lines is null or lineIndex is past its end; the code below
        // expects a real entry.
        if (lineIndex >= 0) {
            if (lines != null && lineIndex < lines.length) {
                lineText = lines[lineIndex];
            }
        }

        speaker = null;
        nameImage = null;

        // An entry such as "2.Hello" has speaker id 2 and text "Hello"; the id is 1-based into
        // GameData.speakerNames and GameData.nameImagePaths, and the part before the first dot
        // must parse as a byte.
        int dotIndex = lineText.indexOf(".");
        if (dotIndex != -1) {
            // Get speaker ID
            byte speakerId = Byte.parseByte(lineText.substring(0, dotIndex));
            // Get content after dot
            lineText = lineText.substring(dotIndex + 1);
            // Get speaker name
            speaker = GameData.speakerNames[speakerId - 1];
            // Determine if speaker has avatar
            String portraitPath = GameData.nameImagePaths[speakerId - 1];
            // Without a portrait the name goes inline: the column shrinks to 5 pixels and the text
            // becomes the speaker name, a full-width colon, then the content.
            if (portraitPath == null || portraitPath.equals("")) {
                nameWidth = 5;
                lineText = speaker + "：" + lineText;
            } else {
                nameImage = RectUtil.loadImage(portraitPath);
                // The column takes the portrait width when it is wider than a fixed sample string,
                // otherwise that string's width plus 3.
                nameWidth = (short)
                    (nameImage.getWidth() > RectUtil.font.stringWidth("陈鉴之")
                            ? nameImage.getWidth()
                            : RectUtil.font.stringWidth("陈鉴之") + 3);
            }
        } else {
            nameWidth = 5;
        }

        resetScroll();
        // Wrap text
        if (lineText != null) {
            // Subtract margin of 8 pixels
            wrappedLines = RectUtil.wrapText(lineText, textWidth - 8);
            // maxTopLine is the index of the last wrapped line, the bound used for paging and for
            // the arrows.
            maxTopLine = (byte) (wrappedLines.length - 1);
        }

        visibleLines = linesPerPage;
        // A choice prompt resizes the box, so text gets its three-line height back here.
        boxHeight = (short) (linesPerPage * RectUtil.font.getHeight() + 10);
        mode = MODE_TEXT;
        topLine = 0;
        charLine = topLine;
        charIndex = 0;
        typing = true;
    }

    // Draw dialog
    public final void paint(Graphics g) {
        // Thread synchronization: objects of this class are used simultaneously across threads
        synchronized (GameScreen.instance) {
            if (!visible) {
                return;
            }
            // Process typing
            if (GameScreen.instance.frameCounter % 3 == 0) {
                // One character per third frame; at a line end the cursor moves down only while
                // the next line is on the current page, so typing waits at the page bottom until
                // topLine moves.
                if (typing) {
                    if (charIndex < wrappedLines[charLine].length() - 1) {
                        charIndex++ ;
                    } else if (charLine < (topLine + visibleLines) - 1
                            && charLine < wrappedLines.length - 1) {
                        charLine++ ;
                        charIndex = 0;
                    }

                    // 停止打字
                    if (charLine >= wrappedLines.length - 1) {
                        // Typing stops only when the last wrapped line of the whole entry is fully
                        // shown, not at the end of a page.
                        if (charIndex >= wrappedLines[wrappedLines.length - 1].length() - 1) {
                            typing = false;
                        }
                    }
                }
            }

            // Draw background
            g.setColor(0xddddcc);
            g.fillRoundRect(0, 0, GameData.dialogWidth, boxHeight, 6, 6);
            g.setColor(0x333355);
            g.drawRoundRect(0, 0, GameData.dialogWidth, boxHeight, 6, 6);
            // A second outline one pixel lower and to the right thickens the border.
            g.drawRoundRect(1, 1, GameData.dialogWidth, boxHeight, 6, 6);

            if (mode == MODE_TEXT) {
                // Draw speaker name
                if (nameImage != null) {
                    if (nameImage != null) {
                        g.drawImage(nameImage, 4, 7, Graphics.LEFT | Graphics.TOP);
                    }
                    if (speaker != null) {
                        // The name is drawn twice, white one pixel down and right, then green on
                        // top, which gives it a shadow; it sits one font ascent above the box
                        // bottom.
                        g.setColor(255, 255, 255);
                        if (speaker != null) {
                            g.drawString(speaker, 2, boxHeight - RectUtil.fontAscent + 1,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        g.setColor(0x074c0c);
                        if (speaker != null) {
                            g.drawString(speaker, 1, boxHeight - RectUtil.fontAscent,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                g.setColor(0x074c0c);
                // Rows start 5 pixels below the top, one font height apart, just right of the name
                // column.
                for (int i = topLine; i < topLine + visibleLines; i++ ) {
                    if (wrappedLines != null && i < wrappedLines.length) {
                        if (i < charLine) {
                            if (wrappedLines != null) {
                                g.drawString(wrappedLines[i], nameWidth + 5, 5
                                        + RectUtil.font.getHeight() * (i - topLine),
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        } else if (i == charLine) {
                            if (wrappedLines != null) {
                                // Only the first charIndex+1 characters of the line being typed
                                // are shown.
                                g.drawString(wrappedLines[i].substring(0,
                                        charIndex + 1), nameWidth + 5, 5 + RectUtil.font.getHeight()
                                        * (i - topLine),
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }

                // Check if arrows can be shown
                if (topLine > 0)
                    showUp = true;

                // showDown and showEnd come from opposite tests on the same values, so exactly one
                // is set: more text lies below, or this page holds the last line.
                if (topLine + visibleLines - 1 < maxTopLine) {
                    showDown = true;
                    showEnd = false;
                }

                if (topLine == 0)
                    showUp = false;

                if (topLine + visibleLines - 1 >= maxTopLine) {
                    showDown = false;
                    showEnd = true;
                }

                // Draw arrows
                int arrowX;
                int arrowY;
                // The arrow image holds three 11x7 cells side by side, up at x 0, down at x 11 and
                // end at x 22; up is centered 3 pixels below the top edge, the other two on the
                // bottom edge.
                if (showUp) {
                    arrowX = boxWidth / 2;
                    arrowY = 0;
                    g.drawRegion(arrowImage, 0, 0, 11, 7, 0, arrowX, arrowY + 3,
                    		Graphics.HCENTER | Graphics.VCENTER);
                }
                if (showDown) {
                    arrowX = boxWidth / 2;
                    arrowY = 0 + boxHeight;
                    g.drawRegion(arrowImage, 11, 0, 11, 7, 0, arrowX, arrowY,
                    		Graphics.HCENTER | Graphics.VCENTER);
                }
                if (showEnd) {
                    arrowX = boxWidth / 2;
                    arrowY = 0 + boxHeight;
                    g.drawRegion(arrowImage, 22, 0, 11, 7, 0, arrowX, arrowY,
                    		Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (mode == MODE_CHOICE) {
                // some choices
                if (choices != null) {
                    // In choice mode the box takes one font height per choice plus 10; showEntry
                    // restores the three-line height.
                    boxHeight = (short) (choices.length * RectUtil.font.getHeight() + 10);
                }

                for (int i = 0; choices != null && i < choices.length; i++ ) {
                    // The selected choice is drawn with its two colors swapped relative to the
                    // others.
                    if (i == choiceIndex) {
                        if (choices != null && choices[i] != null) {
                            RectUtil.drawText(g, choices[i], 28, 5 + i * RectUtil.font.getHeight(),
                                    0xffffff, 0x000000, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        if (choices != null && choices[i] != null) {
                            RectUtil.drawText(g, choices[i], 28, 5 + i * RectUtil.font.getHeight(),
                                    0x000000, 0xffffff, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                // The cursor sits at x 9, level with the selected row.
                if (cursorImage != null)
                    g.drawImage(cursorImage, 9, 7 + choiceIndex * RectUtil.font.getHeight(),
                    		Graphics.LEFT | Graphics.TOP);

            }
        }
    }

    // Advance to next character
    public final void advance() {
        // Same completeness test as nextPage, but here a press while typing reveals the whole page
        // and stops typing instead of turning the page.
        if ((charLine < (topLine + visibleLines) - 1 && charLine < wrappedLines.length - 1) ||
            (charIndex < wrappedLines[charLine].length() - 1)) {
            // Not finished yet, jump immediately to end
            charLine = (byte) (topLine + visibleLines - 1);
            if (charLine > wrappedLines.length - 1) {
                charLine = (byte) (wrappedLines.length - 1);
            }
            charIndex = (byte) (wrappedLines[charLine].length() - 1);
            typing = false;
        } else {
            // Finished, turn to next entry
            if (lineIndex < lines.length - 1) {
                lineIndex++ ;
                if (lineIndex > lines.length - 1) {
                    lineIndex = (byte) (lines.length - 1);
                }
                topLine = 0;
                showEntry();
            }
        }
    }
}
