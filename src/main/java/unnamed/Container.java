/*
 * A rectangular box of child components that scrolls vertically and routes keyboard focus among
 * its focusable children. Children arrive either through addComponent or from a Packet, where each
 * one is read by type and can itself be a nested Container, forming a tree linked by parent
 * references. Each container keeps one focused child, the first and last focusable children, and a
 * scroll offset bounded by maxScroll, which addComponent derives from the lowest child's bottom
 * edge. Navigation commands move focus child by child, scroll so the new child shows, and hand off
 * to the parent at the ends; painting and repaint requests are shifted by the scroll offset.
 */
package unnamed;

public class Container extends Component {

  /**
   * Read from flag bit 0x08; when set, gaining focus backwards still starts at the first focusable
   * child, as if moving forward.
   */
  private boolean alwaysVisible;
  /**
   * Overlap kept between pages in pageUp and pageDown, and the step scrolled when focusNext or
   * focusPrevious has no child to move to.
   */
  public short scrollStep = 0;

  /**
   * Vertical scroll offset in pixels, kept between 0 and maxScroll by the scroll helpers; children
   * are drawn shifted up by it.
   */
  private short scrollPos = 0;
  /**
   * Read from flag bit 0x04; through isRoot, only the topmost container's value steers navigation
   * commands.
   */
  private boolean scrollable = false;
  /** The bottom edge of the lowest child. */
  short extent = 0;
  /**
   * Largest allowed scrollPos: extent minus height, or 0 when the children fit.
   */
  int maxScroll = 0;
  /**
   * Label text replaced by setKeyText, restored when the replacement is hidden again.
   */
  private String savedText = null;

  /**
   * Children in insertion order, which is also the order of focus traversal and painting.
   */
  private final ByteQueue children = new ByteQueue();
  /**
   * Currently focused child; null only while no focusable child has been added.
   */
  private Component focus = null;
  private Component firstFocus = null;
  /**
   * True while setKeyText shows replacement text; stops a second show from overwriting savedText
   * with the replacement.
   */
  private boolean titleShown = false;

  /**
   * Most recently added focusable child, the end point of forward traversal.
   */
  private Component last = null;


  /**
   * Passes the command code up to the parent unchanged.
   */
  public boolean runCommand(short code) {
    return parent.runCommand(code);
  }

  /**
   * Builds an empty container at the given position and size; the values are narrowed to short.
   */
  public Container(int x, int y, int w, int h) {
    super.originX = (short)x;
    super.originY = (short)y;
    super.width = (short)w;
    super.height = (short)h;
  }

  /**
   * Field order follows the packet layout: the common fields read by the superclass, then a short
   * scroll step, a flag byte and the child list.
   */
  Container(Packet packet) {
    super(packet);
    scrollStep = packet.readShort();
    byte flags = packet.readByte();
    scrollable = (flags & 0x04) == 4;
    alwaysVisible = (flags & 0x08) == 8;
    readChildren(packet);
  }

  /**
   * Adds a component to the container.
   */
  public final void addComponent(Component comp) {
    // Growing extent also grows maxScroll; e.g. a child at y 100 with height 30 in a container of
    // height 80 raises extent to 130 and maxScroll to 50. Children ending above the current extent
    // change neither.
    short compExtents = (short) (comp.originY + comp.height);
    if (comp.originY + comp.height > extent) {
      extent = compExtents;
      maxScroll = Math.max(0, extent - height);
    }
    if (comp.focusable) {
      if (firstFocus == null) {
        // the first focusable component also gets the focus
        firstFocus = comp;
        focus = comp;
        // Only a container that already holds focus passes it on at once; otherwise changeFocus
        // hands it on later.
        if (hasFocus()) {
          comp.changeFocus(true, true);
        }
      }
      last = comp;
    }
    // the container is the parent of the component
    comp.parent = this;
    // add component to this
    children.add(comp);
  }

