package com.velnenor.camera.addon.livefromsonyxperia.command;

/**
 * Enumeration of commands used in Live from Sony Xperia
 *
 */
public class CommandClient {

    /**
     * Get logged in user's Google account information
     */
    public static final int COMMAND_GET_USER_DATA = 0;

    /**
     * Send an email to people
     */
    public static final int COMMAND_SEND_EMAIL = 1;

    /**
     * Send an SMS to people
     */
    public static final int COMMAND_SEND_SMS = 2;

    /**
     * Extract AVCC Data from recorded file
     */
    public static final int COMMAND_GET_AVCC_DATA = 3;

    /**
     * Handle Net API command for publisher
     */
    public static final int COMMAND_NET_PUBLISHER = 4;
}
