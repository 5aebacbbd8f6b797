/*
 * Shows the splash image on a white screen and hands control to the main menu on any key press.
 * The constructor picks a size class from the screen size. It ends the MIDlet unless the screen is
 * larger than 175 by 207 pixels, the only case that loads the image.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {

    int scale = 1;
    Image splashImage;
    Duel game;
    boolean colorDisplay;

    public SplashCanvas(Duel game) {
        this.game = game;
        colorDisplay = this.game.colorDisplay;

        // Later tests override earlier ones, and no size maps to 4, so a 128x128 screen ends at 3
        // and closes.
        if (getWidth() > 95 && getHeight() > 64) {
            scale = 2;
        }
        if (getWidth() > 127 && getHeight() > 127) {
            scale = 3;
        }
        if (getWidth() > 175 && getHeight() > 207) {
            scale = 5;
        }

        switch (scale) {
            case 1:
                this.game.notifyDestroyed();
                break;
            case 2:
                this.game.notifyDestroyed();
                break;
            case 3:
                this.game.notifyDestroyed();
                break;
            case 5:
                try {
                    splashImage = Image.createImage("/splash.png");
                } catch (Exception e) {
                }
                break;
        }
    }

    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Every key, whatever its code, leaves the splash for the menu.
     */
    public void keyPressed(int keyCode) {
        game.showMenu();
    }
}
