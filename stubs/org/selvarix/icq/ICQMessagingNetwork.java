package org.selvarix.icq;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;

import org.selvarix.MessagingNetwork;
import org.selvarix.MessagingNetworkException;
import org.selvarix.MessagingNetworkListener;

/**
 * Stand-in for the ICQ network implementation of MessagingNetwork (the ICQ network is gone).
 * Any login is accepted and its status reported through statusChanged before login returns; each
 * message sent appends one line "from\tto\ttext" to ICQ_LOG in the working directory (line
 * breaks in the text are written as \n).
 */
public class ICQMessagingNetwork implements MessagingNetwork
{
    public static final String ICQ_LOG = "icq.log";
    static final byte NETWORK_ID = 1;

    ArrayList listeners = new ArrayList();
    HashSet loggedIn = new HashSet();   // login ids

    public void init()
    {
        // no connection to set up: the network is not reached
    }

    public void addMessagingNetworkListener(MessagingNetworkListener l)
    {
        listeners.add(l);
    }

    public synchronized void login(String loginId, String password, String[] contactList, int status)
    {
        loggedIn.add(loginId);
        for (int i = 0; i < listeners.size(); i++)
            ((MessagingNetworkListener)listeners.get(i)).statusChanged(NETWORK_ID, loginId, loginId, status, 0, null);
    }

    public synchronized void logout(String loginId)
    {
        loggedIn.remove(loginId);
    }

    public synchronized void sendMessage(String srcLoginId, String dstLoginId, String text) throws MessagingNetworkException
    {
        if (!loggedIn.contains(srcLoginId))
            throw new MessagingNetworkException(srcLoginId + " is not logged in");
        String line = srcLoginId + "\t" + dstLoginId + "\t" + text.replaceAll("\r?\n|\r", "\\\\n") + "\n";
        try
        {
            Files.writeString(Paths.get(ICQ_LOG), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            throw new MessagingNetworkException(e.toString());
        }
    }
}
