package org.selvarix.test;

/**
 * Settings of the ICQ messaging layer: the MessagingNetwork implementation to load and the
 * comma-separated login ids of the contact list.
 */
public class ICQMessagingTest
{
    public final String REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME = "org.selvarix.icq.ICQMessagingNetwork";
    public final String REQPARAM_CONTACT_LIST_LOGIN_IDS = "";
}
