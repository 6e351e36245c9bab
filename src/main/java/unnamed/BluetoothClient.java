package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

/**
 * The client sink: open() searches for devices and adds each one found to session.devices; the
 * end of the search, finished or cancelled, calls onError(9), which lists them. DeviceConnector
 * then looks up the service on the chosen device and hands over the connection, which is read on
 * the sink's own thread. Errors go to onError with 0 (the local device failed), 2 (no Bluetooth
 * API) or 12 (the device search failed); a connection lost, but not closed here, is closed and
 * gives onStatus(4).
 */
public final class BluetoothClient implements ByteSink, DiscoveryListener, Runnable {

   private String uuid;
   private BluetoothSession session;
   private DiscoveryAgent agent;
   private boolean inquiring;
   private int searchId;
   private boolean searching;
   private int searchResult;
   private Vector records;
   private StreamConnection connection;
   private DataInputStream input;
   private DataOutputStream output;
   private boolean closed;

   BluetoothClient(String uuid, BluetoothSession session) {

      this.uuid = uuid;
      this.session = session;
      this.searchId = -1;
   }

   public void open() {
      try {
         Class.forName("javax.bluetooth.LocalDevice");
      } catch (Throwable e) {
         this.session.onError(2);
         return;
      }

      DiscoveryAgent discovery;
      try {
         discovery = LocalDevice.getLocalDevice().getDiscoveryAgent();
      } catch (Exception e) {
         e.printStackTrace();
         this.session.onError(0);
         return;
      }

      synchronized(this) {
         this.agent = discovery;
         this.inquiring = true;
      }

      boolean started;
      try {
         started = discovery.startInquiry(DiscoveryAgent.GIAC, this);
      } catch (BluetoothStateException e) {
         e.printStackTrace();
         started = false;
      }

      if(!started) {
         synchronized(this) {
            this.inquiring = false;
         }
         this.session.onError(12);
      }
   }

   public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
      if(!this.session.devices.contains(device)) {
         this.session.devices.addElement(device);
      }
   }

   public void inquiryCompleted(int type) {
      synchronized(this) {
         this.inquiring = false;
      }

      this.session.onError(type == DiscoveryListener.INQUIRY_ERROR ? 12 : 9);
   }

   /**
    * Ends a device search or a service search in progress; a cancelled device search still ends
    * with onError(9).
    */
   public void cancel() {
      DiscoveryAgent discovery;
      boolean inquiry;
      int transaction;
      synchronized(this) {
         discovery = this.agent;
         inquiry = this.inquiring;
         transaction = this.searchId;
      }

      if(discovery != null) {
         if(inquiry) {
            discovery.cancelInquiry(this);
         }
         if(transaction >= 0) {
            discovery.cancelServiceSearch(transaction);
         }
      }
   }

   /**
    * Looks up the session's service on device, waiting until the search ends. Returns the records
    * found, maybe none, or null when the search was cancelled, the sink closed or another search
    * is running.
    */
   ServiceRecord[] searchServices(RemoteDevice device) throws BluetoothStateException {
      DiscoveryAgent discovery;
      synchronized(this) {
         if(this.closed || this.searching || this.agent == null) {
            return null;
         }
         discovery = this.agent;
         this.searching = true;
         this.records = new Vector();
      }

      int transaction;
      try {
         transaction = discovery.searchServices(null, new UUID[] { new UUID(this.uuid, false) }, device, this);
      } catch (BluetoothStateException e) {
         synchronized(this) {
            this.searching = false;
         }
         throw e;
      }

      synchronized(this) {
         try {
            if(this.searching) {
               this.searchId = transaction;
            }
            while(this.searching) {
               this.wait();
            }
         } catch (InterruptedException e) {
            this.searching = false;
            return null;
         } finally {
            this.searchId = -1;
         }

         if(this.closed || this.searchResult == DiscoveryListener.SERVICE_SEARCH_TERMINATED) {
            return null;
         }
         ServiceRecord[] found = new ServiceRecord[this.records.size()];
         this.records.copyInto(found);
         return found;
      }
   }

   public synchronized void servicesDiscovered(int transaction, ServiceRecord[] found) {
      for(int i = 0; i < found.length; ++i) {
         this.records.addElement(found[i]);
      }
   }

   public synchronized void serviceSearchCompleted(int transaction, int result) {
      this.searchResult = result;
      this.searching = false;
      this.notifyAll();
   }

   /**
    * Takes over the connection that DeviceConnector opened (or that the server accepted) and
    * starts reading it. A connection that comes after close(), or after another one, is closed.
    */
   void connect(StreamConnection opened) {
      try {
         synchronized(this) {
            if(this.closed || this.connection != null) {
               BluetoothManager.closeQuietly(null, null, opened);
               return;
            }
            this.connection = opened;
            this.input = opened.openDataInputStream();
            this.output = opened.openDataOutputStream();
         }
      } catch (IOException e) {
         e.printStackTrace();
         this.close();
         this.session.onError(11);
         return;
      }

      (new Thread(this)).start();
   }

   public void run() {
      DataInputStream in;
      synchronized(this) {
         in = this.input;
      }

      this.session.onStatus(1);
      try {
         BluetoothManager.receive(in, this.session);
      } catch (IOException e) {
         if(!this.isClosed()) {
            // The lost link is closed, so that a new battle can connect to the same port.
            this.close();
            this.session.onStatus(4);
         }
      }
   }

   /**
    * Sends data (at most 65535 bytes) as one message. Failures, and writing before the
    * connection is made, throw a RuntimeException.
    */
   public void write(byte[] data) {
      DataOutputStream out;
      synchronized(this) {
         out = this.output;
      }

      BluetoothManager.send(out, data);
   }

   /**
    * Ends any search and closes the connection, which ends the reading thread without an
    * onStatus.
    */
   public void close() {
      this.cancel();
      synchronized(this) {
         this.closed = true;
         this.searching = false;
         this.notifyAll();
         BluetoothManager.closeQuietly(this.input, this.output, this.connection);
      }
   }

   private synchronized boolean isClosed() {
      return this.closed;
   }
}