  /**
   * Reads a short count, then for each child a type byte followed by that child's own data: 1
   * makes a RichText, 3 an EditField and 2 a nested Container that reads its own children
   * recursively. Any other type throws, leaving the children read so far in place.
   */
  private void readChildren(Packet packet) {
    final short count = packet.readShort();
    for (int i = 0; i < count; i++) {
      int t = packet.readByte();

      Component c;
      if (t == 1) {
        c = new RichText(packet);
      } else if (t == 3) {
        c = new EditField(packet);
      } else if (t == 2) {
        c = new Container(packet);
      } else {
        throw new IllegalArgumentException("MContainer:addComponent:Invalid component type:" + t);
      }

      addComponent(c);
    }

    maxScroll = Math.max(0, extent - height);
  }

  /**
   * Passes the call on to every child.
   * @param values
   * @param types
   */
  public final void collectValues(ByteQueue values, IntList types) {
    // Children are visited in insertion order, so values and types are appended in that order.
    for (int i = 0, len = children.size(); i < len; i++) {

      Component next = (Component)children.get(i);
      next.collectValues(values, types);
    }

  }

  /**
   * Passes a packet to a child container, which reads its children from it.
   */
  public final void dispatchMessage(Packet packet) {
    // The packet starts with a child index. An index past the end is reported with error 50 and
    // the child count, and a child that is not a Container with error 49. A valid target appends
    // the children read from the rest of the packet, growing its extent.
    short i = packet.readShort();
	if (children.size() <= i) {
      getErrorReporter().notifyTimed((short)3, (short)50, Integer.toString(i), children.size());
      return;
    }
    Object obj = children.get(i);
    if (!(obj instanceof Container)) {
      getErrorReporter().notifyStatus((short)3, (short)49);
      return;
    }
    Container container;

    (container = (Container)obj).readChildren(packet);
  }

  /**
   * Follows focus down through nested containers and returns the deepest focused component, or
   * this container when it has no focused child.
   */
  public final Component getTopComponent() {
    if (focus instanceof Container) {
      return ((Container)focus).getTopComponent();
    }
    if (focus == null) return this;
    return focus;
  }

  final Component getFocus() {
    return focus;
  }

  /**
   * The focused child gets the key first. If it declines, the first RichText child with a non-zero
   * keyCode equal to the key and a non-zero effect id runs that id through runCommand; otherwise
   * the key is left unhandled.
   */
  boolean handleKey(int key){

    boolean ret = false;
    if (focus != null) ret = focus.handleKey(key);
    if (ret) return ret;
    for (int i = 0, count = children.size(); i < count; i++) {
      Component c = (Component)children.get(i);
      if (c instanceof RichText) {
        RichText text = (RichText) c;

        short keyCode = text.keyCode;
        short effectId = text.getEffectId();
        if (keyCode == 0) continue;
        else if (keyCode != key) continue;
        else if (effectId == 0) continue;
        return runCommand(effectId);
      }
    }
    return false;
  }

  /**
   * Keeps the focused child's state in step with this container's.
   */
  public final void setFocused(boolean focused) {
    super.setFocused(focused);
    if (focus != null) focus.setFocused(focused);
  }

  /**
   * Gives or takes the focus of the container and moves the focus to its first
   * or last focusable child.
   */
  public final void changeFocus(boolean focused, boolean forward) {
    // Without a focusable child only the container's own state changes.
    super.changeFocus(focused, forward);
    if (focus == null) return;
    if (focused) {


        // Forward entry, or any entry when alwaysVisible is set, lands on the first focusable
        // child and scrolls up if its top lies above the view.
        if (forward || alwaysVisible) {
          switchFocus(firstFocus, forward);
          if (firstFocus.originY < scrollPos) {
            scrollPos = firstFocus.originY;
            return;
          }
        } else {
          // Backward entry lands on the last focusable child and scrolls so its bottom meets the
          // view's bottom; e.g. a child at y 150 with height 30 in a view of height 80 gives
          // scrollPos 100.
          switchFocus(last, forward);
          if ( (last.originY + last.height) > (scrollPos + height)) {
            scrollPos = (short) (last.originY + last.height - height);
            return;
          }

        }
    } else {

      // Losing focus is passed to the focused child, which stays recorded for the next entry.
      focus.changeFocus(focused, forward);
    }
  }

  /**
   * Calls tick on every child.
   */
  final void tick() {
    for (int i = 0, count = children.size(); i < count; i++) {
      Component next = (Component)children.get(i);
      next.tick();
    }
  }

