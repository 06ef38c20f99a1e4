/*
 * Runs TestLoad as a process in a temporary directory through Maps.java. It runs the command given
 * as its arguments, here cp copying a map to scenario.chk, and the test expects that file packed
 * into newb.scm, which ReaderTest.extract unpacks. The second run checks that newb.scm then holds
 * the second map.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TestLoad ends its JVM, so it runs as a process, with the mpq2k stand-in on PATH. */
class TestLoadTest {
	@TempDir
	File dir;

	@Test
	void runsTheCommandThenPacksScenarioChk() throws Exception {
		Maps.write(new File(dir, "first.chk"), Maps.standard());
		Maps.write(new File(dir, "second.chk"), Maps.map(7, false, null));
		assertTrue(Maps.java(dir, null, "TestLoad", "cp", "-v", "first.chk", "scenario.chk").contains("'first.chk' -> 'scenario.chk'"));
		assertArrayEquals(Maps.standard(), ReaderTest.extract(new File(dir, "newb.scm")));
		Maps.java(dir, null, "TestLoad", "cp", "second.chk", "scenario.chk");
		assertArrayEquals(Maps.map(7, false, null), ReaderTest.extract(new File(dir, "newb.scm")));
	}
}
