/*
 * Checks the trigger text round trip. show captures the output of MapUnderstanding.showTriggers,
 * and parse feeds text to parseTriggers and returns the error report. The tests cover writing,
 * reparsing without change, edits that add strings, line-numbered errors, numbers for values
 * without names, and the 16-condition and 64-action limits.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

/** Save Triggers and Load Triggers: the text of trigger-text.md, read back into TRIG. */
class TriggerTextTest {
	/**
	 * Condition flags 0 read as enabled and action flags 2 as disabled, while action flags 4 has
	 * no name and shows as the number 4. Quotes in text are doubled, and CR LF is written as \r\n
	 * inside the quotes.
	 */
	static final String STANDARD = String.join("\n",
		"Trigger \"Player 1\" \"Force 2\"",
		"Conditions:",
		"\t\"enabled\" \"Player 1\" brings \"at least\" \"1\" \"Terran Marine\" to \"Anywhere\"",
		"\t\"enabled\" Always",
		"\t\"enabled\" \"Door Switch\" \"is set\"",
		"\t\"enabled\" Current player has the least \"Gas\"",
		"Actions:",
		"\t\"4\" Display for current player: \"Say \"\"hi\"\"\\r\\nnow\"",
		"\t\"disabled\" Center View for current player at \"Location 2\"",
		"\t\"enabled\" \"Enable\" \"Door Switch\"",
		"\t\"enabled\" Execute AI script \"TMCu\" at \"Home\"",
		"\t\"enabled\" Set hit points for \"1\" \"Zerg Zergling\" owned by \"Current Player\" at \"Home\" to \"75\"%",
		"\t\"enabled\" Set \"Player 1\" to \"Ally\"",
		"\t\"enabled\" Preserve Trigger", "");

