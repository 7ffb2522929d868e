package org.selvarix;

/**
 * Receives what a MessagingNetwork reports: incoming messages and contacts, and status changes
 * of the logged-in accounts.
 */
public interface MessagingNetworkListener
{
    void messageReceived(byte networkId, String from, String to, String text);

    void contactsReceived(byte networkId, String from, String to, String[] contactsUins, String[] contactsNicks);

    void statusChanged(byte networkId, String srcLoginId, String dstLoginId, int status, int reasonCategory, String reasonMessage);
}
