/*
 * Keeps the stack of NativeMenu screens shown on the canvas and draws them. screenStack holds the
 * screens from bottom to top and indexStack holds their ids at the same positions, so every push,
 * pop and replace changes both together. Screen changes only record a dirty rectangle and a
 * transition mode through markDirty. render later draws each screen into an off-screen PixelLayer
 * and copies it to the Screen surface, animating a slide or a fade when the mode is nonzero. The
 * palette and the frames table are filled from server packets; the palette goes to the screens
 * when they draw and the frames go to the layer. Rendering is skipped while inactive, and
 * setActive(true) forces a full redraw.
 */
package unnamed;

public final class ScreenManager {
   /**
    * When true, render copies and flushes only the clipped area; otherwise it copies and flushes
    * the whole view.
    */
   private boolean partial = false;
   /**
    * Up to 256 pixel arrays filled by readFrame, each starting with four extent ints. The array is
    * passed to the PixelLayer when ensureBuffer builds it.
    */
   private final int[][] frames;
   /**
    * 256 ARGB colors that screens index into when drawing; entries 1 and 2 start as opaque black
    * and opaque white.
    */
   private final int[] palette;
   private NativeMenu menuScreen = null;
   private boolean animating = false;
   private int currentKey = 0;
   private final ErrorListener logger;
   /**
    * Bytes expected for the buffer. It holds 80000 until ensureBuffer computes it from the view
    * size.
    */
   private int memoryBudget = 80000;
   private int bufferSize;
   private PixelLayer buffer = null;
   private boolean dirty = false;
   /**
    * The dirty rectangle and transitionMode mean something only while dirty is true.
    */
   private int dirtyHeight;
   /**
    * 0 means a plain redraw, 1 and 2 slide with shiftBackupLeft and shiftBackupRight, and 3 fades.
    */
   private int transitionMode;
   private int dirtyWidth;
   private int dirtyX;
   private int dirtyY;
   private final ScreenCache screenCache;
   private int viewHeight;
   private final IntList indexStack;
   private final ByteQueue screenStack;
   private final int viewWidth;
   /**
    * Pixels a slide advances per frame, set to one eighth of the view width; a width of 240 gives
    * 30.
    */
   private int scrollStep;
   private final Screen surface;
   private boolean active;
   /**
    * Id asked for by changeScreen that was not yet cached; showScreenIf shows it once it arrives.
    */
   private Integer pendingId;
   private int pendingTransition;
   /**
    * Animation steps left: a countdown from 3 for a fade, or the remaining pixel offset for a
    * slide.
    */
   private int fadeFrames;

   public ScreenManager(ErrorListener logger, ScreenCache screenCache, Screen surface, MainCanvas canvas) {
      this.bufferSize = this.memoryBudget;
      this.indexStack = new IntList();
      this.screenStack = new ByteQueue();
      this.scrollStep = 20;
      this.active = false;
      this.pendingId = null;
      this.pendingTransition = 0;
      this.fadeFrames = 0;
      this.logger = logger;
      this.surface = surface;
      this.screenCache = screenCache;
      // These statics on Component are set here so that components can reach the cache, the error
      // reporter and the canvas.
      Component.setScreenCache(screenCache);
      Component.setErrorReporter(logger);
      Component.setCanvas(canvas);
      this.palette = new int[256];
      this.palette[0] = 2;
      this.palette[1] = 0xFF000000;
      this.palette[2] = -1;
      this.frames = new int[256][];
      this.viewWidth = surface.getWidth();
      // A height of -1 can never match the surface, so ensureBuffer builds the buffer on first
      // use.
      this.viewHeight = -1;
      this.scrollStep = this.viewWidth >> 3;
   }

   public final void tickTop() {
      // Only the top screen ticks, and only while active.
      if (this.active) {
         NativeMenu screen;
         if ((screen = this.topScreen()) != null) {
            screen.tick();
         }

      }
   }

