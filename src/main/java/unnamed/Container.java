package unnamed;

public class Container extends Component {

  private boolean alwaysVisible;
  public short scrollStep = 0;

  private short scrollPos = 0;
  private boolean scrollable = false;
  /** The bottom edge of the lowest child. */
  short extent = 0;
  int maxScroll = 0;
  private String savedText = null;

  private final ByteQueue children = new ByteQueue();
  private Component first = null;
  private Component firstFocus = null;
  private boolean focused = false;

  private Component last = null;


  public boolean runCommand(short code) {
    return parent.runCommand(code);
  }

  public Container(int x, int y, int w, int h) {
    super.originX = (short)x;
    super.originY = (short)y;
    super.width = (short)w;
    super.height = (short)h;
  }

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
    short compExtents = (short) (comp.originY + comp.height);
    if (comp.originY + comp.height > extent) {
      extent = compExtents;
      maxScroll = Math.max(0, extent - height);
    }
    if (comp.detached) {
      if (firstFocus == null) {
        // the first focusable component also gets the focus
        firstFocus = comp;
        first = comp;
        if (isVisibleFlag()) {
          comp.updateActive(true, true);
        }
      }
      last = comp;
    }
    // the container is the parent of the component
    comp.parent = this;
    // add component to this
    children.add(comp);
  }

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
    for (int i = 0, len = children.size(); i < len; i++) {

      Component next = (Component)children.get(i);
      next.collectValues(values, types);
    }

  }

  /**
   * Passes a packet to a child container, which reads its children from it.
   */
  public final void dispatchMessage(Packet packet) {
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

  public final Component getTopComponent() {
    if (first instanceof Container) {
      return ((Container)first).getTopComponent();
    }
    if (first == null) return this;
    return first;
  }

  final Component getFirst() {
    return first;
  }

  boolean handleKey(int type){

    boolean ret = false;
    if (first != null) ret = first.handleKey(type);
    if (ret) return ret;
    for (int i = 0, count = children.size(); i < count; i++) {
      Component c = (Component)children.get(i);
      if (c instanceof RichText) {
        RichText text = (RichText) c;

        short style = text.style;
        short attached = text.getEffectId();
        if (style == 0) continue;
        else if (style != type) continue;
        else if (attached == 0) continue;
        return runCommand(attached);
      }
    }
    return false;
  }

  public final void setActive(boolean state) {
    super.setActive(state);
    if (first != null) first.setActive(state);
  }

  /**
   * Activates or deactivates the container and moves the focus to its first
   * or last focusable child.
   */
  public final void updateActive(boolean value, boolean staticVal) {
    super.updateActive(value, staticVal);
    if (first == null) return;
    if (value) {


        if (staticVal || alwaysVisible) {
          switchFirst(firstFocus, staticVal);
          if (firstFocus.originY < scrollPos) {
            scrollPos = firstFocus.originY;
            return;
          }
        } else {
          switchFirst(last, staticVal);
          if ( (last.originY + last.height) > (scrollPos + height)) {
            scrollPos = (short) (last.originY + last.height - height);
            return;
          }

        }
    } else {

      first.updateActive(value, staticVal);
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

  final void refocus() {
    if (firstFocus != null) switchFirst(firstFocus, true);
  }

  /**
   * This method moves the view up, like a scrollbar.
   */
  final boolean scrollForward() {
    Component c;
    int y;
    boolean repaintAll = false;
    boolean childTraversed = false;
    if (first == null || (first.equals(last) && maxScroll != 0)) {
      // if container showing last component, scroll area
      if (parent != null) childTraversed = parent.scrollForward();
      if (!childTraversed && (repaintAll = scrollByAmount(scrollStep))) repaint();
    } else {
      if (first.equals(last)) {
        c = firstFocus;
        if (parent != null) childTraversed = parent.scrollForward();
      } else {
        c = nextVisible(first);
      }

      if (!childTraversed) {
        // the size to move, if the next item is big
        y = c.originY +c.height;
        short savedN = c.originY;
        if (savedN != first.originY) {

          // amount possible to scroll
          int max = y - scrollPos - height;
          // next component may be big, determine if big
          Component next = nextVisible(c);
          if (next != null) {
            max = Math.max(max, next.originY + next.height - scrollPos - height);
            if (scrollPos + max > savedN) max = savedN - scrollPos;
          }
          if (max > 0) {
            repaintAll = scrollByAmount(max);
          }
        }
        childTraversed = adjustScroll(repaintAll, c, true, y, savedN);
      }

    }
    if (!repaintAll && !childTraversed) return false;
    return true;
  }

  final boolean scrollBackward() {
    Component prev;
    int bottom;
    boolean repaintAll = false;
    boolean childTraversed = false;

    if (first == null || (first.equals(firstFocus) && !canScrollBack())) {
      // if first component, scroll whole container
      if (parent != null) childTraversed = parent.scrollBackward();
      if (!childTraversed && (repaintAll = scrollByNegative(scrollStep))) repaint();
    } else {
      if (first.equals(firstFocus)) {
        prev = last;
        if (parent != null) childTraversed = parent.scrollBackward();
      } else {
        prev = previousVisible(first);
      }
      if (!childTraversed) {
        short top = prev.originY;
        bottom = prev.originY + prev.height;
        if (top != first.originY) {

          // amount to scroll, next component may be big
          int max = scrollPos - top;
          // if next is big, calculate which to show
          Component ppic = previousVisible(prev);

          if (ppic != null) {
            max = Math.max(max, scrollPos - ppic.originY);
            if ( (scrollPos - max + height) < bottom) max = scrollPos -
                (bottom - height);
          }

          if (max > 0) repaintAll = scrollByNegative(max);
        }
        childTraversed = adjustScroll(repaintAll, prev, false, bottom, top);
      }
    }
    if (!repaintAll && !childTraversed) return false;
    return true;
  }

  private boolean canScrollBack() {
    if (parent != null) {
      return maxScroll == 0 && parent.canScrollBack();
    } else {
      return maxScroll == 0;
    }
  }

  private boolean adjustScroll(boolean repaintAll, Component prev,
															 boolean forward, int bottom, int top) {

    boolean presentComponents = (top - scrollPos < height) &&
        (bottom - scrollPos > 0);
    if (!presentComponents || first.equals(prev)) return false;
    int x = originX + Math.min(first.originX, prev.originX);
    int y = this.originY - scrollPos + Math.min(first.originY, prev.originY);
    int xw = originX + Math.max(first.originX + first.width, prev.originX + prev.width);
    int yh = this.originY - scrollPos + Math.max(first.originY + first.height, prev.originY + prev.height);

    switchFirst(prev, forward);

    if (!repaintAll && parent != null) {
      parent.repaintArea(x, y, xw - x + 1, yh - y + 1);
    } else {
      repaint();
    }
    return true;
  }

  private static boolean overlaps(Component prev, Component next){
    return ( (prev.originX >= next.originX) && (prev.originX < (next.originX + next.width)) ||
            (next.originX >= prev.originX) && (next.originX < (prev.originX + prev.width)));
  }
  /**
   * Changes which component is active.
   */
  private void switchFirst(Component comp, boolean forward) {
    first.updateActive(false, forward);
    this.first = comp;
    first.updateActive(true, forward);
  }

  /**
   * Moves the focus to the next component
   */
  private void moveFocusNext() {
    if (first == null || first.equals(last)) {
      // if last component, the parent moves the focus
      if (parent != null) parent.moveFocusNext();
      return;
    }

    /** the next component to focus */
    Component next = nextVisible(first);

    boolean match = false;

    while (!match && next != null) {

      // check if the next overlaps the current focus
      if ( // if left boundry is within bounds
          overlaps(next, first)) {
        match = true;
        break;
      }

      // if not a match, try next
      next = nextVisible(next);
    }

    if (!match) return;

    /** The exit pixel of the next component */
    int exitPixel = next.originY + next.height;
    /** the next component to be shown */
    Component pic;
    boolean changed = false;
    short savedN = next.originY;
    // The amount to shift
    int max = exitPixel - scrollPos - height;
    // next component to focus may be big, determine if big
    pic = nextVisible(next);

    if (pic != null) max = Math.max(max, pic.originY + pic.height - scrollPos - height);
    if (max > 0) changed = scrollByAmount(max);

    adjustScroll(changed, next, true, exitPixel, savedN);

  }




  /**
   * Moves the focus to the previous component
   */
  private void moveFocusPrev() {

    if (first == null || first.equals(firstFocus)) {
      // if first component, the parent moves the focus
      if (parent != null) parent.moveFocusPrev();
      return;
    }

    Component prev = previousVisible(first);

    boolean match = false;

    while (!match && prev != null) {

      // check if the next overlaps the current focus
      if (
          // if left boundry is within bounds
          overlaps(prev, first)) {
        match = true;
        break;
      }

      // if not a match, try
      prev = previousVisible(prev);
    }

    if (!match) return;


    short top = prev.originY;
    int exitPixel = prev.originY + prev.height;



    Component ppic;

    boolean changed = false;
    // amount to scroll, next component may be big
    int max = scrollPos - top;
    // if next is big, calculate which to show
    ppic = previousVisible(prev);
    if (ppic != null) max = Math.max(max, scrollPos - ppic.originY);


    if (max > 0) changed = scrollByNegative(max);

    adjustScroll(changed, prev, false, exitPixel, top);

  }




  final void renderAt(PixelLayer g, int x, int y, int[] colors, int type) {

    try {

      g.intersectClip(originX + x, originY + y, width, height);

      drawComponent(g, x, y, colors, type);

      drawAndPlay(g, x, y, type);

      for (int i = 0; i < children.size(); i++) {
        Component next = (Component)children.get(i);


        if (g.intersectsClip(x + originX + next.originX, y + originY - scrollPos + next.originY, next.width,
										 next.height)) {
          try {
            g.pushClip();
            next.renderAt(g, x + originX, y + originY - scrollPos, colors, type);
            g.popClip();
          }
          catch (Exception ex) {
            getErrorReporter().reportError((short)53, null, ex);
          }

        }
      }
      if (maxScroll > 0) {
        // draw scrollbar arrows
        int drawX = transparent ? 4 : (originX + x + width - 9);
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
      getErrorReporter().reportError((short)54, null, ex);
    }
  }

	private boolean scrollByAmount(int amount) {
		short savedPos = scrollPos;
		scrollPos = (short) Math.min(scrollPos + Math.min(amount, height), maxScroll);
		return scrollPos != savedPos;
	}

	private boolean scrollByNegative(int amount) {
		short savedPos = scrollPos;
		scrollPos = (short) Math.max(scrollPos - Math.min(amount, height), 0);
		return scrollPos != savedPos;
	}


	final void setKeyText(int type, String text, boolean focus) {

    RichText temp = null;
    // if Container and descendant has children
    if (children.size() > 0) {

      // check each component, passing those which aren't Containers
      for (int i = 0; i < children.size(); i++) {
        Component next = (Component)children.get(i);
        if (next instanceof RichText) {
          RichText p = (RichText) next;
          int c = p.style;
          if (c == type) {
            temp = p;
            break;
          }
        }
      }
    }
    if (temp == null) {
      if (parent != null && parent != this) {
        parent.setKeyText(type, text, focus);
      }
      return;
    }

    if (focus && !focused) {
      savedText = temp.getText();
      temp.setText(text);
      temp.repaint();
      focused = true;
    } else if (!focus && focused) {
      temp.setText(savedText);
      temp.repaint();
      focused = false;
    }
  }

  private Component nextVisible(Component comp) {
    Component pic = null;
    if (comp != null) {
      int len = children.size();
      for (int i = children.indexOf(comp) + 1; i < len; i++) {
        pic = (Component)children.get(i);
        if (pic.detached) {
          return pic;
        }
      }
    }
    return null;
  }

  private Component previousVisible(Component comp) {
    Component pic = null;
    if (comp != null) {
      for (int i = children.indexOf(comp) - 1; i >= 0; i--) {
        pic = (Component)children.get(i);
        if (pic.detached) {
          return pic;
        }
      }
    }
    return null;
  }

  private boolean isFullyVisible(Component comp) {
    if (comp == null)return true;
    return ! ((comp.originY - scrollPos < 0) ||
        (comp.originY + comp.height - scrollPos >= height));
  }

  private boolean isPartlyVisible(Component comp) {
    if (comp == null)return true;
    return ! ((comp.originY - scrollPos >= height) ||
        (comp.originY + comp.height <= scrollPos));
  }

  void repaintArea(int x, int y, int w, int h) {
    parent.repaintArea(originX + x, originY + y - scrollPos, w, h);
  }

  final void onImageLoaded(int flag) {
    super.onImageLoaded(flag);
    for (int i = 0, count = children.size(); i < count; i++) {
      Component next = (Component)children.get(i);
      if (isPartlyVisible(next)) {
        next.onImageLoaded(flag);

      }
    }
  }

  private boolean isRoot() {
    if (parent == null) return scrollable;
    return parent.isRoot();
  }


  final boolean handleCommand(byte type, byte[] data) {
    boolean ret = false;
    if (! (ret = super.handleCommand(type, data)) && first != null) {
      ret = first.handleCommand(type, data);
    }
    if (ret) return ret;

    switch (type) {
      // Scroll to the previous component
      case 9:
        if (isRoot()) {
          scrollBackward();
        } else {
          scrollUp();
        }
        ret = true;
        break;

      // Scroll to the next component
      case 8:
        if (isRoot()) {
          scrollForward();
        } else {
          scrollDown();
        }
        ret = true;
        break;

      case 10:
        if (isRoot()) {
          moveFocusNext();
        } else {
          scrollForward();
        }
        ret = true;
        break;
      case 11:
        if (isRoot()) {
          moveFocusPrev();
        } else {
          scrollBackward();
        }
        ret = true;
        break;
        /** The data holds the amount to scroll back. */
      case 0x0F:
        int num = Packet.getShort(data, 0);
        ret = scrollByNegative(num);
        break;
        // message not handled, pass to handler
      default:
        getModelLoader().handleCommand(type, data == null ? new Packet(0) : new Packet(data));
        ret = true;
    }
    return ret;
  }

	private boolean scrollUp() {
		boolean flag = false;

		if (extent > height) {
			short savedPos = scrollPos;
			// scroll back by the height of the container minus scrollStep
			scrollPos = (short) Math.max(scrollPos - height + scrollStep, 0);
			if (savedPos != scrollPos) {
				// if there is a component first
				if (first != null) {
					// the next component above the current one
					Component prev = previousVisible(first);
					// the partly visible component
					Component part = first;
					while (prev != null && !isPartlyVisible(part)) {
						part = prev;
						prev = previousVisible(part);
					}

					Component compFull = part;
					while (prev != null && !isFullyVisible(compFull)) {
						compFull = prev;
						prev = previousVisible(compFull);
					}

					if (isFullyVisible(compFull)) {
						switchFirst(compFull, false);
					} else {
						switchFirst(part, false);
					}

				}
				repaint();
			}
			flag = true;
		} else if (parent == null) {
			scrollBackward();
		} else if (!(flag = parent.scrollUp())) {
			scrollBackward();
			flag = true;
		}
		return flag;
	}

	private boolean scrollDown() {
		boolean flag = false;

		if (extent > height) {
			short savedPos = scrollPos;
			// scroll by the height of the container minus scrollStep
			scrollPos = (short) Math.min(scrollPos + height - scrollStep, maxScroll);
			if (savedPos != scrollPos) {
				// if there is a component first
				if (first != null) {
					// the next component below the current one
					Component next = nextVisible(first);
					// the partly visible component
					Component part = first;
					while (next != null && !isPartlyVisible(part)) {
						part = next;
						next = nextVisible(part);
					}

					Component compFull = part;
					while (next != null && !isFullyVisible(compFull)) {
						compFull = next;
						next = nextVisible(compFull);
					}

					if (isFullyVisible(compFull)) {
						switchFirst(compFull, true);
					} else {
						switchFirst(part, true);
					}

				}
				repaint();
			}
			flag = true;
		} else if (parent == null) {
			scrollForward();
		} else if (!(flag = parent.scrollDown())) {
			scrollForward();
			flag = true;
		}
		return flag;
	}
}
