package org.renrivex.common.db;

/**
 * One named value for a database column. The type is a java.sql.Types code: 8 (DOUBLE) for
 * numbers, 12 (VARCHAR) for strings.
 */
public class DBValue
{
	private String name;
	private Object value;
	private int type;
	
	public DBValue(String name, Object value, int type)
	{
		this.name = name;
		this.value = value;
		this.type = type;
	}
	
	public int getType()
	{
		return type;
	}
	
	public Object getValue()
	{
		return value;
	}
}
