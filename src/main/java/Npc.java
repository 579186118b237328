/**
 * A stage character drawn in its own pass after the other actors. No behaviour.
 */
public final class Npc extends Actor {
  public final void init() {
  }

  public final short frameFor(short frame) {
    return frame;
  }

  public final byte layerFor(short frameIdx) {
    return (byte) 0;
  }

  public final boolean handleState(short stateId) {
    return false;
  }
}
