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
     * @param chatToken Token of the chat message.
     * @param withName Name of the other user.
     * @param message Message received.
     * @return False to not show this message in the GUI.
     */
    boolean chatMessage(final int chatToken, final String withName, final String message);
}
