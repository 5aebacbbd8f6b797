/*
 * Lets the player place the fleet on game.pole before battle, using two modes. In mode 1, UP and
 * DOWN move a selection box over the per-length counters, and FIRE takes one ship of the selected
 * length. In mode 2, the direction keys move that ship and key 1 turns it; FIRE then checks the
 * spot with canPlaceShip and writes 1s into game.pole. paint draws the placed cells, the remaining
 * counts, and either the box or the ship preview. game.mapReady turns true once no counts remain.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlacementCanvas extends FullCanvas {

    Duel game;
    Image mapImage;
    /**
     * Counter digit images, indexed by the count shown, 0 to 4.
     */
    Image[] numImages = new Image[5];
    Image greyImage;
    int scale = 1;
    int rectWidth;
    int rectHeight;
    int startX;
    int startY;
    int numbersX;
    int numbersY;
    int gridOffsetX;
    int gridOffsetY;
    int cellSize;
    int cursorCol;
    int cursorRow;
    int rectX;
    int rectY;
    int spacing;
    /**
     * Length of the ship being chosen or placed, 1 to 4; it starts at 4 to match the box's
     * starting position.
     */
    int shipLength = 4;
    /**
     * Ships left to place, indexed by length: four of length 1, three of 2, two of 3 and one of 4.
     * Index 0 is never picked.
     */
    int[] shipCounts = {0, 4, 3, 2, 1};
    int mode = 1; /* 1 - Включен режим выбора корабля, 2 - Режим размещения на поле */
    /**
     * 1 lays the ship along the first pole index (cursorCol + i), 2 along the second (cursorRow +
     * i).
     */
    int orientation = 1;
    boolean placeable;
    boolean colorDisplay;

    public PlacementCanvas(Duel game) {
        this.game = game;
        colorDisplay = game.colorDisplay;

        // Later tests override earlier ones. Only scale 5 loads images; every smaller scale ends
        // the MIDlet.
        if (getWidth() > 95 && getHeight() > 64) {
            scale = 3;
        }
        if (getWidth() > 127 && getHeight() > 127) {
            scale = 4;
        }
        if (getWidth() > 175 && getHeight() > 207) {
            scale = 5;
        }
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
                    mapImage = Image.createImage("/img/map_5.png");

                    for (int i = 0; i < 5; i++) {
                        numImages[i] = Image.createImage("/img/num_" + i + "_4_c.png");
                    }
                    greyImage = Image.createImage("/img/grey_5.png");
                } catch (Exception e) {
                }
                // Scale-5 layout: the box starts at (156, 27) around the length-4 counter and
                // moves 25 pixels per length, so its y is 27 + (4 - shipLength) * 25. The grid
                // uses 14-pixel cells at offset (11, 13), the same as the battle screen.
                rectWidth = 17;
                rectHeight = 26;
                startX = 156;
                startY = 27;
                gridOffsetX = 11;
                gridOffsetY = 13;
                cellSize = 14;
                cursorCol = 0;
                cursorRow = 0;
                numbersX = 166;
                numbersY = 38;
                rectX = startX;
                rectY = startY;
                spacing = 25;
                break;
        }
    }

    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0, 0, 0);

        g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Placed cells are drawn as grey squares; only the value 1 is written to pole here.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (game.pole[i][j] == 1) {
                    g.drawImage(greyImage, i * cellSize + gridOffsetX, j * cellSize + gridOffsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Counters run from length 4 at the top to length 1 at the bottom. i = 1 shows
        // shipCounts[4] at y 38, and i = 4 shows shipCounts[1] at y 38 + 3 * 25 = 113.
        for (int i = 1; i < 5; i++) {
            g.drawImage(numImages[shipCounts[5 - i]], numbersX, numbersY + (i - 1) * spacing, Graphics.TOP | Graphics.LEFT);
        }
        switch (mode) {
            case 1:
                g.drawRect(rectX, rectY, rectWidth, rectHeight);
                break;
            case 2:
                // The preview fills shipLength cells in black. Each square is 13 pixels, so a
                // 1-pixel gap stays visible, and the preview does not show whether the spot is
                // valid.
                for (int i = 0; i < shipLength; i++) {
                    switch (orientation) {
                        case 1:
                            g.setColor(0, 0, 0);
                            g.fillRect((cursorCol + i) * cellSize + gridOffsetX, cursorRow * cellSize + gridOffsetY, cellSize - 1, cellSize - 1);
                            break;
                        case 2:
                            g.setColor(0, 0, 0);
                            g.fillRect(cursorCol * cellSize + gridOffsetX, (cursorRow + i) * cellSize + gridOffsetY, cellSize - 1, cellSize - 1);
                            break;
                    }
                }
                break;

        }
    }

    public void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        switch (keyCode) {
            case KEY_SOFTKEY1:
                game.showGameMenu();
                break;
            case KEY_NUM1:
                /* Поворот корабля, если он помещается на поле */
                if (orientation == 1 && cursorRow + shipLength < 11) {
                    orientation = 2;
                    repaint();
                    break;
                }
                if (cursorCol + shipLength < 11) {
                    orientation = 1;
                    repaint();
                }
                break;
        }
        switch (action) {
            case Canvas.UP:
                switch (mode) {
                    case 1:
                        // Moving the box up selects a longer ship, up to 4; whether any ships of
                        // that length remain is checked only on FIRE.
                        if (shipLength < 4) {
                            rectY -= spacing;
                            shipLength++;
                            repaint();
                        }
                        break;
                    case 2:
                        if (cursorRow > 0) {
                            cursorRow--;
                            repaint();
                        }
                        break;
                }
                break;
            case Canvas.DOWN:
                switch (mode) {
                    case 1:
                        if (shipLength > 1) {
                            rectY += spacing;
                            shipLength--;
                            repaint();
                        }
                        break;
                    case 2:
                        switch (orientation) {
                            case 1:
                                // The bound depends on orientation so the whole ship stays on the
                                // grid. A vertical ship may move down only while its last row,
                                // cursorRow + shipLength - 1, is below 9 before the move.
                                if (cursorRow < 9) {
                                    cursorRow++;
                                    repaint();
                                }
                                break;
                            case 2:
                                if (cursorRow + shipLength < 10) {
                                    cursorRow++;
                                    repaint();
                                }
                                break;
                        }

                        break;
                }
                break;
            case Canvas.LEFT:
                switch (orientation) {
                    case 1:
                    case 2:
                        // LEFT uses one bound for both orientations because the ship extends right
                        // or down from the cursor, so cursorCol is always its leftmost column.
                        if (cursorCol > 0 && mode == 2) {
                            cursorCol--;
                            repaint();
                        }
                        break;
                }
                break;
            case Canvas.RIGHT:
                switch (orientation) {
                    case 1:
                        // A horizontal ship stops when its last column, cursorCol + shipLength -
                        // 1, reaches 9; for example, length 3 stops at cursorCol 7.
                        if (cursorCol + shipLength < 10 && mode == 2) {
                            cursorCol++;
                            repaint();
                        }
                        break;
                    case 2:
                        if (cursorCol < 9 && mode == 2) {
                            cursorCol++;
                            repaint();
                        }
                        break;
                }
                break;
            case Canvas.FIRE:
                if (mode == 1) {
                    // The count drops when a ship is picked, not when it is placed, and a length
                    // with no ships left cannot be picked.
                    if (shipCounts[shipLength] > 0) {
                        shipCounts[shipLength]--;
                        mode = 2;
                        repaint();
                    }
                } else {
                    // mapReady is true only when this ship is placed and no length has ships left.
                    placeable = canPlaceShip();
                    game.mapReady = true;
                    for (int i = 0; i < 5; i++) {
                        if (shipCounts[i] > 0) {
                            game.mapReady = false;
                        }
                    }
                    // A rejected spot changes nothing: mode stays 2, and the player must move or
                    // turn the ship before pressing FIRE again.
                    if (placeable) {

                        switch (orientation) {
                            case 1:
                                for (int i = 0; i < shipLength; i++) {
                                    game.pole[cursorCol + i][cursorRow] = 1;
                                }
                                break;
                            case 2:
                                for (int i = 0; i < shipLength; i++) {
                                    game.pole[cursorCol][cursorRow + i] = 1;
                                }
                                break;
                        }

                        // After placing, the cursor returns to the top-left cell while the box
                        // stays on the same length, so another ship of that length can be picked
                        // straight away.
                        cursorCol = 0;
                        cursorRow = 0;
                        mode = 1;
                        repaint();
                    }
                    boolean ready = placeable;
                    for (int i = 0; i < 5; i++) {
                        if (shipCounts[i] > 0) {
                            ready = false;
                        }
                        game.mapReady = ready;
                    }
                }
                break;
        }
    }

    /**
     * Checks three kinds of cells: those the ship would cover, those beside it along its whole
     * length, and the single cell just past each end in line with it. Only the value 1 counts as
     * occupied. For example, a horizontal length-3 ship at column 2, row 4 tests (1,4) and (5,4),
     * plus columns 2 to 4 in rows 3, 4 and 5.
     */
    public boolean canPlaceShip() {
        boolean valid = true;

        int startCol = cursorCol;
        int startRow = cursorRow;

        switch (orientation) {
            case 1:
                // The bounds guards keep every index within 0..9; the cell past the far end is
                // tested only when startCol + shipLength is below 10.
                if (startCol > 0 && game.pole[startCol - 1][startRow] == 1 || startCol + shipLength < 10 && game.pole[startCol + shipLength][startRow] == 1) {
                    valid = false;
                }
                for (int i = 0; i < shipLength; i++) {
                    if (startRow > 0 && game.pole[startCol + i][startRow - 1] == 1) {
                        valid = false;

                    }
                    if (game.pole[startCol + i][startRow] == 1) {
                        valid = false;
                    }
                    if (startRow < 9 && game.pole[startCol + i][startRow + 1] == 1) {
                        valid = false;
                    }
                }
                break;
            case 2:
                if (startRow > 0 && game.pole[startCol][startRow - 1] == 1 || startRow + shipLength < 10 && game.pole[startCol][startRow + shipLength] == 1) {
                    valid = false;
                }
                for (int i = 0; i < shipLength; i++) {
                    if (startCol > 0 && game.pole[startCol - 1][startRow + i] == 1) {
                        valid = false;
                    }
                    if (game.pole[startCol][startRow + i] == 1) {
                        valid = false;
                    }
                    if (startCol < 9 && game.pole[startCol + 1][startRow + i] == 1) {
                        valid = false;
                    }
                }

                break;
        }
        return valid;
    }
}
