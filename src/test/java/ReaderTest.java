/*
 * Drives the editor window through Gui: each test presses buttons, naming the files for their
 * dialogs, then checks the buttons' enabled state, the messages Gui collects and the files
 * written. Before each test, start deletes status.dat and rewrites map.chk in the working
 * directory, then opens a new window; stop interrupts and disposes it. Archive tests build and
 * unpack archives with the smpq command, and two tests run Gui as a process of its own through
 * Maps.java.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The editor window, driven through its buttons (needs a display: xvfb-run). Files live in the
 * working directory, where Reader also writes scenario.chk.
 */
class ReaderTest {
	Gui gui;

	@BeforeEach
	void start() throws IOException {
		// Skips rather than fails when there is no display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// status.dat keeps user info between runs; deleting it gives each test an empty start,
		// which userInfoIsKeptAfterQuit relies on.
		new File("status.dat").delete();
		Maps.write(new File("map.chk"), Maps.standard());
		gui = new Gui();
	}

	@AfterEach
	void stop() {
		// gui stays null when start stopped at the display assumption.
		if (gui != null) {
			gui.interrupt();
			gui.main.dispose();
		}
	}

	static int run(File dir, String path, String... command) throws Exception {
		// inheritIO sends the tool's output to the test console; callers here ignore the returned
		// exit code.
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).inheritIO();
		if (path != null) {
			pb.environment().put("PATH", path);
		}
		return pb.start().waitFor();
	}

	/** An archive made with smpq, holding data as staredit\scenario.chk. */
	static File archive(String name, byte[] data) throws Exception {
		File dir = new File("src-" + name, "staredit");
		dir.mkdirs();
		Maps.write(new File(dir, "scenario.chk"), data);
		// Deleting first means no archive from an earlier run is left in its place.
		new File(name).delete();
		// Runs in src-name, so the file is named relative to it as staredit/scenario.chk.
		run(dir.getParentFile(), null, "smpq", "-c", "-M", "1", "-m", "1024", "-C", "PKWARE",
			new File(name).getAbsolutePath(), "staredit/scenario.chk");
		return new File(name);
	}

	static byte[] extract(File archive) throws Exception {
		File dir = new File("out-" + archive.getName());
		dir.mkdirs();
		// Removing an earlier extraction makes read fail if nothing is extracted, instead of
		// returning stale bytes.
		new File(dir, "staredit/scenario.chk").delete();
		run(dir, null, "smpq", "-e", archive.getAbsolutePath(), "staredit\\scenario.chk");
		return Maps.read(new File(dir, "staredit/scenario.chk"));
	}

	@Test
	void buttonsFollowTheLoadedMap() throws Exception {
		assertTrue(gui.button("Load").isEnabled());
		assertFalse(gui.button("Protect").isEnabled());
		assertFalse(gui.button("Save").isEnabled());
		Maps.write(new File("notmap.txt"), "not a map".getBytes());
		gui.press("Load", "notmap.txt");
		// Text without map sections is refused, and Save CHK stays disabled.
		assertEquals(List.of("505: Start Load. class java.io.IOException:Not a map file"), gui.messages);
		assertFalse(gui.button("Save CHK").isEnabled());
		gui.press("Load", "map.chk");
		assertTrue(gui.button("Save CHK").isEnabled());
		assertTrue(gui.button("Save").isEnabled());
	}

	@Test
	void saveChkWritesTheLoadedMap() throws Exception {
		gui.press("Load", "map.chk");
		gui.press("Save CHK", "saved.chk");
		assertArrayEquals(Maps.standard(), Maps.read(new File("saved.chk")));
	}

	@Test
	void copySectionsImportsTheTickedGroupsItCan() throws Exception {
		// Tileset 7 with no COLR and no TRIG, so of the three ticked groups only Terrain can be
		// taken from it.
		Maps.write(new File("other.chk"), Maps.map(7, false, null));
		gui.actions.put("Copy Sections", d -> {
			for (Checkbox c : Gui.all(d, Checkbox.class)) {
				c.setState(List.of("Terrain", "Triggers", "Player Colors").contains(c.getLabel()));
			}
			Gui.click(d, "Import Sections");
		});
		gui.press("Load", "map.chk");
		gui.press("Copy Sections", "other.chk");
		gui.press("Save CHK", "copied.chk");
		// Two errors, for the Triggers and Color groups that other.chk lacks. The saved map then
		// has the other map's tileset but keeps the loaded map's colors and trigger.
		assertEquals(2, gui.messages.size(), gui.messages.toString());
		assertTrue(gui.messages.get(0).startsWith("602: Section copy failed."));
		assertTrue(gui.messages.get(0).contains("Triggers"));
		assertTrue(gui.messages.get(1).contains("Color"));
		MapUnderstanding copied = Maps.load(Maps.read(new File("copied.chk")));
		assertEquals(7, copied.getTerrain());
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, copied.getPlayerColors());
		assertArrayEquals(Maps.standardTrigger(), copied.getMap().get("TRIG"));
	}

	@Test
	void archiveLoadsAndSavesIntoANewArchive() throws Exception {
		File original = archive("orig.scx", Maps.standard());
		byte before[] = Maps.read(original);
		// Answers the Terrain Changer dialog; Desert is expected to give tileset 5 in new.scx.
		gui.actions.put("Terrain Changer", d -> {
			Gui.all(d, Choice.class).get(0).select("Desert");
			Gui.click(d, "Convert Terrain");
		});
		Maps.write(new File("broken.scx"), "MPQ but no archive".getBytes());
		gui.press("Load", "orig.scx");
		gui.press("Load", "broken.scx");
		gui.press("Load");
		assertTrue(gui.button("Protect").isEnabled());
		gui.press("Change Terrain Type");
		// The names are offered in turn: the original, a name with a quote and a .zip name are
		// refused with 201, 202 and 203 before new.scx is written.
		gui.press("Save", "orig.scx", "a\"b.scx", "new.zip", "new.scx");
		assertEquals(6, gui.messages.size());
		assertTrue(gui.messages.get(0).startsWith("505: Start Load."));
		assertTrue(gui.messages.get(1).startsWith("550: Conversion done."));
		assertEquals("201: Cannot overwrite original.", gui.messages.get(2));
		assertEquals("202: Filename cannot contain quotes(\").", gui.messages.get(3));
		assertTrue(gui.messages.get(4).startsWith("203: "));
		assertTrue(gui.messages.get(5).startsWith("399: Map '"));
		assertEquals(5, Maps.load(extract(new File("new.scx"))).getTerrain());
		// The original archive must stay byte-identical and still hold tileset 4.
		assertArrayEquals(before, Maps.read(original));
		assertEquals(4, Maps.load(extract(original)).getTerrain());
	}

	@Test
	void saveReportsAnArchiveTheToolCouldNotAddTo() throws Exception {
		gui.press("Load", "map.chk");
		gui.press("Save", "chk.scx");
		// Saving as an archive after loading a plain .chk gives error 305 with the absolute path.
		assertEquals(List.of("305: Save error writing '" + new File("chk.scx").getAbsolutePath() + "'."), gui.messages);
	}

	@Test
	void archiveWithoutTheStandInShowsTheInstallErrors() throws Exception {
		archive("orig.scx", Maps.standard());
		// With PATH cut to /usr/bin:/bin the mpq2k command cannot be found, and the printed
		// message list must show both install errors.
		String out = Maps.java(null, "/usr/bin:/bin", "Gui", "orig.scx");
		assertTrue(out.contains("[402: MPQ2K not installed correctly., 405: Unable to start mpq2k."), out);
	}

	@Test
	void userInfoIsKeptAfterQuit() throws Exception {
		// The first run prints empty user info and writes status.dat; the second run, given no
		// user info, must print what was stored.
		String first = Maps.java(null, null, "Gui", "map.chk", "protect", "Ann Maker", "ann@example.org");
		assertTrue(first.contains("User Info:  \n"), first);
		assertTrue(first.contains("503: Protection Enabled."), first);
		assertTrue(new File("status.dat").exists());
		String second = Maps.java(null, null, "Gui", "map.chk", "protect");
		assertTrue(second.contains("User Info: Ann Maker ann@example.org"), second);
	}
}
