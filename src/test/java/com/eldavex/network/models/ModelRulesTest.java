/*
 * Unit checks of model and utility rules the screens rely on, run under Robolectric so Android's
 * org.json and preferences work: numeric version comparison, StatTable parsing of normal, empty,
 * null and malformed JSON, season ordering and month labels, a Game round-tripped through
 * KOIPreference, and Role.isAthlete for every role type. Each test builds its own data; the
 * stored-game test clears its preference key again at the end.
 */
package com.eldavex.network.models;

import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIUtils;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the screens rest on: versions, stat tables, seasons, stored games, roles. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void versionsCompareByNumberNotText() {
        // As text "2.10.0" sorts below "2.2.3", but compared part by part 10 beats 2, so the
        // current version is below the minimum.
        assertTrue(KOIUtils.isCurrentVersionBelowMinimum("2.2.3", "2.10.0"));
        // A missing part counts as lower: "2.2" is below "2.2.1".
        assertTrue(KOIUtils.isCurrentVersionBelowMinimum("2.2", "2.2.1"));
        assertFalse(KOIUtils.isCurrentVersionBelowMinimum("2.2.3", "2.2.3"));
        // The first part decides: 3 beats 2 whatever follows.
        assertFalse(KOIUtils.isCurrentVersionBelowMinimum("3.0", "2.9.9"));
    }

    @Test
    public void statTablesAreBuiltFromTheirJson() throws JSONException {
        // The second table has headers but no rows and must still come back as a table that
        // reports empty.
        List<StatTable> tables = StatTable.buildTables(
                "[{\"name\":\"Box Score\",\"headers\":[\"Player\",\"PTS\"],\"rows\":[[\"J. Smith\",\"12\"]]},"
                        + "{\"name\":\"Shooting\",\"headers\":[\"Player\"],\"rows\":[]}]");
        assertEquals(2, tables.size());
        assertEquals("Box Score", tables.get(0).getTableName());
        assertEquals(Arrays.asList("J. Smith", "12"), tables.get(0).rows.get(0));
        assertFalse(tables.get(0).isEmpty());
        assertTrue(tables.get(1).isEmpty());

        // An empty array and null both give an empty list rather than an exception.
        assertTrue(StatTable.buildTables("[]").isEmpty());
        assertTrue(StatTable.buildTables(null).isEmpty());
        // A table without a rows key is treated like one with an empty rows array.
        for (StatTable t : StatTable.buildTables("[{\"name\":\"A\",\"rows\":[]},{\"name\":\"B\"}]")) {
            assertTrue(t.isEmpty());
        }
        try {
            // Malformed JSON surfaces as JSONException instead of an empty list.
            StatTable.buildTables("{\"name\":");
            fail("broken JSON must throw");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void seasonsSortByStartAndShowTheirMonths() throws Exception {
        Season later = season(2, "2017-08-01", "2018-07-31");
        Season earlier = season(1, "2016-08-01", "2017-07-31");
        // Listed latest first so the sort has to reorder them by start date.
        List<Season> seasons = new ArrayList<>(Arrays.asList(later, earlier));
        Collections.sort(seasons);
        assertEquals(Arrays.asList(earlier, later), seasons);
        // The label uses the short month name and year of both the start and the end date.
        assertEquals("Aug 2016 - Jul 2017", Season.getFormattedDateNames(earlier));
    }

    @Test
    public void storedGameKeepsItsDrawingsAndNullClearsIt() {
        Game game = new Game();
        game.id = 7;
        Glyph glyph = new Glyph();
        glyph.color = "#FF0000";
        glyph.points = Arrays.asList(0.25, 0.5, 0.75, 0.5);
        game.playTelestrations = new ArrayList<>(Collections.singletonList(
                new Telestration(7, 3.5, 11, null, Collections.singletonList(glyph))));
        KOIPreference.put("selected_game", game);

        // Read back as a new object, so the checks cover the nested telestration, the boxed playId
        // and the glyph points surviving serialisation.
        Game stored = KOIPreference.get("selected_game", Game.class);
        assertEquals(7, stored.id);
        Telestration t = stored.playTelestrations.get(0);
        assertEquals(Integer.valueOf(11), t.playId);
        assertEquals(3.5, t.time, 0);
        assertEquals(glyph.points, t.glyphs.get(0).points);

        // Storing null removes the value, so get returns null rather than the previous game.
        KOIPreference.put("selected_game", null);
        assertNull(KOIPreference.get("selected_game", Game.class));
    }

    @Test
    public void roleIsAthleteExactlyForTheAthleteType() {
        // Loops over every enum value, so only the athlete type may yield true and any added type
        // is checked as well.
        for (Role.KOIRoleType type : Role.KOIRoleType.values()) {
            Role role = new Role();
            role.type = type.roleType;
            assertEquals(type == Role.KOIRoleType.KOIRoleTypeAthlete, role.isAthlete());
        }
    }

    private static Season season(int id, String start, String end) {
        Season s = new Season();
        s.id = id;
        s.startDate = start;
        s.endDate = end;
        return s;
    }
}
