/*
 * Plays whole online games against DuelServer, a local HTTP server started once for the class.
 * Duel in MicroEmulator reaches it through the http.proxyHost and http.proxyPort settings, while
 * the test plays the other phones with Opponent, which posts to the same scripts at DuelServer's
 * own port. One Duel is shared by the tests: each test saves an account, enters Create or Join
 * game, and waits on screens and Duel's fields with Phone.waitFor; stopJobs then ends Duel's
 * background loops. holdNextPoll and closeGate put a second server in front of DuelServer that
 * holds one Players poll, so a test can act while that request is in flight.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online jobs: Duel in MicroEmulator talks to the stand-in server through the proxy settings,
 * and the test plays the second phone over HTTP.
 */
public class OnlineGameTest {

    /**
     * DuelServer's port, chosen by the system because 0 is passed; post() and closeGate use it.
     */
    static Duel duel;
    static int port;

    @BeforeClass
    public static void startServerAndPhone() throws Exception {
        port = DuelServer.start(0).getAddress().getPort();
        // These settings send Duel's HTTP requests to DuelServer; holdNextPoll moves the port to
        // its gate for a while.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        duel = Phone.start();
        // Key 5 leaves the splash screen.
        Phone.key(Canvas.KEY_NUM5);
    }

    /** Ends the background jobs that a test left running, before the next test starts. */
    @After
    public void stopJobs() throws Exception {
        // The flags are set to 0 on every try, not once, so a flag that a job sets again after a
        // clear is cleared again. The wait ends only when no thread is inside Duel.run.
        Phone.waitFor(() -> {
            duel.receiving = 0;
            duel.polling = 0;
            duel.shooting = 0;
            return jobs() == 0;
        });
    }

    /** How many of Duel's run() jobs are running. */
    static long jobs() {
        // A thread counts once when any frame on its stack is Duel.run, however deep the call.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals("Duel") && f.getMethodName().equals("run"))).count();
    }

    /** The second phone: logs in over HTTP and calls the scripts as Duel does. */
    static class Opponent {
        /**
         * id and pref are the second and third lines of the login.php answer, and call() sends
         * them with each request.
         */
        final String login;
        final String id;
        final String pref;

        Opponent(String login) throws Exception {
            this.login = login;
            String[] answer = post("login.php", "l=" + login + "&p=pw&ver=13").split("\n");
            id = answer[1];
            pref = answer[2];
        }

        String call(String script, String form) throws Exception {
            return post(script, "id=" + id + "&pref=" + pref + "&" + form);
        }

        int create(String map) throws Exception {
            // makegame.php answers one character before the game id, which substring(1) drops. The
            // map goes as "x" plus the given cells; "x5,5x" is one ship cell at 5,5.
            return Integer.parseInt(call("makegame.php", "pole=x" + map).substring(1));
        }
    }

    /** One request to the stand-in; the answer without its closing '|'. */
    static String post(String script, String form) throws Exception {
        // The URL names DuelServer's own port; the gate in holdNextPoll forwards Duel's requests
        // through this method.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/duel/m/" + script).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.ISO_8859_1));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(answer);
        }
        String text = answer.toString(StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps bytes one to one both ways. An answer with no '|' makes lastIndexOf give
        // -1, and substring throws.
        return text.substring(0, text.lastIndexOf('|'));
    }

    /** The text that the current screen shows: an alert's, or a status form's. */
    static String shown() {
        Object screen = Phone.current();
        if (screen instanceof Alert) {
            return ((Alert) screen).getString();
        }
        // A Form is taken to hold a StringItem first. Any other screen gives "", which no awaited
        // text matches.
        return screen instanceof Form ? ((StringItem) ((Form) screen).get(0)).getText() : "";
    }

    static void account(String login, String password) {
        // This is the same "login|password" record that the Account form saves, and Duel logs in
        // with it on the next Game menu entry.
        new AccountStore().save(login + "|" + password);
    }

    /** From the main menu: a new map with the whole fleet, then the Game menu entry. */
    static void fleetAndGameMenu(int entry) throws Exception {
        // Entry 0 is Create game and 1 is Join game. newGameWithFleet(4) lays the full fleet,
        // which makes the map ready.
        Phone.menu();
        Phone.newGameWithFleet(4);
        Phone.key(PlacementCanvas.KEY_SOFTKEY1);
        Phone.select(entry);
    }

