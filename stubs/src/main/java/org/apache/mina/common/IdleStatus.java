// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

public class IdleStatus
{
	public static final IdleStatus READER_IDLE = new IdleStatus("reader idle", 0);
	public static final IdleStatus WRITER_IDLE = new IdleStatus("writer idle", 1);
	public static final IdleStatus BOTH_IDLE = new IdleStatus("both idle", 2);
	static final IdleStatus[] ALL = {READER_IDLE, WRITER_IDLE, BOTH_IDLE};

	private final String name;
	final int index;

	private IdleStatus(String name, int index)
	{
		this.name = name;
		this.index = index;
	}

	public String toString()
	{
		return name;
	}
}