   public final void readFrame(Packet packet) {
      // Reads the header as index, left, top, right, bottom, then (left+right+1)*(top+bottom+1)
      // pixel ints. For example, extents 2,1,2,1 give 5*3 = 15 pixels stored after the four
      // extents in an array of 19. The frame is rejected with status 2/20 if the index falls
      // outside 0..255 or the total is negative or not below packet.remaining().
      short index = packet.readShort();
      short left = packet.readShort();
      short top = packet.readShort();
      short right = packet.readShort();
      short bottom = packet.readShort();
      long pixelTotal = (long)(left + right + 1) * (long)(top + bottom + 1);
      if (index >= 0 && index < this.frames.length && pixelTotal >= 0L && pixelTotal < (long)packet.remaining()) {
         int pixelCount = (int)pixelTotal;
         int[] image = new int[pixelCount + 4];
         image[0] = left;
         image[1] = top;
         image[2] = right;
         image[3] = bottom;
         int position = 4;

         for(int remaining = pixelCount; --remaining >= 0; image[position++] = packet.readInt()) {
         }

         this.frames[index] = image;
      } else {
         this.logger.notifyStatus((short)2, (short)20);
      }
   }

   public final boolean changeScreen(int id, int transition) {
      boolean shown = false;
      // Any open dialog is closed first. Returns true only when the screen was cached and shown
      // now; otherwise the id and transition are kept and screen 101 is shown.
      this.closeDialog(false);
      NativeMenu screen;
      if ((screen = this.screenCache.getScreen(id, true)) == null) {
         this.pendingId = new Integer(id);
         this.pendingTransition = transition;
         this.showScreenById(101);
      } else {
         this.pushOrShow(id, screen, transition);
         shown = true;
      }

      return shown;
   }

   public final void closeDialog(boolean repaint) {
      NativeMenu screen = this.topScreen();
      // Only a dialog is popped; a top screen that is not a dialog stays.
      if (screen.isDialog()) {
         this.popScreen(repaint);
      }

   }

   public final void closeDialogIfTop(int id) {
      // Pops only when the given id is on top and that screen is a dialog.
      if (this.topScreenId() == id) {
         NativeMenu screen;
         if ((screen = this.topScreen()).isDialog()) {
            this.popScreen(true);
         }
      }

   }

   public final void readColors(Packet packet) {
      short count = packet.readShort();

      // Each entry is read even when its index is out of range, so the packet stays aligned;
      // out-of-range colors are dropped.
      for(int i = 0; i < count; ++i) {
         short index = packet.readShort();
         int color = packet.readInt();
         if (index >= 0 && index < this.palette.length) {
            this.palette[index] = color;
         }
      }

   }

   public final void showLoading(String text) {
      // the alternates animate the trailing dots
      this.replaceScreen(this.buildMenu(null, new String[]{text + "...", text + ".  ", text + ".. "}), 100, 0);
   }

   public final void showScreenById(int id) {
      NativeMenu screen;
      // A screen missing from the cache is reported with its id in hex. A screen that is already
      // on top is not pushed again.
      if ((screen = this.screenCache.getScreen(id, true)) == null) {
         this.logger.notifyMessage((short)5, (short)21, Integer.toHexString(id));
      } else if (this.topScreenId() != id) {
         this.pushScreen(screen, id);
      }
   }

   public final void showError(String text) {
      // Replaces the whole stack with an error screen under id 100. When a default font exists, a
      // bottom button and command 0 of type 1 are added.
      NativeMenu screen = this.buildMenu(text, null);
      byte fontId;
      if ((fontId = this.screenCache.getDefaultFontId()) != -1) {
         RichText button = this.createButton("Press * to exit", fontId, (short)42, (short)1, (byte)2);
         screen.setCommand(0, (byte)1, (short)1, null);
         screen.addComponent(button);
      }

      this.replaceScreen(screen, 100, 0);
      if (this.menuScreen != null) {
         if (this.menuScreen == null) {
            int width = this.surface.getWidth();
            NativeMenu debugScreen;
            (debugScreen = new NativeMenu(0, 0, width, this.surface.getHeight())).setCommandCount(3);
            debugScreen.dialog = true;
            debugScreen.focusColorBottom = 1;
            debugScreen.focusColorTop = 1;
            NativeMenu built = null;
            FontTable font;
            if ((font = this.screenCache.getFont(1)) != null) {
               short fontHeight = font.height;
               RichText messages;
               (messages = new RichText("debug messages", 1, 0, 0, width, fontHeight * 2000)).colorIndex = 2;
               messages.alignment = 0;
               debugScreen.addComponent(messages);
               debugScreen.maxScroll = debugScreen.extent - debugScreen.originY;
               debugScreen.scrollStep = (short)(fontHeight * 3);
               debugScreen.keys = new short[3];
               debugScreen.values = new short[3];
               debugScreen.values[0] = 1;
               debugScreen.keys[0] = 53;
               debugScreen.setCommand(0, (byte)4, (short)1, new byte[0]);
               debugScreen.values[1] = 2;
               debugScreen.keys[1] = 49;
               debugScreen.setCommand(1, (byte)11, (short)2, new byte[0]);
               debugScreen.values[2] = 3;
               debugScreen.keys[2] = 51;
               debugScreen.setCommand(2, (byte)10, (short)3, new byte[0]);
               built = debugScreen;
            }

            this.menuScreen = built;
         }

         if (this.menuScreen != null && this.topScreenId() != 99) {
            this.pushScreen(this.menuScreen, 99);
         }
      }

   }