  /**
   * Returns focus to the first focusable child; focus is non-null whenever firstFocus is, as
   * switchFocus requires.
   */
  final void refocus() {
    if (firstFocus != null) switchFocus(firstFocus, true);
  }

  /**
   * Moves the focus to the next focusable component, scrolling the view as needed.
   */
  final boolean focusNext() {
    Component c;
    int y;
    boolean repaintAll = false;
    boolean childTraversed = false;
    // With no focus, or with the last child focused while the view can still scroll, the parent is
    // offered the move first; if it declines, the view scrolls by scrollStep and is repainted.
    if (focus == null || (focus.equals(last) && maxScroll != 0)) {
      // if container showing last component, scroll area
      if (parent != null) childTraversed = parent.focusNext();
      if (!childTraversed && (repaintAll = scrollDownBy(scrollStep))) repaint();
    } else {
      // When the last child is focused and nothing scrolls, focus wraps to the first child unless
      // the parent moves it elsewhere.
      if (focus.equals(last)) {
        c = firstFocus;
        if (parent != null) childTraversed = parent.focusNext();
      } else {
        c = nextFocusable(focus);
      }

      if (!childTraversed) {
        // the size to move, if the next item is big
        y = c.originY +c.height;
        short nextTop = c.originY;
        // A target on the same row as the current focus never scrolls the view.
        if (nextTop != focus.originY) {

          // amount possible to scroll
          int max = y - scrollPos - height;
          // next component may be big, determine if big
          Component next = nextFocusable(c);
          // The scroll also tries to reveal the focusable child after the target but is capped so
          // the target's top stays in view; e.g. scrollPos 0, height 80, a target at y 60 with
          // height 30 and a following child ending at 115 give 35, below the cap of 60.
          if (next != null) {
            max = Math.max(max, next.originY + next.height - scrollPos - height);
            if (scrollPos + max > nextTop) max = nextTop - scrollPos;
          }
          if (max > 0) {
            repaintAll = scrollDownBy(max);
          }
        }
        // Moves focus and repaints only if the target is at least partly visible after scrolling.
        childTraversed = adjustScroll(repaintAll, c, true, y, nextTop);
      }

    }
    // True when the view, this container's focus or the parent's focus moved.
    if (!repaintAll && !childTraversed) return false;
    return true;
  }

  final boolean focusPrevious() {
    Component prev;
    int bottom;
    boolean repaintAll = false;
    boolean childTraversed = false;

    // The view scrolls instead of wrapping unless this container and all its ancestors fit without
    // scrolling.
    if (focus == null || (focus.equals(firstFocus) && !fitsWithoutScrolling())) {
      // if first component, scroll whole container
      if (parent != null) childTraversed = parent.focusPrevious();
      if (!childTraversed && (repaintAll = scrollUpBy(scrollStep))) repaint();
    } else {
      // When the first child is focused and everything fits, focus wraps to the last child unless
      // the parent moves it.
      if (focus.equals(firstFocus)) {
        prev = last;
        if (parent != null) childTraversed = parent.focusPrevious();
      } else {
        prev = previousFocusable(focus);
      }
      if (!childTraversed) {
        short top = prev.originY;
        bottom = prev.originY + prev.height;
        if (top != focus.originY) {

          // amount to scroll, next component may be big
          int max = scrollPos - top;
          // if next is big, calculate which to show
          Component ppic = previousFocusable(prev);

          if (ppic != null) {
            max = Math.max(max, scrollPos - ppic.originY);
            // Caps the upward scroll so the target's bottom stays in view; e.g. scrollPos 100,
            // height 80 and a target ending at 150 limit the scroll to 30.
            if ( (scrollPos - max + height) < bottom) max = scrollPos -
                (bottom - height);
          }

          if (max > 0) repaintAll = scrollUpBy(max);
        }
        childTraversed = adjustScroll(repaintAll, prev, false, bottom, top);
      }
    }
    if (!repaintAll && !childTraversed) return false;
    return true;
  }

  /**
   * True only if this container and each ancestor have a maxScroll of 0.
   */
  private boolean fitsWithoutScrolling() {
    if (parent != null) {
      return maxScroll == 0 && parent.fitsWithoutScrolling();
    } else {
      return maxScroll == 0;
    }
  }

