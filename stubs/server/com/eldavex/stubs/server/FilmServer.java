package com.eldavex.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stands in for the film service: the one HTTPS API the app talks to (base URL from the
 * preference pref_environment_https_url), which can't be had here. A small working replacement on
 * the JDK's HTTP server, seeded from stubs/server/seed.json; every answer is computed from that data
 * and the request, and writes (saved games, reels, tags, shares, push tokens) are kept in memory.
 * Start alone: {@code java ... com.eldavex.stubs.server.FilmServer [port]} (see the README).
 */
public class FilmServer {

    private static final Gson GSON = new Gson();
    private static final int ATHLETE = 2;
    private static final int FINALIZED = 3;

    private final HttpServer mServer;
    private final JsonObject mDb;
    private final Map<String, Integer> mTokens = new HashMap<>();
    private final List<Object[]> mRoutes = new ArrayList<>();
    private int mNextId = 100000;

    private interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An answer other than 200: an error (JSON body) or an empty reply. */
    private static class Http extends RuntimeException {
        final int code;

        Http(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A body that is sent as it is. */
    private static class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static class Req {
        Matcher path;
        Map<String, List<String>> query = new LinkedHashMap<>();
        String body;
        JsonObject user;

        String q(String key) {
            List<String> v = query.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> qs(String key) {
            List<String> v = query.get(key);
            return v == null ? new ArrayList<String>() : v;
        }

        int id(int group) {
            return Integer.parseInt(path.group(group));
        }

        JsonObject json() {
            JsonElement e = GSON.fromJson(body, JsonElement.class);
            if (e == null || !e.isJsonObject()) throw new Http(400, "A JSON object is expected");
            return e.getAsJsonObject();
        }
    }

    private FilmServer(int port, JsonObject seed) throws IOException {
        mDb = seed;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::exchange);
        routes();
        mServer.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static FilmServer start(int port) {
        try {
            return new FilmServer(port, loadSeed());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) {
        FilmServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    /** seed.json from the class path, or stubs/server/seed.json from the project folder (or above). */
    private static JsonObject loadSeed() throws IOException {
        InputStream in = FilmServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            File dir = new File("").getAbsoluteFile();
            while (dir != null && !new File(dir, "stubs/server/seed.json").exists()) dir = dir.getParentFile();
            if (dir == null) throw new IOException("stubs/server/seed.json not found");
            in = Files.newInputStream(new File(dir, "stubs/server/seed.json").toPath());
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }

    // ---- the API (paths and shapes: src/main/java/com/eldavex/network/apis/README.md) ----

    private void routes() {
        route("POST", "oauth/token", this::signIn);
        route("POST", "users/password-reset", r -> {
            if (userByEmail(r.q("email")) == null) throw new Http(404, "Unknown e-mail");
            return new JsonObject();
        });
        route("GET", "users/lookup", r -> {
            JsonObject user = userByEmail(r.q("email"));
            if (user == null) throw new Http(404, "Unknown e-mail");
            return copy(user, "password");
        });
        route("GET", "users", r -> {
            List<JsonElement> users = new ArrayList<>();
            for (JsonObject u : relatedUsers(need("users", Integer.parseInt(r.q("relatedUserId"))))) users.add(copy(u, "password"));
            return array(page(users, 0, r.q("count")));
        });
        route("GET", "teams", r -> {
            JsonArray teams = new JsonArray();
            for (String id : r.qs("teamIds")) {
                JsonObject team = byId("teams", Integer.parseInt(id));
                if (team != null) teams.add(team(team));
            }
            return teams;
        });
        route("GET", "teams/(\\d+)", r -> team(need("teams", r.id(1))));
        route("GET", "leagues", r -> array(page(rows("leagues"), 0, r.q("count"))));
        route("GET", "leagues/(\\d+)", r -> need("leagues", r.id(1)));
        route("GET", "players", r -> {
            JsonArray players = new JsonArray();
            for (JsonObject p : rows("players")) {
                if (r.q("userId") != null ? r.q("userId").equals(str(p, "userId"))
                        : String.valueOf(num(p, "rosterId")).equals(r.q("rosterId"))) players.add(player(p));
            }
            return players;
        });
        route("GET", "games/(\\d+)", r -> game(game(r, r.id(1)), r.user));
        route("PUT", "games/(\\d+)", this::saveGame);
        route("GET", "games/(\\d+)/arena-events", r -> arenaEvents(game(r, r.id(1))));
        route("GET", "games/(\\d+)/stats", r -> GSON.toJson(boxScores(game(r, r.id(1)))));
        route("GET", "v3/game-relations/(\\d+)/shares", this::gameShares);
        route("GET", "v3/users/(\\d+)/game-relations", this::gameRelations);
        route("GET", "v3/site-configs", this::siteConfig);
        route("POST", "stats/personalized", this::personalStats);
        route("POST", "wsc/requests", r -> "wsc-" + newId());
        route("GET", "players/(\\d+)/analytics", this::analytics);
        route("GET", "plays", r -> {
            JsonArray plays = new JsonArray();
            for (String id : r.qs("playIds")) {
                JsonObject p = byId("plays", Integer.parseInt(id));
                if (p != null && canSee(r.user, need("games", num(p, "gameId")))) plays.add(play(p));
            }
            return plays;
        });
        route("POST", "plays/filter", this::filterPlays);
        route("POST", "plays/custom-tags", this::tagPlays);
        route("GET", "tag-sets", r -> array(where("tagSets", "leagueId", r.q("leagueId"))));
        route("GET", "custom-tags", r -> {
            List<JsonObject> tags = where("customTags", "teamId", r.q("teamId"));
            if (r.q("isActive") != null) tags = where(tags, "isActive", String.valueOf("1".equals(r.q("isActive"))));
            return array(page(tags, r.q("start") == null ? 0 : Integer.parseInt(r.q("start")), r.q("count")));
        });
        route("GET", "leagues/(\\d+)/filter-sets", r -> array(where("filterSets", "leagueId", r.path.group(1))));
        route("GET", "reels", this::reels);
        route("PUT", "reels/(\\d+)", this::saveReel);
        route("GET", "reels/(\\d+)/shares", r -> shares(reel(r, r.id(1))));
        route("POST", "reels/(\\d+)/shares", this::shareReel);
        route("PUT", "users/(\\d+)/preferences/([^/]+)", r -> {
            JsonObject pref = attributes(r, self(r));
            pref.addProperty("name", r.path.group(2));
            remove("preferences", self(r), str(pref, "name"), "name");
            table("preferences").add(pref);
            return r.json();
        });
        route("POST", "users/(\\d+)/push-tokens", r -> {
            JsonObject token = attributes(r, self(r));
            remove("pushTokens", self(r), str(token, "token"), "token");
            table("pushTokens").add(token);
            return r.json();
        });
        route("DELETE", "users/(\\d+)/push-tokens/([^/]+)", r -> {
            JsonObject meta = new JsonObject();
            meta.addProperty("success", remove("pushTokens", self(r), r.path.group(2), "token"));
            JsonObject body = new JsonObject();
            body.add("meta", meta);
            return body;
        });
        route("GET", "media/clip-(\\d+)\\.mp4", r -> video(need("plays", r.id(1))));
        route("GET", "media/film-(\\d+)\\.mp4", r -> video(need("games", r.id(1))));
        route("GET", "media/thumb-(\\d+)\\.png", r -> new Raw("image/png", png(r.id(1))));
    }

    private Object signIn(Req r) {
        JsonObject token = new JsonObject();
        JsonObject user = userByEmail(r.q("username"));
        if (!"password".equals(r.q("grant_type")) || user == null || !str(user, "password").equals(r.q("password"))) {
            token.addProperty("error", "invalid_grant");
            token.addProperty("error_description", "The e-mail address or password is incorrect.");
            throw new Http(400, GSON.toJson(token));
        }
        String access = UUID.randomUUID().toString();
        mTokens.put(access, num(user, "id"));
        token.addProperty("access_token", access);
        token.addProperty("token_type", "Bearer");
        token.addProperty("expires_in", 3600);
        token.addProperty("refresh_token", UUID.randomUUID().toString());
        return token;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : rows("users")) if (str(u, "email").equalsIgnoreCase(String.valueOf(email))) return u;
        return null;
    }

    /** The user's team ids (of athlete roles only when athleteOnly). */
    private static List<Integer> teamIds(JsonObject user, boolean athleteOnly) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : user.getAsJsonArray("roles")) {
            if (!athleteOnly || num(e.getAsJsonObject(), "type") == ATHLETE) ids.add(num(e.getAsJsonObject(), "teamId"));
        }
        return ids;
    }

    /** Users on a team with the user, and users who shared film or reels with the user or those teams. */
    private List<JsonObject> relatedUsers(JsonObject user) {
        List<Integer> teams = teamIds(user, false);
        List<Integer> ids = new ArrayList<>();
        for (JsonObject u : rows("users")) {
            for (Integer team : teamIds(u, false)) if (teams.contains(team) && !ids.contains(num(u, "id"))) ids.add(num(u, "id"));
        }
        List<JsonObject> shares = rows("gameShares");
        shares.addAll(rows("reelShares"));
        for (JsonObject share : shares) {
            if ((teams.contains(num(share, "teamId")) || num(share, "sharedWithUserId") == num(user, "id"))
                    && !ids.contains(num(share, "userId"))) ids.add(num(share, "userId"));
        }
        List<JsonObject> users = new ArrayList<>();
        for (Integer id : ids) users.add(byId("users", id));
        return users;
    }

    private JsonObject team(JsonObject team) {
        JsonObject t = copy(team, "rosterId", "color");
        t.add("roster", roster(num(team, "rosterId")));
        return t;
    }

    private JsonObject roster(int rosterId) {
        JsonObject info = new JsonObject();
        for (JsonObject p : where("players", "rosterId", String.valueOf(rosterId))) info.addProperty(str(p, "id"), str(p, "jerseyNumber"));
        JsonObject roster = new JsonObject();
        roster.addProperty("id", rosterId);
        roster.add("playerInfo", info);
        return roster;
    }

    private static JsonObject player(JsonObject p) {
        return copy(p, "rosterId");
    }

    private JsonObject teamOfRoster(int rosterId) {
        return where("teams", "rosterId", String.valueOf(rosterId)).get(0);
    }

    /** BB, MLax, WLax or Scr: the personal-stats code of the team's sport, null for other sports. */
    private static String sportCode(JsonObject team) {
        switch (num(team, "sportId")) {
            case 1: return "BB";
            case 3: return "Men".equals(str(team, "gender")) ? "MLax" : "WLax";
            case 5: return "Scr";
            default: return null;
        }
    }

    // games

    /** The share that brings the game to the user (directly or to one of the teams), or null. */
    private JsonObject shareOf(JsonObject game, JsonObject user, List<Integer> teams) {
        for (JsonObject share : where("gameShares", "gameId", str(game, "id"))) {
            if (teams.contains(num(share, "teamId")) || num(share, "sharedWithUserId") == num(user, "id")) return share;
        }
        return null;
    }

    private static boolean isOwn(JsonObject game, List<Integer> teams) {
        return teams.contains(num(game, "teamId")) || teams.contains(num(game, "uploaderTeamId"));
    }

    private boolean canSee(JsonObject user, JsonObject game) {
        List<Integer> teams = teamIds(user, false);
        return isOwn(game, teams) || shareOf(game, user, teams) != null;
    }

    private JsonObject game(Req r, int id) {
        JsonObject game = need("games", id);
        if (!canSee(r.user, game)) throw new Http(403, "The game is not shared with this user");
        return game;
    }

    /** Option bits: 1 sharing, 2 viewing drawings, 4 editing drawings, 8 adding plays to reels, 16 editing custom tags. */
    private int permissions(JsonObject game, JsonObject user) {
        List<Integer> teams = teamIds(user, false);
        if (isOwn(game, teams)) return 31;
        JsonObject share = shareOf(game, user, teams);
        return share == null ? 0 : 8 | (bool(share, "isTelestrationsShared") ? 2 : 0);
    }

    private boolean breakdownAccess(JsonObject game, JsonObject user) {
        List<Integer> teams = teamIds(user, false);
        JsonObject share = shareOf(game, user, teams);
        return isOwn(game, teams) || share != null && bool(share, "isBreakdownShared");
    }

    private JsonObject game(JsonObject g, JsonObject user) {
        JsonObject team = need("teams", num(g, "teamId"));
        JsonObject opponent = need("teams", num(g, "opposingTeamId"));
        boolean breakdown = breakdownAccess(g, user);
        int permissions = permissions(g, user);
        JsonObject game = copy(g, "box", "videoStatus", "createdAt", "filmExchange", "breakdownDeletedAt");
        game.addProperty("status", breakdown ? num(g, "status") : 0);
        if (!g.has("primaryJerseyColor")) game.add("primaryJerseyColor", team.get("color"));
        if (!g.has("opposingPrimaryJerseyColor")) game.add("opposingPrimaryJerseyColor", opponent.get("color"));
        game.addProperty("permissions", permissions);
        JsonObject rosters = new JsonObject();
        rosters.add(str(team, "id"), roster(num(team, "rosterId")));
        rosters.add(str(opponent, "id"), roster(num(opponent, "rosterId")));
        game.add("rosters", rosters);
        if (num(g, "videoStatus") == 4) game.addProperty("videoUrl", baseUrl() + "media/film-" + num(g, "id") + ".mp4");
        JsonArray plays = new JsonArray();
        if (breakdown && num(g, "status") == FINALIZED) {
            for (JsonObject p : where("plays", "gameId", str(g, "id"))) plays.add(play(p));
        }
        game.add("plays", plays);
        game.add("playTelestrations", (permissions & 2) != 0 && g.has("playTelestrations") ? g.get("playTelestrations") : new JsonArray());
        JsonArray shares = new JsonArray();
        for (JsonObject share : where("gameShares", "gameId", str(g, "id"))) shares.add(share(share));
        game.add("shares", shares);
        return game;
    }

    private JsonObject play(JsonObject p) {
        JsonObject play = copy(p, "tags", "shot");
        play.addProperty("videoUrl", baseUrl() + "media/clip-" + num(p, "id") + ".mp4");
        if (!play.has("customTagIds")) play.add("customTagIds", new JsonArray());
        return play;
    }

    private JsonObject share(JsonObject share) {
        JsonObject s = new JsonObject();
        for (String key : new String[]{"id", "userId", "teamId", "sharedWithUserId"}) if (share.has(key)) s.add(key, share.get(key));
        JsonObject with = share.has("teamId") ? byId("teams", num(share, "teamId")) : byId("users", num(share, "sharedWithUserId"));
        s.addProperty("sharedWithName", with.has("name") ? str(with, "name") : str(with, "firstName") + " " + str(with, "lastName"));
        return s;
    }

    private Object saveGame(Req r) {
        JsonObject g = game(r, r.id(1));
        if ((permissions(g, r.user) & 4) == 0) throw new Http(403, "Drawings of this game can't be edited");
        JsonElement telestrations = r.json().get("playTelestrations");
        JsonArray kept = new JsonArray();
        if (telestrations != null && telestrations.isJsonArray()) {
            for (JsonElement t : telestrations.getAsJsonArray()) {
                t.getAsJsonObject().addProperty("gameId", num(g, "id"));
                kept.add(t);
            }
        }
        g.add("playTelestrations", kept);
        return game(g, r.user);
    }

    private JsonArray arenaEvents(JsonObject g) {
        JsonArray events = new JsonArray();
        for (JsonObject p : where("plays", "gameId", str(g, "id"))) {
            JsonObject shot = p.getAsJsonObject("shot");
            if (shot == null) continue;
            JsonArray shooter = p.getAsJsonArray("tags").get(0).getAsJsonArray();
            JsonObject e = new JsonObject();
            e.addProperty("eventId", num(p, "id"));
            e.addProperty("playId", num(p, "id"));
            e.add("teamId", shooter.get(1));
            e.add("playerId", shooter.get(2));
            for (String key : new String[]{"period", "playNumber", "description"}) e.add(key, p.get(key));
            e.add("x", shot.get("x"));
            e.add("y", shot.get("y"));
            e.add("shotType", shot.get("type"));
            e.add("customTagIds", play(p).get("customTagIds"));
            events.add(e);
        }
        return events;
    }

    /** One table per team: a row per player with a stat line, then the team's totals. */
    private JsonArray boxScores(JsonObject g) {
        JsonArray tables = new JsonArray();
        JsonObject box = g.has("box") ? g.getAsJsonObject("box") : new JsonObject();
        for (String side : new String[]{"teamId", "opposingTeamId"}) {
            JsonObject team = need("teams", num(g, side));
            JsonArray columns = columns(team);
            List<JsonElement> rows = new ArrayList<>();
            double[] totals = new double[columns.size()];
            for (JsonObject p : where("players", "rosterId", str(team, "rosterId"))) {
                if (!box.has(str(p, "id"))) continue;
                JsonArray line = box.getAsJsonArray(str(p, "id"));
                List<String> row = new ArrayList<>();
                row.add(str(p, "firstName").charAt(0) + ". " + str(p, "lastName") + " #" + str(p, "jerseyNumber"));
                for (int i = 0; i < columns.size(); i++) {
                    row.add(fmt(line.get(i).getAsDouble()));
                    totals[i] += line.get(i).getAsDouble();
                }
                rows.add(GSON.toJsonTree(row));
            }
            if (!rows.isEmpty()) rows.add(GSON.toJsonTree(cells("Team", totals, 1)));
            tables.add(table(str(team, "name"), "Player", columns, rows));
        }
        return tables;
    }

    private JsonArray columns(JsonObject team) {
        String code = sportCode(team);
        return code == null ? new JsonArray() : mDb.getAsJsonObject("statColumns").getAsJsonArray(code);
    }

    private static JsonObject table(String name, String first, JsonArray columns, List<JsonElement> rows) {
        JsonArray headers = new JsonArray();
        for (String h : first.split(",")) headers.add(h);
        for (JsonElement c : columns) headers.add(c.getAsJsonArray().get(1));
        JsonObject table = new JsonObject();
        table.addProperty("name", name);
        table.add("headers", headers);
        table.add("rows", array(rows));
        return table;
    }

    private static List<String> cells(String first, double[] values, double divisor) {
        List<String> row = new ArrayList<>();
        row.add(first);
        for (double v : values) row.add(fmt(v / divisor));
        return row;
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
    }

    private Object gameShares(Req r) {
        JsonObject g = game(r, r.id(1));
        Map<String, JsonObject> included = new LinkedHashMap<>();
        JsonArray data = new JsonArray();
        for (JsonObject share : where("gameShares", "gameId", str(g, "id"))) {
            JsonObject attributes = new JsonObject();
            attributes.add("isBreakdownShared", share.get("isBreakdownShared"));
            attributes.add("isTelestrationsShared", share.get("isTelestrationsShared"));
            JsonObject s = resource("shares", num(share, "id"), attributes);
            if (share.has("teamId")) relate(s, "sharedWithTeam", teamResource(num(share, "teamId")), included);
            else relate(s, "sharedWithUser", userResource(num(share, "sharedWithUserId")), included);
            if (bool(share, "isBreakdownShared") && num(g, "status") > 0) relate(s, "breakdown", breakdownResource(g), included);
            data.add(s);
        }
        return document(data, included);
    }

    private Object gameRelations(Req r) {
        if (r.id(1) != num(r.user, "id")) throw new Http(403, "Only the signed-in user's film can be listed");
        List<Integer> teams = teamIds(r.user, "athlete".equals(r.q("filter[roleType]")));
        boolean withShared = "true".equals(r.q("filter[users.sharedBy]"));
        String name = r.q("filter[schoolOrTeamName]") == null ? null : r.q("filter[schoolOrTeamName]").toLowerCase(Locale.US);
        List<String> types = r.q("filter[gameType]") == null ? null : java.util.Arrays.asList(r.q("filter[gameType]").split(","));
        String videoStatus = r.q("filter[videos.status]");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject g : rows("games")) {
            if (!isOwn(g, teams) && (!withShared || shareOf(g, r.user, teams) == null)) continue;
            if (types != null && !types.contains(str(g, "gameType"))) continue;
            String names = (str(need("teams", num(g, "teamId")), "name") + "\n" + str(need("teams", num(g, "opposingTeamId")), "name")).toLowerCase(Locale.US);
            if (name != null && !names.contains(name)) continue;
            if (videoStatus != null && !videoStatus.equals(str(g, "videoStatus"))) continue;
            found.add(g);
        }
        sort(found, r.q("sort"));
        int size = r.q("page[size]") == null ? 20 : Integer.parseInt(r.q("page[size]"));
        int number = r.q("page[number]") == null ? 1 : Integer.parseInt(r.q("page[number]"));
        Map<String, JsonObject> included = new LinkedHashMap<>();
        JsonArray data = new JsonArray();
        for (JsonObject g : page(found, (number - 1) * size, String.valueOf(size))) {
            JsonObject attributes = new JsonObject();
            attributes.addProperty("breakdownAccess", breakdownAccess(g, r.user));
            JsonObject relation = resource("game-relations", num(g, "id"), attributes);
            relate(relation, "games", gameResource(g, included), included);
            if (num(g, "status") > 0) relate(relation, "breakdowns", breakdownResource(g), included);
            if (g.has("filmExchange")) {
                JsonObject exchange = new JsonObject();
                exchange.add("name", g.get("filmExchange"));
                relate(relation, "filmExchange", resource("film-exchanges", num(g, "id"), exchange), included);
            }
            JsonObject share = isOwn(g, teams) ? null : shareOf(g, r.user, teams);
            if (share != null) relate(relation, "sharedByUser", userResource(num(share, "userId")), included);
            relate(relation, "createdByUser", userResource(num(g, "uploaderUserId")), included);
            data.add(relation);
        }
        return document(data, included);
    }

