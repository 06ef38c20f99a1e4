import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * What the programs know of a map: its sections, read through Understanding.MapStore, and the
 * values, edits and trigger text they are asked for.
 */
public class MapUnderstanding {
	/**
	 * A map that cannot be read, or a section that cannot be copied.
	 */
	public static class MapException extends IOException {
		public MapException(String message) {
			super(message);
		}
	}

	/** The section this program's protection writes: u32 version, name and e-mail strings. */
	private static final String PROTECTION_CODE = "PROT";
	private static final int PROTECTION_VERSION = 1;
	/** Sections only the game's editor reads, dropped by fullProtect. */
	private static final String EDITOR_SECTIONS[] = {
		"IVER", "IVE2", "IOWN", "ISOM", "TILE", "DD2 ", "UPUS", "WAV ", "SWNM"
	};

	private static final int TRIGGER_SIZE = 2400;
	private static final int CONDITION_COUNT = 16;
	private static final int CONDITION_SIZE = 20;
	private static final int ACTION_START = 320;
	private static final int ACTION_COUNT = 64;
	private static final int ACTION_SIZE = 32;
	private static final int PLAYER_START = 2372;
	private static final int LOCATION_SIZE = 20;
	private static final int SWITCH_COUNT = 256;

	/**
	 * Trigger text tokens with the offset and size of their field in a condition and in an action;
	 * a size of 0 means the token has no field there.
	 */
	private static final String TOKENS[] = {
		"player", "player2", "unit-type", "set", "amount", "number", "time", "property",
		"resource-type", "score", "switch", "order", "status", "location", "location2",
		"text", "wave", "AI"
	};
	private static final int CONDITION_FIELDS[][] = {
		{4, 4}, {0, 0}, {12, 2}, {14, 1}, {8, 4}, {0, 0}, {0, 0}, {0, 0},
		{16, 1}, {16, 1}, {16, 1}, {0, 0}, {0, 0}, {0, 4}, {0, 0},
		{0, 0}, {0, 0}, {0, 0}
	};
	private static final int ACTION_FIELDS[][] = {
		{16, 4}, {20, 4}, {24, 2}, {27, 1}, {20, 4}, {27, 1}, {12, 4}, {20, 4},
		{24, 2}, {24, 2}, {20, 4}, {27, 1}, {24, 2}, {0, 4}, {20, 4},
		{4, 4}, {8, 4}, {20, 4}
	};
	/** The name list each token shows its value from, or null for the tokens that need more. */
	private static final String TOKEN_LISTS[][] = {
		MapLookupList.GROUP_LIST, MapLookupList.GROUP_LIST, MapLookupList.UNIT_LIST,
		MapLookupList.SCORE_COMMAND_LIST, null, null, null, null,
		MapLookupList.RESOURCE_LIST, MapLookupList.SCORE_LIST, null, MapLookupList.ORDER_LIST,
		MapLookupList.ALLIANCE_LIST, null, null, null, null, null
	};

	private Understanding.MapStore map = new Understanding.MapStore();
	private boolean loaded = false;
	private String name = "";
	private String email = "";

	/**
	 * Reads a scenario file. Data in which no section has a known code is not a map.
	 */
	public void load(byte data[]) throws MapException {
		Understanding.MapStore ms = new Understanding.MapStore();
		ms.load(data);
		for (int i = 0; i < ms.size(); i++) {
			if (Understanding.getSectionName(ms.getCode(i)) != null) {
				map = ms;
				loaded = true;
				return;
			}
		}
		throw new MapException("Not a map: no known section");
	}