	static String show(MapUnderstanding mu) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mu.showTriggers(new PrintStream(out, true));
		// Normalizes line separators so the comparisons hold on any platform.
		return out.toString().replace(System.lineSeparator(), "\n");
	}

	/** Loads text into mu and returns the error report. */
	static String parse(MapUnderstanding mu, String text) throws Exception {
		StringWriter errors = new StringWriter();
		mu.parseTriggers(new BufferedReader(new StringReader(text)), new PrintWriter(errors));
		return errors.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	void saveTriggersWritesTheFormat() throws Exception {
		assertEquals(STANDARD, show(Maps.load(Maps.standard())));
	}

	@Test
	void unchangedTextGivesBackTheSameTriggers() throws Exception {
		// Two identical records in one TRIG body check that more than one trigger survives the
		// round trip.
		byte two[] = Maps.join(Maps.standardTrigger(), Maps.standardTrigger());
		MapUnderstanding mu = Maps.load(Maps.map(4, true, two));
		assertEquals("", parse(mu, show(mu)));
		// Compares with a fresh load, so parsing the unchanged text must rebuild exactly the bytes
		// that were stored.
		assertArrayEquals(Maps.load(Maps.map(4, true, two)).store(), mu.store());
	}

	@Test
	void editedTextIsSavedWithItsNewString() throws Exception {
		MapUnderstanding mu = Maps.load(Maps.standard());
		// Raises the first condition's amount to 12 and appends a trigger whose two actions carry
		// new text.
		String edited = STANDARD.replace("\"at least\" \"1\"", "\"at least\" \"12\"")
			+ "Trigger \"Player 3\"\nConditions:\n\t\"enabled\" Never\nActions:\n"
			+ "\t\"enabled\" Display for current player: \"Fresh words\"\n"
			+ "\t\"enabled\" Comment: \"More words\"\n";
		assertEquals("", parse(mu, edited));
		MapUnderstanding saved = Maps.load(mu.store());
		assertEquals(edited, show(saved));
		byte trig[] = saved.getMap().get("TRIG");
		// 4800 bytes is two 2400-byte records. Byte 8 is the low byte of the first condition's
		// amount, and offset 4 of an action is its text number, expected to be 7 and 8 for the new
		// actions.
		assertEquals(4800, trig.length);
		assertEquals(12, trig[8]);
		assertEquals(Maps.STRINGS.length, trig[2400 + 320 + 4]);
		assertEquals(Maps.STRINGS.length + 1, trig[2400 + 352 + 4]);
	}

	@Test
	void badLinesAreReportedAndTheRestIsLoaded() throws Exception {
		MapUnderstanding mu = Maps.load(Maps.standard());
		String errors = parse(mu, String.join("\n",
			"\"enabled\" Always",
			"Trigger \"Player 1\" \"Player 99\"",
			"Conditions:",
			"\"enabled\" \"Player 1\" commands \"at least\" \"2\" \"Zerg Hydraliskk\"",
			"\"enabled\" Always",
			"Actions:",
			"\"sometimes\" Preserve Trigger",
			"\"enabled\" Do a little dance",
			"\"enabled\" Wait for \"ten\" milliseconds",
			"",
			"\"2\" Preserve Trigger"));
		assertEquals(String.join("\n",
			"line 1: no Trigger line before it: \"enabled\" Always",
			"line 2: unknown player Player 99: Trigger \"Player 1\" \"Player 99\"",
			"line 4: unknown name Zerg Hydraliskk: \"enabled\" \"Player 1\" commands \"at least\" \"2\" \"Zerg Hydraliskk\"",
			"line 7: unknown name sometimes: \"sometimes\" Preserve Trigger",
			"line 8: matches no wording: \"enabled\" Do a little dance",
			"line 9: unknown name ten: \"enabled\" Wait for \"ten\" milliseconds", ""), errors);
		assertEquals("Trigger \"Player 1\"\nConditions:\n\t\"enabled\" Always\nActions:\n\t\"disabled\" Preserve Trigger\n", show(mu));
	}

	@Test
	void valuesOutsideTheNameListsAreNumbers() throws Exception {
		// Player code 26, condition player 30, unit 300 and flags 9, and action values 20 and -1
		// are tested against the name lists.
		MapUnderstanding mu = Maps.load(Maps.map(4, false, Maps.trigger(new int[] {26},
			new byte[][] {Maps.condition(0, 30, 5, 300, 10, 15, 0, 9)},
			new byte[][] {Maps.action(0, 0, 0, 0, 0, 7, 0, 13, 20, 0), Maps.action(0, 0, 0, 0, 0, -1, 0, 33, 0, 0)})));
		String text = show(mu);
		// -1 is shown unsigned, as 4294967295.
		assertEquals(String.join("\n", "Trigger \"Non-Allied Victory Players\"", "Conditions:",
			"\t\"9\" \"30\" has suffered \"exactly\" \"5\" deaths of \"300\"", "Actions:",
			"\t\"enabled\" \"20\" \"Switch 8\"",
			"\t\"enabled\" Show Leader Board for player closest to control of \"4294967295\" of \"Terran Marine\": Display label: \"\"", ""), text);
		// The text must parse back to the same bytes, so numbers replace names without loss.
		byte before[] = mu.getMap().get("TRIG").clone();
		assertEquals("", parse(mu, text));
		assertArrayEquals(before, mu.getMap().get("TRIG"));
	}

	@Test
	void aTriggerHoldsAtMost16ConditionsAnd64Actions() throws Exception {
		StringBuilder text = new StringBuilder("Trigger \"Player 1\"\nConditions:\n");
		text.append("\"enabled\" Always\n".repeat(17)).append("Actions:\n");
		text.append("\"enabled\" Preserve Trigger\n".repeat(65));
		MapUnderstanding mu = Maps.load(Maps.standard());
		assertEquals("line 19: more than 16 conditions: \"enabled\" Always\n"
			+ "line 85: more than 64 actions: \"enabled\" Preserve Trigger\n", parse(mu, text.toString()));
		byte trig[] = mu.getMap().get("TRIG");
		// Byte 15 of a condition and byte 26 of an action hold the type: the 16th condition is
		// still Always (22) and the 64th action Preserve Trigger (3), as in the standard trigger.
		assertEquals(22, trig[15 * 20 + 15]);
		assertEquals(3, trig[320 + 63 * 32 + 26]);
	}
}