    /** Sorts by the comma-separated fields, "-" first for descending; createdAt falls back to datePlayed. */
    private static void sort(List<JsonObject> list, String spec) {
        if (spec == null) return;
        final String[] keys = spec.split(",");
        Collections.sort(list, (a, b) -> {
            for (String key : keys) {
                String field = key.replace("-", "");
                String x = String.valueOf(str(a, a.has(field) ? field : "datePlayed"));
                String y = String.valueOf(str(b, b.has(field) ? field : "datePlayed"));
                int c = x.compareToIgnoreCase(y);
                if (c != 0) return key.startsWith("-") ? -c : c;
            }
            return 0;
        });
    }

    private JsonObject gameResource(JsonObject g, Map<String, JsonObject> included) {
        JsonObject a = new JsonObject();
        a.add("datePlayed", g.get("datePlayed"));
        a.addProperty("sportId", num(need("teams", num(g, "teamId")), "sportId"));
        a.addProperty("homeTeamName", str(need("teams", num(g, "teamId")), "name"));
        a.addProperty("awayTeamName", str(need("teams", num(g, "opposingTeamId")), "name"));
        a.add("homeTeamScore", g.get("finalScore"));
        a.add("awayTeamScore", g.get("opposingFinalScore"));
        JsonObject game = resource("games", num(g, "id"), a);
        JsonArray videos = new JsonArray();
        if (num(g, "videoStatus") > 0) {
            JsonObject v = new JsonObject();
            v.add("status", g.get("videoStatus"));
            v.addProperty("thumbnail", baseUrl() + "media/thumb-" + num(g, "id") + ".png");
            videos.add(resource("videos", num(g, "id"), v));
        }
        relate(game, "videos", videos, included);
        return game;
    }