  /**
   * Focus moves only when the target overlaps the visible band: e.g. with scrollPos 50 and height
   * 80, a target spanning 100 to 130 qualifies since 50 < 80 and 80 > 0. Returns false when the
   * target is hidden or already focused.
   */
  private boolean adjustScroll(boolean repaintAll, Component prev,
															 boolean forward, int bottom, int top) {

    boolean presentComponents = (top - scrollPos < height) &&
        (bottom - scrollPos > 0);
    if (!presentComponents || focus.equals(prev)) return false;
    // The repaint rectangle is computed before switchFocus, while focus still names the old child,
    // so it covers both children in parent coordinates.
    int x = originX + Math.min(focus.originX, prev.originX);
    int y = this.originY - scrollPos + Math.min(focus.originY, prev.originY);
    int xw = originX + Math.max(focus.originX + focus.width, prev.originX + prev.width);
    int yh = this.originY - scrollPos + Math.max(focus.originY + focus.height, prev.originY + prev.height);

    switchFocus(prev, forward);

    // A scroll changes everything shown, so only a move without scrolling repaints just the
    // rectangle.
    if (!repaintAll && parent != null) {
      parent.repaintArea(x, y, xw - x + 1, yh - y + 1);
    } else {
      repaint();
    }
    return true;
  }

  /**
   * True when the horizontal spans intersect, each including its left edge but not its right; e.g.
   * spans from 10 with width 20 and from 25 with width 10 overlap.
   */
  private static boolean overlaps(Component prev, Component next){
    return ( (prev.originX >= next.originX) && (prev.originX < (next.originX + next.width)) ||
            (next.originX >= prev.originX) && (next.originX < (prev.originX + prev.width)));
  }
  /**
   * Changes which component is active.
   */
  private void switchFocus(Component comp, boolean forward) {
    // The old child loses focus before the new one gains it; focus must be non-null on entry.
    focus.changeFocus(false, forward);
    this.focus = comp;
    focus.changeFocus(true, forward);
  }

  /**
   * Moves the focus to the next component
   */
  private void focusBelow() {
    // At the last focusable child, or with no focus, the parent handles the move and this
    // container does nothing more.
    if (focus == null || focus.equals(last)) {
      // if last component, the parent moves the focus
      if (parent != null) parent.focusBelow();
      return;
    }

    /** the next component to focus */
    Component next = nextFocusable(focus);

    boolean match = false;

    // Searches forward for the first focusable child whose horizontal span overlaps the focused
    // one, so focus moves down a column; with none, nothing changes.
    while (!match && next != null) {

      // check if the next overlaps the current focus
      if ( // if left boundry is within bounds
          overlaps(next, focus)) {
        match = true;
        break;
      }

      // if not a match, try next
      next = nextFocusable(next);
    }

    if (!match) return;

    /** The exit pixel of the next component */
    int exitPixel = next.originY + next.height;
    /** the next component to be shown */
    Component pic;
    boolean changed = false;
    short nextTop = next.originY;
    // The amount to shift
    int max = exitPixel - scrollPos - height;
    // next component to focus may be big, determine if big
    pic = nextFocusable(next);

    // Unlike focusNext, the scroll that reveals the following child is not capped by the target's
    // top.
    if (pic != null) max = Math.max(max, pic.originY + pic.height - scrollPos - height);
    if (max > 0) changed = scrollDownBy(max);

    adjustScroll(changed, next, true, exitPixel, nextTop);

  }