   public final void pushOrShow(int id, NativeMenu screen, int transition) {
      // Focus is kept only when the screen has a top component. A dialog is stacked over the
      // current screens, while any other screen replaces the whole stack.
      screen.setFocused(true);
      if (screen.getTopComponent() == null) {
         screen.setFocused(false);
      }

      if (screen.isDialog()) {
         this.pushScreen(screen, id);
      } else {
         this.replaceScreen(screen, id, transition);
      }
   }

   public final void showUpgrade(String url, short downloadKey, short exitKey) {
      // The Download command carries the URL and true in the string-then-boolean layout that
      // MainCanvas.handleCommand reads for type 6. Exit uses command type 1. The screen goes in
      // under id 102.
      NativeMenu screen = this.buildMenu("A new version\nis available,\nclick to upgrade", null);
      byte fontId;
      if ((fontId = this.screenCache.getDefaultFontId()) != -1) {
         RichText download = this.createButton("Download", fontId, downloadKey, (short)1, (byte)0);
         Packet arguments;
         (arguments = new Packet()).writeString(url);
         arguments.writeBoolean(true);
         screen.setCommand(0, (byte)6, (short)1, arguments.toByteArray());
         screen.addComponent(download);
         RichText exit = this.createButton("Exit", fontId, exitKey, (short)2, (byte)1);
         screen.setCommand(1, (byte)1, (short)2, null);
         screen.addComponent(exit);
      }

      this.pushOrShow(102, screen, 0);
   }

   public final NativeMenu getRootScreen() {
      // Bottom of the stack, or null when it is empty.
      return !this.screenStack.isEmpty() ? (NativeMenu)this.screenStack.get(0) : null;
   }

   public final int getCurrentKey() {
      return this.currentKey;
   }

   public final NativeMenu topScreen() {
      int size;
      // Top of the stack, or null when it is empty.
      return (size = this.screenStack.size()) == 0 ? null : (NativeMenu)this.screenStack.get(size - 1);
   }

   public final int topScreenId() {
      return this.indexStack.get(this.indexStack.size() - 1);
   }

   public final void onImageLoaded(int selection) {
      if (this.active) {
         // Every screen is notified from the bottom up. The clip is reset before each one so no
         // screen inherits a narrowed clip.
         int count = this.screenStack.size();

         for(int i = 0; i < count - 1; ++i) {
            NativeMenu screen = (NativeMenu)this.screenStack.get(i);
            this.buffer.resetClip();
            screen.onImageLoaded(selection);
         }

         this.buffer.resetClip();
         this.topScreen().onImageLoaded(selection);
      }
   }

   public final void markDirty(int x, int y, int width, int height, int mode) {
      // Grows the pending rectangle to cover both areas, and the latest mode wins. For example,
      // pending (10,10,20,20) plus (0,5,15,10) gives right 30 and bottom 30, so the result is
      // (0,5,30,25).
      if (this.dirty) {
         int right = Math.max(x + width, this.dirtyX + this.dirtyWidth);
         int bottom = Math.max(y + height, this.dirtyY + this.dirtyHeight);
         this.transitionMode = mode;
         this.dirtyX = Math.min(this.dirtyX, x);
         this.dirtyY = Math.min(this.dirtyY, y);
         this.dirtyWidth = Math.max(this.dirtyWidth, right - this.dirtyX);
         this.dirtyHeight = Math.max(this.dirtyHeight, bottom - this.dirtyY);
      } else {
         this.dirtyHeight = height;
         this.transitionMode = mode;
         this.dirtyWidth = width;
         this.dirtyX = x;
         this.dirtyY = y;
         this.dirty = true;
      }
   }