    private static JsonObject breakdownResource(JsonObject g) {
        JsonObject a = new JsonObject();
        a.add("status", g.get("status"));
        a.add("deletedAt", g.has("breakdownDeletedAt") ? g.get("breakdownDeletedAt") : JsonNull.INSTANCE);
        return resource("breakdowns", num(g, "id"), a);
    }

    private JsonObject userResource(int id) {
        JsonObject u = need("users", id);
        JsonObject a = new JsonObject();
        a.add("firstName", u.get("firstName"));
        a.add("lastName", u.get("lastName"));
        return resource("users", id, a);
    }

    private JsonObject teamResource(int id) {
        JsonObject a = new JsonObject();
        a.add("name", need("teams", id).get("name"));
        return resource("teams", id, a);
    }

    private Object siteConfig(Req r) {
        for (JsonObject config : where("siteConfigs", "clientId", r.q("filter[clientId]"))) {
            JsonObject a = new JsonObject();
            a.add("minimumVersion", config.get("minimumVersion"));
            a.add("plannedForceUpgradeVersion", config.get("plannedForceUpgradeVersion"));
            return document(resource("site-configs", str(config, "clientId"), a), new LinkedHashMap<String, JsonObject>());
        }
        throw new Http(404, "No site configuration for this client");
    }

