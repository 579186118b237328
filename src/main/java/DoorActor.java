import javax.microedition.lcdui.Graphics;

public final class DoorActor extends Actor {
 private short limitX;

  public final void init() {
  }

  public final short frameFor(short word0) {
    return word0;
  }

  public final byte layerFor(short word0) {
    if(word0 == -1) return -1;
    return (byte) word0;
  }

  public final boolean handleState(short word0) {
    switch(word0) {
    // State 4 slides left 6 px per tick to limitX. At x = 10 with a limit of 6 it goes to 4, then
    // clamps to 6 and releases the parent once.
    case 4: 
      DoorActor actor = this;
      if (actor.state[8] <= actor.limitX) {
        actor.state[8] = actor.limitX;
        if (actor.locked) {
         actor.locked = false;
         actor.parent.waiting = false;
        }
      } else {
       actor.state[8] -= 6;
      }
      return true;
      
    // State 5 counts moveSteps down on idle ticks after the first and releases the parent when it
    // reaches 0.
    case 5: 
      Actor actor2 = this;
      if (actor2.isIdle() && actor2.frameCount > 1) {
        if (actor2.moveSteps > 0) {
          actor2.moveSteps--;
          if (actor2.moveSteps <= 0) {
            actor2.parent.waiting = false;
          }
        }
      }
      return true;
    default: 
      return false;
    }
  }

  public final void attach(Actor bossactor, int i, int j, boolean flag) {
    super.attach(bossactor, i, j, flag);
    // i becomes the frame and j the step count.
    setFrame((short) i);
    setState((short) 5);
  }

  public final void attachAlt(short word0, short word1, short word2, short word3, boolean flag, Actor bossactor) {
    super.attachAlt(word0, word1, word2, word3, flag, bossactor);
    // word0 is the stop x and word3 the frame/layer.
    limitX = word0;
    setState((short) 4);
    setLayerFrame(word3, state[15]);
  }

  public final void paint(Graphics g, int i, int j) {
    super.paint(g, i, j);
  }
}
