package com.eldavex.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the film service, the HTTPS API the app talks to (preference pref_environment_https_url),
 * which can't be had here: the paths and shapes of src/main/java/com/eldavex/network/apis/README.md on the
 * JDK's HTTP server. Seeded from stubs/server/seed.json; answers are computed from that data and the request
 * (bearer tokens from sign-in, filters, sorting, paging); writes are kept in memory; media are placeholders.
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

    /** A reply other than 200; a message starting with "{" is the body. */
    private static class Http extends RuntimeException {
        final int code;

        Http(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Req {
        Matcher path;
        Map<String, List<String>> query = new LinkedHashMap<>();
        String body;
        JsonObject user;

        String q(String key) {
            return query.containsKey(key) ? query.get(key).get(0) : null;
        }

        List<String> qs(String key) {
            return query.containsKey(key) ? query.get(key) : new ArrayList<String>();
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
        for (JsonObject g : rows("games")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("gameDefaults").entrySet()) if (!g.has(e.getKey())) g.add(e.getKey(), e.getValue());
            if (!g.has("uploaderTeamId")) g.add("uploaderTeamId", g.get("teamId"));
        }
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

    /** Starts it alone on the port given (default 8080) and prints the base URL. */
    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    /** stubs/server/seed.json of the working folder or one above it. */
    private static JsonObject loadSeed() throws IOException {
        File dir = new File("").getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/server/seed.json").exists()) dir = dir.getParentFile();
        if (dir == null) throw new IOException("stubs/server/seed.json not found");
        try (InputStream in = Files.newInputStream(new File(dir, "stubs/server/seed.json").toPath())) {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    // ---- routes ----

    private void routes() {
        route("POST", "oauth/token", this::signIn);
        route("POST", "users/password-reset", r -> {
            userByEmail(r.q("email"));
            return new JsonObject();
        });
        route("GET", "users/lookup", r -> copy(userByEmail(r.q("email")), "password"));
        route("GET", "users", r -> {
            List<JsonElement> users = new ArrayList<>();
            for (JsonObject u : relatedUsers(need("users", Integer.parseInt(r.q("relatedUserId"))))) users.add(copy(u, "password"));
            return array(page(users, 0, r.q("count")));
        });
        route("GET", "teams", r -> {
            JsonArray teams = new JsonArray();
            for (JsonObject t : rows("teams")) if (r.qs("teamIds").contains(str(t, "id"))) teams.add(team(num(t, "id")));
            return teams;
        });
        route("GET", "teams/(\\d+)", r -> team(r.id(1)));
        route("GET", "leagues", r -> array(page(rows("leagues"), 0, r.q("count"))));
        route("GET", "leagues/(\\d+)", r -> need("leagues", r.id(1)));
        route("GET", "players", r -> {
            JsonArray players = new JsonArray();
            boolean byUser = r.q("userId") != null;
            for (JsonObject p : where("players", byUser ? "userId" : "rosterId", r.q(byUser ? "userId" : "rosterId"))) players.add(copy(p, "rosterId"));
            return players;
        });
        route("GET", "players/(\\d+)/analytics", this::analytics);
        route("GET", "games/(\\d+)", r -> game(game(r, r.id(1)), r.user));
        route("PUT", "games/(\\d+)", this::saveGame);
        route("GET", "games/(\\d+)/arena-events", r -> arenaEvents(game(r, r.id(1))));
        route("GET", "games/(\\d+)/stats", r -> GSON.toJson(boxScores(game(r, r.id(1)))));
        route("GET", "v3/game-relations/(\\d+)/shares", this::gameShares);
        route("GET", "v3/users/(\\d+)/game-relations", this::gameRelations);
        route("GET", "v3/site-configs", r -> {
            for (JsonObject c : where("siteConfigs", "clientId", r.q("filter[clientId]"))) {
                JsonObject a = obj("minimumVersion", c.get("minimumVersion"), "plannedForceUpgradeVersion", c.get("plannedForceUpgradeVersion"));
                return obj("data", resource("site-configs", str(c, "clientId"), a));
            }
            throw new Http(404, "No site configuration for this client");
        });
        route("POST", "stats/personalized", this::personalStats);
        route("POST", "wsc/requests", r -> "wsc-" + ++mNextId);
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
        route("GET", "reels/(\\d+)/shares", r -> shares(reel(r, false)));
        route("POST", "reels/(\\d+)/shares", this::shareReel);
        route("PUT", "users/(\\d+)/preferences/([^/]+)", r -> keep("preferences", r, "name", r.path.group(2)));
        route("POST", "users/(\\d+)/push-tokens", r -> keep("pushTokens", r, "token", null));
        route("DELETE", "users/(\\d+)/push-tokens/([^/]+)", r -> obj("meta", obj("success", remove("pushTokens", self(r), "token", r.path.group(2)))));
        route("GET", "media/clip-(\\d+)\\.mp4", r -> video(need("plays", r.id(1))));
        route("GET", "media/film-(\\d+)\\.mp4", r -> video(need("games", r.id(1))));
        route("GET", "media/thumb-(\\d+)\\.png", r -> png(r.id(1)));
    }

    private static boolean isPublic(String path) {
        return path.startsWith("media/") || path.equals("oauth/token") || path.equals("users/password-reset");
    }

    // ---- users, teams, players ----

    private Object signIn(Req r) {
        JsonObject user = rows("users").stream().filter(u -> str(u, "email").equalsIgnoreCase(String.valueOf(r.q("username")))).findFirst().orElse(null);
        if (!"password".equals(r.q("grant_type")) || user == null || !str(user, "password").equals(r.q("password"))) {
            throw new Http(400, GSON.toJson(obj("error", "invalid_grant", "error_description", "The e-mail address or password is incorrect.")));
        }
        String access = UUID.randomUUID().toString();
        // Access tokens stay valid until the server stops: expires_in is reported as 3600, but
        // nothing removes an entry from mTokens, whereas an OAuth 2.0 access token lapses after
        // that many seconds.
        mTokens.put(access, num(user, "id"));
        // The refresh token is random and never stored, and only grant_type password is accepted.
        // Unlike OAuth 2.0's refresh_token grant, it can't be exchanged for a new access token
        // here.
        return obj("access_token", access, "token_type", "Bearer", "expires_in", 3600, "refresh_token", UUID.randomUUID().toString());
    }

    /** The user with the e-mail address (404 when there is none). */
    private JsonObject userByEmail(String email) {
        for (JsonObject u : rows("users")) if (str(u, "email").equalsIgnoreCase(String.valueOf(email))) return u;
        throw new Http(404, "Unknown e-mail address");
    }

    /** The user's team ids (of athlete roles only when athleteOnly). */
    private static List<Integer> teamIds(JsonObject user, boolean athleteOnly) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement role : user.getAsJsonArray("roles")) {
            if (!athleteOnly || num(role, "type") == ATHLETE) ids.add(num(role, "teamId"));
        }
        return ids;
    }

    /** Users on a team with the user, and users who shared film or reels with them. */
    private List<JsonObject> relatedUsers(JsonObject user) {
        List<Integer> teams = teamIds(user, false);
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject u : rows("users")) if (!Collections.disjoint(teams, teamIds(u, false))) users.add(u);
        List<JsonObject> shares = rows("gameShares");
        shares.addAll(rows("reelShares"));
        for (JsonObject share : shares) {
            JsonObject by = need("users", num(share, "userId"));
            if ((teams.contains(num(share, "teamId")) || num(share, "sharedWithUserId") == num(user, "id")) && !users.contains(by)) users.add(by);
        }
        return users;
    }

    private JsonObject team(int id) {
        JsonObject team = need("teams", id);
        JsonObject t = copy(team, "rosterId", "color");
        t.add("roster", roster(num(team, "rosterId")));
        return t;
    }

    private JsonObject roster(int rosterId) {
        JsonObject info = new JsonObject();
        for (JsonObject p : where("players", "rosterId", String.valueOf(rosterId))) info.add(str(p, "id"), p.get("jerseyNumber"));
        return obj("id", rosterId, "playerInfo", info);
    }

    /** BB, MLax, WLax or Scr: the stats code of the team's sport, null for other sports. */
    private static String sportCode(JsonObject team) {
        switch (num(team, "sportId")) {
            case 1: return "BB";
            case 3: return "Men".equals(str(team, "gender")) ? "MLax" : "WLax";
            case 5: return "Scr";
            default: return null;
        }
    }

    /** [key, header] pairs of the team's sport. */
    private JsonArray columns(JsonObject team) {
        String code = sportCode(team);
        return code == null ? new JsonArray() : mDb.getAsJsonObject("statColumns").getAsJsonArray(code);
    }

    // ---- games ----

    /** The share that brings the game to the user or one of the teams, or null. */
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
        return isOwn(game, teamIds(user, false)) || shareOf(game, user, teamIds(user, false)) != null;
    }

    private JsonObject game(Req r, int id) {
        JsonObject game = need("games", id);
        if (!canSee(r.user, game)) throw new Http(403, "The game is not shared with this user");
        return game;
    }

    /** Bits: 1 sharing, 2 viewing drawings, 4 editing drawings, 8 adding plays to reels, 16 editing custom tags. */
    private int permissions(JsonObject game, JsonObject user) {
        if (isOwn(game, teamIds(user, false))) return 31;
        JsonObject share = shareOf(game, user, teamIds(user, false));
        return share == null ? 0 : 8 | (bool(share, "isTelestrationsShared") ? 2 : 0);
    }

    private boolean breakdownAccess(JsonObject game, JsonObject user) {
        JsonObject share = shareOf(game, user, teamIds(user, false));
        return isOwn(game, teamIds(user, false)) || share != null && bool(share, "isBreakdownShared");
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
        game.add("rosters", obj(str(team, "id"), roster(num(team, "rosterId")), str(opponent, "id"), roster(num(opponent, "rosterId"))));
        if (num(g, "videoStatus") == 4) game.addProperty("videoUrl", baseUrl() + "media/film-" + num(g, "id") + ".mp4");
        JsonArray plays = new JsonArray();
        if (breakdown && num(g, "status") == FINALIZED) for (JsonObject p : where("plays", "gameId", str(g, "id"))) plays.add(play(p));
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

    /** A share as Share: userId shared it with the team teamId or the person of email. */
    private JsonObject share(JsonObject share) {
        JsonObject with = share.has("sharedWithUserId") ? need("users", num(share, "sharedWithUserId")) : null;
        return obj("id", share.get("id"), "userId", share.get("userId"), "teamId", share.get("teamId"), "email", with == null ? null : with.get("email"));
    }

    /** Keeps the game's drawings (playTelestrations of the body). */
    private Object saveGame(Req r) {
        JsonObject g = game(r, r.id(1));
        if ((permissions(g, r.user) & 4) == 0) throw new Http(403, "Drawings of this game can't be edited");
        JsonElement telestrations = r.json().get("playTelestrations");
        JsonArray kept = new JsonArray();
        for (JsonElement t : telestrations != null && telestrations.isJsonArray() ? telestrations.getAsJsonArray() : new JsonArray()) {
            t.getAsJsonObject().add("gameId", g.get("id"));
            kept.add(t);
        }
        g.add("playTelestrations", kept);
        return game(g, r.user);
    }

    /** One event per play with a shot; the play's first tag names the shooter. */
    private JsonArray arenaEvents(JsonObject g) {
        JsonArray events = new JsonArray();
        for (JsonObject p : where("plays", "gameId", str(g, "id"))) {
            JsonObject shot = p.getAsJsonObject("shot");
            if (shot == null) continue;
            JsonArray shooter = p.getAsJsonArray("tags").get(0).getAsJsonArray();
            events.add(obj("eventId", p.get("id"), "playId", p.get("id"), "teamId", shooter.get(1), "playerId", shooter.get(2),
                    "period", p.get("period"), "playNumber", p.get("playNumber"), "description", p.get("description"),
                    "x", shot.get("x"), "y", shot.get("y"), "shotType", shot.get("type"), "customTagIds", play(p).get("customTagIds")));
        }
        return events;
    }

    /** One table per team: a row per player with a stat line, then the totals. */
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
                double[] line = GSON.fromJson(box.get(str(p, "id")), double[].class);
                for (int i = 0; i < totals.length; i++) totals[i] += line[i];
                rows.add(cells(str(p, "firstName").charAt(0) + ". " + str(p, "lastName") + " #" + str(p, "jerseyNumber"), line, 1));
            }
            if (!rows.isEmpty()) rows.add(cells("Team", totals, 1));
            tables.add(table(str(team, "name"), "Player", columns, rows));
        }
        return tables;
    }

    private static JsonObject table(String name, String firstHeaders, JsonArray columns, List<JsonElement> rows) {
        JsonArray headers = GSON.toJsonTree(firstHeaders.split(",")).getAsJsonArray();
        for (JsonElement c : columns) headers.add(c.getAsJsonArray().get(1));
        return obj("name", name, "headers", headers, "rows", array(rows));
    }

    /** A table row: the label, then each value divided by divisor. */
    private static JsonArray cells(String label, double[] values, double divisor) {
        JsonArray row = new JsonArray();
        row.add(label);
        for (double v : values) row.add(v / divisor == Math.rint(v / divisor) ? String.valueOf((long) (v / divisor)) : String.format(Locale.US, "%.1f", v / divisor));
        return row;
    }

    private Object gameShares(Req r) {
        JsonObject g = game(r, r.id(1));
        Map<String, JsonObject> included = new LinkedHashMap<>();
        JsonArray data = new JsonArray();
        for (JsonObject share : where("gameShares", "gameId", str(g, "id"))) {
            JsonObject s = resource("shares", str(share, "id"), obj("isBreakdownShared", share.get("isBreakdownShared"), "isTelestrationsShared", share.get("isTelestrationsShared")));
            if (share.has("teamId")) relate(s, "sharedWithTeam", resource("teams", str(share, "teamId"), obj("name", need("teams", num(share, "teamId")).get("name"))), included);
            else relate(s, "sharedWithUser", userResource(num(share, "sharedWithUserId")), included);
            if (bool(share, "isBreakdownShared") && num(g, "status") > 0) relate(s, "breakdown", breakdownResource(g), included);
            data.add(s);
        }
        return obj("data", data, "included", array(new ArrayList<JsonElement>(included.values())));
    }

    /** The film list: games of the user's (athlete) teams and, with filter[users.sharedBy], those shared with them. */
    private Object gameRelations(Req r) {
        if (r.id(1) != num(r.user, "id")) throw new Http(403, "Only the signed-in user's film can be listed");
        List<Integer> teams = teamIds(r.user, "athlete".equals(r.q("filter[roleType]")));
        boolean withShared = "true".equals(r.q("filter[users.sharedBy]"));
        String name = r.q("filter[schoolOrTeamName]");
        List<String> types = r.q("filter[gameType]") == null ? null : Arrays.asList(r.q("filter[gameType]").split(","));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject g : rows("games")) {
            String names = str(need("teams", num(g, "teamId")), "name") + "\n" + str(need("teams", num(g, "opposingTeamId")), "name");
            if (!isOwn(g, teams) && (!withShared || shareOf(g, r.user, teams) == null)
                    || types != null && !types.contains(str(g, "gameType"))
                    || name != null && !names.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))
                    || r.q("filter[videos.status]") != null && !r.q("filter[videos.status]").equals(str(g, "videoStatus"))) continue;
            found.add(g);
        }
        sort(found, r.q("sort"));
        int size = r.q("page[size]") == null ? 20 : Integer.parseInt(r.q("page[size]"));
        int number = r.q("page[number]") == null ? 1 : Integer.parseInt(r.q("page[number]"));
        Map<String, JsonObject> included = new LinkedHashMap<>();
        JsonArray data = new JsonArray();
        for (JsonObject g : page(found, (number - 1) * size, String.valueOf(size))) {
            JsonObject relation = resource("game-relations", str(g, "id"), obj("breakdownAccess", breakdownAccess(g, r.user)));
            JsonObject home = need("teams", num(g, "teamId"));
            JsonObject game = resource("games", str(g, "id"), obj("datePlayed", g.get("datePlayed"), "sportId", home.get("sportId"),
                    "homeTeamName", home.get("name"), "awayTeamName", need("teams", num(g, "opposingTeamId")).get("name"),
                    "homeTeamScore", g.get("finalScore"), "awayTeamScore", g.get("opposingFinalScore")));
            JsonArray videos = new JsonArray();
            if (num(g, "videoStatus") > 0) {
                videos.add(resource("videos", str(g, "id"), obj("status", g.get("videoStatus"), "thumbnail", baseUrl() + "media/thumb-" + str(g, "id") + ".png")));
            }
            relate(game, "videos", videos, included);
            relate(relation, "games", game, included);
            if (num(g, "status") > 0) relate(relation, "breakdowns", breakdownResource(g), included);
            if (g.has("filmExchange")) relate(relation, "filmExchange", resource("film-exchanges", str(g, "id"), obj("name", g.get("filmExchange"))), included);
            JsonObject share = isOwn(g, teams) ? null : shareOf(g, r.user, teams);
            if (share != null) relate(relation, "sharedByUser", userResource(num(share, "userId")), included);
            relate(relation, "createdByUser", userResource(num(g, "uploaderUserId")), included);
            data.add(relation);
        }
        return obj("data", data, "included", array(new ArrayList<JsonElement>(included.values())));
    }

    /** Sorts by comma-separated fields ("-" = descending); a missing field counts as datePlayed. */
    private static void sort(List<JsonObject> list, String spec) {
        if (spec == null) return;
        Collections.sort(list, (a, b) -> {
            for (String key : spec.split(",")) {
                String field = key.replace("-", "");
                int c = String.valueOf(str(a, a.has(field) ? field : "datePlayed")).compareToIgnoreCase(String.valueOf(str(b, b.has(field) ? field : "datePlayed")));
                if (c != 0) return key.startsWith("-") ? -c : c;
            }
            return 0;
        });
    }

    private static JsonObject breakdownResource(JsonObject g) {
        return resource("breakdowns", str(g, "id"), obj("status", g.get("status"), "deletedAt", g.get("breakdownDeletedAt")));
    }

    private JsonObject userResource(int id) {
        JsonObject u = need("users", id);
        return resource("users", String.valueOf(id), obj("firstName", u.get("firstName"), "lastName", u.get("lastName")));
    }

    // ---- stats ----

    /** [team, stat line] of the user's player in the game, or null. */
    private Object[] statLine(JsonObject g, int userId) {
        for (String side : new String[]{"teamId", "opposingTeamId"}) {
            JsonObject team = need("teams", num(g, side));
            for (JsonObject p : where("players", "rosterId", str(team, "rosterId"))) {
                if (num(p, "userId") == userId && g.has("box") && g.getAsJsonObject("box").has(str(p, "id"))) {
                    return new Object[]{team, GSON.fromJson(g.getAsJsonObject("box").get(str(p, "id")), double[].class)};
                }
            }
        }
        return null;
    }

    /** Per game id, the user's stat line when the game's sport code is the one asked for. */
    private Object personalStats(Req r) {
        JsonObject request = r.json();
        String sport = str(request, "sport");
        JsonArray data = new JsonArray();
        for (JsonElement id : request.getAsJsonArray("gameIds")) {
            JsonObject g = byId("games", id.getAsInt());
            Object[] line = g == null || !canSee(r.user, g) ? null : statLine(g, num(request, "userId"));
            boolean available = line != null && sport.equals(sportCode((JsonObject) line[0]));
            JsonObject stats = new JsonObject();
            JsonArray columns = available ? columns((JsonObject) line[0]) : new JsonArray();
            JsonArray values = available ? cells("", (double[]) line[1], 1) : new JsonArray();
            for (int i = 0; i < columns.size(); i++) stats.add(columns.get(i).getAsJsonArray().get(0).getAsString(), values.get(i + 1));
            data.add(obj("type", "stats-reports", "attributes", obj("gameId", id.getAsInt(), "sport", sport, "available", available, "stats", stats)));
        }
        return obj("data", data);
    }

    /**
     * The player's averages, game log and playoff games for seasonId and gameType: "" every type, else the analytics
     * filter's position n (1 conference … 5 scrimmage), which is game type code n - 1.
     */
    private Object analytics(Req r) {
        JsonObject player = need("players", r.id(1));
        JsonObject team = where("teams", "rosterId", str(player, "rosterId")).get(0);
        if (!teamIds(r.user, false).contains(num(team, "id"))) throw new Http(403, "Not a player of the user's teams");
        JsonObject season = null;
        for (JsonElement s : need("leagues", num(team, "leagueId")).getAsJsonArray("seasons")) {
            if (str(s.getAsJsonObject(), "id").equals(r.q("seasonId"))) season = s.getAsJsonObject();
        }
        if (season == null) throw new Http(404, "No such season in the team's league");
        String type = r.q("gameType");
        JsonArray columns = columns(team);
        double[] totals = new double[columns.size()];
        List<JsonElement> log = new ArrayList<>();
        List<JsonElement> playoffs = new ArrayList<>();
        List<JsonObject> games = rows("games");
        sort(games, "-datePlayed");
        for (JsonObject g : games) {
            String date = str(g, "datePlayed");
            boolean home = num(g, "teamId") == num(team, "id");
            JsonObject box = g.getAsJsonObject("box");
            if (!home && num(g, "opposingTeamId") != num(team, "id") || date.compareTo(str(season, "startDate")) < 0 || date.compareTo(str(season, "endDate")) > 0
                    || type != null && !type.isEmpty() && Integer.parseInt(type) - 1 != num(g, "gameType") || box == null || !box.has(str(player, "id"))) continue;
            double[] line = GSON.fromJson(box.get(str(player, "id")), double[].class);
            for (int i = 0; i < totals.length; i++) totals[i] += line[i];
            JsonArray row = cells(str(need("teams", num(g, home ? "opposingTeamId" : "teamId")), "name"), line, 1);
            row.set(0, new JsonPrimitive(date + " " + row.get(0).getAsString()));
            log.add(row);
            if (num(g, "gameType") == 2) playoffs.add(row);
        }
        List<JsonElement> averages = log.isEmpty() ? new ArrayList<JsonElement>() : Arrays.<JsonElement>asList(cells(String.valueOf(log.size()), totals, log.size()));
        return GSON.toJson(Arrays.asList(table("Season Averages", "GP", columns, averages), table("Game Log", "Game", columns, log),
                table("Playoffs", "Game", columns, playoffs)));
    }

    // ---- plays and tags ----

    /**
     * Ids of the plays the BuildableFilter selects: with customTagId, those carrying it; else those with a tag
     * of filterId (or a sub filter; "Player" takes any) by teamId and, unless playerId is 0/null, that player.
     */
    private Object filterPlays(Req r) {
        JsonObject f = r.json();
        JsonObject g = game(r, num(f, "gameId"));
        JsonObject filter = filter(num(f, "filterId"));
        JsonArray ids = new JsonArray();
        for (JsonObject p : where("plays", "gameId", str(g, "id"))) {
            boolean match = num(f, "customTagId") != 0 && play(p).getAsJsonArray("customTagIds").contains(f.get("customTagId"));
            for (JsonElement e : p.getAsJsonArray("tags")) {
                JsonArray tag = e.getAsJsonArray();
                match |= num(f, "customTagId") == 0 && filter != null
                        && ("Player".equals(str(filter, "name")) || tag.get(0).getAsInt() == num(filter, "id") || num(filter(tag.get(0).getAsInt()), "parent") == num(filter, "id"))
                        && (num(f, "teamId") == 0 || tag.get(1).getAsInt() == num(f, "teamId"))
                        && (num(f, "playerId") == 0 || !tag.get(2).isJsonNull() && tag.get(2).getAsInt() == num(f, "playerId"));
            }
            if (match) ids.add(p.get("id"));
        }
        return ids;
    }

    private JsonObject filter(int id) {
        for (JsonObject set : rows("filterSets")) for (JsonElement e : set.getAsJsonArray("filters")) if (num(e, "id") == id) return e.getAsJsonObject();
        return null;
    }

    /** Puts each custom tag on each play (body {playIds, customTagIds}). */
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

    // ---- reels ----

    /** Whether the reel is of one of the roles, or shared with the user or one of the roles' teams. */
    private boolean isRelated(JsonObject reel, JsonObject user, List<Integer> roleIds) {
        if (roleIds.contains(num(reel, "roleId"))) return true;
        for (JsonObject share : where("reelShares", "reelId", str(reel, "id"))) {
            if (num(share, "sharedWithUserId") == num(user, "id")) return true;
            for (JsonElement role : user.getAsJsonArray("roles")) {
                if (roleIds.contains(num(role, "id")) && num(role, "teamId") == num(share, "teamId")) return true;
            }
        }
        return false;
    }

    private static List<Integer> roleIds(JsonObject user) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement role : user.getAsJsonArray("roles")) ids.add(num(role, "id"));
        return ids;
    }

    private JsonObject reel(Req r, boolean ownerOnly) {
        JsonObject reel = need("reels", r.id(1));
        if (!isRelated(reel, r.user, roleIds(r.user))) throw new Http(403, "The reel is not shared with this user");
        if (ownerOnly && num(reel, "uploaderUserId") != num(r.user, "id")) throw new Http(403, "Only the reel's owner can do this");
        return reel;
    }

    /** Reels of the signed-in user's roles among relatedRoleIds, filtered, sorted and paged. */
    private Object reels(Req r) {
        List<Integer> roles = new ArrayList<>();
        for (String id : r.qs("relatedRoleIds")) if (roleIds(r.user).contains(Integer.parseInt(id))) roles.add(Integer.parseInt(id));
        String name = r.q("name") == null ? "" : r.q("name").toLowerCase(Locale.US);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject reel : rows("reels")) {
            if (isRelated(reel, r.user, roles) && str(reel, "name").toLowerCase(Locale.US).contains(name)
                    && (r.q("isDeleted") == null || bool(reel, "isDeleted") == "1".equals(r.q("isDeleted")))) found.add(reel);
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

    /** Keeps the reel's name, plays and telestrations from the body. */
    private Object saveReel(Req r) {
        JsonObject reel = reel(r, true);
        JsonObject body = r.json();
        for (String key : new String[]{"name", "plays", "telestrations"}) if (body.has(key) && !body.get(key).isJsonNull()) reel.add(key, body.get(key));
        reel.addProperty("updatedAt", Instant.now().toString());
        return new JsonObject();
    }

    /** The reel's shares as Shares. */
    private JsonObject shares(JsonObject reel) {
        JsonArray shares = new JsonArray();
        for (JsonObject share : where("reelShares", "reelId", str(reel, "id"))) shares.add(share(share));
        return obj("reelId", reel.get("id"), "shares", shares);
    }

    /** Body {email} shares the reel with that person, {teamId} with that team; answers the reel's Shares. */
    private Object shareReel(Req r) {
        JsonObject reel = reel(r, true);
        JsonObject body = r.json();
        JsonObject share = obj("id", ++mNextId, "reelId", reel.get("id"), "userId", r.user.get("id"));
        if (body.has("email")) share.add("sharedWithUserId", userByEmail(str(body, "email")).get("id"));
        else share.add("teamId", need("teams", num(body, "teamId")).get("id"));
        for (JsonObject s : where("reelShares", "reelId", str(reel, "id"))) {
            if (num(s, "teamId") == num(share, "teamId") && num(s, "sharedWithUserId") == num(share, "sharedWithUserId")) return shares(reel);
        }
        table("reelShares").add(share);
        return shares(reel);
    }

    // ---- notifications ----

    /** The path's user id, which must be the signed-in user's. */
    private static int self(Req r) {
        if (r.id(1) != num(r.user, "id")) throw new Http(403, "Another user's settings");
        return r.id(1);
    }

    /** Keeps the body's data.attributes as the user's row, replacing the one with the same key. */
    private Object keep(String name, Req r, String key, String value) {
        JsonObject data = r.json().getAsJsonObject("data");
        JsonObject row = data == null || !data.has("attributes") ? new JsonObject() : data.getAsJsonObject("attributes");
        row.addProperty("userId", self(r));
        if (value != null) row.addProperty(key, value);
        remove(name, self(r), key, str(row, key));
        table(name).add(row);
        return r.json();
    }

    /** Removes the user's rows whose key has the value; true when there was one. */
    private boolean remove(String name, int userId, String key, String value) {
        boolean removed = false;
        for (Iterator<JsonElement> it = table(name).iterator(); it.hasNext(); ) {
            JsonElement row = it.next();
            if (num(row, "userId") == userId && String.valueOf(value).equals(str(row.getAsJsonObject(), key))) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    // ---- placeholder media ----

    /** 4 KB starting like an MP4 file. */
    private static Object[] video(JsonObject of) {
        return new Object[]{"video/mp4", Arrays.copyOf("\0\0\0\30ftypmp42\0\0\0\0mp42isom".getBytes(StandardCharsets.ISO_8859_1), 4096)};
    }

    /** A 64x36 PNG in one colour picked by the number. */
    private static Object[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB(seed * 0.137f % 1f, 0.5f, 0.8f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 36; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Object[]{"image/png", out.toByteArray()};
    }

    // ---- HTTP plumbing ----

    private void route(String method, String regex, Handler handler) {
        mRoutes.add(new Object[]{method, Pattern.compile(regex), handler});
    }

    /** JSON for objects, text for strings, {type, bytes} for media. */
    private void exchange(HttpExchange ex) throws IOException {
        int code = 200;
        Object result;
        try {
            result = dispatch(ex);
        } catch (Http e) {
            code = e.code;
            result = e.getMessage().startsWith("{") ? e.getMessage() : obj("errors", Arrays.asList(obj("status", String.valueOf(code), "detail", e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            result = obj("errors", Arrays.asList(obj("status", "500", "detail", String.valueOf(e))));
        }
        String text = result instanceof String ? (String) result : GSON.toJson(result instanceof Object[] ? null : result);
        String type = result instanceof Object[] ? (String) ((Object[]) result)[0] : text.startsWith("[") || text.startsWith("{")
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
        byte[] bytes = result instanceof Object[] ? (byte[]) ((Object[]) result)[1] : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange ex) throws Exception {
        Req r = new Req();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        parseForm(ex.getRequestURI().getRawQuery(), r.query);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
        r.body = body.toString("UTF-8");
        if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) parseForm(r.body, r.query);
        for (Object[] route : mRoutes) {
            r.path = ((Pattern) route[1]).matcher(path);
            if (!route[0].equals(ex.getRequestMethod()) || !r.path.matches()) continue;
            Integer userId = mTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("(?i)^Bearer\\s+", ""));
            r.user = userId == null ? null : byId("users", userId);
            if (r.user == null && !isPublic(path)) throw new Http(401, "A valid bearer token is required");
            return ((Handler) route[2]).handle(r);
        }
        throw new Http(404, "No such resource: " + ex.getRequestMethod() + " /" + path);
    }

    private static void parseForm(String raw, Map<String, List<String>> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], "UTF-8");
            if (!into.containsKey(key)) into.put(key, new ArrayList<String>());
            into.get(key).add(kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
        }
    }

    // ---- JSON helpers ----

    /** A JSON object of key, value pairs (null values left out). */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    private static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static JsonObject copy(JsonObject o, String... without) {
        JsonObject c = o.deepCopy();
        for (String key : without) c.remove(key);
        return c;
    }

    private static int num(JsonElement o, String key) {
        JsonElement e = o == null ? null : o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    /** The live rows of a seed table; public so that tests can read and change the data. */
    public JsonArray table(String name) {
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

    private List<JsonObject> where(String name, String key, String value) {
        return where(rows(name), key, value);
    }

    /** The rows whose key has the value, compared as text. */
    private static List<JsonObject> where(List<JsonObject> list, String key, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : list) if (String.valueOf(str(o, key)).equals(String.valueOf(value))) found.add(o);
        return found;
    }

    /** count items from start (the rest when count is null). */
    private static <T> List<T> page(List<T> list, int start, String count) {
        int end = count == null ? list.size() : Math.min(list.size(), start + Integer.parseInt(count));
        return start >= end ? new ArrayList<T>() : new ArrayList<>(list.subList(start, end));
    }

    /** A JSON:API resource object. */
    private static JsonObject resource(String type, String id, JsonObject attributes) {
        return obj("type", type, "id", id, "attributes", attributes, "relationships", new JsonObject());
    }

    /** Links the resource (or the array of resources) as relationship name and adds it to included. */
    private static void relate(JsonObject from, String name, JsonElement to, Map<String, JsonObject> included) {
        JsonArray links = new JsonArray();
        for (JsonElement t : to.isJsonArray() ? to.getAsJsonArray() : GSON.toJsonTree(Arrays.asList(to)).getAsJsonArray()) {
            links.add(obj("type", t.getAsJsonObject().get("type"), "id", t.getAsJsonObject().get("id")));
            included.put(str(t.getAsJsonObject(), "type") + "/" + str(t.getAsJsonObject(), "id"), t.getAsJsonObject());
        }
        from.getAsJsonObject("relationships").add(name, obj("data", to.isJsonArray() ? links : links.get(0)));
    }
}