	public byte[] store() {
		return map.store();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public Understanding.MapStore getMap() {
		return map;
	}

	/**
	 * Puts the section of that name from another map into this one.
	 */
	public void copySection(String sectionName, Understanding.MapStore from)
		throws MapException {
		String code = Understanding.getSectionCode(sectionName);
		if (code == null) {
			throw new MapException("Unknown section " + sectionName);
		}
		byte body[] = from.get(code);
		if (body == null) {
			throw new MapException("The other map has no " + sectionName + " section");
		}
		map.put(code, body.clone());
	}

	public void dump() {
		for (int i = 0; i < map.size(); i++) {
			String code = map.getCode(i);
			String sectionName = Understanding.getSectionName(code);
			System.out.println(code + " " + (sectionName == null ? "Unknown" : sectionName) + " "
				+ map.getBody(i).length);
		}
	}

	public void showStrings() {
		for (int n = 1; n <= getStringCount(); n++) {
			System.out.println(n + ": " + getString(n));
		}
	}

	// Map values

	/**
	 * Reads a value of size 1, 2 or 4 bytes; -1 when the body is missing or too short.
	 */
	private static int getValue(byte body[], int pos, int size) {
		if (body == null || pos < 0 || pos > body.length) {
			return -1;
		}
		DataStore ds = new DataStore(body);
		ds.setPos(pos);
		return size == 1 ? ds.readByte() : size == 2 ? ds.readWord() : ds.readInt();
	}

	private static void setValue(byte body[], int pos, int size, int value) {
		DataStore ds = new DataStore(body);
		ds.setPos(pos);
		if (size == 1) {
			ds.writeByte(value);
		} else if (size == 2) {
			ds.writeWord(value);
		} else {
			ds.writeInt(value);
		}
	}

	private int getValue(String code, int pos, int size) {
		return getValue(map.get(code), pos, size);
	}

	public String getMapName() {
		return getString(getValue("SPRP", 0, 2));
	}

	public String getMapDescription() {
		return getString(getValue("SPRP", 2, 2));
	}

	public String getDimensions() {
		return getValue("DIM ", 0, 2) + "x" + getValue("DIM ", 2, 2);
	}

	/**
	 * The ERA tileset code, or -1 when the map has none.
	 */
	public int getTerrain() {
		return getValue("ERA ", 0, 2);
	}

	public String getTerrainName() {
		int terrain = getTerrain();
		return terrain < 0 ? "Unknown" : MapLookupList.TILESET_LIST[terrain & 7];
	}

	public String getMapTypeName() {
		switch (getValue("VER ", 0, 2)) {
			case 59:
				return "StarCraft";
			case 63:
				return "Hybrid";
			case 205:
				return "BroodWar";
			default:
				return "Unknown";
		}
	}

	/**
	 * How many of players 1-8 have a human slot.
	 */
	public int getMaxPlayers() {
		int players = 0;
		for (int i = 0; i < 8; i++) {
			if (getValue("OWNR", i, 1) == 6) {
				players++;
			}
		}
		return players;
	}

	// Map edits

	/**
	 * The colours of players 1-8, or null when the map has no COLR.
	 */
	public int[] getPlayerColors() {
		byte colr[] = map.get("COLR");
		if (colr == null || colr.length < 8) {
			return null;
		}
		int colors[] = new int[8];
		for (int i = 0; i < 8; i++) {
			colors[i] = colr[i] & 0xff;
		}
		return colors;
	}

	public boolean setPlayerColors(int colors[]) {
		byte colr[] = map.get("COLR");
		if (colr == null || colr.length < 8) {
			return false;
		}
		for (int i = 0; i < 8; i++) {
			colr[i] = (byte) colors[i];
		}
		return true;
	}

	/**
	 * Sets the tileset; only Jungle, Desert, Ice and Twilight (4-7) convert into each other.
	 * Tiles, units and doodads keep their numbers.
	 */
	public boolean convertTerrain(int terrain) {
		int current = getTerrain();
		if (current < 4 || current > 7 || terrain < 4 || terrain > 7) {
			return false;
		}
		setValue(map.get("ERA "), 0, 2, terrain);
		return true;
	}

	/**
	 * Deletes each location whose name string is past the end of the string table.
	 */
	public boolean repairLocationStrings() {
		byte mrgn[] = map.get("MRGN");
		if (mrgn == null) {
			return false;
		}
		boolean deleted = false;
		int count = getStringCount();
		for (int pos = 0; pos + LOCATION_SIZE <= mrgn.length; pos += LOCATION_SIZE) {
			if (getValue(mrgn, pos + 16, 2) > count) {
				for (int i = 0; i < LOCATION_SIZE; i++) {
					mrgn[pos + i] = 0;
				}
				deleted = true;
			}
		}
		return deleted;
	}

	// Protection

	public void setName(String name) {
		this.name = name;
	}

	public void setEMail(String email) {
		this.email = email;
	}

	/**
	 * Keeps the name and e-mail in a section of its own and drops the sections only the game's
	 * editor reads, so the game still plays the map but the editor cannot open it.
	 */
	public void fullProtect() {
		for (int i = 0; i < EDITOR_SECTIONS.length; i++) {
			map.remove(EDITOR_SECTIONS[i]);
		}
		DataStore ds = new DataStore(new byte[0]);
		ds.writeInt(PROTECTION_VERSION);
		ds.write(Understanding.toBytes(name + "\0" + email + "\0"));
		map.put(PROTECTION_CODE, ds.getData());
	}

	public int getProtectionVersion() {
		byte body[] = map.get(PROTECTION_CODE);
		return body == null ? 0 : getValue(body, 0, 4);
	}

	public boolean isProtected() {
		return getProtectionVersion() != 0;
	}

	/**
	 * The name and e-mail a protected map was marked with, one per line.
	 */
	public String getGUInfo() {
		byte body[] = map.get(PROTECTION_CODE);
		if (body == null) {
			return "";
		}
		String info = Understanding.toText(body, 4, Math.max(0, body.length - 5));
		return info.replace('\0', '\n');
	}

	// Strings

	private int getStringCount() {
		return Math.max(0, getValue("STR ", 0, 2));
	}

	/**
	 * String number n (1-based); "" for 0, a number past the table or an offset past the body.
	 */
	private String getString(int n) {
		byte str[] = map.get("STR ");
		if (n < 1 || n > getStringCount()) {
			return "";
		}
		int start = getValue(str, 2 * n, 2);
		if (start < 0 || start >= str.length) {
			return "";
		}
		int end = start;
		while (end < str.length && str[end] != 0) {
			end++;
		}
		return Understanding.toText(str, start, end - start);
	}

	/**
	 * The number of the first string equal to s; "" is 0. A string the table does not hold takes
	 * the first empty entry, or a new one.
	 */
	private int findString(String s) {
		if (s.length() == 0) {
			return 0;
		}
		int count = getStringCount();
		int empty = 0;
		for (int n = 1; n <= count; n++) {
			String t = getString(n);
			if (t.equals(s)) {
				return n;
			}
			if (empty == 0 && t.length() == 0) {
				empty = n;
			}
		}
		byte str[] = map.get("STR ");
		if (str == null) {
			str = new byte[2];
		}
		DataStore ds = new DataStore(new byte[0]);
		if (empty == 0) {
			// A new entry: the offset table grows by two bytes, moving every string.
			empty = count + 1;
			ds.writeWord(empty);
			for (int n = 1; n <= count; n++) {
				ds.writeWord(getValue(str, 2 * n, 2) + 2);
			}
			ds.writeWord(str.length + 2);
			ds.write(str, 2 + 2 * count, str.length - 2 - 2 * count);
		} else {
			ds.write(str);
			ds.setPos(2 * empty);
			ds.writeWord(str.length);
			ds.setPos(str.length);
		}
		ds.write(Understanding.toBytes(s + "\0"));
		map.put("STR ", ds.getData());
		return empty;
	}

	// Trigger text

	/**
	 * Writes the triggers in the form of trigger-text.md, one block a trigger.
	 */
	public void showTriggers(PrintStream out) {
		byte trig[] = map.get("TRIG");
		if (trig == null) {
			return;
		}
		for (int t = 0; t + TRIGGER_SIZE <= trig.length; t += TRIGGER_SIZE) {
			StringBuffer sb = new StringBuffer("Trigger");
			for (int p = 0; p < MapLookupList.GROUP_LIST.length; p++) {
				if (trig[t + PLAYER_START + p] != 0) {
					sb.append(" \"").append(MapLookupList.GROUP_LIST[p]).append("\"");
				}
			}
			out.println(sb.toString());
			out.println("Conditions:");
			for (int c = 0; c < CONDITION_COUNT; c++) {
				showLine(out, trig, t + c * CONDITION_SIZE, false);
			}
			out.println("Actions:");
			for (int a = 0; a < ACTION_COUNT; a++) {
				showLine(out, trig, t + ACTION_START + a * ACTION_SIZE, true);
			}
		}
	}

	private void showLine(PrintStream out, byte trig[], int pos, boolean action) {
		int type = trig[pos + (action ? 26 : 15)] & 0xff;
		String texts[] = action ? MapLookupList.ACTION_TEXT : MapLookupList.CONDITION_TEXT;
		if (type == 0 || type >= texts.length) {
			return;
		}
		int flags = trig[pos + (action ? 28 : 17)] & 0xff;
		Vector tokens = getTokens(texts[type]);
		Vector values = new Vector();
		values.addElement(flags < MapLookupList.ENABLE_LIST.length
			&& !MapLookupList.ENABLE_LIST[flags].equals("unknown")
			? MapLookupList.ENABLE_LIST[flags] : String.valueOf(flags));
		for (int i = 0; i < tokens.size(); i++) {
			int k = indexOf(TOKENS, (String) tokens.elementAt(i));
			int field[] = (action ? ACTION_FIELDS : CONDITION_FIELDS)[k];
			values.addElement(escape(showValue(k, getValue(trig, pos + field[0], field[1]))));
		}
		out.println("\t" + fill("%flags% " + texts[type], values));
	}

	private String showValue(int k, int value) {
		String token = TOKENS[k];
		if (TOKEN_LISTS[k] != null) {
			return value >= 0 && value < TOKEN_LISTS[k].length
				? TOKEN_LISTS[k][value] : String.valueOf(value);
		} else if (token.startsWith("location")) {
			int n = getValue("MRGN", (value - 1) * LOCATION_SIZE + 16, 2);
			String s = value > 0 ? getString(n) : "";
			return s.length() > 0 ? s : "Location " + value;
		} else if (token.equals("switch")) {
			String s = value >= 0 && value < SWITCH_COUNT ? getString(getValue("SWNM", value * 4, 4)) : "";
			return s.length() > 0 ? s : "Switch " + (value + 1);
		} else if (token.equals("text") || token.equals("wave")) {
			return getString(value);
		} else if (token.equals("AI")) {
			byte ai[] = new byte[4];
			setValue(ai, 0, 4, value);
			return Understanding.toText(ai, 0, 4);
		}
		return String.valueOf(value & 0xffffffffL);
	}

	/**
	 * Reads trigger text in the form of trigger-text.md and replaces the map's triggers. A line
	 * that cannot be read is skipped and reported on errors as "line N: reason: text".
	 */
	public void parseTriggers(BufferedReader in, PrintWriter errors) throws IOException {
		Vector triggers = new Vector();
		byte trig[] = null;
		int conditions = 0;
		int actions = 0;
		boolean action = false;
		String line;
		for (int number = 1; (line = in.readLine()) != null; number++) {
			String text = line.trim();
			try {
				if (text.length() == 0) {
					continue;
				} else if (text.equals("Trigger") || text.startsWith("Trigger ")) {
					trig = new byte[TRIGGER_SIZE];
					triggers.addElement(trig);
					conditions = 0;
					actions = 0;
					action = false;
					String unknown = null;
					Vector groups = getFields(text);
					for (int i = 0; i < groups.size(); i++) {
						String group = (String) groups.elementAt(i);
						int p = indexOf(MapLookupList.GROUP_LIST, group);
						if (p < 0) {
							unknown = group;
						} else {
							trig[PLAYER_START + p] = 1;
						}
					}
					if (unknown != null) {
						throw new MapException("unknown player " + unknown);
					}
				} else if (text.equals("Conditions:")) {
					action = false;
				} else if (text.equals("Actions:")) {
					action = true;
				} else if (trig == null) {
					throw new MapException("no Trigger line before it");
				} else if (!action && conditions == CONDITION_COUNT) {
					throw new MapException("more than " + CONDITION_COUNT + " conditions");
				} else if (action && actions == ACTION_COUNT) {
					throw new MapException("more than " + ACTION_COUNT + " actions");
				} else if (action) {
					parseLine(text, trig, ACTION_START + actions * ACTION_SIZE, true);
					actions++;
				} else {
					parseLine(text, trig, conditions * CONDITION_SIZE, false);
					conditions++;
				}
			} catch (MapException e) {
				errors.println("line " + number + ": " + e.getMessage() + ": " + line);
			}
		}
		DataStore ds = new DataStore(new byte[0]);
		for (int i = 0; i < triggers.size(); i++) {
			ds.write((byte[]) triggers.elementAt(i));
		}
		map.put("TRIG", ds.getData());
		errors.flush();
	}

	/**
	 * Finds the condition or action whose wording, filled with the line's fields, gives the line,
	 * and writes it at pos of trig.
	 */
	private void parseLine(String text, byte trig[], int pos, boolean action)
		throws MapException {
		Vector fields = getFields(text);
		String texts[] = action ? MapLookupList.ACTION_TEXT : MapLookupList.CONDITION_TEXT;
		for (int type = 1; type < texts.length; type++) {
			Vector tokens = getTokens(texts[type]);
			if (tokens.size() + 1 != fields.size()
				|| !fill("%flags% " + texts[type], fields).equals(text)) {
				continue;
			}
			byte record[] = new byte[action ? ACTION_SIZE : CONDITION_SIZE];
			record[action ? 26 : 15] = (byte) type;
			String flags = (String) fields.elementAt(0);
			int f = indexOf(MapLookupList.ENABLE_LIST, flags);
			record[action ? 28 : 17] = (byte) (f >= 0 && !flags.equals("unknown")
				? f : parseNumber(flags));
			for (int i = 0; i < tokens.size(); i++) {
				int k = indexOf(TOKENS, (String) tokens.elementAt(i));
				int field[] = (action ? ACTION_FIELDS : CONDITION_FIELDS)[k];
				setValue(record, field[0], field[1],
					parseValue(k, unescape((String) fields.elementAt(i + 1))));
			}
			System.arraycopy(record, 0, trig, pos, record.length);
			return;
		}
		throw new MapException("matches no wording");
	}

	/**
	 * The quoted fields of a line, without the text between them.
	 */
	private static Vector getFields(String text) {
		Vector fields = new Vector();
		QuotedStringTokenizer qst = new QuotedStringTokenizer(text, "\"");
		while (qst.hasMoreTokens()) {
			fields.addElement(qst.nextToken());
		}
		return fields;
	}

	private int parseValue(int k, String value) throws MapException {
		String token = TOKENS[k];
		if (TOKEN_LISTS[k] != null) {
			int i = indexOf(TOKEN_LISTS[k], value);
			return i >= 0 ? i : parseNumber(value);
		} else if (token.startsWith("location")) {
			byte mrgn[] = map.get("MRGN");
			for (int n = 1; mrgn != null && n <= mrgn.length / LOCATION_SIZE; n++) {
				if (value.equals(showValue(k, n))) {
					return n;
				}
			}
			return parseNumber(value, "Location ");
		} else if (token.equals("switch")) {
			for (int n = 0; n < SWITCH_COUNT; n++) {
				if (value.equals(showValue(k, n))) {
					return n;
				}
			}
			return parseNumber(value, "Switch ") - 1;
		} else if (token.equals("text") || token.equals("wave")) {
			return findString(value);
		} else if (token.equals("AI")) {
			byte ai[] = Understanding.toBytes(value);
			if (ai.length != 4) {
				throw new MapException("not four characters " + value);
			}
			return getValue(ai, 0, 4);
		}
		return parseNumber(value);
	}

	private static int parseNumber(String value, String prefix) throws MapException {
		if (!value.startsWith(prefix)) {
			throw new MapException("unknown name " + value);
		}
		return parseNumber(value.substring(prefix.length()));
	}

	private static int parseNumber(String value) throws MapException {
		try {
			return (int) Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new MapException("unknown name " + value);
		}
	}

	private static int indexOf(String list[], String s) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The %token% names of a wording in order; %% is a literal % and no token.
	 */
	private static Vector getTokens(String wording) {
		Vector tokens = new Vector();
		int i = wording.indexOf('%');
		while (i >= 0) {
			int j = wording.indexOf('%', i + 1);
			if (j > i + 1) {
				tokens.addElement(wording.substring(i + 1, j));
			}
			i = wording.indexOf('%', j + 1);
		}
		return tokens;
	}

	/**
	 * The wording with each token replaced by the next value in quotes, a quote in it doubled.
	 */
	private static String fill(String wording, Vector values) {
		StringBuffer sb = new StringBuffer();
		int v = 0;
		int start = 0;
		int i = wording.indexOf('%');
		while (i >= 0) {
			int j = wording.indexOf('%', i + 1);
			sb.append(wording.substring(start, i));
			if (j == i + 1) {
				sb.append('%');
			} else {
				String value = (String) values.elementAt(v++);
				sb.append('"').append(value.replace("\"", "\"\"")).append('"');
			}
			start = j + 1;
			i = wording.indexOf('%', start);
		}
		return sb.append(wording.substring(start)).toString();
	}

	/** Line breaks in a value are written as the two characters \n (and \r). */
	private static String escape(String s) {
		return s.replace("\n", "\\n").replace("\r", "\\r");
	}

	private static String unescape(String s) {
		return s.replace("\\n", "\n").replace("\\r", "\r");
	}
}
