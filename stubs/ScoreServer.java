/*
 * Stand-in for the game's score server (the online ranking of app.ranking.ScoreSyncThread); it is
 * not the real server. It answers the three requests the client sends, in the shapes the client
 * parses (see GAPS.md section 6), from what it keeps in memory: ids, keys, numbers, best scores.
 *
 *   java stubs/ScoreServer.java PORT      (PORT 0 picks a free port)
 *
 * It listens on 127.0.0.1 and prints its base URL, the value for the game's score.url.
 * Query values are percent-decoded as UTF-8. The operator gateway fetches every URL twice with
 * the same time and md5; both are answered.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

public class ScoreServer {

    static class Player {
        String key, mobile = "", nick = "", update = "";
        int best = -1;
    }

    static final Map<String, Player> players = new LinkedHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int nextId = 1001;

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/score/", ScoreServer::handle);
        server.start();
        System.out.println("ScoreServer on http://127.0.0.1:" + server.getAddress().getPort() + "/score/");
    }

    static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        System.out.println(path + "?" + raw);
        String reply;
        if (path.endsWith("/getid.jsp")) {
            reply = getId();
        } else if (path.endsWith("/changemobile.jsp")) {
            reply = changeMobile(q);
        } else if (path.endsWith("/updateranking.jsp")) {
            reply = updateRanking(q);
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        System.out.println(reply);
        byte[] body = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static String getId() {
        Player p = new Player();
        p.key = String.format("%016x", random.nextLong());
        String id = String.valueOf(nextId++);
        players.put(id, p);
        return "<Result><State>0</State><Message>ok</Message><id>" + id + "</id><key>" + p.key + "</key></Result>";
    }

    /** The caller's account when id and md5 = UPPER_HEX(MD5(key + ":" + time)) check out, else null. */
    static Player signed(Map<String, String> q) throws java.io.IOException {
        Player p = players.get(q.get("id"));
        if (p == null || q.get("time") == null) {
            return null;
        }
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((p.key + ":" + q.get("time")).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString().equals(q.get("md5")) ? p : null;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
    }

    static String refusal(String message) {
        return "<Result><State>1</State><Message>" + message + "</Message></Result>";
    }

    static String changeMobile(Map<String, String> q) throws java.io.IOException {
        Player p = signed(q);
        if (p == null) {
            return refusal("bad id or signature");
        }
        String mobile = q.get("mobile");
        if (mobile == null || !mobile.matches("[0-9]{11}")) {
            return refusal("bad mobile");
        }
        p.mobile = mobile;
        return "<Result><State>0</State><Message>ok</Message></Result>";
    }

    static String updateRanking(Map<String, String> q) throws java.io.IOException {
        Player p = signed(q);
        if (p == null) {
            return refusal("bad id or signature");
        }
        int score;
        try {
            score = Integer.parseInt(q.get("score"));
        } catch (NumberFormatException e) {
            return refusal("bad score");
        }
        if (score >= p.best) {
            p.best = score;
            p.nick = q.get("username") == null ? "" : q.get("username");
        }
        p.update = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        List<Player> ranked = new ArrayList<>();
        for (Player o : players.values()) {
            if (o.best >= 0) {
                ranked.add(o);
            }
        }
        ranked.sort((a, b) -> b.best - a.best);
        StringBuilder r = new StringBuilder("<Result><State>0</State><Message>ok</Message><ScoreTop count='5'>");
        for (int i = 0; i < 5; i++) {
            Player o = i < ranked.size() ? ranked.get(i) : null;
            r.append("<TopRecord><Nick>").append(o == null ? "---" : o.nick)
                    .append("</Nick><Mobile>").append(o == null ? "" : o.mobile)
                    .append("</Mobile><Score>").append(o == null ? 0 : o.best)
                    .append("</Score></TopRecord>");
        }
        r.append("</ScoreTop><Ranking>").append(ranked.indexOf(p) + 1)
                .append("</Ranking><Update>").append(p.update).append("</Update></Result>");
        return r.toString();
    }
}
