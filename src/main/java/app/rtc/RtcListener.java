/*
 * Empty marker interface that RtcManager stores through setListener and clears on release.
 */
package app.rtc;

public interface RtcListener {
}
