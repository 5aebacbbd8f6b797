import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it has a JVM of its own. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Duel duel = Phone.start();
        Phone.key(Canvas.KEY_NUM5);
        Phone.select(4);
        assertNull(MIDletBridge.getMIDletContext(duel));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Duel);
    }
}
