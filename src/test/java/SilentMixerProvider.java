/*
 * Registers through the MixerProvider service one mixer, built as a dynamic proxy, whose source
 * lines take audio, count the frames and sleep for as long as they would play. Because write
 * blocks in real time and the position methods report the counted frames, a player writing to the
 * line keeps its normal pace. Methods that neither switch names fall to plain, which answers
 * Object's methods and returns zero, false or null for the rest.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound device, which the test machines lack: one mixer whose output lines
 * take audio at its real rate and drop it, so that MIDI tracks play silently.
 */
public class SilentMixerProvider extends MixerProvider
{
    /**
     * This is an anonymous subclass because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "no sound device", "1")
    {
    };

    /**
     * This is the default format of every line, until a caller's open gives its own.
     */
    private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class,
            new AudioFormat(44100f, 16, 2, true, false));

    private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(),
            new Class<?>[] {Mixer.class}, (proxy, method, args) ->
            {
                switch (method.getName())
                {
                case "getMixerInfo":
                    return INFO;
                case "getLineInfo":
                    return new Line.Info(Mixer.class);
                case "getSourceLineInfo":
                    return new Line.Info[] {LINE};
                case "getTargetLineInfo":
                    return new Line.Info[0];
                case "getSourceLines":
                case "getTargetLines":
                    return new Line[0];
                case "getControls":
                    return new Control[0];
                case "isLineSupported":
                    // Only source data lines are supported, and getLine returns a new line for any
                    // request.
                    return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
                case "getLine":
                    return newLine();
                case "getMaxLines":
                    // NOT_SPECIFIED sets no limit on the number of lines.
                    return AudioSystem.NOT_SPECIFIED;
                default:
                    return plain(proxy, method.getName(), method.getReturnType(), args);
                }
            });

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        // A null info asks for the default mixer and gets this one. Any other info throws.
        if (info != null && info != INFO)
        {
            throw new IllegalArgumentException(String.valueOf(info));
        }
        return MIXER;
    }

    private static SourceDataLine newLine()
    {
        // One-element arrays let the handler below change the format and frame count of its own
        // line, since a lambda captures only effectively final locals.
        AudioFormat[] format = {LINE.getFormats()[0]};
        long[] frames = {0};
        return (SourceDataLine) Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(),
                new Class<?>[] {SourceDataLine.class}, (proxy, method, args) ->
                {
                    switch (method.getName())
                    {
                    case "open":
                        // A bare open keeps the default. An open with a format stores it for write
                        // and the position methods.
                        if (args != null && args.length > 0)
                        {
                            format[0] = (AudioFormat) args[0];
                        }
                        return null;
                    case "getFormat":
                        return format[0];
                    case "getLineInfo":
                        return LINE;
                    case "getControls":
                        return new Control[0];
                    case "getBufferSize":
                    case "available":
                        return 16384;
                    case "write":
                        int length = (Integer) args[2];
                        // Frames come from bytes: 17640 bytes in 4-byte frames are 4410 frames, a
                        // 100 ms sleep at 44100 Hz. Math.max stops an unknown frame size of -1
                        // from being the divisor.
                        long n = length / Math.max(1, format[0].getFrameSize());
                        frames[0] += n;
                        Thread.sleep((long) (n * 1000 / format[0].getSampleRate()));
                        return length;
                    case "getFramePosition":
                        return (int) frames[0];
                    case "getLongFramePosition":
                        return frames[0];
                    case "getMicrosecondPosition":
                        return (long) (frames[0] * 1000000 / format[0].getSampleRate());
                    case "isOpen":
                    case "isRunning":
                    case "isActive":
                        return true;
                    default:
                        return plain(proxy, method.getName(), method.getReturnType(), args);
                    }
                });
    }

    /** Object's methods, and nothing done for the rest. */
    private static Object plain(Object proxy, String name, Class<?> type, Object[] args)
    {
        if (name.equals("equals"))
        {
            // Proxies are equal only to themselves.
            return proxy == args[0];
        }
        if (name.equals("hashCode"))
        {
            return System.identityHashCode(proxy);
        }
        if (name.equals("toString"))
        {
            return "silent " + type.getSimpleName();
        }
        // Returning null for a primitive return type would make the proxy call throw, so each
        // primitive type gets its zero.
        if (type == boolean.class)
        {
            return false;
        }
        if (type == int.class)
        {
            return 0;
        }
        if (type == long.class)
        {
            return 0L;
        }
        if (type == float.class)
        {
            return 0f;
        }
        return null;
    }
}
