/*
 * Drives the MIDlet through its offline screens in MicroEmulator by way of Phone, which presses
 * keys and commands and waits for the emulator's event queue. One emulator and one Duel are
 * started in the class setup and shared by the tests, so a test that needs the main menu calls
 * Phone.menu() first, and a test that needs no saved account clears the "acc" record store itself.
 * The checks cover screen titles and list entries, the saved account record, the placement
 * canvas's fields and Duel's map array pole, and the parsing of server answers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that need no server, run in MicroEmulator as a user runs them. */
public class OfflineJobsTest {

    /**
     * Shared by the tests, which read and set its fields (pole, mapReady, the lg and pw text
     * fields, the menus) directly.
     */
    static Duel duel;
    static Displayable splash;
    static Displayable afterSplash;

    @BeforeClass
    public static void startAndPressAKey() throws Exception {
        // The splash is captured before any key and painted once, so a screen whose art is missing
        // throws here; the screen after the key press is kept for splashLeadsToTheMainMenu.
        duel = Phone.start();
        splash = Phone.current();
        Phone.paint();
        Phone.key(Canvas.KEY_NUM7);
        afterSplash = Phone.current();
    }

    /**
     * A missing store throws, and that is ignored, so the call works whether or not an account was
     * saved before.
     */
    static void clearAccount() {
        try {
            RecordStore.deleteRecordStore("acc");
        } catch (Exception noStoreYet) {
        }
    }

