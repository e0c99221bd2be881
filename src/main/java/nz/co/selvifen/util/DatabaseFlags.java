package nz.co.selvifen.util;

/**
 * Bits of the cat.flags column.
 */
public enum DatabaseFlags {
	SHOW_ON_MENU(1), CATEGORY_MAJOR(2), CATEGORY_OTHERS(4), DO_NOT_SHOW(8), FACILITY(16);

	private final int value;

	DatabaseFlags(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The number, so a flag concatenated into SQL reads as its bit.
	 */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
