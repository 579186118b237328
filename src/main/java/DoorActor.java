/*
 * Scripted mover that releases its parent's wait. attachAlt records stopX and enters state 4,
 * which slides the actor left 6 per tick and, once at stopX and if locked, clears parent.waiting;
 * attach sets the frame and enters state 5, which counts moveSteps down on idle ticks and clears
 * parent.waiting at 0.
 */
import javax.microedition.lcdui.Graphics;

public final class DoorActor extends Actor {
 private short limitX;

  public final void init() {
  }

  public final short frameFor(short frame) {
    return frame;
  }

  public final byte layerFor(short frameIdx) {
    if(frameIdx == -1) return -1;
    return (byte) frameIdx;
  }

  public final boolean handleState(short stateId) {
    switch(stateId) {
    case 4: 
      if (state[8] <= limitX) {
        state[8] = limitX;
        if (locked) {
         locked = false;
         parent.waiting = false;
        }
      } else {
       state[8] -= 6;
      }
      return true;
      
    case 5: 
      // frameCount > 1 skips the first tick after setState, since update raises frameCount to 1
      // before calling handleState.
      if (isIdle() && frameCount > 1) {
        if (moveSteps > 0) {
          moveSteps--;
          if (moveSteps <= 0) {
            parent.waiting = false;
          }
        }
      }
      return true;
    default: 
      return false;
    }
  }

  public final void attach(Actor master, int frame, int steps, boolean flip) {
    super.attach(master, frame, steps, flip);
    setFrame((short) frame);
    setState((short) 5);
  }

  public final void attachAlt(short stopX, short originX, short originY, short frame, boolean locked, Actor master) {
    super.attachAlt(stopX, originX, originY, frame, locked, master);
    limitX = stopX;
    setState((short) 4);
    setLayerFrame(frame, state[15]);
  }

  public final void paint(Graphics g, int x, int y) {
    super.paint(g, x, y);
  }
}
