/*
 * Lets a player type a name into one row of a high score table using a phone keypad, where quick
 * repeated presses of a digit key cycle through that key's letters. Key presses go from keyPressed
 * to handleKey. handleKey dispatches to typeChar, the cursor moves, deleteChar or a case change,
 * and each edit rebuilds the text array and calls repaint. paint draws the other rows from the
 * given names and scores, and draws the edited row with a '|' at the cursor. The canvas listens to
 * its own commands; the Ok command and some keys forward the Back command to the listener stored
 * by setCommandListener, which must be set before then.
 */
package com.azoft.tapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for entering a name into the high score table.
 */
public class NameEntryCanvas extends Canvas implements CommandListener {

    // Commands
    public static final Command backCommand = new Command("Back", Command.BACK, 1);
    public static final Command okCommand = new Command("Ok", Command.OK, 1);
    // The image for the background of this screen
    private Image backgroundImage;
    // The image for the highscores title
    private Image highscoresImage;
    /**
     * Set only after both images load; paint draws nothing while it is false.
     */
    private boolean imagesLoaded = false;
    // Store the command listener
    private CommandListener commandListener;
    private Font font;
    /**
     * The new score shown on the row being edited, separate from the values in scores.
     */
    private int score;
    /**
     * Row of the table being edited; paint skips the name at this index and draws the text field
     * there instead.
     */
    private int selectedIndex;
    private String[] names;
    /**
     * Parallel to names: paint reads scores[i] for each index of names, so it must be at least as
     * long as names.
     */
    private int[] scores;
    // The current text, cursor position and time of the last keypress.
    private char[] text = new char[0];
    /**
     * Insertion point, from 0 to text.length; typeChar inserts at it and deleteChar removes the
     * character before it.
     */
    private int cursor = 0;
    private long lastKeyTime = 0;
    // The maximum length of the text field
    private static int maxLength = 12;
    // canDelete is true once text has been entered, enabling the clear key.
    protected boolean started = false;
    protected boolean canDelete = false;
    // Keep track of last key and repeat #
    private char lastKey = 0;
    /**
     * Index, into the current key's character array, of the character last typed; typeChar resets
     * it to 0 on each new insertion.
     */
    private int cycleIndex = 0;
    // The letters associated with the keys pressed
    private static char[][] upperKeyMap = {"0".toCharArray(),
            ".,?!1".toCharArray(),
            "ABC2".toCharArray(),
            "DEF3".toCharArray(),
            "GHI4".toCharArray(),
            "JKL5".toCharArray(),
            "MNO6".toCharArray(),
            "PQRS7".toCharArray(),
            "TUV8".toCharArray(),
            "WXYZ9".toCharArray(),
            "*".toCharArray(),
            "#".toCharArray()
    };
    // The letters associated with the keys pressed
    private static char[][] lowerKeyMap = {"0".toCharArray(),
            ".,?!1".toCharArray(),
            "abc2".toCharArray(),
            "def3".toCharArray(),
            "ghi4".toCharArray(),
            "jkl5".toCharArray(),
            "mno6".toCharArray(),
            "pqrs7".toCharArray(),
            "tuv8".toCharArray(),
            "wxyz9".toCharArray(),
            "*".toCharArray(),
            "#".toCharArray()
    };
    /**
     * Static, so the case chosen on one canvas carries over to any later instance; it picks which
     * map keyCharsFor reads.
     */
    private static boolean upperCase = true;