    // stats

    /** The stat line of the user's player in the game, with the team it played for, or null. */
    private Object[] statLine(JsonObject g, int userId) {
        for (String side : new String[]{"teamId", "opposingTeamId"}) {
            JsonObject team = need("teams", num(g, side));
            for (JsonObject p : where("players", "rosterId", str(team, "rosterId"))) {
                if (num(p, "userId") == userId && g.has("box") && g.getAsJsonObject("box").has(str(p, "id"))) {
                    return new Object[]{team, g.getAsJsonObject("box").getAsJsonArray(str(p, "id"))};
                }
            }
        }
        return null;
    }

    private Object personalStats(Req r) {
        JsonObject request = r.json();
        String sport = str(request, "sport");
        JsonArray data = new JsonArray();
        for (JsonElement id : request.getAsJsonArray("gameIds")) {
            JsonObject g = byId("games", id.getAsInt());
            Object[] line = g == null || !canSee(r.user, g) ? null : statLine(g, num(request, "userId"));
            JsonObject stats = new JsonObject();
            boolean available = line != null && sport.equals(sportCode((JsonObject) line[0]));
            if (available) {
                JsonArray columns = columns((JsonObject) line[0]);
                for (int i = 0; i < columns.size(); i++) {
                    stats.addProperty(columns.get(i).getAsJsonArray().get(0).getAsString(), fmt(((JsonArray) line[1]).get(i).getAsDouble()));
                }
            }
            JsonObject a = new JsonObject();
            a.addProperty("gameId", id.getAsInt());
            a.addProperty("sport", sport);
            a.addProperty("available", available);
            a.add("stats", stats);
            JsonObject report = new JsonObject();
            report.addProperty("type", "stats-reports");
            report.add("attributes", a);
            data.add(report);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    /** Season averages, totals and game log of the player for seasonId and gameType ("" = all types). */
    private Object analytics(Req r) {
        JsonObject player = need("players", r.id(1));
        JsonObject team = teamOfRoster(num(player, "rosterId"));
        if (!teamIds(r.user, false).contains(num(team, "id"))) throw new Http(403, "Not a player of the user's teams");
        JsonObject season = null;
        for (JsonElement s : need("leagues", num(team, "leagueId")).getAsJsonArray("seasons")) {
            if (str(s.getAsJsonObject(), "id").equals(r.q("seasonId"))) season = s.getAsJsonObject();
        }
        if (season == null) throw new Http(404, "No such season in the team's league");
        String type = r.q("gameType");
        JsonArray columns = columns(team);
        double[] totals = new double[columns.size()];
        int played = 0;
        List<JsonObject> games = rows("games");
        sort(games, "-datePlayed");
        List<JsonElement> log = new ArrayList<>();
        for (JsonObject g : games) {
            String date = str(g, "datePlayed");
            boolean isTeam = num(g, "teamId") == num(team, "id");
            if (!isTeam && num(g, "opposingTeamId") != num(team, "id") || date.compareTo(str(season, "startDate")) < 0
                    || date.compareTo(str(season, "endDate")) > 0 || type != null && !type.isEmpty() && !type.equals(str(g, "gameType"))) continue;
            JsonObject box = g.getAsJsonObject("box");
            if (box == null || !box.has(str(player, "id"))) continue;
            JsonArray line = box.getAsJsonArray(str(player, "id"));
            double[] values = new double[columns.size()];
            for (int i = 0; i < values.length; i++) totals[i] += values[i] = line.get(i).getAsDouble();
            played++;
            List<String> row = cells(str(need("teams", num(g, isTeam ? "opposingTeamId" : "teamId")), "name"), values, 1);
            row.add(0, date);
            log.add(GSON.toJsonTree(row));
        }
        JsonArray tables = new JsonArray();
        List<JsonElement> averages = new ArrayList<>();
        List<JsonElement> sums = new ArrayList<>();
        if (played > 0) {
            averages.add(GSON.toJsonTree(cells(String.valueOf(played), totals, played)));
            sums.add(GSON.toJsonTree(cells(String.valueOf(played), totals, 1)));
        }
        tables.add(table("Averages", "GP", columns, averages));
        tables.add(table("Totals", "GP", columns, sums));
        tables.add(table("Game Log", "Date,Opponent", columns, log));
        return GSON.toJson(tables);
    }

    // plays and tags

    private Object filterPlays(Req r) {
        JsonObject f = r.json();
        JsonObject g = game(r, num(f, "gameId"));
        JsonObject filter = null;
        for (JsonObject set : rows("filterSets")) {
            for (JsonElement e : set.getAsJsonArray("filters")) if (num(e.getAsJsonObject(), "id") == num(f, "filterId")) filter = e.getAsJsonObject();
        }
        JsonArray ids = new JsonArray();
        for (JsonObject p : where("plays", "gameId", str(g, "id"))) {
            boolean match = false;
            if (num(f, "customTagId") != 0) {
                match = play(p).getAsJsonArray("customTagIds").contains(new JsonPrimitive(num(f, "customTagId")));
            } else if (filter != null) {
                for (JsonElement e : p.getAsJsonArray("tags")) {
                    JsonArray tag = e.getAsJsonArray();
                    int tagFilter = tag.get(0).getAsInt();
                    boolean kind = "Player".equals(str(filter, "name")) || tagFilter == num(filter, "id") || parentOf(tagFilter) == num(filter, "id");
                    boolean team = num(f, "teamId") == 0 || tag.get(1).getAsInt() == num(f, "teamId");
                    boolean player = num(f, "playerId") == 0 || !tag.get(2).isJsonNull() && tag.get(2).getAsInt() == num(f, "playerId");
                    match |= kind && team && player;
                }
            }
            if (match) ids.add(num(p, "id"));
        }
        return ids;
    }

    private int parentOf(int filterId) {
        for (JsonObject set : rows("filterSets")) {
            for (JsonElement e : set.getAsJsonArray("filters")) if (num(e.getAsJsonObject(), "id") == filterId) return num(e.getAsJsonObject(), "parent");
        }
        return 0;
    }

    private Object tagPlays(Req r) {
        JsonObject body = r.json();
        for (JsonElement playId : body.getAsJsonArray("playIds")) {
            JsonObject p = need("plays", playId.getAsInt());
            if ((permissions(game(r, num(p, "gameId")), r.user) & 16) == 0) throw new Http(403, "Custom tags of this game can't be edited");
            if (!p.has("customTagIds")) p.add("customTagIds", new JsonArray());
            for (JsonElement tagId : body.getAsJsonArray("customTagIds")) {
                need("customTags", tagId.getAsInt());
                if (!p.getAsJsonArray("customTagIds").contains(tagId)) p.getAsJsonArray("customTagIds").add(tagId);
            }
        }
        return new JsonObject();
    }

    // reels

    /** Whether the reel belongs to one of the roles, or is shared with the user or one of the roles' teams. */
    private boolean isRelated(JsonObject reel, JsonObject user, List<Integer> roleIds) {
        if (roleIds.contains(num(reel, "roleId"))) return true;
        for (JsonObject share : where("reelShares", "reelId", str(reel, "id"))) {
            if (num(share, "sharedWithUserId") == num(user, "id")) return true;
            for (JsonElement role : user.getAsJsonArray("roles")) {
                if (roleIds.contains(num(role.getAsJsonObject(), "id")) && num(role.getAsJsonObject(), "teamId") == num(share, "teamId")) return true;
            }
        }
        return false;
    }

    private static List<Integer> roleIds(JsonObject user) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement role : user.getAsJsonArray("roles")) ids.add(num(role.getAsJsonObject(), "id"));
        return ids;
    }

