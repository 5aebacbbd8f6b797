/*
 * Draws the battle screens and turns key presses into changes on the shared Duel object.
 * drawMyBoard or drawOpBoard renders a board from game.pole or game.proti into an off-screen
 * buffer. paint copies that buffer and adds the explosion frame or the aiming cursor on top, and
 * redrawNeeded decides whether the buffer is rebuilt first. keyPressed switches screens, moves the
 * cursor and fires through game.shoot. The screen, displej, cursor and animFrame fields on Duel
 * carry the state that paint reads.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen. In screen 1 it shows the player's own board with the shot animation; in
 * screen 2 it shows the enemy board with the aiming cursor. The '*' key switches between them.
 */
public class BattleCanvas extends FullCanvas {

    Duel game;
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Size class chosen from the screen size in the constructor; only 5 gives a layout, all others
     * end the MIDlet.
     */
    int scale = 1;
    int cellSize = 0;
    boolean colorDisplay;
    /**
     * When true, the next paint rebuilds the buffer for the current screen from the board arrays.
     */
    boolean redrawNeeded = true;
    /**
     * Set true by each board redraw and false right after a shot is fired.
     */
    boolean bufferReady = true;
    Graphics bufferGraphics;
    /**
     * Screen-sized off-screen image holding the last rendered board; paint copies it whole, so
     * cells are only redrawn when redrawNeeded asks for it.
     */
    Image buffer;
    Image myMapImage;
    Image opMapImage;
    Image greyImage;
    Image myShip1Image;
    Image myShip2Image;
    Image myShip3Image;
    Image opShip1Image;
    Image opShip2Image;
    Image explosion1Image;
    Image explosion2Image;
    Image explosion3Image;
    Image explosion4Image;
    Image messageImage;

    public BattleCanvas(Duel game) {
        System.gc();
        this.game = game;
        colorDisplay = this.game.colorDisplay;
        try {
            messageImage = Image.createImage("/img/msg.png");
        } catch (Exception e) {
        }

        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();

        // The tests run in order and later ones override earlier ones. A 176x208 screen passes all
        // four and ends at 5, while a 128x128 screen stops at 4.
        if (getWidth() > 100 && getHeight() > 63) {
            scale = 2;
        }
        if (getWidth() > 95 && getHeight() > 64) {
            scale = 3;
        }
        if (getWidth() > 127 && getHeight() > 127) {
            scale = 4;
        }
        if (getWidth() > 175 && getHeight() > 207) {
            scale = 5;
        }

        // Only scale 5 loads sprites and sets the grid geometry; every smaller scale ends the
        // MIDlet.
        switch (scale) {
            case 1:
            case 2:
            case 3:
                this.game.notifyDestroyed();
                break;
            case 4:
                this.game.notifyDestroyed();
                break;
            case 5:
                try {
                    myMapImage = Image.createImage("/img/my_map_5.png");
                    opMapImage = Image.createImage("/img/op_map_5.png");
                    greyImage = Image.createImage("/img/grey_5.png");
                    myShip1Image = Image.createImage("/img/my_1_5.png");
                    myShip2Image = Image.createImage("/img/my_2_5.png");
                    myShip3Image = Image.createImage("/img/my_3_5.png");
                    opShip1Image = Image.createImage("/img/op_1_5.png");
                    opShip2Image = Image.createImage("/img/op_2_5.png");
                    explosion1Image = Image.createImage("/img/exp_1_c.png");
                    explosion2Image = Image.createImage("/img/exp_2_c.png");
                    explosion3Image = Image.createImage("/img/exp_3_c.png");
                    explosion4Image = Image.createImage("/img/exp_4_c.png");
                } catch (Exception e) {
                }
                // Grid geometry for scale 5: cell (i, j) has its top-left corner at (i * 14 + 11,
                // j * 14 + 13). Column 9 therefore starts at x 137, and the ten-cell grid ends at
                // x 151.
                offsetX = 11;
                offsetY = 13;
                cellSize = 14;
                break;
            default:
                break;
        }
    }

