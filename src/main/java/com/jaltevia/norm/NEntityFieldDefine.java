/*
 * Plain holder for one column's metadata: type, size, nullability, key and default value.
 */
package com.jaltevia.norm;

public class NEntityFieldDefine {
	public String name;
	public int type;
	public int length;
	public int decimalDigits;
	public boolean allowNull;
	public boolean primaryKey;
	public String remarks;
	public boolean autoIncrement;

	public String defaultValue;

}
