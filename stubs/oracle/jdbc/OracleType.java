package oracle.jdbc;

import java.sql.SQLType;
import java.sql.Types;

/**
 * Stand-in for the driver's column types: only the ones the library names.
 */
public enum OracleType implements SQLType {
	BINARY_FLOAT(100), BINARY_DOUBLE(101), RAW(Types.VARBINARY), LONG_RAW(Types.LONGVARBINARY), BLOB(Types.BLOB),
	CHAR(Types.CHAR), VARCHAR2(Types.VARCHAR), LONG(Types.LONGVARCHAR), CLOB(Types.CLOB);

	private final int typeNumber;

	OracleType(int typeNumber) {
		this.typeNumber = typeNumber;
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public String getVendor() {
		return "oracle.jdbc";
	}

	@Override
	public Integer getVendorTypeNumber() {
		return typeNumber;
	}

	/**
	 * @return the type of the given number, or null when none matches
	 */
	public static OracleType toOracleType(int typeNumber) {
		for (OracleType type : values()) {
			if (type.typeNumber == typeNumber) {
				return type;
			}
		}
		return null;
	}
}
