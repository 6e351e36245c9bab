package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundClip loads the bytes of a sound resource from the JAR, plays them in a loop at
 * GameCanvas.volume and listens for player events. One clip plays at a time.
 */
public final class SoundClip implements PlayerListener {

  /** The player of the clip now playing, or null. */
  private static Player player;

  /** Raw audio byte data loaded from the JAR resource. */
  private byte[] data;

  /**
   * Constructs a new SoundClip by reading an audio file from the JAR.
   *
   * <ul>
   *   <li>Opens the resource "/[name].b" from the JAR</li>
   *   <li>Skips the first byte, then loads the remaining bytes into a byte array</li>
   *   <li>Closes the stream</li>
   *   <li>Stops the clip playing before and starts this one</li>
   * </ul>
   *
   * @param name the audio resource name (without extension)
   * @throws IOException if the resource cannot be read
   * @throws MediaException if the platform cannot play it
   */
  public SoundClip(String name) throws IOException, MediaException {
    // Locate the audio file in the JAR (naming convention: name + .b)
    String path = "/" + name + ".b";
    // Class.getResourceAsStream returns null for a missing resource, so the read below then throws
    // NullPointerException rather than IOException.
    InputStream inputStream = "".getClass().getResourceAsStream(path);
    // Skip the first byte
    inputStream.read();
    // Read the audio data to the end of the stream, whatever available() reports and however
    // short each read is
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int b = inputStream.read(); b != -1; b = inputStream.read()) {
      bytes.write(b);
    }
    data = bytes.toByteArray();
    // Free the stream
    inputStream.close();
    stop();
    Player next = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
    next.addPlayerListener(this);
    next.realize();
    VolumeControl control = (VolumeControl) next.getControl("VolumeControl");
    if (control != null) {
      control.setLevel(GameCanvas.volume);
    }
    next.setLoopCount(-1);
    player = next;
    next.start();
  }

  /** Stops and frees the clip now playing. */
  public static synchronized void stop() {
    if (player != null) {
      player.close();
      player = null;
    }
  }

  /**
   * Player events are ignored.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    // Every event, END_OF_MEDIA included, is ignored.
  }

}
