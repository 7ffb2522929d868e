package org.selvarix;

/**
 * A messaging network (such as ICQ) that one or more accounts log in to, send messages through
 * and report their status on to the registered listeners.
 */
public interface MessagingNetwork
{
    int STATUS_OFFLINE = 0;
    int STATUS_ONLINE = 1;
    int STATUS_BUSY = 2;

    void init();

    void addMessagingNetworkListener(MessagingNetworkListener l);

    /**
     * Logs loginId in with the given status (a STATUS_* value); contactList may be null. The new
     * status is reported through statusChanged.
     */
    void login(String loginId, String password, String[] contactList, int status) throws MessagingNetworkException;

    void logout(String loginId);

    void sendMessage(String srcLoginId, String dstLoginId, String text) throws MessagingNetworkException;
}