   /**
    * The key is stored even when no screen exists. Exceptions from the screen's key handling are
    * logged with their message and not rethrown.
    */
   public final void setCurrentKey(int key) {
      this.currentKey = key;
      if (this.screenStack.size() > 0) {
         NativeMenu screen = this.topScreen();
         this.logger.notifyTimed((short)5, (short)13, null, key);

         try {
            screen.handleKey(key);
         } catch (Exception e) {
            this.logger.notifyMessage((short)1, (short)14, e.getMessage());
         }
      }

   }

   public final void render() {
      if (this.dirty) {
         // dirty is cleared even while inactive, so those redraws are dropped; setActive(true)
         // marks everything dirty again.
         this.dirty = false;
         int mode = this.transitionMode;
         int x = this.dirtyX;
         int y = this.dirtyY;
         int width = this.dirtyWidth;
         int height = this.dirtyHeight;
         if (this.active) {
            long start = System.currentTimeMillis();
            // A newly built buffer has no earlier contents, so the whole view is redrawn instead
            // of the dirty rectangle.
            if (this.ensureBuffer()) {
               x = 0;
               y = 0;
               width = this.viewWidth;
               height = this.viewHeight;
            }

            // For a transition, the fade starts at 3 steps and a slide starts at buffer width
            // minus scrollStep. The screens are drawn with the backup swapped in and then swapped
            // back, so the old and new images are held apart for the animation frames.
            if (mode != 0) {
               this.buffer.allocateBackup();
               if (mode == 3) {
                  this.fadeFrames = 3;
               } else {
                  this.fadeFrames = this.buffer.getWidth() - this.scrollStep;
               }

               this.animating = true;
               this.buffer.swapBackup();
            }

            this.buffer.resetClip();
            this.buffer.intersectClip(x, y, width, height);
            // Memory is reserved for the buffer size before drawing; afterwards the reserve goes
            // back to the default 80000.
            this.screenCache.ensureFreeMemory(this.bufferSize);
            int count = this.screenStack.size();

            // screens below the top one are drawn first
            for(int i = 0; i < count - 1; ++i) {
               NativeMenu screen = (NativeMenu)this.screenStack.get(i);
               this.buffer.pushClip();
               screen.drawItem(this.buffer, this.palette, 127);
               this.buffer.popClip();
            }

            // Lower screens are drawn with 127 and the top screen with 0 as the last argument.
            this.topScreen().drawItem(this.buffer, this.palette, 0);
            this.screenCache.ensureFreeMemory(80000);
            if (mode != 0) {
               this.buffer.swapBackup();
            }

            do {
               int left;
               int top;
               int clipWidth;
               int clipHeight;
               // With partial on, the copied area is the clip left by drawing; otherwise it is the
               // whole view.
               if (this.partial) {
                  left = this.buffer.getClipLeft();
                  top = this.buffer.getClipTop();
                  clipHeight = this.buffer.getClipBottom() - top;
                  clipWidth = this.buffer.getClipRight() - left;
               } else {
                  clipWidth = this.viewWidth;
                  clipHeight = this.viewHeight;
                  top = 0;
                  left = 0;
               }

               this.surface.setClip(left, top, clipWidth, clipHeight);
               int scanLength = this.buffer.getWidth();
               switch(mode) {
               case 1:
                  // At step 0 the backup is swapped back in for the final frame; before that each
                  // frame shifts by scrollStep.
                  if (this.fadeFrames == 0) {
                     this.buffer.swapBackup();
                  } else {
                     this.buffer.shiftBackupLeft(this.scrollStep, this.fadeFrames);
                  }

                  this.surface.drawPixelArray(this.buffer.getPixels(), top * scanLength + left, scanLength, left, top, clipWidth, clipHeight);
                  break;
               case 2:
                  if (this.fadeFrames == 0) {
                     this.buffer.swapBackup();
                  } else {
                     this.buffer.shiftBackupRight(this.scrollStep, this.fadeFrames);
                  }

                  this.surface.drawPixelArray(this.buffer.getPixels(), top * scanLength + left, scanLength, left, top, clipWidth, clipHeight);
                  break;
               case 3:
                  if (this.fadeFrames == 0) {
                     this.buffer.swapBackup();
                  } else {
                     // The fade steps 3, 2 and 1 give fadeAlpha 64, 85 and 128 and blend 64, 86
                     // and 128. For example, step 2 gives a blend of 256-170-85+85 = 86.
                     this.buffer.fadeAlpha(256 / (this.fadeFrames + 1));
                     int blend;
                     if (this.fadeFrames == 3) {
                        blend = 256 / (this.fadeFrames + 1);
                     } else {
                        blend = 256 - 256 * this.fadeFrames / 3 - 256 / (this.fadeFrames + 1) + 85;
                     }

                     this.buffer.blendBackup(blend);
                  }

                  this.surface.drawPixelArray(this.buffer.getPixels(), top * scanLength + left, scanLength, left, top, clipWidth, clipHeight);
                  break;
               default:
                  this.surface.drawPixelArray(this.buffer.getPixels(), top * scanLength + left, scanLength, left, top, clipWidth, clipHeight);
               }

               if (this.partial) {
                  // The partial flush uses the dirty rectangle taken at the start, which is the
                  // whole view if the buffer was just rebuilt.
                  this.surface.flushGraphics(x, y, width, height);
               } else {
                  this.surface.flushGraphics();
               }

               // The loop repeats until the steps run out. A 240-wide slide with step 30 draws at
               // offsets 210, 180 and so on down to 30, then 0, which is 8 frames; a fade draws 4
               // frames. With mode 0 the loop runs once.
               if (this.animating) {
                  if (this.fadeFrames <= 0) {
                     this.animating = false;
                  } else if (mode == 3) {
                     --this.fadeFrames;
                  } else {
                     this.fadeFrames -= this.scrollStep;
                     if (this.fadeFrames <= 0) {
                        this.fadeFrames = 0;
                     }
                  }
               }
            } while(this.animating);

            this.logger.notifyTimed((short)5, (short)15, null, System.currentTimeMillis() - start);
         }
      }
   }