  /**
   * Moves the focus to the previous component
   */
  private void focusAbove() {

    // Mirrors focusBelow upward: at the first focusable child the parent handles the move;
    // otherwise the nearest earlier child overlapping horizontally is chosen.
    if (focus == null || focus.equals(firstFocus)) {
      // if first component, the parent moves the focus
      if (parent != null) parent.focusAbove();
      return;
    }

    Component prev = previousFocusable(focus);

    boolean match = false;

    while (!match && prev != null) {

      // check if the next overlaps the current focus
      if (
          // if left boundry is within bounds
          overlaps(prev, focus)) {
        match = true;
        break;
      }

      // if not a match, try
      prev = previousFocusable(prev);
    }

    if (!match) return;


    short top = prev.originY;
    int exitPixel = prev.originY + prev.height;



    Component ppic;

    boolean changed = false;
    // amount to scroll, next component may be big
    int max = scrollPos - top;
    // if next is big, calculate which to show
    ppic = previousFocusable(prev);
    // The scroll back reaches the top of the child before the target, when there is one, with no
    // cap on the target's bottom.
    if (ppic != null) max = Math.max(max, scrollPos - ppic.originY);


    if (max > 0) changed = scrollUpBy(max);

    adjustScroll(changed, prev, false, exitPixel, top);

  }




  /**
   * Clips to this container's bounds at the given offset, then paints the background, the image
   * and the children, and finally the scroll arrows. Each child is offset by the container origin
   * minus scrollPos.
   */
  final void renderAt(PixelLayer g, int x, int y, int[] colors, int type) {

    try {

      g.intersectClip(originX + x, originY + y, width, height);

      drawBackground(g, x, y, colors, type);

      drawImage(g, x, y, type);

      for (int i = 0; i < children.size(); i++) {
        Component next = (Component)children.get(i);


        // Children outside the clip after scrolling are skipped.
        if (g.intersectsClip(x + originX + next.originX, y + originY - scrollPos + next.originY, next.width,
										 next.height)) {
          try {
            // Each child gets its own saved clip, restored in finally so one child's clipping or
            // failure never narrows what its siblings see; a failing child is reported with error
            // 53 and painting goes on.
            g.pushClip();
            next.renderAt(g, x + originX, y + originY - scrollPos, colors, type);
          }
          catch (Exception ex) {
            getErrorReporter().reportError((short)53, null, ex);
          }
          finally {
            g.popClip();
          }

        }
      }
      // Arrows appear only when content overflows: the upper one while scrollPos is above 0, the
      // lower one while it is below maxScroll. In right-to-left layout they sit at x 4, else 9
      // pixels inside the right edge.
      if (maxScroll > 0) {
        // draw scrollbar arrows
        int drawX = rightToLeft ? 4 : (originX + x + width - 9);
        if (scrollPos > 0) {
          int[] up = new int[] {
              0, 0, 0, -2143272832, 0, 0, 0, 0, 0, -2143272832, -2143272832,
              -2143272832, 0, 0, 0,
              -2143272832, -2143272832, -2143272832, -2143272832, -2143272832,
              0, -2143272832, -2143272832,
              -2143272832, -2143272832, -2143272832, -2143272832, -2143272832,
              0, 0, -2143272832, -2143272832, -2143272832, 0, 0, 0, 0,
              -2143272832, -2143272832, -2143272832, 0, 0, 0, 0, -2143272832,
              -2143272832, -2143272832,
              0, 0};

          g.drawImageRegion(drawX, originY + y + 1, up, 0, 7, 7, type, true);
        }
        if (scrollPos < maxScroll) {
          int[] down = new int[] {
              0, 0, -2143272832, -2143272832, -2143272832, 0, 0, 0, 0,
              -2143272832, -2143272832,
              -2143272832, 0, 0, 0, 0, -2143272832, -2143272832, -2143272832,
              0, 0,
              -2143272832, -2143272832, -2143272832, -2143272832, -2143272832,
              -2143272832, -2143272832,
              0, -2143272832, -2143272832, -2143272832, -2143272832,
              -2143272832, 0, 0, 0, -2143272832, -2143272832, -2143272832, 0, 0,
              0, 0, 0,
              -2143272832, 0, 0, 0};

          g.drawImageRegion(drawX, originY + y + height - 9, down, 0, 7, 7, type, true);
        }
      }
    } catch (Exception ex) {
      // Any other painting failure is reported with error 54 rather than thrown.
      getErrorReporter().reportError((short)54, null, ex);
    }
  }

	/**
	 * Scrolls down by at most one container height and never past maxScroll, returning whether the
	 * position changed; e.g. scrollPos 10, amount 200, height 80 and maxScroll 50 give 50 and
	 * true.
	 */
	private boolean scrollDownBy(int amount) {
		short savedPos = scrollPos;
		scrollPos = (short) Math.min(scrollPos + Math.min(amount, height), maxScroll);
		return scrollPos != savedPos;
	}

