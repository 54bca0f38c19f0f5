/*
 * Holds a menu's command table and runs commands by code. The table is filled either from a packet
 * or, after the size-only constructor, through setCommandCount and setCommand. Key bindings map a
 * key to a command code, native labels map a label index to a command code, and each command code
 * owns a type and a raw data array. handleKey and runNativeCommand both end in runCommand, which
 * finds the code's slot by linear search and passes its type and data to handleCommand.
 */
package unnamed;

/**
 * A set of commands bound to keys.
 */
public final class NativeMenu extends Container {
	
	/**
	 * Data length in bytes for each command type, indexed by the type byte read for each command.
	 */
	private static final byte[] valueSizes;
	private boolean multiSelect;
	public boolean dialog;
	public short[] values;
	public short[] keys;
	private byte[] commandTypes;
	private short[] commandCodes;
	/**
	 * Raw data per command, parallel to commandCodes and commandTypes; getCommandData wraps an
	 * entry in a new Packet for reading.
	 */
	private byte[][] commandData;
	private short[] nativeCodes;
	private byte[] labelKinds;
	private String[] labels;

	public NativeMenu(Packet input) {
		super(input);
		this.multiSelect = false;
		this.dialog = false;
		this.commandTypes = null;
		this.commandCodes = null;
		this.commandData = null;
		this.nativeCodes = null;
		this.labelKinds = null;
		this.labels = null;
		// Bit 0 sets dialog and bit 1 sets multiSelect; other bits are ignored.
		byte flags = input.readByte();
		this.dialog = (flags & 1) == 1;
		this.multiSelect = (flags & 2) == 2;
		short keyCount;
		// Sections are read in fixed order: key bindings, commands, native labels. Each starts
		// with a short count, and its arrays stay null when that count is zero or negative.
		if ((keyCount = input.readShort()) > 0) {
			this.keys = new short[keyCount];
			this.values = new short[keyCount];

			for (int i = 0; i < keyCount; ++i) {
				this.keys[i] = input.readShort();
				this.values[i] = input.readShort();
			}
		}

		short commandCount;
		if ((commandCount = input.readShort()) > 0) {
			this.allocateArrays(commandCount);

			for (int i = 0; i < commandCount; ++i) {
				this.commandCodes[i] = input.readShort();
				byte type = input.readByte();
				this.commandTypes[i] = type;
				// A size of -1 means the length is read from the packet.
				byte size = NativeMenu.valueSizes[type];
				if (size == -1) {
					size = input.readByte();
				}

				byte[] array = new byte[size];
				input.readBytes(array);
				this.commandData[i] = array;
			}
		}

		short labelCount;
		if ((labelCount = input.readShort()) > 0) {
			this.nativeCodes = new short[labelCount];
			this.labels = new String[labelCount];
			this.labelKinds = new byte[labelCount];

			for (int i = 0; i < labelCount; ++i) {
				this.nativeCodes[i] = input.readShort();
				this.labelKinds[i] = input.readByte();
				this.labels[i] = input.readString();
			}
		}

	}

	public NativeMenu(final int x, final int y, final int width, final int height) {
		super(0, 0, width, height);
		this.multiSelect = false;
		this.dialog = false;
		this.commandTypes = null;
		this.commandCodes = null;
		this.commandData = null;
		this.nativeCodes = null;
		this.labelKinds = null;
		this.labels = null;
	}

	/**
	 * Replaces any existing command arrays with count empty slots, to be filled by setCommand.
	 */
	public final void setCommandCount(final int count) {
		this.allocateArrays(count);
	}

