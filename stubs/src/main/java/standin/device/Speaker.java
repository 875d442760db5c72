/*
 * Stand-in for a phone's speaker on a machine without a sound device, where MicroEmulator's own wav and mpeg player
 * (SampledAudioPlayer) finds no Java Sound Clip and fails. A Java Sound mixer (registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider) with Clips that take the sound and play nothing for as long
 * as it lasts, then tell their listener STOP. Java Sound takes it only when no mixer of the machine offers a Clip that
 * mixes.
 */
package standin.device;

import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioInputStream;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class Speaker extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Speaker", "stand-in", "a speaker that plays nothing", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) part(Mixer.class);
    }

    /** The mixer or a Clip: what they are asked answered from their kind, the rest with nothing. */
    private static Object part(Class<?> kind) {
        LineListener[] listener = new LineListener[1];
        long[] millis = new long[1];
        return Proxy.newProxyInstance(Speaker.class.getClassLoader(), new Class<?>[] {kind}, (proxy, m, args) -> {
            switch (m.getName()) {
            case "addLineListener":
                listener[0] = (LineListener) args[0];
                return null;
            case "open":
                if (args != null && args[0] instanceof AudioInputStream) {
                    AudioInputStream sound = (AudioInputStream) args[0];
                    millis[0] = Math.max(0, (long) (1000 * sound.getFrameLength() / sound.getFormat().getFrameRate()));
                }
                return null;
            case "start":
                new Timer(true).schedule(new TimerTask() {
                    public void run() {
                        if (listener[0] != null) {
                            listener[0].update(new LineEvent((Line) proxy, LineEvent.Type.STOP, 0));
                        }
                    }
                }, millis[0]);
                return null;
            case "getMixerInfo":
                return INFO;
            case "isLineSupported":
                return Clip.class.isAssignableFrom(((Line.Info) args[0]).getLineClass());
            case "getLine":
                return part(Clip.class);
            case "getSourceLineInfo":
                return new Line.Info[] {new Line.Info(Clip.class)};
            case "getTargetLineInfo":
                return new Line.Info[0];
            case "getLineInfo":
                return new Line.Info(kind);
            case "getSourceLines":
            case "getTargetLines":
                return new Line[0];
            case "getControls":
                return new Control[0];
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "stand-in " + kind.getSimpleName();
            default:
                Class<?> type = m.getReturnType();
                return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                        : type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : null;
            }
        });
    }
}
