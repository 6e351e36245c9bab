package unnamed;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Connects the client session to the device the player picked: looks up the game service on it,
 * keeps the records in session.services, opens the first one and hands the connection to the
 * client sink. Errors go to onError with 5 (no service found), 7 (no usable URL), 10 (the service
 * search could not start) or 11 (the connection or its streams failed). A search cancelled by
 * the sink's cancel() or close() ends quietly.
 */
public final class DeviceConnector implements Runnable {

   private BluetoothSession session;

   public DeviceConnector(BluetoothSession session) {

      this.session = session;
   }

   public void run() {
      BluetoothClient client = (BluetoothClient)this.session.sink;
      if(client == null) {
         return;
      }

      RemoteDevice device = (RemoteDevice)this.session.devices.elementAt(this.session.selected);
      ServiceRecord[] found;
      try {
         found = client.searchServices(device);
      } catch (Exception e) {
         e.printStackTrace();
         this.session.onError(10);
         return;
      }

      if(found == null) {
         return;
      }

      this.session.services = found;
      if(found.length == 0) {
         this.session.onError(5);
         return;
      }

      String url = found[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
      if(url == null) {
         this.session.onError(7);
         return;
      }

      StreamConnection connection;
      try {
         connection = (StreamConnection)Connector.open(url);
      } catch (Exception e) {
         e.printStackTrace();
         this.session.onError(11);
         return;
      }

      client.connect(connection);
   }
}
