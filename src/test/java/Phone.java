import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Duel in MicroEmulator without a window, the way the README starts it, and presses its keys
 * and commands as a user does.
 */
class Phone {

    static Duel start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Duel"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Duel);
        Duel duel = (Duel) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> duel.pw != null && display() != null && current() != null && current().isShown());
        settle();
        return duel;
    }

    /** Shows the main menu, as the Menu commands and the soft key do. */
    static void menu() throws Exception {
        ((Duel) MIDletBridge.getCurrentMIDlet()).showMenu();
        settle();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses the key that the current canvas maps to a game action such as Canvas.FIRE. */
    static void action(int gameAction) throws Exception {
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    static void command(Command c) throws Exception {
        display().commandAction(c, current());
        settle();
    }

    /** Paints the current screen as the phone does; a screen whose art is missing throws. */
    static void paint() {
        display().paint(Image.createImage(176, 220).getGraphics());
    }

    /**
     * Waits until the emulator's event queue has handled what was sent before, and the screen
     * changes that those events queued in turn.
     */
    static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(done::countDown);
            done.await();
        }
    }

    static void select(int index) throws Exception {
        ((List) current()).setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Places a ship on the placement screen with its keys: choose the length, move, FIRE. */
    static void place(int length, int col, int row, boolean down) throws Exception {
        PlacementCanvas p = (PlacementCanvas) current();
        while (p.shipLength < length) {
            action(Canvas.UP);
        }
        while (p.shipLength > length) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
        if (down) {
            key(Canvas.KEY_NUM1);
        }
        for (int i = 0; i < col; i++) {
            action(Canvas.RIGHT);
        }
        for (int i = 0; i < row; i++) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    /** From the main menu: New game, then the fleet placed in rows 0 to 6, with this many 1-ships. */
    static void newGameWithFleet(int ones) throws Exception {
        select(0);
        place(4, 0, 0, false);
        place(3, 0, 2, false);
        place(3, 4, 2, false);
        place(2, 0, 4, false);
        place(2, 3, 4, false);
        place(2, 6, 4, false);
        for (int col = 0; col < 2 * ones; col += 2) {
            place(1, col, 6, false);
        }
    }
}
