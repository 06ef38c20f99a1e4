/*
 * Tests MapStore section parsing and storing, the section name table in Understanding, DataStore's
 * byte order and growth, and the two tokenizers. read loads bytes into a new MapStore, and fields
 * collects the tokens that QuotedStringTokenizer gives for one line.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Section reading and writing, the names table, and the DataStore and tokenizer rules used. */
class UnderstandingTest {
	static Understanding.MapStore read(byte[] data) {
		Understanding.MapStore ms = new Understanding.MapStore();
		ms.load(data);
		return ms;
	}

	@Test
	void sectionsAreReadInFileOrderAndWrittenBackTheSame() {
		byte data[] = Maps.standard();
		Understanding.MapStore ms = read(data);
		assertEquals("TYPE", ms.getCode(0));
		assertEquals("COLR", ms.getCode(ms.size() - 1));
		assertArrayEquals(Maps.le(2, 8, 8), ms.get("DIM "));
		// store must give back the loaded bytes exactly.
		assertArrayEquals(data, ms.store());
	}

	@Test
	void aLaterSectionReplacesTheEarlierInItsPlace() {
		Understanding.MapStore ms = read(Maps.join(Maps.section("ERA ", Maps.le(2, 4)),
			Maps.section("DIM ", Maps.le(2, 8, 8)), Maps.section("ERA ", Maps.le(2, 7))));
		// The second ERA replaces the first one's body but keeps its first position, so only two
		// sections remain.
		assertEquals(2, ms.size());
		assertEquals("ERA ", ms.getCode(0));
		assertArrayEquals(Maps.le(2, 7), ms.get("ERA "));
	}

	@Test
	void lengthsPastTheEndOrNegativeDoNotThrowAndAreKept() {
		// MRGN declares -8 bytes and STR declares 100 while only 5 follow.
		byte data[] = Maps.join(Maps.section("VER ", Maps.le(2, 205)), "MRGN".getBytes(), Maps.le(4, -8),
			"STR ".getBytes(), Maps.le(4, 100), Maps.le(2, 1, 4), "a".getBytes());
		Understanding.MapStore ms = read(data);
		assertArrayEquals(new byte[0], ms.get("MRGN"));
		assertArrayEquals(Maps.join(Maps.le(2, 1, 4), "a".getBytes()), ms.get("STR "));
		// A negative length gives an empty body and a length past the end takes what remains, yet
		// store must reproduce the original bytes, declared lengths included.
		assertArrayEquals(data, ms.store());
		// A header cut short after three bytes is dropped, leaving only VER.
		assertEquals(1, read(Maps.join(Maps.section("VER ", Maps.le(2, 205)), "ERA".getBytes())).size());
	}

	@Test
	void everyNameReaderCopiesHasItsCode() {
		assertEquals("ERA ", Understanding.getSectionCode("Tileset"));
		assertEquals("MASK", Understanding.getSectionCode("Fog Of War"));
		assertEquals("TECx", Understanding.getSectionCode("Technology Settings Extended"));
		assertEquals("StarEdit Owner", Understanding.getSectionName("IOWN"));
		// Lookups are exact: a different letter case, or a code not in the table, gives null.
		assertNull(Understanding.getSectionCode("Fog of War"));
		assertNull(Understanding.getSectionName("PROT"));
		String names[] = {"Tileset", "Dimensions", "ISOM", "TILE", "MTXM", "Fog Of War", "Doodads", "Thingy",
			"WAVs", "Triggers", "Briefing", "Locations", "Strings", "Forces", "Scenario", "Switches", "UPUS",
			"UPRP", "Color", "Race", "Slot Control", "StarEdit Owner", "Units", "Player Unit Restrictions",
			"Player Upgrade Restrictions", "Player Technology Restrictions", "Unit Settings", "Upgrade Settings",
			"Technology Settings", "Player Upgrade Restrictions Extended",
			"Player Technology Restrictions Extended", "Unit Settings Extended", "Upgrade Settings Extended"};
		// Each name must come back from its own code.
		for (String name : names) {
			assertEquals(name, Understanding.getSectionName(Understanding.getSectionCode(name)));
		}
	}

	@Test
	void dataStoreIsLittleEndianAndGrowsOnWrite() {
		DataStore ds = new DataStore(new byte[0]);
		ds.writeInt(0x04030201);
		ds.writeWord(0xfffe);
		ds.write(new byte[40]);
		// 4 + 2 + 40 bytes written into a store that started empty.
		assertEquals(46, ds.getCount());
		byte data[] = ds.getData();
		assertArrayEquals(new byte[] {1, 2, 3, 4, -2, -1}, java.util.Arrays.copyOf(data, 6));
		DataStore in = new DataStore(data, 0, 6);
		assertEquals(0x04030201, in.readInt());
		assertEquals(0xfffe, in.readWord());
		// Once the six bytes given are used up, word and byte reads give -1; the word read before
		// that is unsigned, 0xfffe.
		assertEquals(-1, in.readWord());
		assertEquals(-1, in.readByte());
	}

	static List<String> fields(String line) {
		List<String> fields = new ArrayList<>();
		QuotedStringTokenizer qst = new QuotedStringTokenizer(line, "\"");
		while (qst.hasMoreTokens()) {
			fields.add(qst.nextToken());
		}
		return fields;
	}

	@Test
	void quotedFieldsSkipTheTextBetweenAndUndoubleQuotes() {
		assertEquals(List.of("Player 1", "Force 2"), fields("Trigger \"Player 1\" \"Force 2\""));
		// Only quoted text becomes a field: doubled quotes inside give one quote, an empty pair
		// gives an empty field, and text outside quotes gives none.
		assertEquals(List.of("4", "Say \"hi\"", "", "\""), fields("\"4\" Display: \"Say \"\"hi\"\"\" \"\" x \"\"\"\""));
		assertEquals(List.of("75"), fields("to \"75\"%"));
		assertEquals(List.of(), fields("Actions:"));
	}

	@Test
	void emptyFieldsAreNullAtEitherEnd() {
		List<String> fields = new ArrayList<>();
		NullStringTokenizer nst = new NullStringTokenizer("|a||b|", "|");
		while (nst.hasMoreTokens()) {
			fields.add(nst.nextToken());
		}
		// Empty fields come back as null, including those before the first and after the last
		// separator.
		assertEquals(Arrays.asList(null, "a", null, "b", null), fields);
	}
}
