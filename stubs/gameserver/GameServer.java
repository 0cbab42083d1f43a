/*
 * Stand-in for the game's server (ApiCommand.HTTP_BASE), which can't be had: a small HTTP server
 * on the JDK's own com.sun.net.httpserver that answers the operations the app sends, from what it
 * was sent, held in memory. Request: form field "request" = {"request": operation, "data": {...}};
 * reply: {"response": "OK", "data": {...}} or {"response": "ERROR", "message": "..."}.
 *
 * Start: java -cp target/classes gameserver.GameServer [port], then point the app at it with
 * -Dkrizovatky.api.url=http://localhost:<port>/receiver.php
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.ixvorix.krizovatky.android.util.SignatureTool;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.util.format.JsonObject;
import ma.util.format.JsonReader;
import ma.util.format.JsonWriter;

public class GameServer {

    private static class Player {
        final int id;
        final String name;
        final String email;
        final String phone;

        Player(int id, String name, String email, String phone) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.phone = phone;
        }
    }

    private static class Result {
        final Player player;
        final int score;
        final Calendar time = Calendar.getInstance();

        Result(Player player, int score) {
            this.player = player;
            this.score = score;
        }
    }

    private final HttpServer server;
    private final Map<Integer, Player> players = new HashMap<Integer, Player>();
    private final List<Result> results = new ArrayList<Result>();

    private GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port, 0 for a free one. */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address that krizovatky.api.url takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/receiver.php";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Integer> getScores(int userId) {
        List<Integer> scores = new ArrayList<Integer>();
        for (Result result : results) {
            if (result.player.id == userId) {
                scores.add(result.score);
            }
        }
        return scores;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = null;
            for (String field : body.split("&")) {
                if (field.startsWith("request=")) {
                    request = URLDecoder.decode(field.substring("request=".length()), "UTF-8");
                }
            }
            JsonObject json = (JsonObject) new JsonReader(new StringReader(request)).readNext();
            JsonObject data = (JsonObject) json.getValue("data");
            reply.setValue("data", answer((String) json.getValue("request"), data));
            reply.setValue("response", "OK");
        } catch (RuntimeException e) {
            reply = new JsonObject();
            reply.setValue("response", "ERROR");
            reply.setValue("message", e.getMessage());
        }
        byte[] answer = JsonWriter.writeToString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private synchronized JsonObject answer(String operation, JsonObject data) {
        if ("register".equals(operation)) {
            return register((String) data.getValue("name"), (String) data.getValue("email"), (String) data.getValue("phone"));
        } else if ("result".equals(operation)) {
            return result(data);
        } else if ("top".equals(operation)) {
            return top("MONTH".equals(data.getValue("type")), (Number) data.getValue("userId"));
        }
        throw new IllegalArgumentException("unknown operation " + operation);
    }

    private JsonObject register(String name, String email, String phone) {
        for (Player player : players.values()) {
            if (player.email.equalsIgnoreCase(email)) {
                throw new IllegalArgumentException("E-mail " + email + " je již registrován.");
            }
        }
        Player player = new Player(players.size() + 1, name, email, phone);
        players.put(player.id, player);
        JsonObject reply = new JsonObject();
        reply.setValue("userId", player.id);
        return reply;
    }

    private JsonObject result(JsonObject data) {
        int userId = ((Number) data.getValue("userId")).intValue();
        int score = ((Number) data.getValue("score")).intValue();
        int duration = ((Number) data.getValue("duration")).intValue();
        int rounds = ((Number) data.getValue("rounds")).intValue();
        Player player = players.get(userId);
        if (player == null) {
            throw new IllegalArgumentException("unknown user " + userId);
        }
        if (!SignatureTool.sign(userId, score, duration, rounds).equals(data.getValue("signature"))) {
            throw new IllegalArgumentException("wrong signature");
        }
        results.add(new Result(player, score));
        return new JsonObject();
    }

    /** Each player's best score, best first; MONTH counts this month's results only. */
    private JsonObject top(boolean month, Number userId) {
        Calendar now = Calendar.getInstance();
        Map<Player, Integer> best = new HashMap<Player, Integer>();
        for (Result result : results) {
            boolean thisMonth = result.time.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && result.time.get(Calendar.MONTH) == now.get(Calendar.MONTH);
            if ((!month || thisMonth) && (!best.containsKey(result.player) || best.get(result.player) < result.score)) {
                best.put(result.player, result.score);
            }
        }
        List<Map.Entry<Player, Integer>> ranking = new ArrayList<Map.Entry<Player, Integer>>(best.entrySet());
        ranking.sort(Map.Entry.<Player, Integer>comparingByValue(Comparator.reverseOrder()));
        List<Object> top = new ArrayList<Object>();
        JsonObject reply = new JsonObject();
        for (int i = 0; i < ranking.size(); i++) {
            JsonObject item = new JsonObject();
            item.setValue("name", ranking.get(i).getKey().name);
            item.setValue("score", ranking.get(i).getValue());
            top.add(item);
            if (userId != null && ranking.get(i).getKey().id == userId.intValue()) {
                JsonObject player = new JsonObject();
                player.setValue("order", i + 1);
                player.setValue("score", ranking.get(i).getValue());
                reply.setValue("player", player);
            }
        }
        reply.setValue("top", top.toArray());
        return reply;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("game server stand-in at " + server.getUrl());
    }
}