    protected void paint(Graphics g) {
        // Screen 1 shows the player's board and screen 2 the enemy board; any other value draws
        // only the message icon.
        switch (game.screen) {
            case 1:
                // The buffer is rebuilt only while redrawNeeded is set; otherwise the last rendered
                // board is copied as is.
                if (redrawNeeded) {
                    drawMyBoard();
                }
                g.setColor(0, 0, 0);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                // Explosion frames are 8, 12, 16 and 16 pixels wide and are centred in the target
                // cell; e.g. frame 1 sits (14 - 8) / 2 = 3 pixels in. shotX gives x and
                // shotY gives y. Frames are drawn only on colour displays.
                if (game.animFrame > 0 && colorDisplay) {
                    switch (game.animFrame) {
                        case 1:
                            g.drawImage(explosion1Image, game.shotX * cellSize + offsetX + (cellSize - 8) / 2, game.shotY * cellSize + offsetY + (cellSize - 8) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            g.drawImage(explosion2Image, game.shotX * cellSize + offsetX + (cellSize - 12) / 2, game.shotY * cellSize + offsetY + (cellSize - 12) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            g.drawImage(explosion3Image, game.shotX * cellSize + offsetX + (cellSize - 16) / 2, game.shotY * cellSize + offsetY + (cellSize - 16) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                            g.drawImage(explosion4Image, game.shotX * cellSize + offsetX + (cellSize - 16) / 2, game.shotY * cellSize + offsetY + (cellSize - 16) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }

                }
                break;
            case 2:
                if (redrawNeeded) {
                    drawOpBoard();
                }
                // The colour set here is used by the cursor lines and box below.
                if (colorDisplay) {
                    g.setColor(0, 255, 0);
                } else {
                    g.setColor(255, 255, 255);
                }

                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                // While aiming (displej 1), four lines run through the cursor cell's centre from
                // the grid edges to 2 pixels short of the cell, and a box surrounds it. A line is
                // skipped when the cursor is on that edge.
                if (game.displej == 1) {
                    // Worked example for cursor (3, 5): the horizontal line lies at y = 5 * 14 +
                    // 13 + 7 - 1 = 89. Its left part runs from x 11 to 3 * 14 + 11 - 2 = 51, and
                    // its right part from 4 * 14 + 11 = 67 to 151.
                    if (game.cursorX > 0) {
                        g.drawLine(offsetX, game.cursorY * cellSize + offsetY + cellSize / 2 - 1, game.cursorX * cellSize + offsetX - 2, game.cursorY * cellSize + offsetY + cellSize / 2 - 1);
                    }
                    if (game.cursorX < 9) {
                        g.drawLine((game.cursorX + 1) * cellSize + offsetX, game.cursorY * cellSize + offsetY + cellSize / 2 - 1, 10 * cellSize + offsetX, game.cursorY * cellSize + offsetY + cellSize / 2 - 1);
                    }
                    if (game.cursorY > 0) {
                        g.drawLine(game.cursorX * cellSize + offsetX + cellSize / 2 - 1, offsetY, game.cursorX * cellSize + offsetX + cellSize / 2 - 1, game.cursorY * cellSize + offsetY - 2);
                    }
                    if (game.cursorY < 9) {
                        g.drawLine(game.cursorX * cellSize + offsetX + cellSize / 2 - 1, (game.cursorY + 1) * cellSize + offsetY, game.cursorX * cellSize + offsetX + cellSize / 2 - 1, 10 * cellSize + offsetY - 1);
                    }
                    // The box starts 2 pixels left of and above the cell and spans cellSize + 2 =
                    // 16 pixels, framing the 14-pixel cell.
                    g.drawRect(game.cursorX * cellSize + offsetX - 2, game.cursorY * cellSize + offsetY - 2, cellSize + 2, cellSize + 2);
                }
                break;
            default:
                break;
        }

        // The new-message icon goes on top of either screen, placed 18 pixels from the right edge
        // and 15 from the bottom edge.
        if (game.newMessage) {
            g.drawImage(messageImage, getWidth() - 18, getHeight() - 15, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        // redrawNeeded is cleared while a key is handled and set again on return.
        redrawNeeded = false;

        int action = getGameAction(keyCode);

        // Both switches run for every key, so a key that matches a case in each acts twice, once
        // by its code and once by its game action.
        switch (keyCode) {
            case Canvas.KEY_POUND:
                game.writeMessage();
                break;
            case Canvas.KEY_STAR:
                // MIDP delivers key and paint callbacks one at a time. The paint queued by repaint
                // therefore runs after this method returns, by which point redrawNeeded is true
                // again and the buffer is rebuilt for the new screen.
                redrawNeeded = true;
                if (game.screen == 1) {
                    game.screen = 2;
                } else {
                    game.screen = 1;
                }
                repaint();
                redrawNeeded = false;
                break;
            case Canvas.KEY_NUM0:
                game.showMessages();
                break;
            case KEY_SOFTKEY1:
                game.showMenu();
                break;
        }
        switch (action) {
            case Canvas.UP:
                // Cursor moves are kept within 0..9 on each axis and are accepted only while
                // displej is 1.
                if (game.cursorY > 0 && game.displej == 1) {
                    game.cursorY--;
                    repaint();
                }
                break;
            case Canvas.DOWN:
                if (game.cursorY < 9 && game.displej == 1) {
                    game.cursorY++;
                    repaint();
                }
                break;
            case Canvas.LEFT:
                if (game.cursorX > 0 && game.displej == 1) {
                    game.cursorX--;
                    repaint();
                }
                break;
            case Canvas.RIGHT:
                if (game.cursorX < 9 && game.displej == 1) {
                    game.cursorX++;
                    repaint();
                }
                break;
            case Canvas.FIRE:
                // A shot is fired only at an enemy cell still holding 0. displej 99 then stops
                // cursor moves and further shots from this screen. proti is indexed [x][y],
                // like the drawing loops.
                if (game.proti[game.cursorX][game.cursorY] == 0 && game.displej == 1) {
                    game.shoot();
                    // bufferReady becomes true again with the next board redraw.
                    bufferReady = false;
                    game.displej = 99;
                }
                break;
        }
        // The flag is left true on return, so the next paint rebuilds the buffer from the board
        // arrays, whatever queued that paint.
        redrawNeeded = true;
    }

    /**
     * Rebuilds the buffer for screen 1: the map background first, then one sprite for each cell of
     * game.pole whose value is 1, 2 or 3. Other values leave the background showing. The first
     * index is the column (x) and the second the row (y).
     */
    public void drawMyBoard() {
        bufferReady = true;

        bufferGraphics.drawImage(myMapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (game.pole[i][j] == 1) {
                    bufferGraphics.drawImage(myShip1Image, i * cellSize + offsetX, j * cellSize + offsetY, Graphics.TOP | Graphics.LEFT);
                }
                if (game.pole[i][j] == 2) {
                    bufferGraphics.drawImage(myShip2Image, i * cellSize + offsetX, j * cellSize + offsetY, Graphics.TOP | Graphics.LEFT);
                }
                if (game.pole[i][j] == 3) {
                    bufferGraphics.drawImage(myShip3Image, i * cellSize + offsetX, j * cellSize + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Works like drawMyBoard for screen 2, reading game.proti, where only 1 and 2 have sprites. A
     * cell holding 0, the value FIRE requires, shows just the map.
     */
    public void drawOpBoard() {
        bufferReady = true;

        bufferGraphics.drawImage(opMapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (game.proti[i][j] == 1) {
                    bufferGraphics.drawImage(opShip1Image, i * cellSize + offsetX, j * cellSize + offsetY, Graphics.TOP | Graphics.LEFT);
                }
                if (game.proti[i][j] == 2) {
                    bufferGraphics.drawImage(opShip2Image, i * cellSize + offsetX, j * cellSize + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
