import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * The scenario file as a container: a run of sections, each a 4-character code, a u32 body length
 * and the body, numbers little-endian.
 */
public class Understanding {
	/**
	 * Section codes with their names; every name but the first five is the one Reader asks
	 * MapUnderstanding.copySection for.
	 */
	public static final String SECTION_LIST[][] = {
		{"TYPE", "Type"},
		{"VER ", "Version"},
		{"IVER", "Editor Version"},
		{"IVE2", "Editor Version 2"},
		{"VCOD", "Verification Code"},
		{"IOWN", "StarEdit Owner"},
		{"OWNR", "Slot Control"},
		{"ERA ", "Tileset"},
		{"DIM ", "Dimensions"},
		{"SIDE", "Race"},
		{"MTXM", "MTXM"},
		{"PUNI", "Player Unit Restrictions"},
		{"UPGR", "Player Upgrade Restrictions"},
		{"PTEC", "Player Technology Restrictions"},
		{"UNIT", "Units"},
		{"ISOM", "ISOM"},
		{"TILE", "TILE"},
		{"DD2 ", "Doodads"},
		{"THG2", "Thingy"},
		{"MASK", "Fog Of War"},
		{"STR ", "Strings"},
		{"UPRP", "UPRP"},
		{"UPUS", "UPUS"},
		{"MRGN", "Locations"},
		{"TRIG", "Triggers"},
		{"MBRF", "Briefing"},
		{"SPRP", "Scenario"},
		{"FORC", "Forces"},
		{"WAV ", "WAVs"},
		{"UNIS", "Unit Settings"},
		{"UPGS", "Upgrade Settings"},
		{"TECS", "Technology Settings"},
		{"SWNM", "Switches"},
		{"COLR", "Color"},
		{"PUPx", "Player Upgrade Restrictions Extended"},
		{"PTEx", "Player Technology Restrictions Extended"},
		{"UNIx", "Unit Settings Extended"},
		{"UPGx", "Upgrade Settings Extended"},
		{"TECx", "Technology Settings Extended"}
	};

	/** Codes and strings are single bytes, read and written one char a byte. */
	public static final String CHARSET = "ISO-8859-1";

	/**
	 * Returns the name of a section code, or null when the code is not in SECTION_LIST.
	 */
	public static String getSectionName(String code) {
		for (int i = 0; i < SECTION_LIST.length; i++) {
			if (SECTION_LIST[i][0].equals(code)) {
				return SECTION_LIST[i][1];
			}
		}
		return null;
	}

	/**
	 * Returns the code of a section name, or null when the name is not in SECTION_LIST.
	 */
	public static String getSectionCode(String name) {
		for (int i = 0; i < SECTION_LIST.length; i++) {
			if (SECTION_LIST[i][1].equals(name)) {
				return SECTION_LIST[i][0];
			}
		}
		return null;
	}

	public static String toText(byte b[], int off, int len) {
		try {
			return new String(b, off, len, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static byte[] toBytes(String s) {
		try {
			return s.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * The sections of one scenario file in file order, one per code.
	 */
	public static class MapStore {
		private Vector codes = new Vector();
		private Vector bodies = new Vector();
		/** The length each section was read with; it can run past the end or be negative. */
		private Vector lengths = new Vector();

		/**
		 * Reads the sections of data. A later section of a code replaces the earlier one in its
		 * place; a body cut short by the end of data keeps what is there, and a few bytes too
		 * short for a header are dropped.
		 */
		public void load(byte data[]) {
			DataStore ds = new DataStore(data);
			while (ds.available() >= 8) {
				byte code[] = new byte[4];
				ds.read(code);
				int length = ds.readInt();
				byte body[] = new byte[Math.max(0, Math.min(length, ds.available()))];
				ds.read(body);
				put(toText(code, 0, 4), body, length);
			}
		}

		/**
		 * Writes every section back with the length it was read with.
		 */
		public byte[] store() {
			DataStore ds = new DataStore(new byte[0]);
			for (int i = 0; i < codes.size(); i++) {
				ds.write(toBytes(getCode(i)));
				ds.writeInt(((Integer) lengths.elementAt(i)).intValue());
				ds.write(getBody(i));
			}
			return ds.getData();
		}

		public int size() {
			return codes.size();
		}

		public String getCode(int i) {
			return (String) codes.elementAt(i);
		}

		public byte[] getBody(int i) {
			return (byte[]) bodies.elementAt(i);
		}

		/**
		 * Returns the body of the section with this code, or null when there is none.
		 */
		public byte[] get(String code) {
			int i = codes.indexOf(code);
			return i < 0 ? null : getBody(i);
		}

		/**
		 * Replaces the body of the section with this code, or adds the section at the end.
		 */
		public void put(String code, byte body[]) {
			put(code, body, body.length);
		}

		private void put(String code, byte body[], int length) {
			int i = codes.indexOf(code);
			if (i < 0) {
				codes.addElement(code);
				bodies.addElement(body);
				lengths.addElement(Integer.valueOf(length));
			} else {
				bodies.setElementAt(body, i);
				lengths.setElementAt(Integer.valueOf(length), i);
			}
		}

		public void remove(String code) {
			int i = codes.indexOf(code);
			if (i >= 0) {
				codes.removeElementAt(i);
				bodies.removeElementAt(i);
				lengths.removeElementAt(i);
			}
		}
	}
}