    static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    /** Duel joins a game that the opponent created with the given map, and gets the first shot. */
    static int duelJoins(Opponent creator, String map) throws Exception {
        // Trace: the creator's game appears in Duel's list, and choosing it makes Duel a waiting
        // player. The creator then sees ",ann," in showpl.php and accepts playerID, and Duel
        // reaches the battle screen with shooting set, because the joiner shoots first.
        int gid = creator.create(map);
        account("ann", "pw");
        fleetAndGameMenu(1);
        Phone.waitFor(() -> Phone.current() == duel.gameList && indexOf(duel.gameList, creator.login) >= 0);
        Phone.select(indexOf(duel.gameList, creator.login));
        Phone.waitFor(() -> creator.call("showpl.php", "gid=" + gid).contains(",ann,"));
        assertEquals("1", creator.call("accpl.php", "pid=" + duel.playerID));
        Phone.waitFor(() -> Phone.current() instanceof BattleCanvas && duel.shooting == 1);
        return gid;
    }

    static void aim(int x, int y) throws Exception {
        // Moves one cell per key press until the cursor is on x,y.
        while (duel.cursorX != x) {
            Phone.action(duel.cursorX < x ? Canvas.RIGHT : Canvas.LEFT);
        }
        while (duel.cursorY != y) {
            Phone.action(duel.cursorY < y ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** The Players list is rebuilt every 6 s; a command goes to it right after a rebuild. */
    static void afterRefresh() throws Exception {
        // Each rebuild replaces the list object, so waiting for a new one that is also shown makes
        // the next command act on a list that stays.
        List shownBefore = duel.playerList;
        Phone.waitFor(() -> duel.playerList != shownBefore && Phone.current() == duel.playerList);
    }

    /** Duel shoots at 9,9, where the opponents' maps have water, and then waits for its turn. */
    static void missAtTheCorner() throws Exception {
        aim(9, 9);
        Phone.action(Canvas.FIRE);
        // proti is Duel's view of the opponent's map, where 2 marks a miss; receiving 1 means Duel
        // now waits for the opponent's shot.
        Phone.waitFor(() -> duel.proti[9][9] == 2 && duel.receiving == 1);
    }

    static int count(int[][] map, int value) {
        int n = 0;
        for (int[] column : map) {
            for (int cell : column) {
                n += cell == value ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void createGameDenyAndAccept() throws Exception {
        account("ann", "pw");
        fleetAndGameMenu(0);
        // Create game shows an empty Players list once the game is made; duel.ID is that game's
        // id.
        Phone.waitFor(() -> Phone.current() == duel.playerList);
        assertEquals("Players", duel.playerList.getTitle());
        assertEquals(0, duel.playerList.size());

        Opponent bob = new Opponent("bob");
        Opponent cid = new Opponent("cid");
        String gid = String.valueOf(duel.ID);
        // listgames.php lists "id,login," pairs, and both opponents join as waiting players with
        // waitgame.php.
        assertTrue(bob.call("listgames.php", "").contains(gid + ",ann,"));
        assertEquals("1", bob.call("waitgame.php", "gid=" + gid));
        assertEquals("1", cid.call("waitgame.php", "gid=" + gid));
        Phone.waitFor(() -> Phone.current() == duel.playerList && duel.playerList.size() == 2);

        // Deny acts on the selected player, so the selection is made just after a rebuild. cid's
        // status then turns to 2, and the list shrinks to bob.
        afterRefresh();
        duel.playerList.setSelectedIndex(indexOf(duel.playerList, "cid"), true);
        Phone.command(duel.denyCmd);
        Phone.waitFor(() -> cid.call("wstatus.php", "gid=" + gid).equals("2"));
        Phone.waitFor(() -> Phone.current() == duel.playerList && duel.playerList.size() == 1);
        // The poll that Deny restarted is the only one left.
        Phone.waitFor(() -> jobs() == 1);

        // Accept while a poll is held on its way: the accept waits for the poll's answer.
        CountDownLatch release = new CountDownLatch(1);
        // The gate holds the next showpl.php poll. Accept sent now is not made while that poll is
        // open: after 1.5 s bob's status is still 0, and it becomes 1 only after the release.
        HttpServer gate = holdNextPoll(release);
        try {
            Phone.command(duel.acceptCmd);
            Thread.sleep(1500);
            assertEquals("0", bob.call("wstatus.php", "gid=" + gid));
        } finally {
            closeGate(gate, release);
        }
        Phone.waitFor(() -> Phone.current() instanceof BattleCanvas);
        assertEquals("1", bob.call("wstatus.php", "gid=" + gid));
        // The creator starts on screen 1, waiting (displej 99). The joiner in
        // joinGameListsWaitsAndStarts starts on screen 2 with its turn (displej 1).
        assertEquals(1, duel.screen);
        assertEquals(99, duel.displej);
        Phone.paint();
    }

    /** A poll's answer that comes after Menu left the Players list does not show the list again. */
    @Test
    public void menuDuringAPlayersPoll() throws Exception {
        account("ann", "pw");
        fleetAndGameMenu(0);
        Phone.waitFor(() -> Phone.current() == duel.playerList);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer gate = holdNextPoll(release);
        try {
            Phone.command(duel.menuCmd);
        } finally {
            closeGate(gate, release);
        }
        // Once the held poll is released, every job ends and the main menu stays.
        Phone.waitFor(() -> jobs() == 0);
        assertSame(duel.mm, Phone.current());
    }

    /** Sends Duel's requests through a proxy in front of the stand-in; it holds the next poll. */
    static HttpServer holdNextPoll(CountDownLatch release) throws Exception {
        // held counts down on the first showpl.php request that reaches the gate; later requests
        // and other scripts pass straight on.
        CountDownLatch held = new CountDownLatch(1);
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.setExecutor(Executors.newCachedThreadPool());
        // Each request is forwarded by script name to DuelServer through post(), and '|' is added
        // back because post() strips it.
        gate.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            try {
                if (path.endsWith("showpl.php") && held.getCount() > 0) {
                    held.countDown();
                    release.await();
                }
                String script = path.substring(path.lastIndexOf('/') + 1);
                byte[] answer = (post(script, form) + "|").getBytes(StandardCharsets.ISO_8859_1);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (Exception e) {
                // An interrupt or a failed forward becomes an IOException, so Duel's request gets
                // no answer.
                throw new IOException(e);
            }
            exchange.close();
        });
        gate.start();
        // Duel's next connection goes to the gate. The method returns only once a poll is held,
        // and fails after 30 s.
        System.setProperty("http.proxyPort", String.valueOf(gate.getAddress().getPort()));
        assertTrue(held.await(30, TimeUnit.SECONDS));
        return gate;
    }

    /** Points Duel at the stand-in again, then lets the held poll go on. */
    static void closeGate(HttpServer gate, CountDownLatch release) {
        // The port is restored first, so requests after the release go to DuelServer again;
        // stop(1) gives the held exchange up to a second to finish.
        System.setProperty("http.proxyPort", String.valueOf(port));
        release.countDown();
        gate.stop(1);
    }

    @Test
    public void joinGameListsWaitsAndStarts() throws Exception {
        Opponent cat = new Opponent("cat");
        int gid = cat.create("x5,5x");
        account("ann", "pw");
        fleetAndGameMenu(1);
        Phone.waitFor(() -> Phone.current() == duel.gameList);
        assertEquals("Created games :", duel.gameList.getTitle());
        assertTrue(indexOf(duel.gameList, "cat") >= 0);
        // dan's game is made after the list was read, so only Refresh can show it.
        assertEquals(-1, indexOf(duel.gameList, "dan"));

        new Opponent("dan").create("x1,1x");
        Phone.command(duel.refreshCmd);
        Phone.waitFor(() -> Phone.current() == duel.gameList && indexOf(duel.gameList, "dan") >= 0);
        Phone.command(duel.menuCmd);
        assertSame(duel.mm, Phone.current());

        fleetAndGameMenu(1);
        Phone.waitFor(() -> Phone.current() == duel.gameList);
        // Back from the list returns to the map screen duel.make.
        Phone.command(duel.backCmd);
        assertSame(duel.make, Phone.current());

        Phone.key(PlacementCanvas.KEY_SOFTKEY1);
        Phone.select(1);
        Phone.waitFor(() -> Phone.current() == duel.gameList);
        Phone.select(indexOf(duel.gameList, "cat"));
        Phone.waitFor(() -> shown().equals("\nWaiting for accept ..."));
        // canclusr.php removes Duel from the game; Duel reports this as a denied connection, then
        // shows the list again.
        cat.call("canclusr.php", "gid=" + gid + "&pid=" + duel.playerID);
        Phone.waitFor(() -> shown().equals("\nGame owner denied connection."));
        Phone.waitFor(() -> Phone.current() == duel.gameList);

        Phone.select(indexOf(duel.gameList, "cat"));
        // The second try waits until cat's showpl.php answer lists ann; the first try's status
        // poll has ended, so one job is left.
        Phone.waitFor(() -> cat.call("showpl.php", "gid=" + gid).contains(",ann,"));
        // The status poll of the denied try ends; the new one is the only one left.
        Phone.waitFor(() -> jobs() == 1);
        assertEquals("1", cat.call("accpl.php", "pid=" + duel.playerID));
        Phone.waitFor(() -> Phone.current() instanceof BattleCanvas && duel.shooting == 1);
        // The joiner starts on screen 2 with its turn.
        assertEquals(2, duel.screen);
        assertEquals(1, duel.displej);
        Phone.paint();
        // The joiner's map reached the game: a shot at one of its ships hits.
        assertEquals("1", cat.call("shoot.php", "gid=" + gid + "&tx=0&ty=0"));
    }

    @Test
    public void battleWon() throws Exception {
        Opponent eli = new Opponent("eli");
        // eli's cells are 0,0, 1,0 and 5,5. Duel's fleet fills rows 0 to 6, so 9,9 is water on
        // both maps.
        int gid = duelJoins(eli, "x0,0xx1,0xx5,5x");
        missAtTheCorner();
        assertEquals(99, duel.displej);

        // shoot.php answers 0 for a miss; Duel marks it 2 on its own map pole and gets its turn.
        assertEquals("0", eli.call("shoot.php", "gid=" + gid + "&tx=9&ty=9"));
        Phone.waitFor(() -> duel.displej == 1 && duel.shooting == 1);
        assertEquals(2, duel.pole[9][9]);
        // The star key switches between screens 1 and 2.
        Phone.key(Canvas.KEY_STAR);
        assertEquals(1, duel.screen);
        Phone.paint();
        Phone.key(Canvas.KEY_STAR);
        assertEquals(2, duel.screen);
        Phone.key(BattleCanvas.KEY_SOFTKEY1);
        // During a game the main menu gains a sixth entry, Back, which returns to the battle
        // screen duel.gaming.
        assertEquals(" Back", duel.mm.getString(5));
        Phone.select(5);
        assertSame(duel.gaming, Phone.current());

        aim(0, 0);
        Phone.action(Canvas.FIRE);
        // A hit is marked 1 in proti and keeps Duel's turn (displej stays 1).
        Phone.waitFor(() -> duel.proti[0][0] == 1 && duel.displej == 1);
        // Sinking the ship at the top edge marks the water beside it and past its end.
        aim(1, 0);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(() -> duel.proti[1][0] == 1 && duel.displej == 1);
        assertEquals(2, duel.proti[0][1]);
        assertEquals(2, duel.proti[1][1]);
        assertEquals(2, duel.proti[2][0]);
        // There are four water cells: the corner miss plus three marked around the sunk ship at
        // 0,0 and 1,0. Cells above it or left of it would be off the grid.
        assertEquals(4, count(duel.proti, 2));
        Phone.paint();

        aim(5, 5);
        Phone.action(Canvas.FIRE);
        // Sinking the last ship shows the winner alert; Duel then returns to the battle screen and
        // waits.
        Phone.waitFor(() -> shown().equals("You are a winner !"));
        Phone.waitFor(() -> Phone.current() == duel.gaming);
        assertEquals(99, duel.displej);
    }

    @Test
    public void battleLost() throws Exception {
        Opponent fay = new Opponent("fay");
        int gid = duelJoins(fay, "x5,5x");
        missAtTheCorner();

        // The scan runs column by column; the full fleet has 20 cells, and all but the last are
        // shot first.
        java.util.List<String> ships = new java.util.ArrayList<>();
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                if (duel.pole[x][y] == 1) {
                    ships.add("&tx=" + x + "&ty=" + y);
                }
            }
        }
        for (String ship : ships.subList(0, ships.size() - 1)) {
            assertNotEquals("0", fay.call("shoot.php", "gid=" + gid + ship));
        }
        // Each poll sends every shot again; the hits stay hits over several polls.
        Phone.waitFor(() -> count(duel.pole, 3) == ships.size() - 1);
        // The 6 s sleep covers further polls, which send all earlier shots again. The hit count
        // must not change, and no cell may become a 2.
        Thread.sleep(6000);
        assertEquals(ships.size() - 1, count(duel.pole, 3));
        assertEquals(0, count(duel.pole, 2));

        // The shot at the last ship cell answers 2 and ends the game: the lose alert shows, every
        // ship cell is 3, and inGame is false.
        assertEquals("2", fay.call("shoot.php", "gid=" + gid + ships.get(ships.size() - 1)));
        Phone.waitFor(() -> shown().equals("You lose ..."));
        Phone.waitFor(() -> Phone.current() == duel.gaming);
        assertEquals(ships.size(), count(duel.pole, 3));
        assertFalse(duel.inGame);
    }

    @Test
    public void newGameOnOwnTurnEndsShooting() throws Exception {
        // New game from the main menu on Duel's own turn goes back to the map screen and stops
        // every job.
        duelJoins(new Opponent("hugo"), "x5,5x");
        Phone.menu();
        Phone.select(0);
        assertSame(duel.make, Phone.current());
        Phone.waitFor(() -> jobs() == 0);
    }

    @Test
    public void newGameOnOpponentsTurnLeavesTheNextMapClean() throws Exception {
        Opponent ida = new Opponent("ida");
        int gid = duelJoins(ida, "x5,5x");
        missAtTheCorner();
        int cell = 0;
        // Cells are counted column-major, with cell / 10 the column and cell % 10 the row; for
        // this fleet the first ship cell is 0,0.
        while (duel.pole[cell / 10][cell % 10] != 1) {
            cell++;
        }
        int x = cell / 10;
        int y = cell % 10;
        assertEquals("1", ida.call("shoot.php", "gid=" + gid + "&tx=" + x + "&ty=" + y));
        Phone.waitFor(() -> duel.pole[x][y] == 3);
        // The receiving loop shows the hit, asks again and sleeps 2 s; New game comes in that sleep.
        Thread.sleep(1200);
        // New game is chosen while the receiving loop sleeps. Once its jobs end, the new pole
        // holds no 2 or 3 marks from the old game.
        Phone.menu();
        Phone.select(0);
        Phone.waitFor(() -> jobs() == 0);
        assertEquals(0, count(duel.pole, 2) + count(duel.pole, 3));
    }

    @Test
    public void messages() throws Exception {
        Opponent gil = new Opponent("gil");
        int gid = duelJoins(gil, "x5,5x");
        // Key # opens the message box msg, and send returns to the battle screen.
        Phone.key(Canvas.KEY_POUND);
        assertSame(duel.msg, Phone.current());
        duel.msg.setString("hi gil & all: 1+1=2");
        Phone.command(duel.send);
        assertSame(duel.gaming, Phone.current());
        gil.call("gaming.php", "gid=" + gid + "&message=hello ann");
        // The wait ends once gil's gaming.php answer ends with '|', Duel's text and a newline,
        // with '&', '+', ':' and '=' intact.
        Phone.waitFor(() -> gil.call("gaming.php", "gid=" + gid).endsWith("|hi gil & all: 1+1=2\n"));

        Phone.waitFor(() -> duel.newMessage);
        Phone.paint();
        // Key 0 shows the received message; OK returns to the battle screen and clears newMessage.
        Phone.key(Canvas.KEY_NUM0);
        assertEquals("hello ann\n", shown());
        Phone.command(duel.okCmd);
        assertSame(duel.gaming, Phone.current());
        assertFalse(duel.newMessage);
    }

    @Test
    public void serverAnswersZero() throws Exception {
        // Opponent registers erin with password pw, so Duel's "wrong" fails to log in, and the
        // alert leads to the Login form.
        new Opponent("erin");
        account("erin", "wrong");
        fleetAndGameMenu(1);
        Phone.waitFor(() -> shown().equals("False login"));
        Phone.command(Alert.DISMISS_COMMAND);
        assertEquals("Login", ((Form) Phone.current()).getTitle());

        // The game stops waiting before Duel picks it.
        Opponent gus = new Opponent("gus");
        Opponent hal = new Opponent("hal");
        int gid = gus.create("x5,5x");
        account("ann", "pw");
        fleetAndGameMenu(1);
        Phone.waitFor(() -> Phone.current() == duel.gameList);
        // hal joins and is accepted first, so the game is no longer waiting when Duel picks it
        // from the list read before.
        hal.call("waitgame.php", "gid=" + gid);
        gus.call("accpl.php", "pid=" + hal.id);
        Phone.select(indexOf(duel.gameList, "gus"));
        Phone.waitFor(() -> shown().equals("Game not exists."));

        // The player leaves between the list's refresh and Accept.
        fleetAndGameMenu(0);
        Phone.waitFor(() -> Phone.current() == duel.playerList);
        Opponent ivy = new Opponent("ivy");
        ivy.call("waitgame.php", "gid=" + duel.ID);
        Phone.waitFor(() -> Phone.current() == duel.playerList && duel.playerList.size() == 1);
        afterRefresh();
        // ivy leaves through a direct post with only gid and pid, while Duel's list still shows
        // ivy when Accept is sent.
        post("canclusr.php", "gid=" + duel.ID + "&pid=" + ivy.id);
        Phone.command(duel.acceptCmd);
        Phone.waitFor(() -> shown().equals("Player is no more waiting for gaming."));

        // An unknown playerID with job 3 ends in the "Creating game failed" alert.
        duel.playerID = "999";
        duel.startJob(3);
        Phone.waitFor(() -> shown().equals("Creating game failed"));
    }
}
