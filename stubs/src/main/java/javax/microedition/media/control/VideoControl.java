/*
 * Stand-in for a device part: MicroEmulator 2.0.4 ships no javax.microedition.media.control.VideoControl and no
 * package serves it. Only the members that the app calls; it goes on the emulator's classpath.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height);

    void setVisible(boolean visible);
}
