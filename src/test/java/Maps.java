/*
 * Builds scenario bytes for the tests from little-endian pieces. le packs integers, join
 * concatenates, and section wraps a body in a four-byte code and a length. strings builds a string
 * table, and condition, action and trigger lay out the trigger records that map places in its TRIG
 * section. standard gives the default map with its one trigger, and load parses bytes through
 * MapUnderstanding. java runs a class in a JVM of its own and collects what it printed.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds small scenario files for the tests: an expansion Jungle map with two human slots, named
 * and unnamed locations, a named switch and one trigger.
 */
class Maps {
	/**
	 * Strings 1 to 7 of the STR table, in order. The trigger and location data below refer to them
	 * by 1-based number; for example, text 6 is the quoted line with its CR LF.
	 */
	static final String STRINGS[] = {
		"Test Map", "Made for tests", "Anywhere", "Home", "Door Switch", "Say \"hi\"\r\nnow", ""
	};
	/**
	 * Section codes that map writes.
	 */
	static final String EDITOR_ONLY[] = {"IVER", "IVE2", "IOWN", "ISOM", "TILE", "DD2 ", "UPUS", "WAV ", "SWNM"};

	/** Values of size bytes each, little-endian. */
	static byte[] le(int size, int... values) {
		// Each value takes exactly size bytes and higher bits are dropped, so le(2, 0x10000) gives
		// two zero bytes.
		byte b[] = new byte[size * values.length];
		for (int i = 0; i < b.length; i++) {
			// Byte i is byte i % size of value i / size: le(2, 8, 8) gives 8, 0, 8, 0, and le(4,
			// -8) gives F8, FF, FF, FF because the shift keeps the sign.
			b[i] = (byte) (values[i / size] >> (8 * (i % size)));
		}
		return b;
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte p[] : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	static byte[] section(String code, byte[] body) {
		// The code must be four characters to keep the header at eight bytes.
		return join(code.getBytes(), le(4, body.length), body);
	}

	static byte[] strings(String... s) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int offsets[] = new int[s.length + 1];
		offsets[0] = s.length;
		for (int i = 0; i < s.length; i++) {
			// Offsets count from the start of this body, past the two-byte count and one two-byte
			// offset per string. For STRINGS the first offset is 2 + 2 * 7 = 16, and after "Test
			// Map" and its NUL the second is 25.
			offsets[i + 1] = 2 + 2 * s.length + text.size();
			text.writeBytes((s[i] + "\0").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		}
		return join(le(2, offsets), text.toByteArray());
	}

	static byte[] condition(int location, int player, int amount, int unit, int set, int type, int resource, int flags) {
		// Twenty bytes: three ints, the unit short, four single bytes and two zero bytes.
		return join(le(4, location, player, amount), le(2, unit), le(1, set, type, resource, flags), le(2, 0));
	}

	static byte[] action(int location, int text, int wav, int time, int player, int player2, int unit, int type, int number, int flags) {
		// Thirty-two bytes: six ints, the unit short, the type, number and flag bytes, and three
		// zero bytes.
		return join(le(4, location, text, wav, time, player, player2), le(2, unit), le(1, type, number, flags, 0, 0, 0));
	}

	/** One TRIG record; players are GROUP_LIST codes. */
	static byte[] trigger(int players[], byte[][] conditions, byte[][] actions) {
		// Layout: room for 16 conditions of 20 bytes from offset 0 and 64 actions of 32 bytes from
		// 320 (ending at 2368), then one flag byte per player code at 2372 + p, so p must stay
		// below 28.
		byte t[] = new byte[2400];
		for (int i = 0; i < conditions.length; i++) {
			System.arraycopy(conditions[i], 0, t, i * 20, 20);
		}
		for (int i = 0; i < actions.length; i++) {
			System.arraycopy(actions[i], 0, t, 320 + i * 32, 32);
		}
		for (int p : players) {
			t[2372 + p] = 1;
		}
		return t;
	}

	static byte[] standardTrigger() {
		// STANDARD in the trigger-text test is this record written out. Location 64 is MRGN entry
		// 63, named Anywhere, and location 1 is entry 0, named Home. The shifted characters pack
		// little-endian, so the four bytes read TMCu.
		return trigger(new int[] {0, 19}, new byte[][] {
			condition(64, 0, 1, 0, 0, 3, 0, 0),
			condition(0, 0, 0, 0, 0, 22, 0, 0),
			condition(0, 0, 0, 0, 2, 11, 0, 0),
			condition(0, 0, 0, 0, 0, 20, 1, 0)
		}, new byte[][] {
			action(0, 6, 0, 0, 0, 0, 0, 9, 0, 4),
			action(2, 0, 0, 0, 0, 0, 0, 10, 0, 2),
			action(0, 0, 0, 0, 0, 0, 0, 13, 4, 0),
			action(1, 0, 0, 0, 0, 'T' | 'M' << 8 | 'C' << 16 | 'u' << 24, 0, 16, 0, 0),
			action(1, 0, 0, 0, 13, 75, 37, 49, 1, 0),
			action(0, 0, 0, 0, 0, 0, 1, 57, 0, 0),
			action(0, 0, 0, 0, 0, 0, 0, 3, 0, 0)
		});
	}

	/** The map with this tileset; colors adds COLR, trig is the TRIG body or null for none. */
	static byte[] map(int era, boolean colors, byte[] trig) {
		// The short at offset 16 of each 20-byte entry is its string number: entry 0 gets string 4
		// (Home) and entry 63 gets string 3 (Anywhere), while entry 1 stays unnamed and is shown
		// as Location 2.
		byte mrgn[] = new byte[64 * 20];
		System.arraycopy(le(2, 4), 0, mrgn, 16, 2);
		System.arraycopy(le(2, 3), 0, mrgn, 63 * 20 + 16, 2);
		byte swnm[] = new byte[1024];
		// Switch 1 takes string 5, Door Switch.
		swnm[0] = 5;
		// The section tests expect this order back from MapStore, with TYPE first and COLR last. A
		// null trig or a false colors leaves that section out entirely.
		return join(section("TYPE", "RAWB".getBytes()), section("VER ", le(2, 205)),
			section("IVER", le(2, 10)), section("IVE2", le(2, 11)),
			section("IOWN", le(1, 6, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0)),
			section("OWNR", le(1, 6, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0)),
			section("ERA ", le(2, era)), section("DIM ", le(2, 8, 8)), section("MTXM", new byte[128]),
			section("ISOM", new byte[100]), section("TILE", new byte[128]), section("DD2 ", new byte[0]), section("THG2", new byte[0]),
			section("UNIT", new byte[36]), section("MASK", new byte[64]), section("STR ", strings(STRINGS)),
			section("UPUS", new byte[64]), section("MRGN", mrgn),
			trig == null ? new byte[0] : section("TRIG", trig),
			section("SPRP", le(2, 1, 2)), section("FORC", new byte[20]), section("WAV ", new byte[2048]),
			section("SWNM", swnm), colors ? section("COLR", le(1, 0, 1, 2, 3, 4, 5, 6, 7)) : new byte[0]);
	}

	static byte[] standard() {
		return map(4, true, standardTrigger());
	}

	static MapUnderstanding load(byte[] data) throws IOException {
		MapUnderstanding mu = new MapUnderstanding();
		mu.load(data);
		return mu;
	}

	static File write(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Runs a class of the tests' classpath in a JVM of its own, in dir (null: this one's) with
	 * PATH set to path (null: as it is), and returns what it printed. Its file dialogs are AWT's
	 * own: GTK's can crash when a test answers them.
	 */
	static String java(File dir, String path, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Dsun.awt.disableGtkFileDialogs=true", "-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(args));
		// A null dir keeps the current directory; stderr is merged so both streams come back in
		// one string.
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		if (path != null) {
			pb.environment().put("PATH", path);
		}
		Process p = pb.start();
		// All output is read before waitFor so the child cannot block on a full pipe; the exit
		// code is not checked.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
}
