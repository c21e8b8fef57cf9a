/*
 * A stand-in for a sound device, for machines that have none.
 * Java Sound finds this mixer through META-INF/services; its line takes the
 * rendered audio at playback pace and drops it, so that MIDI players open and play.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

  static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Drops the audio it is given", "1.0") {};
  static final Mixer MIXER = new SilentMixer();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    if (INFO.equals(info)) {
      return MIXER;
    }
    throw new IllegalArgumentException("not this provider's mixer: " + info);
  }

  /** The mixer: it hands out source data lines only. */
  static class SilentMixer implements Mixer {
    private static final Line.Info SOURCE = new Line.Info(SourceDataLine.class);

    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SOURCE}; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) {
      return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    public boolean isLineSupported(Line.Info info) {
      return info.getLineClass().isAssignableFrom(SourceDataLine.class);
    }
    public Line getLine(Line.Info info) {
      if (!isLineSupported(info)) {
        throw new IllegalArgumentException("no line matching " + info);
      }
      AudioFormat format = null;
      if (info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0) {
        format = ((DataLine.Info) info).getFormats()[0];
      }
      return new SilentLine(format);
    }
    public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
    /**
     * Always empty in this stub, even after lines have been handed out; a real mixer lists its
     * open source lines here.
     */
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) {}
    public void unsynchronize(Line[] lines) {}
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() {}
    public void close() {}
    /**
     * Reports open without open() being called, unlike a real mixer, which stays closed until it
     * is opened.
     */
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    public void addLineListener(LineListener listener) {}
    public void removeLineListener(LineListener listener) {}
  }

  /** A line that "plays" its buffer at the format's frame rate and drops the bytes. */
  static class SilentLine implements SourceDataLine {
    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    /** Bytes played before the last start, and the time of that start. */
    private long playedBefore;
    private long startNanos;
    private long written;

    SilentLine(AudioFormat format) {
      this.format = format != null ? format : new AudioFormat(44100f, 16, 2, true, false);
    }

    public void open(AudioFormat format, int bufferSize) {
      this.format = format;
      int second = (int) (format.getFrameRate() * format.getFrameSize());
      this.bufferSize = bufferSize > 0 ? bufferSize - bufferSize % format.getFrameSize() : second / 2;
      open = true;
    }

    public void open(AudioFormat format) { open(format, AudioSystem.NOT_SPECIFIED); }
    public void open() { open(format); }

    public synchronized void close() {
      stop();
      open = false;
      notifyAll();
    }

    public synchronized void start() {
      if (!running) {
        startNanos = System.nanoTime();
        running = true;
      }
    }

    public synchronized void stop() {
      if (running) {
        playedBefore = played();
        running = false;
      }
    }

    /** The bytes played so far: the time the line ran, at the format's pace, no more than it was given. */
    private long played() {
      long bytes = playedBefore;
      if (running) {
        double seconds = (System.nanoTime() - startNanos) / 1e9;
        long frames = (long) (seconds * format.getFrameRate());
        bytes += frames * format.getFrameSize();
      }
      return Math.min(bytes, written);
    }

    public int write(byte[] b, int off, int len) {
      // A length that is not a whole number of frames is cut down to whole frames in this stub,
      // whereas the SourceDataLine contract throws IllegalArgumentException.
      int left = len - len % format.getFrameSize();
      int done = 0;
      while (left > 0) {
        synchronized (this) {
          if (!open) {
            break;
          }
          long queued = written - played();
          if (running && queued == 0) {
            // all was played: the line goes on from now
            playedBefore = written;
            startNanos = System.nanoTime();
          }
          if (queued < bufferSize) {
            int chunk = (int) Math.min(left, bufferSize - queued);
            written += chunk;
            done += chunk;
            left -= chunk;
            continue;
          }
        }
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          break;
        }
      }
      return done;
    }

    public synchronized void drain() {
      while (open && running && played() < written) {
        try {
          wait(5);
        } catch (InterruptedException e) {
          return;
        }
      }
    }

    public synchronized void flush() {
      playedBefore = written;
      startNanos = System.nanoTime();
    }

    public boolean isRunning() { return running; }
    /**
     * Stays true while started, even when no bytes are queued, unlike a real line, which is active
     * only while it actually moves data.
     */
    public boolean isActive() { return running; }
    public boolean isOpen() { return open; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return bufferSize; }
    public synchronized int available() { return (int) (bufferSize - (written - played())); }
    public int getFramePosition() { return (int) getLongFramePosition(); }
    public synchronized long getLongFramePosition() { return played() / format.getFrameSize(); }
    public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    /**
     * Listeners are dropped, so no OPEN, CLOSE, START or STOP events are sent, unlike Java Sound
     * lines, which report status changes to them.
     */
    public void addLineListener(LineListener listener) {}
    public void removeLineListener(LineListener listener) {}
  }
}
