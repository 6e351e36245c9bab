package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Creates the Bluetooth sinks of a two-player session: the server that publishes the game service
 * and waits for one client, and the client that searches for devices. Every message written on
 * either side arrives as one onData on the other: a 2-byte length, then the bytes.
 */
public final class BluetoothManager {

   /** The session's service UUID, used when startClient is given none. */
   static final String SERVICE_UUID = "f0e0d0c0b0a090807060504030201000";

   private static BluetoothManager instance;

   private ByteSink server;
   private ByteSink client;

   private BluetoothManager() {
   }

   public static synchronized BluetoothManager getInstance() {
      if(instance == null) {
         instance = new BluetoothManager();
      }

      return instance;
   }

   /**
    * The session passes itself twice; listener receives the data, status and errors.
    */
   public void startServer(String uuid, BluetoothSession session, BluetoothSession listener) {
      this.server = new Server(uuid, listener);
   }

   public ByteSink getServer() {
      return this.server;
   }

   /**
    * A null uuid means SERVICE_UUID. The session passes itself three times; the last one
    * receives the devices, data, status and errors.
    */
   public void startClient(String uuid, BluetoothSession a, BluetoothSession b, BluetoothSession c) {
      this.client = new BluetoothClient(uuid == null ? SERVICE_UUID : uuid, c);
   }

   public ByteSink getClient() {
      return this.client;
   }

   /**
    * The server sink: open() makes the device discoverable, publishes the service and accepts one
    * client on its own thread, then hands the connection to a BluetoothClient, which reads and
    * writes the messages. Errors go to onError with 0 (the local device failed), 2 (no Bluetooth
    * API), 10 (the service could not open) or 11 (the streams failed); a connection lost, but not
    * closed here, is closed and gives onStatus(4).
    */
   static final class Server implements ByteSink, Runnable {

      private String uuid;
      private BluetoothSession session;
      private StreamConnectionNotifier notifier;
      private BluetoothClient link;
      private boolean closed;

      Server(String uuid, BluetoothSession session) {
         this.uuid = uuid;
         this.session = session;
      }

      public void open() {
         try {
            Class.forName("javax.bluetooth.LocalDevice");
         } catch (Throwable e) {
            this.session.onError(2);
            return;
         }

         try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
         } catch (Exception e) {
            e.printStackTrace();
            this.session.onError(0);
            return;
         }

         try {
            this.notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + this.uuid + ";name=xiangqi");
         } catch (Exception e) {
            e.printStackTrace();
            this.session.onError(10);
            return;
         }

         (new Thread(this)).start();
      }

      public void run() {
         StreamConnection accepted;
         try {
            accepted = this.notifier.acceptAndOpen();
         } catch (IOException e) {
            if(!this.isClosed()) {
               e.printStackTrace();
               this.session.onError(10);
            }
            return;
         }

         // One client only: the service is withdrawn once it has connected.
         closeQuietly(this.notifier);
         BluetoothClient client = new BluetoothClient(this.uuid, this.session);
         synchronized(this) {
            if(this.closed) {
               closeQuietly(null, null, accepted);
               return;
            }
            this.link = client;
         }
         client.connect(accepted);
      }

      /**
       * Sends data (at most 65535 bytes) as one message. Failures, and writing before a client
       * has connected, throw a RuntimeException.
       */
      public void write(byte[] data) {
         BluetoothClient client;
         synchronized(this) {
            client = this.link;
         }

         if(client == null) {
            throw new IllegalStateException("not connected");
         }
         client.write(data);
      }

      /**
       * Withdraws the service and closes the connection, which ends the reading without an
       * onStatus.
       */
      public synchronized void close() {
         this.closed = true;
         closeQuietly(this.notifier);
         if(this.link != null) {
            this.link.close();
         }
      }

      private synchronized boolean isClosed() {
         return this.closed;
      }
   }

   /**
    * Reads messages until the connection ends, handing each to session.onData.
    */
   static void receive(DataInputStream input, BluetoothSession session) throws IOException {
      while(true) {
         byte[] data = new byte[input.readUnsignedShort()];
         input.readFully(data);
         session.onData(data);
      }
   }

   /**
    * Writes one message: its length as 2 bytes, then the bytes.
    */
   static void send(DataOutputStream output, byte[] data) {
      if(output == null) {
         throw new IllegalStateException("not connected");
      }

      try {
         synchronized(output) {
            output.writeShort(data.length);
            output.write(data);
            output.flush();
         }
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   static void closeQuietly(StreamConnectionNotifier notifier) {
      try {
         if(notifier != null) {
            notifier.close();
         }
      } catch (IOException e) {
         // already closed
      }
   }

   static void closeQuietly(DataInputStream input, DataOutputStream output, StreamConnection connection) {
      try {
         if(input != null) {
            input.close();
         }
      } catch (IOException e) {
         // already closed
      }

      try {
         if(output != null) {
            output.close();
         }
      } catch (IOException e) {
         // already closed
      }

      try {
         if(connection != null) {
            connection.close();
         }
      } catch (IOException e) {
         // already closed
      }
   }
}
