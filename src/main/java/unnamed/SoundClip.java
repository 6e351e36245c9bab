package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * SoundClip loads the bytes of a sound resource from the JAR
 * and listens for player events.
 */
public final class SoundClip implements PlayerListener {

  /** Raw audio byte data loaded from the JAR resource. */
  private byte[] data;

  /**
   * Constructs a new SoundClip by reading an audio file from the JAR.
   *
   * <ul>
   *   <li>Opens the resource "/[name].b" from the JAR</li>
   *   <li>Skips the first byte, then loads the remaining bytes into a byte array</li>
   *   <li>Closes the stream</li>
   * </ul>
   *
   * @param name the audio resource name (without extension)
   * @throws IOException if the resource cannot be read
   */
  public SoundClip(String name) throws IOException {
    // Locate the audio file in the JAR (naming convention: name + .b)
    String path = "/" + name + ".b";
    // Class.getResourceAsStream returns null for a missing resource, so the read below then throws
    // NullPointerException rather than IOException.
    InputStream inputStream = "".getClass().getResourceAsStream(path);
    // Skip the first byte
    inputStream.read();
    // Allocate a buffer for the remaining available bytes
    data = new byte[inputStream.available()];
    // Read the audio data into the byte array
    inputStream.read(data);
    // Free the stream
    inputStream.close();
  }

  /**
   * Player events are ignored.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    // Both branches return, so every event, END_OF_MEDIA included, is ignored.
    if (event == PlayerListener.END_OF_MEDIA) {
      return;
    }
    return;
  }

}