    private JsonObject reel(Req r, int id) {
        JsonObject reel = need("reels", id);
        if (!isRelated(reel, r.user, roleIds(r.user))) throw new Http(403, "The reel is not shared with this user");
        return reel;
    }

    private Object reels(Req r) {
        List<Integer> roles = new ArrayList<>();
        for (String id : r.qs("relatedRoleIds")) if (roleIds(r.user).contains(Integer.parseInt(id))) roles.add(Integer.parseInt(id));
        String name = r.q("name") == null ? "" : r.q("name").toLowerCase(Locale.US);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject reel : rows("reels")) {
            if (!isRelated(reel, r.user, roles) || !str(reel, "name").toLowerCase(Locale.US).contains(name)) continue;
            if (r.q("isDeleted") != null && bool(reel, "isDeleted") != "1".equals(r.q("isDeleted"))) continue;
            found.add(reel);
        }
        if (r.q("sortBy") != null) sort(found, ("desc".equals(r.q("sortOrder")) ? "-" : "") + r.q("sortBy"));
        JsonArray reels = new JsonArray();
        for (JsonObject reel : page(found, r.q("start") == null ? 0 : Integer.parseInt(r.q("start")), r.q("count"))) {
            JsonObject out = copy(reel, "roleId", "isDeleted");
            out.addProperty("permissions", num(reel, "uploaderUserId") == num(r.user, "id") ? 15 : 2);
            out.add("shares", shares(reel).get("shares"));
            reels.add(out);
        }
        return reels;
    }

