/*
 * Holds fixed integer resource IDs grouped by kind. PirateActivity reads its layout, text view and
 * HTML message through these constants.
 */
package bratania.android.uyenkha;

/**
 * 'R' map for resource references.
 */
public final class ResourceIds {

	public static final class HtmlRes {

		/**
		 * These hard-coded values must match the IDs in the built resource table, or lookups load
		 * the wrong resource or fail.
		 */
		public static final int uk_633e9b67__html__msg_pirate_info = 0x7f080046;
		public static final int uk_633e9b67__text__oops = 0x7f080047;
	}

	public static final class ActivityRes {

		public static final int uk_633e9b67__activity__pirate = 0x7f040058;
	}

	public static final class TextRes {

		public static final int bold = 0x7f100014;
		public static final int italic = 0x7f100015;
		public static final int normal = 0x7f100016;
		public static final int uk_633e9b67__text__info = 0x7f1000e3;
	}
}
