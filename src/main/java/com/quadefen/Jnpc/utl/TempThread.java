package com.quadefen.Jnpc.utl;

import java.util.ArrayList;

/**
 * A thread that carries its arguments; callers subclass it anonymously and read them back
 * in run() with getArgument.
 */
public class TempThread extends Thread
{
	ArrayList m_args;

	public TempThread(ArrayList args)
	{
		m_args = args;
	}

	public Object getArgument(int index)
	{
		return m_args.get(index);
	}
}