   /**
    * Copies the whole buffer to the surface and returns the milliseconds it took.
    */
   public final long drawTimed() {
      long start = System.currentTimeMillis();
      this.surface.drawPixelArray(this.buffer.getPixels(), 0, this.viewWidth, 0, 0, this.viewWidth, this.viewHeight);
      return System.currentTimeMillis() - start;
   }

   public final void refresh() {
      this.repaintRegion(0);
   }

   private NativeMenu popScreen(boolean repaint) {
      int size;
      NativeMenu removed = null;
      // Removes the same position from both stacks so ids stay paired with their screens. The new
      // top's commands are then shown on the surface.
      if ((size = this.screenStack.size()) > 0) {
         removed = (NativeMenu)this.screenStack.removeAt(size - 1);
         this.indexStack.removeAt(size - 1);
      }

      if (repaint) {
         this.repaintRegion(0);
      }

      if (removed != null) {
         this.showCommands(this.topScreen());
      }

      return removed;
   }

   public final void dispatchToTop(int id, Packet packet) {
      // A message for a screen that is not on top is dropped with status 3/19.
      if (this.topScreenId() == id) {
         NativeMenu screen;
         if ((screen = this.topScreen()) != null) {
            screen.dispatchMessage(packet);
         }

      } else {
         this.logger.notifyStatus((short)3, (short)19);
      }
   }

   public final void showScreenIf(int id, NativeMenu screen, boolean force) {
      // The transition comes from pendingTransition. The pending id is cleared only when
      // placeholder screen 101 is on top and gets popped without a repaint.
      boolean pending = this.pendingId != null && this.pendingId.intValue() == id;
      if (force || pending) {
         int transition = this.pendingTransition;
         if (this.topScreenId() == 101) {
            this.pendingId = null;
            this.pendingTransition = 0;
            this.popScreen(false);
         }

         this.closeDialog(false);
         this.pushOrShow(id, screen, transition);
      }

   }

   public final void setPartial(boolean partial) {
      this.partial = partial;
   }

   public final void setActive(boolean active) {
      this.active = active;
      // Turning the manager on marks the whole buffer dirty so the next render redraws everything.
      if (active) {
         this.repaintRegion(0);
      }

   }

