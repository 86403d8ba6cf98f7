package oracle.jdbc.internal;

/**
 * Stand-in for the driver's password holder.
 */
public final class OpaqueString {

	private final String value;

	private OpaqueString(String value) {
		this.value = value;
	}

	public static OpaqueString newOpaqueString(String value) {
		return new OpaqueString(value);
	}

	public String get() {
		return value;
	}
}
