/*
 * Stand-in for two players of a phone that MicroEmulator 2.0.4 lacks (MediaAgent hands Manager.createPlayer(String)
 * here), with MicroEmulator's BasicPlayer for the states:
 * - "capture://audio...", the microphone: its RecordControl writes the bytes of the audio file that the system
 *   property capture.audio.file names (start.sh's CAPTURE) to the record stream on commit;
 * - any other locator (the http:// URL of a stream): the stream player. It reads the whole stream at realize (an
 *   unreadable stream gives a MediaException with the reason) and shows it through a VideoControl that draws nothing.
 * start, stop and close tell the listeners STARTED, STOPPED and CLOSED.
 */
package standin.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public class DevicePlayer extends BasicPlayer {

    private final String locator;
    private OutputStream recordStream;

    private DevicePlayer(String locator) {
        this.locator = locator;
    }

    public static Player create(String locator) {
        return new DevicePlayer(locator);
    }

    private boolean capture() {
        return locator.startsWith("capture://audio");
    }

    public void realize() throws MediaException {
        if (!capture()) {
            try (InputStream in = new URL(locator).openStream()) {
                while (in.read() != -1) {
                    // the stream is only read
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
        }
        setState(REALIZED);
    }

    public void start() throws MediaException {
        super.start();
        tell(PlayerListener.STARTED);
    }

    public void stop() throws MediaException {
        super.stop();
        tell(PlayerListener.STOPPED);
    }

    public void close() {
        setState(CLOSED);
        tell(PlayerListener.CLOSED);
    }

    private void tell(String event) {
        for (Object l : getListenersVector().toArray()) {
            ((PlayerListener) l).playerUpdate(this, event, null);
        }
    }

    public String getContentType() {
        return capture() ? "audio/amr" : "video/3gpp";
    }

    public Control[] getControls() {
        return new Control[] {getControl(capture() ? "RecordControl" : "VideoControl")};
    }

    public Control getControl(String type) {
        if (capture() && type.endsWith("RecordControl")) {
            return new RecordControl() {
                public void setRecordStream(OutputStream stream) {
                    recordStream = stream;
                }

                public void startRecord() {
                }

                public void commit() throws IOException {
                    recordStream.write(Files.readAllBytes(Paths.get(System.getProperty("capture.audio.file", ""))));
                }
            };
        }
        if (!capture() && type.endsWith("VideoControl")) {
            return new VideoControl() {
                public Object initDisplayMode(int mode, Object arg) {
                    return null;
                }

                public void setDisplayLocation(int x, int y) {
                }

                public void setDisplaySize(int width, int height) {
                }

                public void setVisible(boolean visible) {
                }
            };
        }
        return null;
    }
}
