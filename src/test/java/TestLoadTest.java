import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TestLoad ends its JVM, so it runs as a process, with the mpq2k stand-in on PATH. */
class TestLoadTest {
	@TempDir
	File dir;

	String testLoad(String... command) throws Exception {
		java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of(
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "TestLoad"));
		args.addAll(java.util.List.of(command));
		Process p = new ProcessBuilder(args).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	void runsTheCommandThenPacksScenarioChk() throws Exception {
		Maps.write(new File(dir, "first.chk"), Maps.standard());
		Maps.write(new File(dir, "second.chk"), Maps.map(7, false, null));
		assertTrue(testLoad("cp", "-v", "first.chk", "scenario.chk").contains("'first.chk' -> 'scenario.chk'"));
		assertArrayEquals(Maps.standard(), ReaderTest.extract(new File(dir, "newb.scm")));
		testLoad("cp", "second.chk", "scenario.chk");
		assertArrayEquals(Maps.map(7, false, null), ReaderTest.extract(new File(dir, "newb.scm")));
	}
}
