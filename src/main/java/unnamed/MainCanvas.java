/*
 * Full-screen game canvas that links the ScreenManager to the device. It copies the manager's
 * pixel buffer to the screen, turns native soft-key commands and key presses into dispatcher
 * events, swaps to a system TextBox for text entry, and acts on server packets. Component packets
 * go through onComponent and command packets through handleCommand. Both read fields in a fixed
 * order, so the packet layout must match exactly. Replies are built with clientMain.newPacket and
 * sent through its transport. initCanvas must run before anything is drawn, because graphics stays
 * null until then and drawPixelArray and setClip do nothing without it.
 */
package unnamed;

import com.brileza.client.ClientMain;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Listener, Screen, CommandListener {
   /**
    * Maps a screen's label kind byte to a MIDP command type: kind 0 becomes SCREEN and kind 1
    * becomes BACK, so any other kind makes setCommands throw.
    */
   private static final int[] commandTypes = new int[2];
   private final ClientMain midlet;
   private final Display display;
   private Graphics graphics;
   private final ErrorListener logger;
   private Command doneCommand = null;
   /**
    * The commands currently added to the canvas; a command's position in this array is the index
    * commandAction posts to the dispatcher.
    */
   private Command[] menuCommands = null;
   private TextBox textBox = null;
   private final ClientMain clientMain;
   /**
    * Edit field that receives the TextBox contents when Done is chosen; showTextBox sets it.
    */
   private EditField textTarget = null;
   private final EventDispatcher dispatcher;
   private final ScreenManager screens;

   public MainCanvas(ScreenCache screenCache, ClientMain midlet, EventDispatcher dispatcher, ErrorListener logger, ClientMain clientMain, Display display) {
      super(false);
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.logger = logger;
      this.dispatcher = dispatcher;
      this.clientMain = clientMain;
      // The manager gets this canvas both as its drawing Screen and as its canvas, so its blits,
      // clips and command updates land in drawPixelArray, setClip and setCommands here.
      this.screens = new ScreenManager(this.logger, screenCache, this, this);
      this.display = display;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Text is posted only when a target edit field was given to showTextBox.
      if (command.equals(this.doneCommand) && this.textTarget != null) {
         this.dispatcher.postText(this.textTarget, this.textBox.getString());
      }

      // Each current menu command is checked from the last index down, and a match posts its
      // index, which is the label's position given to setCommands.
      if (this.menuCommands != null) {
         int index = this.menuCommands.length;

         while(true) {
            --index;
            if (index < 0) {
               break;
            }

            if (command.equals(this.menuCommands[index])) {
               this.dispatcher.postNativeCommand(index);
            }
         }
      }

   }

   /**
    * Any exception from decoding is reported with code 58 and turned into false, so callers only
    * need to check the result.
    */
   public final boolean decodeImage(byte[] data, int length, int width, int y, int height, int[] pixels) {
      try {
         return this.decodeImageUnchecked(data, length, width, y, height, pixels);
      } catch (Exception e) {
         this.logger.reportError((short)58, null, e);
         return false;
      }
   }

   /**
    * One TextBox with a 200-character limit and one Done command are created once and then reused.
    * The manager is made inactive so its renders are skipped while the box covers the canvas;
    * showCanvas reverses this.
    */
   public final void showTextBox(String text, String title, EditField target) {
      if (this.textBox == null) {
         this.textBox = new TextBox("", text, 200, TextField.ANY);
         if (this.doneCommand == null) {
            this.doneCommand = new Command("Done", Command.OK, 1);
         }

         this.textBox.addCommand(this.doneCommand);
         this.textBox.setCommandListener(this);
      } else {
         this.textBox.setString(text);
      }

      this.textBox.setTitle(title);
      this.textTarget = target;
      this.screens.setActive(false);
      this.display.setCurrent(this.textBox);
   }

   public final void showCanvas() {
      this.display.setCurrent(this);
      this.setFullScreenMode(true);
      // Reactivating the manager marks the whole view dirty, so the next render redraws
      // everything.
      this.screens.setActive(true);
   }

   /**
    * Decodes the first length bytes, then copies height rows of width pixels, starting at image
    * row y, into pixels with width as the scan length; pixels must therefore hold at least
    * width*height ints.
    */
   public final boolean decodeImageUnchecked(byte[] data, int length, int width, int y, int height, int[] pixels) {
      Image image;
      if ((image = Image.createImage(data, 0, length)) == null) {
         this.logger.notifyStatus((short)2, (short)58);
         return false;
      } else {
         image.getRGB(pixels, 0, width, 0, y, width, height);
         return true;
      }
   }

   public final void drawPixelArray(int[] pixels, int offset, int scanLength, int x, int y, int width, int height) {
      if (this.graphics != null) {
         // processAlpha is false, so the alpha byte of each pixel is ignored and the pixels are
         // drawn opaque.
         this.graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, false);
      }

   }

   public final ScreenManager getScreenManager() {
      return this.screens;
   }

   /**
    * The renderer and graphics are set before the first render. The starting root is an empty
    * NativeMenu registered under id 0, which is activated and rendered before the canvas is made
    * current.
    */
   public final void initCanvas() {
      Component.setRenderer(this);
      this.graphics = this.getGraphics();
      this.setCommandListener(this);
      NativeMenu screen;
      (screen = new NativeMenu(0, 0, this.getWidth(), this.getHeight())).focusColorBottom = 1;
      screen.focusColorTop = 1;
      this.screens.pushOrShow(0, screen, 0);
      this.setFullScreenMode(true);
      this.screens.setActive(true);
      this.screens.render();
      this.display.setCurrent(this);
   }

   public final void onComponent(int id, Packet packet) {
      switch(id) {
      case 14: {
         boolean partial = packet.readBoolean();
         this.screens.setPartial(partial);
         return;
      }
      case 16:
         this.screens.readColors(packet);
         return;
      case 18:
         this.screens.readFrame(packet);
         return;
      case 20: {
         String url = packet.readString();
         short downloadKey = packet.readShort();
         short exitKey = packet.readShort();
         // The midlet's exit(false) is called before the upgrade screen with its download and exit
         // key codes is shown.
         this.midlet.exit(false);
         this.screens.showUpgrade(url, downloadKey, exitKey);
         return;
      }
      case 34: {
         byte flags = packet.readByte();
         String target = packet.readString();
         boolean exitAfter = packet.readBoolean();
         // When bit 0 of flags is set the target is opened as a URL; otherwise it is dialled as a
         // tel: URI, and the app is destroyed only when the platform request started.
         if ((flags & 1) == 1) {
            this.openUrl(target, exitAfter);
            return;
         }

         try {
            boolean started = this.midlet.platformRequest("tel:" + target);
            this.midlet.savePlatformInfo(false, started);
            if (started) {
               this.midlet.destroyApp(false);
            }
         } catch (ConnectionNotFoundException e) {
            this.logger.reportError((short)18, null, e);
         }

         return;
      }
      default:
         // Unknown ids are reported with status codes 2 and 17, and the packet is left unread.
         this.logger.notifyStatus((short)2, (short)17);
      }
   }

   /**
    * Must list exactly the ids that onComponent switches on.
    */
   public final void addHandledComponents(IntList ids) {
      ids.add(16);
      ids.add(18);
      ids.add(14);
      ids.add(20);
      ids.add(34);
   }

   /**
    * Every exception here, including IOException from sending, is reported with code 18 and not
    * rethrown.
    */
   public final void handleCommand(byte type, Packet packet) {
      try {
         switch(type) {
         case 1:
            this.midlet.destroyApp(false);
            return;
         case 2: {
            int argument = packet.readInt();
            int commandId = packet.readInt();
            this.sendSelection(argument, commandId);
            return;
         }
         case 3: {
            int id = packet.readInt();
            byte value = packet.readByte();
            // A type 7 reply carrying the id is sent only when the screen was cached and shown at
            // once. Otherwise the manager shows screen 101 and keeps the id pending.
            if (this.screens.changeScreen(id, value)) {
               Packet reply;
               (reply = this.clientMain.newPacket((byte)7)).writeInt(id);
               this.clientMain.getTransport().sendMessage(reply);
            }

            return;
         }
         case 4:
            this.screens.closeDialog(true);
            return;
         case 6: {
            String url = packet.readString();
            boolean exitAfter = packet.readBoolean();
            this.openUrl(url, exitAfter);
            return;
         }
         case 7: {
            int key = packet.readInt();
            this.screens.setCurrentKey(key);
            this.screens.refresh();
            return;
         }
         case 14:
            this.clientMain.getTransport().connect();
            return;
         case 16: {
            // Sends the last key as a single value of type 0, with argument and focus code 0,
            // under the id of the screen that was on top before screen 101 is shown.
            int commandId = packet.readInt();
            int currentKey = this.screens.getCurrentKey();
            ByteQueue values = new ByteQueue();
            IntList types = new IntList();
            values.add(String.valueOf(currentKey));
            types.add(0);
            int screenId = this.screens.topScreenId();
            this.screens.showScreenById(101);
            this.sendList(screenId, commandId, 0, 0, values, types);
            return;
         }
         case 17: {
            int value = packet.readInt();
            Packet request;
            (request = this.clientMain.newPacket((byte)33)).writeInt(value);
            this.clientMain.getTransport().sendMessage(request);
            return;
         }
         case 18: {
            NativeMenu screen;
            Component focused = (screen = this.screens.getRootScreen()).getTopComponent();
            // The command data of the root screen's focused component supplies the command id. For
            // type 2 one leading int is skipped, type 3 starts with the id, and any other type
            // sends nothing.
            Packet data = screen.getCommandData(focused.getEffectId());
            switch(screen.getCommandType(focused.getEffectId())) {
            case 2:
               data.readInt();
               break;
            case 3:
               break;
            default:
               return;
            }

            this.sendSelection(packet.readInt(), data.readInt());
            return;
         }
         case 19:
            this.screens.getRootScreen().runCommand(packet.readShort());
            return;
         default:
            return;
         }
      } catch (Exception e) {
         this.logger.reportError((short)18, null, e);
      }

   }

   public final void repaintArea(int x, int y, int width, int height) {
      // Mode 0 means no transition; the area is merged into the pending dirty rectangle and drawn
      // at the next render.
      this.screens.markDirty(x, y, width, height, 0);
   }

   public final void setClip(int x, int y, int width, int height) {
      if (this.graphics != null) {
         this.graphics.setClip(x, y, width, height);
      }

   }

   public final void setCommands(String[] labels, byte[] types) {
      // Old commands are removed first. types[i] indexes commandTypes, so types must be at least
      // as long as labels and hold only 0 or 1.
      if (this.menuCommands != null) {
         for(int i = 0; i < this.menuCommands.length; ++i) {
            this.removeCommand(this.menuCommands[i]);
         }
      }

      if (labels != null && labels.length > 0) {
         this.menuCommands = new Command[labels.length];

         for(int i = 0; i < labels.length; ++i) {
            Command command = new Command(labels[i], commandTypes[types[i]], 1);
            this.menuCommands[i] = command;
            this.addCommand(command);
         }
      }

   }

   public final void setTitle(String title) {
   }

   public final void showNotify() {
      // Disconnects the transport when it reports being offline as the canvas is shown.
      if (!this.clientMain.getTransport().isOnline()) {
         this.clientMain.getTransport().disconnect();
      }

   }

   protected final void keyPressed(int keyCode) {
      // Only queues the key code; the dispatcher does the handling.
      this.dispatcher.postKey(keyCode);
   }

   private void sendSelection(int argument, int commandId) throws IOException {
      ByteQueue values = new ByteQueue();
      IntList types = new IntList();
      // Values, screen id and focus code are read before the screen changes, because closing the
      // dialog or showing screen 101 changes what topScreen returns.
      NativeMenu screen = this.screens.topScreen();
      int screenId = this.screens.topScreenId();
      screen.collectValues(values, types);
      Component focused;
      short focusCode = (focused = screen.getTopComponent()) == null ? 0 : focused.getEffectId();
      // A multi-select dialog is closed, while any other screen is covered by screen 101.
      if (screen.isDialog() && screen.isMultiSelect()) {
         this.screens.closeDialog(true);
      } else {
         this.screens.showScreenById(101);
      }

      this.sendList(screenId, commandId, argument, focusCode, values, types);
   }

   private void openUrl(String url, boolean exitAfter) {
      try {
         boolean started = this.midlet.platformRequest(url);
         this.midlet.savePlatformInfo(true, started);
         // The app exits when the request started or the caller asked for exitAfter, and
         // showExitStatus is set first.
         if (started || exitAfter) {
            this.midlet.showExitStatus = true;
            this.midlet.destroyApp(false);
         }

      } catch (ConnectionNotFoundException e) {
         this.logger.reportError((short)18, null, e);
      }
   }

   private void sendList(int screenId, int commandId, int argument, int focusCode, ByteQueue values, IntList types) throws IOException {
      // Message type 2 holds screenId, commandId and argument as ints, then focusCode and count as
      // shorts, then for each entry a type byte and the string written by midlet.writeString. For
      // example, one value "5" of type 0 gives the header, count 1, byte 0 and the string. A count
      // above 32767 wraps when cast to short.
      if (values.size() != types.size()) {
         throw new IllegalArgumentException("list size mismatch");
      } else {
         Packet message;
         (message = this.clientMain.newPacket((byte)2)).writeInt(screenId);
         message.writeInt(commandId);
         message.writeInt(argument);
         message.writeShort((short)focusCode);
         int count = values.size();
         message.writeShort((short)count);

         for(int i = 0; i < count; ++i) {
            message.writeByte((byte)types.get(i));
            this.midlet.writeString((String)values.get(i), message);
         }

         this.clientMain.getTransport().sendMessage(message);
      }
   }

   static {
      commandTypes[0] = Command.SCREEN;
      commandTypes[1] = Command.BACK;
   }
}