	/**
	 * Scrolls up by at most one container height and never below 0; e.g. scrollPos 30 and amount
	 * 50 give 0 and true, while scrollPos 0 returns false.
	 */
	private boolean scrollUpBy(int amount) {
		short savedPos = scrollPos;
		scrollPos = (short) Math.max(scrollPos - Math.min(amount, height), 0);
		return scrollPos != savedPos;
	}


	/**
	 * Looks for a RichText child whose keyCode equals type and climbs to the parent when there is
	 * none. Showing saves the label's text and sets the new one; hiding restores the saved text.
	 * Repeated shows or hides are ignored through titleShown.
	 */
	final void setKeyText(int type, String text, boolean show) {

    RichText label = null;
    // if Container and descendant has children
    if (children.size() > 0) {

      // check each component, passing those which aren't Containers
      for (int i = 0; i < children.size(); i++) {
        Component next = (Component)children.get(i);
        if (next instanceof RichText) {
          RichText p = (RichText) next;
          int c = p.keyCode;
          if (c == type) {
            label = p;
            break;
          }
        }
      }
    }
    if (label == null) {
      if (parent != null && parent != this) {
        parent.setKeyText(type, text, show);
      }
      return;
    }

    if (show && !titleShown) {
      savedText = label.getText();
      label.setText(text);
      label.repaint();
      titleShown = true;
    } else if (!show && titleShown) {
      label.setText(savedText);
      label.repaint();
      titleShown = false;
    }
  }

  /**
   * Returns the first focusable child after comp in insertion order, or null when comp is null or
   * none follows.
   */
  private Component nextFocusable(Component comp) {
    Component pic = null;
    if (comp != null) {
      int len = children.size();
      for (int i = children.indexOf(comp) + 1; i < len; i++) {
        pic = (Component)children.get(i);
        if (pic.focusable) {
          return pic;
        }
      }
    }
    return null;
  }

  /**
   * Returns the nearest focusable child before comp, or null when comp is null or none precedes
   * it.
   */
  private Component previousFocusable(Component comp) {
    Component pic = null;
    if (comp != null) {
      for (int i = children.indexOf(comp) - 1; i >= 0; i--) {
        pic = (Component)children.get(i);
        if (pic.focusable) {
          return pic;
        }
      }
    }
    return null;
  }

  /**
   * Tests in scrolled coordinates whether the child lies wholly inside the view; a null child
   * counts as visible.
   */
  private boolean isFullyVisible(Component comp) {
    if (comp == null)return true;
    return ! ((comp.originY - scrollPos < 0) ||
        (comp.originY + comp.height - scrollPos > height));
  }

  /**
   * True when any row of the child lies in the view; a child ending exactly at scrollPos or
   * starting at scrollPos plus height does not count.
   */
  private boolean isPartlyVisible(Component comp) {
    if (comp == null)return true;
    return ! ((comp.originY - scrollPos >= height) ||
        (comp.originY + comp.height <= scrollPos));
  }

  /**
   * Converts a rectangle from this container's scrolled coordinates into the parent's and forwards
   * it.
   */
  void repaintArea(int x, int y, int w, int h) {
    parent.repaintArea(originX + x, originY + y - scrollPos, w, h);
  }

  /**
   * Only children that are at least partly visible are told about the loaded image.
   */
  final void onImageLoaded(int flag) {
    super.onImageLoaded(flag);
    for (int i = 0, count = children.size(); i < count; i++) {
      Component next = (Component)children.get(i);
      if (isPartlyVisible(next)) {
        next.onImageLoaded(flag);

      }
    }
  }

  /**
   * Walks up to the topmost container and returns its scrollable flag.
   */
  private boolean isRoot() {
    if (parent == null) return scrollable;
    return parent.isRoot();
  }


