import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for Duel's game server, which is not rebuilt here. It answers the scripts under
 * /duel/m/ that Duel calls, from what the clients sent, with everything kept in memory. Start it
 * with "java stubs/server/DuelServer.java [port]" (8080 by default) and point the MIDlet at it
 * with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
public class DuelServer {

    static class Player {
        int id;
        String login;
        String password;
        String pref;
    }

    static class Game {
        int id;
        int creator;
        int joiner = -1;
        boolean waiting = true;
        int turn;
        /** Applicants still waiting, and the state of every applicant: 0 to 3 as wstatus answers. */
        List<Integer> applicants = new ArrayList<>();
        Map<Integer, Integer> states = new HashMap<>();
        /** Per player: ship cells, the shots the opponent made on them, and unread messages. */
        Map<Integer, Set<Integer>> ships = new HashMap<>();
        Map<Integer, Set<Integer>> shotsOn = new HashMap<>();
        Map<Integer, StringBuilder> inbox = new HashMap<>();

        int opponent(int player) {
            return player == creator ? joiner : creator;
        }
    }

    final Map<String, Player> byLogin = new HashMap<>();
    final Map<Integer, Player> players = new HashMap<>();
    final Map<Integer, Game> games = new TreeMap<>();
    final Random random = new Random();
    int nextId = 1;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static HttpServer start(int port) throws Exception {
        DuelServer state = new DuelServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/duel/m/", state::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Duel stand-in server on port " + server.getAddress().getPort());
        return server;
    }

    void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String script = path.substring(path.lastIndexOf('/') + 1);
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            // Bytes are passed through as ISO-8859-1, so text comes back as the client sent it.
            Map<String, String> form = parse(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
            String answer;
            synchronized (this) {
                answer = answer(script, form) + "|";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "ISO-8859-1");
            } catch (Exception notEncoded) {
                // A value that is not validly percent-encoded is kept as it is.
            }
            form.put(pair.substring(0, eq), value);
        }
        return form;
    }

    static int number(Map<String, String> form, String name) {
        try {
            return Integer.parseInt(form.get(name).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** The ship cells of a map sent as "x<x>,<y>x" for each cell, as x * 10 + y. */
    static Set<Integer> cells(String pole) {
        Set<Integer> cells = new LinkedHashSet<>();
        Matcher m = Pattern.compile("(\\d),(\\d)").matcher(pole == null ? "" : pole);
        while (m.find()) {
            cells.add(Integer.parseInt(m.group(1)) * 10 + Integer.parseInt(m.group(2)));
        }
        return cells;
    }

    String answer(String script, Map<String, String> form) {
        int id = number(form, "id");
        Game game = games.get(number(form, "gid"));
        switch (script) {
            case "login.php": {
                String login = form.getOrDefault("l", "");
                String password = form.getOrDefault("p", "");
                if (number(form, "ver") < 13) {
                    return "9";
                }
                Player p = byLogin.get(login);
                if (login.isEmpty() || password.isEmpty() || p != null && !p.password.equals(password)) {
                    return "0";
                }
                if (p == null) {
                    p = new Player();
                    p.id = nextId++;
                    p.login = login;
                    p.password = password;
                    p.pref = Integer.toString(random.nextInt(0x10000), 36);
                    byLogin.put(login, p);
                    players.put(p.id, p);
                }
                return "1\n" + p.id + "\n" + p.pref;
            }
            case "makegame.php": {
                Player p = players.get(id);
                Set<Integer> ships = cells(form.get("pole"));
                if (p == null || !p.pref.equals(form.get("pref")) || ships.isEmpty()) {
                    return "0";
                }
                Game g = new Game();
                g.id = nextId++;
                g.creator = id;
                g.ships.put(id, ships);
                games.put(g.id, g);
                return "1" + g.id;
            }
            case "listgames.php": {
                StringBuilder list = new StringBuilder();
                for (Game g : games.values()) {
                    if (g.waiting && g.creator != id) {
                        list.append(g.id).append(',').append(players.get(g.creator).login).append(',');
                    }
                }
                return list.toString();
            }
            case "waitgame.php":
                if (game == null || !game.waiting || !players.containsKey(id)) {
                    return "0";
                }
                if (!game.applicants.contains(id)) {
                    game.applicants.add(id);
                }
                game.states.put(id, 0);
                return "1";
            case "showpl.php": {
                StringBuilder list = new StringBuilder(" ");
                if (game != null) {
                    for (int pid : game.applicants) {
                        list.append(pid).append(',').append(players.get(pid).login).append(',');
                    }
                }
                return list.toString();
            }
            case "wstatus.php":
                return game == null ? "0" : String.valueOf(game.states.getOrDefault(id, 0));
            case "accpl.php": {
                // Duel names no game here: it is the caller's game that the player waits for.
                Integer pid = number(form, "pid");
                for (Game g : games.values()) {
                    if (g.creator == id && g.waiting && g.applicants.contains(pid)) {
                        for (int other : g.applicants) {
                            g.states.put(other, 3);
                        }
                        g.states.put(pid, 1);
                        g.applicants.clear();
                        g.joiner = pid;
                        g.waiting = false;
                        return "1";
                    }
                }
                return "0";
            }
            case "canclusr.php": {
                Integer pid = number(form, "pid");
                if (game != null) {
                    game.applicants.remove(pid);
                    game.states.put(pid, 2);
                }
                return "1";
            }
            case "joingame.php":
                if (game == null || game.joiner != id) {
                    return "0";
                }
                game.ships.put(id, cells(form.get("pole")));
                game.turn = id;
                return "1";
            case "shoot.php":
                return game == null ? "0" : shoot(game, id, number(form, "tx"), number(form, "ty"));
            case "gaming.php": {
                if (game == null) {
                    return "0|";
                }
                queue(game, id, form.get("message"));
                Set<Integer> ships = game.ships.getOrDefault(id, new LinkedHashSet<>());
                Set<Integer> shots = game.shotsOn.getOrDefault(id, new LinkedHashSet<>());
                StringBuilder status = new StringBuilder();
                status.append(shots.containsAll(ships) && !ships.isEmpty() ? "2" : game.turn == id ? "1" : "0");
                for (int cell : shots) {
                    status.append('x').append(cell / 10).append(',').append(cell % 10).append('x');
                }
                return status + "|" + read(game, id);
            }
            case "sendmsg.php":
                if (game == null) {
                    return "";
                }
                queue(game, id, form.get("message"));
                return read(game, id);
            default:
                return "0";
        }
    }

    /** 0 water (the turn passes), 1 hit, 3 a hit that sank its ship, 2 the last ship cell. */
    static String shoot(Game game, int id, int x, int y) {
        int target = game.opponent(id);
        Set<Integer> ships = game.ships.getOrDefault(target, new LinkedHashSet<>());
        Set<Integer> shots = game.shotsOn.computeIfAbsent(target, k -> new LinkedHashSet<>());
        shots.add(x * 10 + y);
        if (!ships.contains(x * 10 + y)) {
            game.turn = target;
            return "0";
        }
        if (shots.containsAll(ships)) {
            return "2";
        }
        // The ship is the straight run of ship cells through the shot, across or down.
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : directions) {
            for (int cx = x + d[0], cy = y + d[1]; cx >= 0 && cx < 10 && cy >= 0 && cy < 10
                    && ships.contains(cx * 10 + cy); cx += d[0], cy += d[1]) {
                if (!shots.contains(cx * 10 + cy)) {
                    return "1";
                }
            }
        }
        return "3";
    }

    static void queue(Game game, int id, String message) {
        if (message != null && !message.isEmpty()) {
            game.inbox.computeIfAbsent(game.opponent(id), k -> new StringBuilder()).append(message).append('\n');
        }
    }

    static String read(Game game, int id) {
        StringBuilder inbox = game.inbox.remove(id);
        return inbox == null ? "" : inbox.toString();
    }
}
