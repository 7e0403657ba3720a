/*
 * Mutable holder for the local account, current channel and client role.
 */
package app.rtc;

public class SessionState {

    public String account;

    public String channel;

    public int clientRole;
}
