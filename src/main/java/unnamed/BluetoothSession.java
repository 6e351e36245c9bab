/*
 * Keeps one side of a two-player Bluetooth link and turns its callbacks into status fields a
 * screen can show. start opens a server sink when mode is -1 and a client sink otherwise, and
 * registers this object with BluetoothManager. onStatus and onError then set status and
 * statusText. For a client, onError also ends discovery and fills deviceNames, which onKey then
 * works on. Received bytes go through onData to the screen.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Bluetooth connection state for a two-player session.
 * Mode -1 runs as server, mode -2 as client.
 */
public final class BluetoothSession {

   GameScreen screen;
   private int sessionId;         // passed along with every received command
   public ByteSink sink;
   /**
    * Set to 3 while a server waits, 4 while a client searches, 1 on connect, 0 when the client
    * cancels from the list, and 2 on onStatus code 4 and on failing error codes.
    */
   int status;
   int prevStatus;
   int mode;
   public Vector devices;
   /** The service records that DeviceConnector's service search found. */
   public ServiceRecord[] services;
   int selected;
   String[] deviceNames;
   /**
    * CommandParser.send writes only while this is 1; reset and stop set it back to 0.
    */
   public int state;
   String statusText;
   int discoveryState;            // client: 1 while searching, 0 when done
   public String[] friendlyNames;

   public BluetoothSession(int mode, GameScreen screen, int sessionId) {

      this.sink = null;
      this.statusText = "";
      this.discoveryState = 0;
      this.friendlyNames = null;
      this.screen = screen;
      this.status = -1;
      this.prevStatus = -1;
      this.mode = mode;
      this.sessionId = sessionId;
      this.reset();
   }

   /**
    * Only mode -2 gets a fresh device list, selection and discovery state 1; in server mode
    * devices is left untouched.
    */
   void reset() {

      this.state = 0;
      if(this.mode == -2) {
         this.devices = new Vector(5, 5);
         this.discoveryState = 1;
         this.selected = 0;
         this.deviceNames = null;
         this.sink = null;
      }

   }

   /**
    * reset runs first so a restart begins with an empty list; any mode other than -1 takes the
    * client path, and the sink is fetched after the start call and opened at once.
    */
   public final void start() {
      this.reset();
      if(this.mode == -1) {
         this.status = 3;
         this.statusText = "正在等待客户端连接...";
         BluetoothManager.getInstance().startServer("f0e0d0c0b0a090807060504030201000", this, this);
         this.sink = BluetoothManager.getInstance().getServer();
         this.sink.open();
      } else {
         this.status = 4;
         this.discoveryState = 1;
         BluetoothManager.getInstance().startClient(null, this, this, this);
         this.sink = BluetoothManager.getInstance().getClient();
         this.sink.open();
      }
   }

   public final void stop() {
      if(this.sink != null) {
         this.sink.close();
         this.sink = null;
      }

      this.state = 0;
   }

   /**
    * Keys act on the client's list: -2 and -1 move selected down and up, kept within 0 and
    * devices.size() - 1.
    */
   void onKey() {
      switch(GameCanvas.keyCode) {
      case -7:
         if(this.discoveryState == 0) {
            try {
               ((BluetoothClient)this.sink).cancel();
               this.sink.close();
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.status = 0;
         }
         break;
      // Discovery state 1 cancels the search; state 0 with at least one device connects on a new
      // DeviceConnector thread; state 2 returns to the list and clears the names.
      case -6:
         if(this.discoveryState == 1) {
            ((BluetoothClient)this.sink).cancel();
         } else if(this.discoveryState == 0 && this.devices.size() > 0) {
            (new Thread(new DeviceConnector(this))).start();
         } else if(this.discoveryState == 2) {
            this.discoveryState = 0;
            this.deviceNames = null;
         }
         break;
      case -2:
         if(this.selected < this.devices.size() - 1) {
            ++this.selected;
         }
         break;
      case -1:
         if(this.selected > 0) {
            --this.selected;
         }
      }

   }

   /**
    * Bytes become a String in the platform default encoding and are handed on with sessionId; a
    * failure is printed with the mode and dropped.
    */
   public final void onData(byte[] data) {

         try {
            String command = new String(data);
            this.screen.handleBluetoothMessage(command, this.sessionId);
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println("rec data err:" + this.mode);
         }

   }

   public final void onStatus(int code) {
      if(code == 1) {
         this.statusText = "连接成功";
         this.status = 1;
      } else if(code == 4) {
         this.statusText = "连接中断";
         this.status = 2;
      }

   }

   public final void onError(int code) {
      if(this.mode == -1) {
         // Codes 0, 2, 10 and 11 set status 2; every other code reaches the default group and sets
         // status 3.
         switch(code) {
         case 0:
            this.statusText = "开启蓝牙失败，请确保您的蓝牙已开启";
            this.status = 2;
            break;
         case 1:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         default:
            this.statusText = "正在等待客户端接入";
            this.status = 3;
            break;
         case 2:
            this.statusText = "您的手机不支持蓝牙连接";
            this.status = 2;
            break;
         case 10:
            this.statusText = "开启蓝牙服务失败";
            this.status = 2;
            break;
         case 11:
            this.statusText = "创建IO流失败";
            System.out.println("创建IO流失败");
            this.status = 2;
         }
      }

      if(this.mode == -2) {
         switch(code) {
         case 2:
            this.statusText = "您的手机不支持蓝牙连接";
            this.status = 2;
            break;
         case 0:
            this.statusText = "开启蓝牙失败，请确保您的蓝牙已开启";
            this.status = 2;
            break;
         case 5:
            this.statusText = "没有发现相关服务，连接失败";
            this.status = 2;
            break;
         case 12:
            this.statusText = "启动设备搜索错误";
            this.status = 2;
            break;
         case 10:
            this.statusText = "启动服务搜索错误";
            this.status = 2;
            break;
         case 11:
            this.statusText = "创建IO流失败";
            this.status = 2;
            break;
         case 7:
            this.statusText = "服务中没有发现可用的url";
            this.status = 2;
            // falls through to list the found devices
         case 9:
            this.discoveryState = 0;

            try {
               this.deviceNames = new String[this.devices.size()];
               for(int i = 0; i < this.devices.size(); ++i) {
                  // If one lookup throws, the loop stops and the entries after it stay null.
                  this.deviceNames[i] = ((RemoteDevice)this.devices.elementAt(i)).getFriendlyName(false);
               }
            } catch (Exception e) {
               System.out.println("add device error!");
               e.printStackTrace();
            }
            break;
         default:
            break;
         }

         // Runs after every client code, so even an unlisted one leaves discovery state 0.
         this.discoveryState = 0;
      }

   }
}
