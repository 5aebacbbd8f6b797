import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows either the player's own board or the opponent's board, chosen by game.screen. The
 * board is composed in an off-screen buffer, and that buffer is rebuilt only when redrawNeeded is
 * set.
 */
public class BoardCanvas extends FullCanvas {

    // initialize vars
    int originX = 0;
    int originY = 0;
    int tier = 1;
    int cellSize = 0;
    boolean colorDisplay;
    boolean redrawNeeded = true;
    boolean bufferReady = true;
    Graphics bufferGraphics;
    Image buffer;
    Image myMapImage;
    Image opMapImage;
    Image fogImage;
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

    Duel game;

    public BoardCanvas(Duel gameInstance) {

        // A collection is requested before the full-screen buffer and the board images are
        // allocated.
        System.gc();
        try{ 
            messageImage = Image.createImage("/img/msg.png"); 
        }catch (Exception e){

        }

        // Initialize variables
        game = gameInstance;
        colorDisplay = game.colorDisplay;
        // The buffer matches the canvas size, so one drawImage at 0,0 copies a whole board.
        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();

        // Which display tier do we support?
        if (getWidth() > 100 && getHeight() > 63){
            tier = 2;
        }
        if (getWidth() > 95 && getHeight() > 64){
            tier = 3;
        }
        if (getWidth() > 127 && getHeight() > 127){
            tier = 4;
        }

        // Initialize Images
        switch (tier) {
            case 1:
            case 2:
                // No images exist for these tiers, so the MIDlet ends, as on the other screens.
                game.notifyDestroyed();
            break;
            case 3:
                // Tier 3, like tier 4, loads its images on a colour display and a monochrome one.
                try{
                    myMapImage = Image.createImage("/img/my_map_3_c.png");
                    opMapImage = Image.createImage("/img/op_map_3_c.png");
                    fogImage = Image.createImage("/img/grey_3_c.png");
                    myShip1Image = Image.createImage("/img/my_1_3_c.png");
                    myShip2Image = Image.createImage("/img/my_2_3_c.png");
                    myShip3Image = Image.createImage("/img/my_3_3_c.png");
                    opShip1Image = Image.createImage("/img/op_1_3_c.png");
                    opShip2Image = Image.createImage("/img/op_2_3_c.png");
                    explosion1Image = Image.createImage("/img/exp_1_c.png");
                    explosion2Image = Image.createImage("/img/exp_2_c.png");
                    explosion3Image = Image.createImage("/img/exp_3_c.png");
                    explosion4Image = Image.createImage("/img/exp_4_c.png");
                }catch (Exception e){
                    // Image doesn't exist?
                }

                // Cell (x,y) has its top-left corner at x*cellSize+originX, y*cellSize+originY.
                // For example, at tier 3 column 9 starts at 9*6+5=59.
                originX = 5;
                originY = 3;
                cellSize = 6;

            break;
            case 4:
                try{
                    myMapImage = Image.createImage("/img/my_map_4_c.png");
                    opMapImage = Image.createImage("/img/op_map_4_c.png");
                    fogImage = Image.createImage("/img/grey_4.png");
                    myShip1Image = Image.createImage("/img/my_1_4.png");
                    myShip2Image = Image.createImage("/img/my_2_4.png");
                    myShip3Image = Image.createImage("/img/my_3_4.png");
                    opShip1Image = Image.createImage("/img/op_1_4.png");
                    opShip2Image = Image.createImage("/img/op_2_4.png");
                    explosion1Image = Image.createImage("/img/exp_1_c.png");
                    explosion2Image = Image.createImage("/img/exp_2_c.png");
                    explosion3Image = Image.createImage("/img/exp_3_c.png");
                    explosion4Image = Image.createImage("/img/exp_4_c.png");
                }catch (Exception e){
                    // Image doesn't exist?
                }
                // At tier 4, column 9 starts at 9*10+7=97, and the grid ends at 107.
                originX = 7;
                originY = 7;
                cellSize = 10;
            break;
        }

    }