    /**
     * Returns the character(s) that go with the keypressed. Repeated keypresses cycle through the characters,
     * so we return an array here.
     */
    private static char[] keyCharsFor(char key) {
        // Each digit maps to the row at its own position in the chosen map, '*' to row 10 and '#'
        // to row 11; any other char returns null.
        if (upperCase) {
            if (key == '0') {
                return upperKeyMap[0];
            }
            if (key == '1') {
                return upperKeyMap[1];
            }
            if (key == '2') {
                return upperKeyMap[2];
            }
            if (key == '3') {
                return upperKeyMap[3];
            }
            if (key == '4') {
                return upperKeyMap[4];
            }
            if (key == '5') {
                return upperKeyMap[5];
            }
            if (key == '6') {
                return upperKeyMap[6];
            }
            if (key == '7') {
                return upperKeyMap[7];
            }
            if (key == '8') {
                return upperKeyMap[8];
            }
            if (key == '9') {
                return upperKeyMap[9];
            }
            if (key == '*') {
                return upperKeyMap[10];
            }
            if (key == '#') {
                return upperKeyMap[11];
            }
        } else {
            if (key == '0') {
                return lowerKeyMap[0];
            }
            if (key == '1') {
                return lowerKeyMap[1];
            }
            if (key == '2') {
                return lowerKeyMap[2];
            }
            if (key == '3') {
                return lowerKeyMap[3];
            }
            if (key == '4') {
                return lowerKeyMap[4];
            }
            if (key == '5') {
                return lowerKeyMap[5];
            }
            if (key == '6') {
                return lowerKeyMap[6];
            }
            if (key == '7') {
                return lowerKeyMap[7];
            }
            if (key == '8') {
                return lowerKeyMap[8];
            }
            if (key == '9') {
                return lowerKeyMap[9];
            }
            if (key == '*') {
                return lowerKeyMap[10];
            }

            if (key == '#') {
                return lowerKeyMap[11];
            }
        }
        return null;
    }

    private void moveLeft() {
        if (cursor > 0) {
            cursor--;
        }
        repaint();
    }

    private void moveRight() {
        // The cursor may go one place past the last character, which is where typing appends.
        if (cursor < text.length) {
            cursor++;
        }
        repaint();
    }

    private void deleteChar() {
        // Removes the character just before the cursor by copying the parts on either side into an
        // array one shorter. For example, "ABC" with cursor 2 copies "A" and "C" to give "AC" with
        // cursor 1. At cursor 0 nothing is removed.
        if (text.length > 0 && cursor > 0) {
            char[] newString = new char[text.length - 1];
            System.arraycopy(text, 0, newString, 0, cursor - 1);
            System.arraycopy(text, cursor, newString, cursor - 1, text.length - cursor);
            text = newString;
            // Emptying the text turns off the key code -7 delete until typeChar inserts again.
            if (newString.length == 0) {
                canDelete = false;
            }
            cursor--;
        }
        repaint();
    }

    /**
     * Returns the text that has been typed in so far.
     */
    public String getText() {
        return new String(text);
    }

    /**
     * Builds the display string with '|' marking the cursor, so text "ABC" with cursor 2 gives
     * "AB|C". An empty side stays an empty string.
     */
    public String getTextParts() {
        String firstString = "";
        if (cursor != 0) {
            try {
                char[] firstPart = new char[cursor];
                System.arraycopy(text, 0, firstPart, 0, cursor);
                firstString = new String(firstPart);
            } catch (Exception ex) {
                System.out.println("firstString error");
            }
        }
        String lastString = "";
        if ((text.length - cursor) != 0) {
            try {
                char[] lastPart = new char[text.length - cursor];
                System.arraycopy(text, cursor, lastPart, 0, text.length - cursor);
                lastString = new String(lastPart);
            } catch (Exception ex) {
                System.out.println("lastString error");
            }
        }
        return firstString + "|" + lastString;
    }

