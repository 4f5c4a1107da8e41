/*
 * Stand-in for the games' community server, which is not to be had: a small HTTP server on this
 * machine that keeps logins, ratings and scores in memory and answers from what it is sent.
 * Start: java -cp target/classes community.CommunityServer PORT
 *
 * Every request is a POST whose body begins with writeUTF(request name); the reply is
 * int status (above 0: done), int n, then n x writeUTF. Requests are routed by that name, so the
 * other games' requests (e.g. "M7RecommendGame") go into the same switch.
 * The bike game's requests ("MotoGP..."): UTF player name, UTF language, UTF text, int a, int b.
 * The block-tower game's requests ("M7..."): see tower() below.
 */
package community;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class CommunityServer implements HttpHandler {

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Integer> ratings = new HashMap<String, Integer>();
    private final Map<String, Integer> scores = new HashMap<String, Integer>();

    /** Starts a server on port (0: a free one) of this machine. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new CommunityServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("community server on http://localhost:" + start(Integer.parseInt(args[0])).getAddress().getPort() + "/");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        List<String> reply = new ArrayList<String>();
        int status;
        try {
            String request = in.readUTF();
            status = request.startsWith("MotoGP")
                    ? motoGP(request, in.readUTF(), in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), reply)
                    : -1;
            if (request.startsWith("M7")) status = tower(request, in, exchange.getRemoteAddress().getAddress().getHostAddress(), reply);
        } catch (IOException e) {
            status = -1;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(status);
        out.writeInt(reply.size());
        for (String s : reply) {
            out.writeUTF(s);
        }
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    /** The bike game: -40 is an unknown player, or a name that is taken with another password. */
    private int motoGP(String request, String name, String language, String text, int a, int b, List<String> reply) {
        boolean known = passwords.containsKey(name);
        if (request.equals("MotoGPProfile") || request.equals("MotoGPUpdate")) {
            if (!known) return -40;
            reply.add(name);
            return 2;
        }
        if (request.equals("MotoGPLogin")) {
            if (name.length() == 0) return -1;
            if (!known) {
                passwords.put(name, text);
                reply.add("Welcome to the community, " + name + "!");
                return 1;
            }
            if (!passwords.get(name).equals(text)) return -40;
            reply.add(name);
            return 2;
        }
        if (!known) return -40;
        if (request.equals("MotoGPRate")) {
            ratings.put(name, a);
            return 1;
        }
        if (request.equals("MotoGPScore")) {
            if (!scores.containsKey(name) || scores.get(name) < a) scores.put(name, a);
            reply.add("Score " + scores.get(name) + " for " + name);
            return 1;
        }
        if (request.equals("MotoGPList")) {
            List<String> players = new ArrayList<String>(scores.keySet());
            players.sort((p, q) -> scores.get(q) - scores.get(p));
            reply.add(String.valueOf(players.indexOf(name) + 1));
            reply.add(String.valueOf(players.size()));
            for (int i = a; i < Math.min(players.size(), a + b); i++) {
                reply.add(players.get(i));
                reply.add(String.valueOf(scores.get(players.get(i))));
            }
            return 1;
        }
        return -1;
    }

    // ---- The block-tower game ("M7..."). An operator's community knows its subscriber from the
    // connection, so the caller's address names the player. Requests and their arguments:
    // M7Query (UTF key; "nickname": 0 while the player has none), M7Register (UTF name, UTF second
    // text), M7SubmitScore (int value, UTF token: the best value is kept), M7Ranking (int first
    // place, int place count, UTF player name or "" for the caller; reply: the player's rank, then
    // name and score a place), M7RecommendGame (reply: the pack's other games with players here).
    private final Map<String, String> towerNames = new HashMap<String, String>();
    private final Map<String, Integer> towerScores = new HashMap<String, Integer>();

    private int tower(String request, DataInputStream in, String caller, List<String> reply) throws IOException {
        String name = towerNames.get(caller);
        if (request.equals("M7Query")) {
            if (!in.readUTF().equals("nickname")) return -1;
            if (name == null) return 0;
            reply.add(name);
            return 1;
        }
        if (request.equals("M7Register")) {
            String wanted = in.readUTF();
            if (wanted.length() == 0) return -1;
            if (towerNames.containsValue(wanted) && !wanted.equals(name)) {
                reply.add("The name " + wanted + " is taken.");
                return -40;
            }
            towerNames.put(caller, wanted);
            reply.add("Welcome, " + wanted + "!");
            return 1;
        }
        if (request.equals("M7RecommendGame")) {
            if (!passwords.isEmpty()) reply.add("MotoGP");
            return 1;
        }
        if (request.equals("M7Ranking")) {
            int first = in.readInt();
            int count = in.readInt();
            String player = in.readUTF();
            List<String> players = new ArrayList<String>(towerScores.keySet());
            players.sort((p, q) -> towerScores.get(q) - towerScores.get(p));
            reply.add(String.valueOf(players.indexOf(player.length() == 0 ? name : player) + 1));
            for (int i = first; i < Math.min(players.size(), first + count); i++) {
                reply.add(players.get(i));
                reply.add(String.valueOf(towerScores.get(players.get(i))));
            }
            return 1;
        }
        if (name == null) return -40;
        if (request.equals("M7SubmitScore")) {
            int value = in.readInt();
            if (!towerScores.containsKey(name) || towerScores.get(name) < value) towerScores.put(name, value);
            return 1;
        }
        return -1;
    }
}
