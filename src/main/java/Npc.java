/**
 * A stage character drawn in its own pass after the other actors. No behaviour.
 */
public final class Npc extends Actor {
  public final void init() {
  }

  public final short frameFor(short word0) {
    return word0;
  }

  public final byte layerFor(short word0) {
    return (byte) 0;
  }

  public final boolean handleState(short word0) {
    return false;
  }
}
