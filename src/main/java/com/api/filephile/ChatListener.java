package com.api.filephile;

/**
 * Generated whenever a session has a chat message.
 *
 */
public interface ChatListener
{
    /**
     * Called when a chat message has been received.
     *
     * @param sender ID of the session that is sending the message.
     * @param channelName Name of the current channel.
     * @param message Message received.
     * @return False to not show this message in the GUI.
     */
    boolean chatMessage(final int sender, final String channelName, final String message);
}
