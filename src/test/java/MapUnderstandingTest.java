/*
 * Tests of the map core, run straight against MapUnderstanding and through the Tester and MapSite
 * programs. Each test builds scenario bytes with Maps, writes them to the temporary directory or
 * loads them, and checks the values the programs print or return. Most edits are checked after
 * store and a fresh load, so only what is written back into the bytes counts.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map core with Tester and MapSite, and the edits and protection Reader asks for. */
class MapUnderstandingTest {
	/**
	 * JUnit gives each test its own empty directory, so files written by one test never meet
	 * another.
	 */
	@TempDir
	File dir;

	/** Runs a program's main, returning what it printed: standard output, then standard error. */
	static String[] run(Runnable main) {
		// The real streams are kept so that finally can put them back even when main throws;
		// without that, later tests would print into these buffers.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before toString reads it.
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] {o.toString(), e.toString()};
	}

	@Test
	void testerPrintsNameDescriptionAndSize() throws Exception {
		String map = Maps.write(new File(dir, "m.chk"), Maps.standard()).getPath();
		// With "0" the expected output is name, description and dimensions; with "256" it begins
		// with the numbered string table.
		assertEquals("Test Map\nMade for tests\n8x8\n", run(() -> Tester.main(new String[] {"0", map}))[0]);
		assertTrue(run(() -> Tester.main(new String[] {"256", map}))[0]
			.startsWith("1: Test Map\n2: Made for tests\n3: Anywhere\n"));
		String notMap = Maps.write(new File(dir, "x.txt"), "not a map at all".getBytes()).getPath();
		// These bytes hold no section with a known code, so load throws, and the exception is
		// expected on standard error, element 1.
		assertTrue(run(() -> Tester.main(new String[] {"0", notMap}))[1]
			.startsWith("MapUnderstanding$MapException: Not a map"));
	}

	@Test
	void mapSiteCreatesAndUpdatesTheInfoFile() throws Exception {
		String map = Maps.write(new File(dir, "m.chk"), Maps.map(6, false, null)).getPath();
		String zip = new File(dir, "m.zip").getPath();
		run(() -> MapSite.main(new String[] {zip, map, "mini.gif", "-create"}));
		HashMap info = MapSite.readFile(zip + ".txt");
		assertEquals("Test Map", info.get("Map_Name"));
		assertEquals("Made for tests", info.get("Map_Description"));
		assertEquals("8x8", info.get("Map_Size"));
		assertEquals("Ice", info.get("Terrain_Type"));
		assertEquals("BroodWar", info.get("Map_Type"));
		assertEquals("2", info.get("Min_Players"));
		assertEquals("2", info.get("Max_Players"));
		assertEquals("Unknown", info.get("Author"));
		assertEquals("mini.gif", info.get("Map_Minimap_Filename"));

		// A second run without -create keeps the Author and Min_Players already in the file, but
		// Map_Name is taken from the map again.
		Files.writeString(new File(zip + ".txt").toPath(), "Author|Ann|\nMap_Name|Old|\nMin_Players|1|\n");
		run(() -> MapSite.main(new String[] {zip, map, "mini.gif"}));
		info = MapSite.readFile(zip + ".txt");
		assertEquals("Ann", info.get("Author"));
		assertEquals("Test Map", info.get("Map_Name"));
		assertEquals("1", info.get("Min_Players"));
		assertEquals("2", info.get("Max_Players"));
	}

	@Test
	void aMapWithNoHumanSlotWritesNoInfo() throws Exception {
		// The second OWNR replaces the first in its place, because MapStore.load lets a later
		// section of a code win; none of its first eight bytes is 6, so no slot counts as human.
		byte data[] = Maps.join(Maps.standard(), Maps.section("OWNR", Maps.le(1, 5, 5, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7)));
		assertEquals(0, Maps.load(data).getMaxPlayers());
		String map = Maps.write(new File(dir, "m.chk"), data).getPath();
		String zip = new File(dir, "m.zip").getPath();
		run(() -> MapSite.main(new String[] {zip, map, "mini.gif", "-create"}));
		assertFalse(new File(zip + ".txt").exists());
	}

	@Test
	void valuesWithoutTheirSections() throws Exception {
		MapUnderstanding empty = new MapUnderstanding();
		assertFalse(empty.isLoaded());
		assertEquals(0, empty.getMap().size());
		// VER alone is a known code, so the data loads; values from absent sections come back as
		// "" or "Unknown" because getValue gives -1.
		MapUnderstanding mu = Maps.load(Maps.section("VER ", Maps.le(2, 63)));
		assertTrue(mu.isLoaded());
		assertEquals("", mu.getMapName());
		assertEquals("Hybrid", mu.getMapTypeName());
		assertEquals("Unknown", mu.getTerrainName());
		assertEquals("StarCraft", Maps.load(Maps.section("VER ", Maps.le(2, 59))).getMapTypeName());
		assertEquals("Unknown", Maps.load(Maps.section("VER ", Maps.le(2, 60))).getMapTypeName());
		// getTerrainName masks the value with 7, so 15 gives index 7, Twilight.
		assertEquals("Twilight", Maps.load(Maps.section("ERA ", Maps.le(2, 15))).getTerrainName());
		// Empty data holds no section at all, so load throws.
		assertThrows(MapUnderstanding.MapException.class, () -> Maps.load(new byte[0]));
	}

	@Test
	void copySectionReplacesOrAddsAndNamesWhatIsMissing() throws Exception {
		MapUnderstanding mu = Maps.load(Maps.map(4, false, null));
		Understanding.MapStore other = Maps.load(Maps.map(7, true, Maps.standardTrigger())).getMap();
		mu.copySection("Tileset", other);
		mu.copySection("Triggers", other);
		assertEquals(7, mu.getTerrain());
		assertArrayEquals(Maps.standardTrigger(), mu.getMap().get("TRIG"));
		// The message must name the section, both when the other map lacks it and when the name is
		// not in SECTION_LIST.
		assertTrue(assertThrows(MapUnderstanding.MapException.class,
			() -> mu.copySection("Color", Maps.load(Maps.map(4, false, null)).getMap())).getMessage().contains("Color"));
		assertTrue(assertThrows(MapUnderstanding.MapException.class,
			() -> mu.copySection("Colour", other)).getMessage().contains("Colour"));
	}

	@Test
	void playerColorsAreKeptAfterSaving() throws Exception {
		MapUnderstanding mu = Maps.load(Maps.standard());
		int colors[] = mu.getPlayerColors();
		colors[0] = 11;
		assertTrue(mu.setPlayerColors(colors));
		assertArrayEquals(new int[] {11, 1, 2, 3, 4, 5, 6, 7}, Maps.load(mu.store()).getPlayerColors());
		MapUnderstanding original = Maps.load(Maps.map(4, false, null));
		// This map has no COLR section, so both calls give up.
		assertNull(original.getPlayerColors());
		assertFalse(original.setPlayerColors(colors));
	}

	@Test
	void terrainConvertsOnlyBetweenJungleDesertIceAndTwilight() throws Exception {
		MapUnderstanding mu = Maps.load(Maps.standard());
		assertTrue(mu.convertTerrain(7));
		assertEquals("Twilight", Maps.load(mu.store()).getTerrainName());
		// 3 and 8 fall outside 4-7, so both are refused and the tileset stays at 7.
		assertFalse(mu.convertTerrain(3));
		assertFalse(mu.convertTerrain(8));
		assertEquals(7, mu.getTerrain());
		// Tileset 0 is below 4, so nothing changes.
		MapUnderstanding badlands = Maps.load(Maps.map(0, true, null));
		assertFalse(badlands.convertTerrain(4));
		assertEquals(0, badlands.getTerrain());
	}

	@Test
	void repairDeletesOnlyLocationsWithAStringPastTheTable() throws Exception {
		MapUnderstanding mu = Maps.load(Maps.standard());
		byte mrgn[] = mu.getMap().get("MRGN");
		// The third location starts at offset 40, and its string field at 56 points one past the
		// table. The fourth location's field at 76 points at the last string and must survive.
		System.arraycopy(Maps.le(4, 1, 2, 3, 4), 0, mrgn, 40, 16);
		System.arraycopy(Maps.le(2, Maps.STRINGS.length + 1), 0, mrgn, 56, 2);
		System.arraycopy(Maps.le(2, Maps.STRINGS.length), 0, mrgn, 76, 2);
		assertTrue(mu.repairLocationStrings());
		byte saved[] = Maps.load(mu.store()).getMap().get("MRGN");
		assertArrayEquals(new byte[20], java.util.Arrays.copyOfRange(saved, 40, 60));
		assertEquals(4, saved[16]);
		assertEquals(Maps.STRINGS.length, saved[76]);
		// The deleted location now points at string 0, which is not past the count, so a second
		// pass finds nothing.
		assertFalse(mu.repairLocationStrings());
	}

	@Test
	void protectionDropsEditorSectionsAndKeepsTheUser() throws Exception {
		MapUnderstanding mu = Maps.load(Maps.standard());
		assertFalse(mu.isProtected());
		assertEquals(0, mu.getProtectionVersion());
		mu.setName("Ann Maker");
		mu.setEMail("ann@example.org");
		mu.fullProtect();
		MapUnderstanding saved = Maps.load(mu.store());
		assertTrue(saved.isProtected());
		assertEquals(1, saved.getProtectionVersion());
		// getGUInfo starts after the 4-byte version and drops the final terminator; the inner
		// terminator becomes a line break.
		assertEquals("Ann Maker\nann@example.org", saved.getGUInfo());
		for (String code : Maps.EDITOR_ONLY) {
			assertNull(saved.getMap().get(code), code);
		}
		// The protection section is put under a new code and so goes at the end, leaving TYPE
		// first.
		assertEquals("TYPE", saved.getMap().getCode(0));
		for (String code : new String[] {"VER ", "OWNR", "ERA ", "DIM ", "MTXM", "UNIT", "STR ", "MRGN", "TRIG", "SPRP", "COLR"}) {
			assertArrayEquals(Maps.load(Maps.standard()).getMap().get(code), saved.getMap().get(code), code);
		}
	}
}
