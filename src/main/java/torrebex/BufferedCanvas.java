/*
 * Presents a full-screen Nokia canvas whose picture is drawn into an offscreen image and copied to
 * the screen on each paint. Key events are folded into an int mask that the game polls through
 * takePressedKeys. Number keys 1, 3 and 0 and the two soft keys store their own key code in the
 * mask. Game actions set one bit each.
 */
package torrebex;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BufferedCanvas extends FullCanvas {

    protected int pressedKeys;
    protected int releasedKeys;
    /**
     * Sized once from the canvas dimensions at construction. Anything drawn through
     * getOffscreenGraphics lands here and reaches the screen only when paint copies it.
     */
    private Image buffer = Image.createImage(getWidth(), getHeight());
    protected BufferedCanvas(boolean suppressKeyEvents) {
    }

    protected Graphics getOffscreenGraphics() {
        return buffer.getGraphics();
    }
	private  int clipX;
    private   int clipY;
    private   int clipWidth;
    private   int clipHeight;
    private   boolean clipPending;
    /**
     * Returns every key held since the last call. Keys released in the meantime are reported this
     * once and then cleared from the held set. The key handlers share its lock, so a release that
     * arrives meanwhile is not lost.
     */
    public synchronized int takePressedKeys() {
        int keys = pressedKeys;
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
        return keys;
    }

    public void paint(Graphics g) {
        if (clipPending) {
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
            clipPending = false;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer's top-left corner sits at the
        // screen origin.
        g.drawImage(buffer, 0, 0, 20);
		g.setColor(0);
    }

    public void flush() {
        repaint();
        // serviceRepaints blocks until the queued paint has run, so the buffer is on screen before
        // flush returns.
        serviceRepaints();
	}

	/**
	 * A special key overwrites the whole mask instead of adding a bit, which drops any held
	 * directions. For example, pressing 3 while UP is held leaves pressedKeys equal to KEY_NUM3.
	 */
	protected synchronized void keyPressed(int keyCode) {
        if (keyCode==Canvas.KEY_NUM1 ) {
            pressedKeys=Canvas.KEY_NUM1;
            return;
        }else  if (keyCode==Canvas.KEY_NUM3 ) {
            pressedKeys=Canvas.KEY_NUM3;
            return;
        }else  if (keyCode==Canvas.KEY_NUM0 ) {
        	pressedKeys=Canvas.KEY_NUM0;
                   return;
               }
        // -6 / -7: left / right soft keys
        else if (keyCode==-6) {
			pressedKeys=-6;
            return;
		}  else if (keyCode==-7) {
			pressedKeys=-7;
            return;
		}
        int action = getGameAction(keyCode);
        if (action != 0) {
            // Each game action maps to one bit, e.g. FIRE (8) becomes 256. Clearing its release
            // bit keeps a quick re-press from being wiped by the next takePressedKeys.
            int bit = 1 << action;
            pressedKeys |= bit;
            releasedKeys &= ~bit;
        }
    }

    /**
     * Releasing a special key zeroes the mask at once. A game action is only marked in
     * releasedKeys, so takePressedKeys can still report it one more time.
     */
    protected synchronized void keyReleased(int keyCode) {
        if (keyCode==Canvas.KEY_NUM1 ) {
            pressedKeys=0;
            return;
        }else  if (keyCode==Canvas.KEY_NUM3 ) {
            pressedKeys=0;
            return;
        }else  if (keyCode==Canvas.KEY_NUM0 ) {
           pressedKeys=0;
                   return;
               }
       else if (keyCode==-6) {
			pressedKeys=0;
            return;
		}  else if (keyCode==-7) {
			pressedKeys=0;
            return;
		}
        int action = getGameAction(keyCode);
        if (action != 0) {
            releasedKeys |= 1 << action;
        }
    }
}