    private Object saveReel(Req r) {
        JsonObject reel = reel(r, r.id(1));
        if (num(reel, "uploaderUserId") != num(r.user, "id")) throw new Http(403, "Only the reel's owner can change it");
        JsonObject body = r.json();
        for (String key : new String[]{"name", "plays", "telestrations"}) if (body.has(key) && !body.get(key).isJsonNull()) reel.add(key, body.get(key));
        reel.addProperty("updatedAt", java.time.Instant.now().toString());
        return new JsonObject();
    }

    private JsonObject shares(JsonObject reel) {
        JsonArray shares = new JsonArray();
        for (JsonObject share : where("reelShares", "reelId", str(reel, "id"))) shares.add(share(share));
        JsonObject body = new JsonObject();
        body.add("reelId", reel.get("id"));
        body.add("shares", shares);
        return body;
    }

    /** Body {email} shares the reel with that person, {teamId} with that team. */
    private Object shareReel(Req r) {
        JsonObject reel = reel(r, r.id(1));
        if (num(reel, "uploaderUserId") != num(r.user, "id")) throw new Http(403, "Only the reel's owner can share it");
        JsonObject body = r.json();
        JsonObject share = new JsonObject();
        share.addProperty("id", newId());
        share.add("reelId", reel.get("id"));
        share.add("userId", r.user.get("id"));
        if (body.has("email")) {
            JsonObject with = userByEmail(str(body, "email"));
            if (with == null) throw new Http(404, "No user with this e-mail address");
            share.add("sharedWithUserId", with.get("id"));
        } else {
            share.add("teamId", need("teams", num(body, "teamId")).get("id"));
        }
        for (JsonObject s : where("reelShares", "reelId", str(reel, "id"))) {
            if (num(s, "teamId") == num(share, "teamId") && num(s, "sharedWithUserId") == num(share, "sharedWithUserId")) return shares(reel);
        }
        table("reelShares").add(share);
        return shares(reel);
    }