  /**
   * The superclass and then the focused child may claim the command first. When the topmost
   * container is scrollable, commands 8 to 11 move focus; otherwise 8 and 9 page and 10 and 11
   * step focus. Command 15 scrolls back by a short at offset 0 of data and reports whether the
   * view moved; other types go to the canvas, wrapped in an empty Packet when data is null.
   */
  final boolean handleCommand(byte type, byte[] data) {
    boolean ret = false;
    if (! (ret = super.handleCommand(type, data)) && focus != null) {
      ret = focus.handleCommand(type, data);
    }
    if (ret) return ret;

    switch (type) {
      // Scroll to the previous component
      case 9:
        if (isRoot()) {
          focusPrevious();
        } else {
          pageUp();
        }
        ret = true;
        break;

      // Scroll to the next component
      case 8:
        if (isRoot()) {
          focusNext();
        } else {
          pageDown();
        }
        ret = true;
        break;

      case 10:
        if (isRoot()) {
          focusBelow();
        } else {
          focusNext();
        }
        ret = true;
        break;
      case 11:
        if (isRoot()) {
          focusAbove();
        } else {
          focusPrevious();
        }
        ret = true;
        break;
        /** The data holds the amount to scroll back. */
      case 0x0F:
        int num = Packet.getShort(data, 0);
        ret = scrollUpBy(num);
        break;
        // message not handled, pass to handler
      default:
        getCanvas().handleCommand(type, data == null ? new Packet(0) : new Packet(data));
        ret = true;
    }
    return ret;
  }

	/**
	 * Pages back one container height less scrollStep when content overflows; e.g. scrollPos 100,
	 * height 80 and scrollStep 10 give 30. After a move, focus goes to the nearest child at or
	 * above the current one that is fully visible, or else partly visible.
	 */
	private boolean pageUp() {
		boolean flag = false;

		if (extent > height) {
			short savedPos = scrollPos;
			// scroll back by the height of the container minus scrollStep
			scrollPos = (short) Math.max(scrollPos - height + scrollStep, 0);
			if (savedPos != scrollPos) {
				// if a component has the focus
				if (focus != null) {
					// the next component above the current one
					Component prev = previousFocusable(focus);
					// the partly visible component
					Component part = focus;
					// First walk: climb until a partly visible child or the first focusable child
					// is reached.
					while (prev != null && !isPartlyVisible(part)) {
						part = prev;
						prev = previousFocusable(part);
					}

					// Second walk: keep climbing past partly visible children in search of a fully
					// visible one.
					Component compFull = part;
					while (prev != null && !isFullyVisible(compFull)) {
						compFull = prev;
						prev = previousFocusable(compFull);
					}

					if (isFullyVisible(compFull)) {
						switchFocus(compFull, false);
					} else {
						switchFocus(part, false);
					}

				}
				repaint();
			}
			// True whenever content overflows, even if the view was already at the top.
			flag = true;
		} else if (parent == null) {
			// With content that fits, the root steps focus back; a nested container first lets its
			// parent page and steps focus only if the parent cannot.
			focusPrevious();
		} else if (!(flag = parent.pageUp())) {
			focusPrevious();
			flag = true;
		}
		return flag;
	}

	/**
	 * Mirrors pageUp downward; e.g. scrollPos 0, height 80, scrollStep 10 and maxScroll 50 give
	 * min(70, 50) = 50.
	 */
	private boolean pageDown() {
		boolean flag = false;

		if (extent > height) {
			short savedPos = scrollPos;
			// scroll by the height of the container minus scrollStep
			scrollPos = (short) Math.min(scrollPos + height - scrollStep, maxScroll);
			if (savedPos != scrollPos) {
				// if a component has the focus
				if (focus != null) {
					// the next component below the current one
					Component next = nextFocusable(focus);
					// the partly visible component
					Component part = focus;
					while (next != null && !isPartlyVisible(part)) {
						part = next;
						next = nextFocusable(part);
					}

					Component compFull = part;
					while (next != null && !isFullyVisible(compFull)) {
						compFull = next;
						next = nextFocusable(compFull);
					}

					if (isFullyVisible(compFull)) {
						switchFocus(compFull, true);
					} else {
						switchFocus(part, true);
					}

				}
				repaint();
			}
			flag = true;
		} else if (parent == null) {
			focusNext();
		} else if (!(flag = parent.pageDown())) {
			focusNext();
			flag = true;
		}
		return flag;
	}
}
