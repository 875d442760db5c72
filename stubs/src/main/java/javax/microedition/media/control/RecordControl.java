/*
 * Stand-in for a device part: MicroEmulator 2.0.4 ships no javax.microedition.media.control.RecordControl and no
 * package serves it. Only the members that the app calls; it goes on the emulator's classpath.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