    protected void paint(Graphics g) {
        switch (game.screen){
            // Friendly, (self) board
            case 1:
                if (redrawNeeded){
                    drawMyBoard();
                }

                g.setColor(0, 0, 0);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                // Do we need to draw explosion?
                if (game.animFrame > 0 && colorDisplay){
                    switch (game.animFrame){
                        case 1:
                            // shotX gives the x position and shotY the y position.
                            g.drawImage(explosion1Image, game.shotX * cellSize + originX + (cellSize - 8)/2, game.shotY * cellSize + originY + (cellSize - 8)/2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            g.drawImage(explosion2Image, game.shotX * cellSize + originX + (cellSize - 12)/2, game.shotY * cellSize + originY + (cellSize - 12)/2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            g.drawImage(explosion3Image, game.shotX * cellSize + originX + (cellSize - 16)/2, game.shotY * cellSize + originY + (cellSize - 16)/2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                            g.drawImage(explosion4Image, game.shotX * cellSize + originX + (cellSize - 16)/2, game.shotY * cellSize + originY + (cellSize - 16)/2, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                }
                break;

            // Opponents (enemy) board
            case 2:
                if (redrawNeeded){
                    drawOpponentBoard();
                }

                // Print map background
                if (colorDisplay){
                    g.setColor(0, 255, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                // Draw cursor crosshair
                if (game.displej == 1){
                    // The horizontal arms run through the row centre at
                    // cursorY*cellSize+originY+cellSize/2-1 and stop 2 pixels short of the
                    // cursor cell. For example, at tier 4 row 2 sits at y=31.
                    if (game.cursorX > 0){
                        g.drawLine(originX, game.cursorY * cellSize + originY + cellSize/2 - 1, game.cursorX * cellSize + originX - 2, game.cursorY * cellSize + originY + cellSize/2 - 1);
                    }
                    // The right arm starts at the next column and ends at the grid edge,
                    // 10*cellSize+originX.
                    if (game.cursorX < 9){
                        g.drawLine((game.cursorX + 1) * cellSize + originX, game.cursorY * cellSize + originY + cellSize/2 - 1, 10 * cellSize + originX, game.cursorY * cellSize + originY + cellSize/2 - 1);
                    }
                    if (game.cursorY > 0){
                        g.drawLine(game.cursorX * cellSize + originX + cellSize / 2 - 1, originY, game.cursorX * cellSize + originX + cellSize / 2 - 1, game.cursorY * cellSize + originY - 2);
                    }
                    if (game.cursorY < 9){
                        g.drawLine(game.cursorX * cellSize + originX + cellSize / 2 - 1, (game.cursorY + 1) * cellSize + originY, game.cursorX * cellSize + originX + cellSize / 2 - 1, 10 * cellSize + originY - 1);
                    }
                    // The box spans from 2 pixels before the cell to its far edge. At tier 4,
                    // column 0 covers x 5 to 17, while the cell covers 7 to 16.
                    g.drawRect(game.cursorX * cellSize + originX - 2, game.cursorY * cellSize + originY - 2, cellSize + 2, cellSize + 2);
                }
                break;

            default:

        }

        // The message indicator is drawn in the bottom-right corner, 16 pixels from the right edge
        // and 14 from the bottom.
        if (game.newMessage){
            g.drawImage(messageImage, getWidth() - 16, getHeight() - 14, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Raw key codes are handled first, then game actions, so a single key can trigger both
     * switches. The handler ends with redrawNeeded set to true, so the next paint rebuilds the
     * buffer.
     */
    protected void keyPressed(int keyCode) {
        redrawNeeded = false;

        int action = getGameAction(keyCode);
        switch (keyCode){
            // Star toggles between the two boards.
            case KEY_STAR:
                redrawNeeded = true;
                if (game.screen == 1){
                    game.screen = 2;
                } else {
                    game.screen = 1;
                }
                this.repaint();
                redrawNeeded = false;
                break;
            case KEY_POUND:
                game.writeMessage();
                break;
            case KEY_NUM0:
                if (game.newMessage){
                    game.showMessages();
                }
                break;
            case KEY_SOFTKEY1:
                game.showMenu();
        }

        switch (action){
            case UP:
                // The cursor stays within rows and columns 0 to 9, and it moves only while
                // displej is 1.
                if (game.cursorY > 0 && game.displej == 1){
                    game.cursorY--;
                    this.repaint();
                }
                break;
            case RIGHT:
                if (game.cursorX < 9 && game.displej == 1){
                    game.cursorX++;
                    this.repaint();
                }
                break;
            case DOWN:
                if (game.cursorY < 9 && game.displej == 1){
                    game.cursorY++;
                    this.repaint();
                }
                break;
            case LEFT:
                if (game.cursorX > 0 && game.displej == 1){
                    game.cursorX--;
                    this.repaint();
                }
                break;
            case FIRE:
                // Fire is accepted only on an unmarked enemy cell (value 0). Setting displej to
                // 99 blocks further cursor moves and fire, because those checks all require
                // displej 1.
                if (game.proti[game.cursorX][game.cursorY] == 0 && game.displej == 1){
                    game.shoot();
                    // bufferReady stays false until the next drawMyBoard or drawOpponentBoard
                    // call.
                    bufferReady = false;
                    game.displej = 99;
                }
        }
        redrawNeeded = true;
    }

    // Draw map image and location of your ships
    public void drawMyBoard(){
        // The map is drawn first so that ships are layered above it. pole values 1 to 3 pick a
        // ship image; any other value leaves only the map.
        bufferReady = true;
        bufferGraphics.drawImage(myMapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Ship Section
        for (int x = 0; x < 10; x++){
            for (int y = 0; y < 10; y++){
                if (game.pole[x][y] == 1){
                    bufferGraphics.drawImage(myShip1Image, x * cellSize + originX, y * cellSize + originY, Graphics.TOP | Graphics.LEFT);
                }
                if (game.pole[x][y] == 2){
                    bufferGraphics.drawImage(myShip2Image, x * cellSize + originX, y * cellSize + originY, Graphics.TOP | Graphics.LEFT);
                }
                if (game.pole[x][y] == 3){
                    bufferGraphics.drawImage(myShip3Image, x * cellSize + originX, y * cellSize + originY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // Draw opponent map image and the marked cells on it
    public void drawOpponentBoard(){
        // proti values 1 and 2 are marked cells, and 0 is an unmarked cell that can still be
        // fired at.
        bufferReady = true;
        bufferGraphics.drawImage(opMapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int x = 0; x < 10; x ++){
            for (int y = 0; y < 10; y ++){
                if (game.proti[x][y] == 1){
                    bufferGraphics.drawImage(opShip1Image, x * cellSize + originX, y * cellSize + originY, Graphics.TOP | Graphics.LEFT);
                }
                if (game.proti[x][y] == 2){
                    bufferGraphics.drawImage(opShip2Image, x * cellSize + originX, y * cellSize + originY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }
}