    @Test
    public void splashLeadsToTheMainMenu() {
        assertTrue(splash instanceof SplashCanvas);
        List menu = (List) afterSplash;
        assertEquals("Menu", menu.getTitle());
        // Each entry carries a leading space, so the expected strings include it.
        String[] entries = {" New game", " Account", " Help", " Info", " Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }

    @Test
    public void accountIsSavedAndShownAgain() throws Exception {
        Phone.menu();
        Phone.select(1);
        assertEquals("Login", ((Form) Phone.current()).getTitle());
        duel.lg.setString("marlow");
        duel.pw.setString("s3cret");
        Phone.command(duel.saveCmd);
        assertSame(duel.mm, Phone.current());

        RecordStore store = RecordStore.openRecordStore("acc", false);
        // Record IDs grow by one per add, so getNextRecordID() - 1 is the record the save just
        // wrote, as long as nothing was added after it.
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        // The record is one writeUTF string: login and password joined by '|'.
        assertEquals("marlow|s3cret", new DataInputStream(new ByteArrayInputStream(record)).readUTF());

        // Blanking the fields and choosing Account again (the main menu is still current) shows
        // that the form is refilled from the store, not left as it was.
        duel.lg.setString("");
        duel.pw.setString("");
        Phone.select(1);
        assertEquals("marlow", duel.lg.getString());
        assertEquals("s3cret", duel.pw.getString());
    }

    @Test
    public void helpAndInfoReturnToTheMenu() throws Exception {
        for (int entry = 2; entry <= 3; entry++) {
            Phone.menu();
            Phone.select(entry);
            assertEquals(entry == 2 ? "Help" : "Info", ((Form) Phone.current()).getTitle());
            Phone.command(duel.menuCmd);
            assertSame(duel.mm, Phone.current());
        }
    }

    @Test
    public void shipPlacementKeys() throws Exception {
        Phone.menu();
        Phone.select(0);
        PlacementCanvas p = (PlacementCanvas) Phone.current();
        Phone.paint();
        // A new placement starts with the 4-ship chosen; DOWN lowers the length and UP stops at 4,
        // so two UPs from 3 still give 4.
        assertEquals(4, p.shipLength);
        Phone.action(Canvas.DOWN);
        assertEquals(3, p.shipLength);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        assertEquals(4, p.shipLength);

        // FIRE takes the chosen ship: mode 2 moves it, mode 1 chooses a length.
        Phone.action(Canvas.FIRE);
        assertEquals(2, p.mode);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        assertEquals(1, p.cursorCol);
        assertEquals(1, p.cursorRow);
        // Key 1 toggles orientation between 1 (along a row) and 2 (down a column).
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(2, p.orientation);
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(1, p.orientation);
        Phone.action(Canvas.FIRE);
        // pole is indexed [column][row]: the 4-ship at cursor 1,1 along the row fills columns 1 to
        // 4 of row 1.
        for (int x = 1; x <= 4; x++) {
            assertEquals(1, duel.pole[x][1]);
        }
        Phone.paint();
        assertEquals(1, p.mode);

        // A length-3 ship right under the first one touches it and is refused.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        // Trace: two DOWNs put the 3-ship on row 2 over columns 0 to 2, directly below the 4-ship,
        // so FIRE keeps mode 2 and writes nothing. One more DOWN, to row 3, leaves a clear row
        // between them, and FIRE places it.
        assertEquals(2, p.mode);
        assertEquals(0, duel.pole[0][2]);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals(1, p.mode);
        assertEquals(1, duel.pole[2][3]);
        // mapReady stays false until the whole fleet is down.
        assertFalse(duel.mapReady);

        Phone.menu();
        // This lays every ship but the last 1-ship, in rows 0 to 6, with 1-ships at columns 0, 2
        // and 4 of row 6.
        Phone.newGameWithFleet(3);
        // The last ship, taken and refused where it touches another, leaves the map unfinished.
        Phone.place(1, 5, 6, false);
        assertFalse(duel.mapReady);
        // Column 5 touches the 1-ship at column 4 and is refused with the ship still taken. One
        // RIGHT to column 6 and FIRE place it, which completes the map.
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        assertTrue(duel.mapReady);
        // With a finished map, the first soft key opens the game menu.
        Phone.key(PlacementCanvas.KEY_SOFTKEY1);
        assertSame(duel.gameMenu, Phone.current());
        assertEquals(" Create game", duel.gameMenu.getString(0));
        assertEquals(" Join game", duel.gameMenu.getString(1));
        assertEquals(" Main menu", duel.gameMenu.getString(2));
    }

    @Test
    public void gameMenuWithoutAccountOrMap() throws Exception {
        // With no map and no account, Create game goes back to the map screen duel.make, while
        // Join game asks for a login first. With a full map, Create game asks for the login too.
        clearAccount();
        Phone.menu();
        Phone.select(0);
        Phone.key(PlacementCanvas.KEY_SOFTKEY1);
        Phone.select(0);
        assertSame(duel.make, Phone.current());

        Phone.key(PlacementCanvas.KEY_SOFTKEY1);
        Phone.select(1);
        assertEmptyLoginAlert();

        Phone.menu();
        Phone.newGameWithFleet(4);
        Phone.key(PlacementCanvas.KEY_SOFTKEY1);
        Phone.select(0);
        assertEmptyLoginAlert();
    }

    /**
     * Dismissing the alert leads to the Login form, where the account can be entered.
     */
    static void assertEmptyLoginAlert() throws Exception {
        assertEquals("Login and password are empty.", ((Alert) Phone.current()).getString());
        Phone.command(Alert.DISMISS_COMMAND);
        assertEquals("Login", ((Form) Phone.current()).getTitle());
    }

    @Test
    public void canPlaceShipRules() {
        // Only canPlaceShip() is used here, on a fresh pole with a 3-ship on row 4 over columns 3
        // to 5 and a 1-ship at 9,0; no key is pressed.
        PlacementCanvas p = new PlacementCanvas(duel);
        duel.pole = new int[10][10];
        for (int x = 3; x <= 5; x++) {
            duel.pole[x][4] = 1;
        }
        duel.pole[9][0] = 1;
        // {length, col, row, orientation, allowed}
        int[][] cases = {
            {2, 4, 5, 1, 0}, {2, 4, 3, 1, 0}, {2, 6, 3, 2, 0}, // sides
            {1, 6, 4, 1, 0}, {2, 1, 4, 1, 0}, {2, 4, 2, 2, 0}, // ends
            {2, 9, 1, 2, 0}, {3, 9, 7, 2, 1}, {4, 6, 9, 1, 1}, {2, 0, 0, 1, 1}, // grid edge
            {2, 7, 4, 1, 1},
        };
        // Each case sets the fields as the keys would. Trace: {2, 7, 4, 1, 1} covers columns 7 and
        // 8 and leaves column 6 empty next to the 3-ship's end at 5, so one clear cell is enough.
        // {2, 1, 4, 1, 0} covers columns 1 and 2 and meets column 3, so it is refused.
        for (int[] c : cases) {
            p.shipLength = c[0];
            p.cursorCol = c[1];
            p.cursorRow = c[2];
            p.orientation = c[3];
            // The case array is the failure message.
            assertEquals(java.util.Arrays.toString(c), c[4] == 1, p.canPlaceShip());
        }
    }

    @Test
    public void loadOfAnEmptyStoreIsEmpty() {
        clearAccount();
        // load() gives an empty string, not null, when there is no store.
        assertEquals("", new AccountStore().load());
    }

    @Test
    public void serverAnswerParsing() throws Exception {
        // trimAnswer cuts at the last '|' and keeps any earlier bar. With no bar at all, it gives
        // an empty string.
        assertEquals("1\n42\nab", duel.trimAnswer("1\n42\nab|"));
        assertEquals("0x1,2x|hi", duel.trimAnswer("0x1,2x|hi|"));
        assertEquals("", duel.trimAnswer("|"));
        assertEquals("", duel.trimAnswer("no bar"));

        // showGames reads id,name pairs: ids go to indexyHier and names to the list, in order.
        // Only the first three ids are compared, since the array may be longer.
        duel.showGames("12,Ann,15,Bob,7,Cid,");
        assertEquals(3, duel.gameList.size());
        assertEquals("Cid", duel.gameList.getString(2));
        assertArrayEquals(new int[] {12, 15, 7}, java.util.Arrays.copyOf(duel.indexyHier, 3));

        // A leading space is accepted, and a lone space gives an empty Players list.
        duel.showPlayers(" 70,Pat,9,Quin,");
        assertEquals(2, duel.playerList.size());
        assertEquals("Quin", duel.playerList.getString(1));
        assertArrayEquals(new int[] {70, 9}, java.util.Arrays.copyOf(duel.idHracov, 2));
        duel.showPlayers(" ");
        assertEquals(0, duel.playerList.size());
    }
}
