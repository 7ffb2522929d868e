package com.quadefen.Jnpc;

import com.quadefen.Jnpc.utl.FileConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Runs NpcMain for the tests in their working directory: writes ./config, starts the program,
 * reads back what it saved, and stops it (the status command the redundancy uses), so that the
 * next test finds the ports and NpcMain's statics free.
 */
public class NpcMainRunner
{
	/** Writes the settings text hex-encoded to ./config, as ConfigHandler reads it. */
	public static void writeConfig(String text)
	{
		FileConverter converter = new FileConverter();
		converter.ReadInputStream(new ByteArrayInputStream(text.getBytes()));
		converter.Write2BinaryFile("./config");
	}

	/** The settings NpcMain saved in ./config. */
	public static Properties savedConfig() throws IOException
	{
		FileConverter converter = new FileConverter();
		converter.ReadBinFile("./config");
		Properties cfg = new Properties();
		cfg.load(new StringReader(converter.getTextString()));
		return cfg;
	}

	public static int freePort() throws IOException
	{
		ServerSocket so = new ServerSocket(0);
		so.close();
		return so.getLocalPort();
	}

	/**
	 * Starts NpcMain on ./config and waits until its management server is set up. The proxy
	 * port 58699 is fixed: another program's test may hold it for a while.
	 */
	public static NpcMain start() throws InterruptedException
	{
		for (int i = 0; i < 600; i++)
		{
			try
			{
				new ServerSocket(58699).close();
				break;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		NpcMain npc = new NpcMain();
		waitFor(npc, true);
		return npc;
	}

	/** Waits until the management server listens (or the unit has stopped), at most 10 s. */
	public static void waitFor(NpcMain npc, boolean running) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			ConfigUpdate srv = npc.getDynCfgObj();
			if (running ? srv != null && srv.m_server != null : NpcMain.cfgHandler() == null)
				return;
			Thread.sleep(100);
		}
	}

	public static void stop(NpcMain npc) throws InterruptedException
	{
		npc.setNpcStatusCmd(NpcMain.DO_STOP_STATUS);
		waitFor(npc, false);
		// a stopped unit otherwise keeps stopping the services of the next one (static map)
		npc.setNpcStatusCmd(NpcMain.DO_NOTHING_STATUS);
	}
}