	private int indexOfCode(short code) {
		int count = this.commandCount();

		for (int i = 0; i < count; ++i) {
			if (code == this.commandCodes[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The code must be in the table; for an unknown code, indexOfCode gives -1 and the array
	 * access throws.
	 */
	public final byte getCommandType(short commandCode) {
		int idx = this.indexOfCode(commandCode);
		return this.commandTypes[idx];
	}

	public final Packet getCommandData(short commandCode) {
		int idx = this.indexOfCode(commandCode);
		byte[] arr = this.commandData[idx];
		return new Packet(arr);
	}

	private int commandCount() {
		return this.commandCodes == null ? 0 : this.commandCodes.length;
	}

	public final byte[] getLabelKinds() {
		return this.labelKinds;
	}

	public final String[] getLabels() {
		return this.labels;
	}

	/**
	 * Returns true only if a command or the inherited handling took the key; an exception is
	 * reported with code 52 and yields false.
	 */
	public final boolean handleKey(int action) {
		boolean handled = false;

		try {
			// A binding with key 0 fires for any key before the regular handling.
			boolean fired = false;
			if (this.keys != null) {
				int commands = this.keys.length;

				// Only the first wildcard binding with a nonzero command is tried, and its result
				// alone decides whether super.handleKey is skipped.
				for (int i = 0; i < commands; ++i) {
					if (this.keys[i] == 0 && this.values[i] != 0) {
						fired = this.runCommand(this.values[i]);
						break;
					}
				}
			}

			handled = fired;
			if (!fired) {
				handled = super.handleKey(action);
			}

			// Specific bindings come last, so the container's own handling wins over a binding for
			// the same key; only the first binding matching action runs.
			if (!handled) {
				boolean matched = false;
				if (this.keys != null) {
					int commands = this.keys.length;

					for (int i = 0; i < commands; ++i) {
						if (this.keys[i] == action && this.values[i] != 0) {
							matched = this.runCommand(this.values[i]);
							break;
						}
					}
				}

				handled = matched;
			}
		} catch (Exception e) {
			Component.getErrorReporter().reportError((short) 52, null, e);
		}

		return handled;
	}

	public final boolean isMultiSelect() {
		return this.multiSelect;
	}

	public final boolean isDialog() {
		return this.dialog;
	}

	public final void drawItem(PixelLayer buffer, int[] palette, int blend) {
		super.renderAt(buffer, 0, 0, palette, blend);
	}

	/**
	 * Both failure paths report level 3, code 76 and return false; the message text tells an empty
	 * table apart from an unknown code.
	 */
	public final boolean runCommand(short commandCode) {
		int count;
		if ((count = this.commandCount()) == 0) {
			getErrorReporter().notifyMessage((short) 3, (short) 76, Integer.toString(commandCode));
			return false;
		} else {
			int index;
			if ((index = this.indexOfCode(commandCode)) == -1) {
				getErrorReporter().notifyMessage((short) 3, (short) 76, (new StringBuffer("second case - ")).append(commandCode).toString());
				return false;
			} else {
				byte commandType = this.commandTypes[index];
				byte[] commandData = this.commandData[index];
				return this.handleCommand(commandType, commandData);
			}
		}
	}

	public final void runNativeCommand(int index) {
		// index is a position in the native label arrays, not a command code; nativeCodes
		// translates it.
		if (this.nativeCodes != null && index < this.nativeCodes.length) {
			this.runCommand(this.nativeCodes[index]);
		} else {
			getErrorReporter().notifyMessage((short) 2, (short) 64, "Got native command index out of range");
		}

	}

	/**
	 * setCommandCount must have allocated at least index + 1 slots.
	 */
	public final void setCommand(int index, byte type, short code, byte[] data) {
		this.commandTypes[index] = type;
		this.commandCodes[index] = code;
		this.commandData[index] = data;
	}

	final void repaintArea(int x, int y, int width, int height) {
		// Converts menu-relative coordinates to screen ones by adding this menu's origin.
		getRenderer().repaintArea(this.originX + x, this.originY + y, width, height);
	}

	private void allocateArrays(int count) {
		// All three arrays are replaced together so their lengths stay equal, since commandCount
		// reads only the length of commandCodes.
		this.commandTypes = new byte[count];
		this.commandCodes = new short[count];
		this.commandData = new byte[count][];
	}

	static {
		valueSizes = new byte[]{0, 0, 8, 5, 0, -1, -1, 4, 0, 0, 0, 0, 0, 0, 0, 2, 4, 4, 4, 2};
		String[] actionNames = new String[]{"NONE", "EXIT", "SUBMIT", "CHANGE_SCREEN", "CLOSE_DIALOG", "UNUSED", "OPEN_URL", "SELECT", "PAGE_DOWN", "PAGE_UP", "FOCUS_NEXT", "FOCUS_PREV", "CLICK", "CLEAR", "RECONNECT", "PERFORM_ACTION", "SUBMIT_PRESSED_KEY_CODE", "REMOTE_ACTION", "SUBMIT_PARENT"};
	}
}
