// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

public class IdleStatus
{
	public static final IdleStatus READER_IDLE = new IdleStatus("reader idle", 0);
	public static final IdleStatus WRITER_IDLE = new IdleStatus("writer idle", 1);
	public static final IdleStatus BOTH_IDLE = new IdleStatus("both idle", 2);

	private final String name;

	private IdleStatus(String name, int index)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}
}