    /**
     * Callback invoked when a key is pressed.
     */
    protected void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    protected void handleKey(int keyCode) {
        // Unlisted key codes fall through the switch and change nothing.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                typeChar('0');
                break;
            case Canvas.KEY_NUM1:
                typeChar('1');
                break;
            case Canvas.KEY_NUM2:
                typeChar('2');
                break;
            case Canvas.KEY_NUM3:
                typeChar('3');
                break;
            case Canvas.KEY_NUM4:
                typeChar('4');
                break;
            case Canvas.KEY_NUM5:
                typeChar('5');
                break;
            case Canvas.KEY_NUM6:
                typeChar('6');
                break;
            case Canvas.KEY_NUM7:
                typeChar('7');
                break;
            case Canvas.KEY_NUM8:
                typeChar('8');
                break;
            case Canvas.KEY_NUM9:
                typeChar('9');
                break;
            case Canvas.KEY_POUND:
                upperCase = !upperCase;// toggle
                break;
            case Canvas.KEY_STAR:
                typeChar('*');
                break;
            case -4: {
                moveRight();
            } break;
            case -3: {
                moveLeft();
            } break;
            // Both codes send the Back command to the stored listener.
            case -6:
            case -5:
                fireBack();
                break;
            case -7:
                // Key -7 deletes only after text has been typed, while -8 always calls deleteChar,
                // which itself does nothing at cursor 0.
                if (canDelete) {
                    deleteChar();
                }
                break;
            case -8:
                deleteChar();
                break;
            case -1:
                upperCase = false;
                break;
            case -2:
                upperCase = true;
                break;
        }
    }

    private void fireBack() {
        // Uses the listener kept by this class's setCommandListener, not the one registered with
        // super in the constructor.
        commandListener.commandAction(backCommand, this);
    }

    /**
     * Adds another character to the text being edited based on the key pressed.
     * If the key is pressed rapidly multiple times, we iterate through the
     * available characters associated with that key.
     */
    private void typeChar(char key) {
        long time = System.currentTimeMillis();
        char[] chars = keyCharsFor(key);
        // See if a existing letter should be changed ..
        if (time - lastKeyTime < 1500 && key == lastKey && cursor > 0) {
            cycleIndex++;
            if (cycleIndex >= chars.length) {
                cycleIndex = 0;
            }
            // Replace the previously inserted character with the next character
            // in the cycle for this key.
            text[cursor - 1] = chars[cycleIndex];
            lastKey = key;
            lastKeyTime = time;
        } else // add a new character ..
        {
            // New characters are inserted only while the text is shorter than maxLength; at 12
            // characters a fresh key press is ignored.
            if (text.length < maxLength) {
                char[] newString = new char[text.length + 1];
                System.arraycopy(text, 0, newString, 0, cursor);
                newString[cursor] = chars[0];
                System.arraycopy(text, cursor, newString, cursor + 1, text.length - cursor);
                text = newString;
                cursor++;
                canDelete = true;
                cycleIndex = 0;
                lastKey = key;
                lastKeyTime = time;
            }
        }
        repaint();
    }

    /**
     * Registers this canvas as its own listener through super, so Ok arrives at commandAction; the
     * outside listener comes later through setCommandListener.
     */
    public NameEntryCanvas(String[] names, int[] scores, int selectedIndex, int score) {
        this.names = names;
        this.scores = scores;
        // Set the font
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.selectedIndex = selectedIndex;
        this.score = score;
        addCommand(okCommand);
        super.setCommandListener(this);
        loadImages();
    }

    public void loadImages() {
        try {
            // If either image fails to load, the exception is printed, imagesLoaded stays false
            // and paint draws nothing.
            backgroundImage = Image.createImage("/background2.png");
            highscoresImage = Image.createImage("/highscores.png");
            imagesLoaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The screen is painting itself.
     */
    protected void paint(Graphics g) {
        if (imagesLoaded) {
            //paint the background
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(highscoresImage, this.getWidth() / 2, 5, Graphics.HCENTER | Graphics.TOP);

            g.setColor(0xffffff);

            g.setFont(font);
            g.setColor(0x744e17);
            g.drawString("Enter your name:", this.getWidth() / 2, 15 + highscoresImage.getHeight(), Graphics.HCENTER | Graphics.TOP);

            // Rows are 15 pixels apart, starting 35 pixels plus the title image height from the
            // top. With a 20-pixel title image, row 2 sits at y = 35 + 30 + 20 = 85.
            for (int i = 0; i < names.length; i++) {
                if (i != selectedIndex) {
                    g.drawString(names[i], 40, 35 + (15 * i) + highscoresImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                    g.drawString("" + scores[i], this.getWidth() - 40, 35 + (15 * i) + highscoresImage.getHeight(), Graphics.RIGHT | Graphics.TOP);
                }
            }
            // The box starts 3 pixels left of and 2 pixels above the row text and is 6 pixels
            // wider than the 40-pixel margins leave, so it runs from x 37 to the width minus 37.
            g.drawRect(40 - 3, 35 + (15 * selectedIndex) - 2 + highscoresImage.getHeight(), this.getWidth() - 40 - 40 + 6, 15);
            g.drawString(getTextParts(), 40, 35 + (15 * selectedIndex) + highscoresImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            g.drawString("" + score, this.getWidth() - 40, 35 + (15 * selectedIndex) + highscoresImage.getHeight(), Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Set the screen's command listener.
     */
    public void setCommandListener(CommandListener commandListener) {
        // Stores the listener for fireBack instead of registering it with the Canvas, so commands
        // keep reaching this class's commandAction.
        this.commandListener = commandListener;
    }

    /**
     * Handle custom commands.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Ok is turned into key code -5, which handleKey sends on as the Back command.
        if (command == okCommand) {
            keyPressed(-5);
        }
    }
}
