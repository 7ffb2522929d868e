package rath.msnm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import rath.msnm.msg.MimeMessage;

/**
 * Stand-in for the MSN client library's switchboard session: a conversation with one user. Each
 * message sent appends one line "from\tto\ttext" to MSNMessenger.MSN_LOG in the working directory
 * (line breaks in the text are written as \n).
 */
public class SwitchboardSession
{
	MSNMessenger m_messenger;
	String m_friend;	// login name of the other user

	SwitchboardSession(MSNMessenger messenger, String friend)
	{
		m_messenger = messenger;
		m_friend = friend;
	}

	public void sendMessage(MimeMessage msg) throws IOException
	{
		if (m_messenger.findSwitchboardSession(m_friend) != this)
			throw new IOException("MSN: session with " + m_friend + " is closed");
		String line = m_messenger.m_login + "\t" + m_friend + "\t"
			+ msg.getMessage().replaceAll("\r?\n|\r", "\\\\n") + "\n";
		synchronized (SwitchboardSession.class)
		{
			Files.writeString(Paths.get(MSNMessenger.MSN_LOG), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	public void close()
	{
		m_messenger.sessionEnded(this);
	}
}