    // notifications

    /** The path's user id, which must be the signed-in user. */
    private static int self(Req r) {
        if (r.id(1) != num(r.user, "id")) throw new Http(403, "Another user's settings");
        return r.id(1);
    }

    private static JsonObject attributes(Req r, int userId) {
        JsonObject data = r.json().getAsJsonObject("data");
        JsonObject a = data == null || !data.has("attributes") ? new JsonObject() : data.getAsJsonObject("attributes").deepCopy();
        a.addProperty("userId", userId);
        return a;
    }

    /** Removes the user's rows whose key has the value; true when there was one. */
    private boolean remove(String name, int userId, String value, String key) {
        boolean removed = false;
        for (java.util.Iterator<JsonElement> it = table(name).iterator(); it.hasNext(); ) {
            JsonObject row = it.next().getAsJsonObject();
            if (num(row, "userId") == userId && String.valueOf(value).equals(str(row, key))) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    // media placeholders

    private static Raw video(JsonObject of) {
        byte[] header = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};
        byte[] bytes = java.util.Arrays.copyOf(header, 4096);
        for (int i = header.length; i < bytes.length; i++) bytes[i] = (byte) (num(of, "id") + i);
        return new Raw("video/mp4", bytes);
    }

    /** A 64x36 PNG in one colour picked by the seed number. */
    private static byte[] png(int seed) throws IOException {
        int w = 64, h = 36, rgb = java.awt.Color.HSBtoRGB((seed * 0.137f) % 1f, 0.5f, 0.8f);
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++, i += 3) {
                raw[i] = (byte) (rgb >> 16);
                raw[i + 1] = (byte) (rgb >> 8);
                raw[i + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typed = (type).getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typed);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typed);
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- JSON:API documents ----

    private static JsonObject resource(String type, Object id, JsonObject attributes) {
        JsonObject r = new JsonObject();
        r.addProperty("type", type);
        r.addProperty("id", String.valueOf(id));
        r.add("attributes", attributes);
        r.add("relationships", new JsonObject());
        return r;
    }

    /** Links the resource (or array of resources) as relationship name, and includes it. */
    private static void relate(JsonObject from, String name, JsonElement to, Map<String, JsonObject> included) {
        JsonArray targets = to.isJsonArray() ? to.getAsJsonArray() : new JsonArray();
        if (!to.isJsonArray()) targets.add(to);
        JsonArray links = new JsonArray();
        for (JsonElement t : targets) {
            JsonObject link = new JsonObject();
            link.add("type", t.getAsJsonObject().get("type"));
            link.add("id", t.getAsJsonObject().get("id"));
            links.add(link);
            included.put(str(link, "type") + "/" + str(link, "id"), t.getAsJsonObject());
        }
        JsonObject relationship = new JsonObject();
        relationship.add("data", to.isJsonArray() ? links : links.get(0));
        from.getAsJsonObject("relationships").add(name, relationship);
    }

    private static JsonObject document(JsonElement data, Map<String, JsonObject> included) {
        JsonObject doc = new JsonObject();
        doc.add("data", data);
        doc.add("included", array(new ArrayList<JsonElement>(included.values())));
        return doc;
    }

    // ---- HTTP plumbing ----

    private void route(String method, String regex, Handler handler) {
        mRoutes.add(new Object[]{method, Pattern.compile(regex), handler});
    }

    private void exchange(HttpExchange ex) throws IOException {
        int code = 200;
        Object result;
        try {
            result = dispatch(ex);
        } catch (Http e) {
            code = e.code;
            result = e.getMessage().startsWith("{") ? e.getMessage() : error(e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            result = error(500, String.valueOf(e));
        }
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (result instanceof Raw) {
            type = ((Raw) result).type;
            bytes = ((Raw) result).bytes;
        } else if (result instanceof String) {
            bytes = ((String) result).getBytes(StandardCharsets.UTF_8);
            if (!((String) result).startsWith("{") && !((String) result).startsWith("[")) type = "text/plain; charset=utf-8";
        } else {
            bytes = GSON.toJson(result == null ? new JsonObject() : result).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange ex) throws Exception {
        Req r = new Req();
        String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        parseForm(ex.getRequestURI().getRawQuery(), r.query);
        r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) parseForm(r.body, r.query);
        for (Object[] route : mRoutes) {
            Matcher m = ((Pattern) route[1]).matcher(path);
            if (!route[0].equals(ex.getRequestMethod()) || !m.matches()) continue;
            r.path = m;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Integer userId = auth == null ? null : mTokens.get(auth.replaceFirst("(?i)^Bearer\\s+", ""));
            r.user = userId == null ? null : byId("users", userId);
            if (r.user == null && !isPublic(path)) throw new Http(401, "A valid bearer token is required");
            return ((Handler) route[2]).handle(r);
        }
        throw new Http(404, "No such resource: " + ex.getRequestMethod() + " /" + path);
    }

    private static void parseForm(String raw, Map<String, List<String>> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!into.containsKey(key)) into.put(key, new ArrayList<String>());
            into.get(key).add(value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static JsonObject error(int code, String detail) {
        JsonObject e = new JsonObject();
        e.addProperty("status", String.valueOf(code));
        e.addProperty("detail", detail);
        JsonArray errors = new JsonArray();
        errors.add(e);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return body;
    }

    // ---- data helpers ----

    private JsonArray table(String name) {
        if (!mDb.has(name)) mDb.add(name, new JsonArray());
        return mDb.getAsJsonArray(name);
    }

    private List<JsonObject> rows(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : table(name)) list.add(e.getAsJsonObject());
        return list;
    }

    private JsonObject byId(String name, int id) {
        for (JsonObject o : rows(name)) if (num(o, "id") == id) return o;
        return null;
    }

    private JsonObject need(String name, int id) {
        JsonObject o = byId(name, id);
        if (o == null) throw new Http(404, name + " " + id + " not found");
        return o;
    }

    private int newId() {
        return ++mNextId;
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private List<JsonObject> where(String name, String key, String value) {
        return where(rows(name), key, value);
    }

    /** The rows whose key has the value (compared as text; a missing key is null). */
    private static List<JsonObject> where(List<JsonObject> list, String key, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : list) if (String.valueOf(str(o, key)).equals(String.valueOf(value))) found.add(o);
        return found;
    }

    /** count items from start (all when count is null). */
    private static <T> List<T> page(List<T> list, int start, String count) {
        int end = count == null ? list.size() : Math.min(list.size(), start + Integer.parseInt(count));
        return start >= end ? new ArrayList<T>() : new ArrayList<>(list.subList(start, end));
    }

    private static JsonObject copy(JsonObject o, String... without) {
        JsonObject c = o.deepCopy();
        for (String key : without) c.remove(key);
        return c;
    }

    private static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static boolean isPublic(String path) {
        return path.startsWith("media/") || path.equals("oauth/token") || path.equals("users/password-reset");
    }
}