   private void pushScreen(NativeMenu screen, int id) {
      // Both stacks grow together; the screen is drawn over the others with no transition, and its
      // commands become the native ones.
      this.screenStack.add(screen);
      this.indexStack.add(id);
      this.repaintRegion(0);
      this.showCommands(screen);
   }

   private boolean ensureBuffer() {
      // The buffer is rebuilt when missing or when the surface height changed, and the method
      // returns true on a rebuild; the width stays fixed from construction. For a 240x320 view the
      // budget is 307200+10000 = 317200 bytes. With total memory of at least 6 budgets the layer
      // cache holds 76800 pixels, with at least 5 budgets it holds 19200, and below that 9600.
      int height = this.surface.getHeight();
      if (this.buffer != null && this.viewHeight == height) {
         return false;
      } else {
         this.viewHeight = height;
         this.memoryBudget = (this.viewHeight * this.viewWidth << 2) + 10000;
         long totalMemory;
         int cacheSize;
         if ((totalMemory = Runtime.getRuntime().totalMemory()) >= 6 * this.memoryBudget) {
            cacheSize = this.viewHeight * this.viewWidth;
         } else if (totalMemory >= 5 * this.memoryBudget) {
            cacheSize = this.viewHeight * this.viewWidth >> 2;
         } else {
            cacheSize = this.viewHeight * this.viewWidth >> 3;
         }

         this.buffer = new PixelLayer(this.viewWidth, this.viewHeight, this.frames, cacheSize);
         this.bufferSize = this.memoryBudget;
         return true;
      }
   }

   private NativeMenu buildMenu(String text, String[] alternates) {
      // Builds a full-surface screen with an image component (imageId 101) in the top half. The
      // text label sits just below it when font 1 exists. Commands 0 and 1 get type 0 and codes 1
      // and 2.
      int width = this.surface.getWidth();
      int height = this.surface.getHeight();
      NativeMenu screen;
      (screen = new NativeMenu(0, 0, width, height)).setCommandCount(2);
      screen.focusColorBottom = 1;
      screen.focusColorTop = 1;
      screen.colorTop = 1;
      screen.colorBottom = 1;
      RichText anchor;
      (anchor = new RichText(null, 0, 0, 0, width, height / 2)).imageId = 101;
      screen.addComponent(anchor);
      FontTable font;
      if ((font = this.screenCache.getFont(1)) != null) {
         short fontHeight = font.height;
         RichText label;
         (label = new RichText(text, 1, 0, height / 2, width, fontHeight * 3)).colorIndex = 2;
         label.alternates = alternates;
         label.alignment = 2;
         screen.addComponent(label);
      }

      for(int i = 0; i < 2; ++i) {
         screen.setCommand(i, (byte)0, (short)(i + 1), null);
      }

      return screen;
   }

   private RichText createButton(String text, int fontId, short keyCode, short code, byte alignment) {
      // Builds a one-line button along the bottom edge of the surface. The font must exist; both
      // callers check getDefaultFontId against -1 first.
      FontTable font;
      short fontHeight = (font = this.screenCache.getFont(fontId)).height;
      int top = this.surface.getHeight() - fontHeight;
      RichText button;
      (button = new RichText(text, fontId, 0, top, this.surface.getWidth(), fontHeight)).colorIndex = 2;
      button.alignment = alignment;
      button.keyCode = keyCode;
      button.setEffectId(code);
      return button;
   }

   private void repaintRegion(int mode) {
      // ensureBuffer runs first so the whole area uses the current buffer size, and the mode picks
      // the transition for the next render.
      this.ensureBuffer();
      if (this.buffer != null) {
         this.markDirty(0, 0, this.buffer.getWidth(), this.buffer.getHeight(), mode);
      }

   }

   private void replaceScreen(NativeMenu screen, int id, int transition) {
      // Leaves this screen as the only entry in both stacks and redraws with the given transition.
      this.screenStack.clear();
      this.screenStack.add(screen);
      this.indexStack.clear();
      this.indexStack.add(id);
      this.repaintRegion(transition);
      this.showCommands(screen);
   }

   private void showCommands(NativeMenu screen) {
      // Passes the screen's labels and kinds to the surface, which turns them into native
      // commands.
      String[] labels = screen.getLabels();
      byte[] types = screen.getLabelKinds();
      this.surface.setCommands(labels, types);
   }
}
