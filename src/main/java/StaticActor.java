/**
 * Passive actor held on frame 0: frameFor maps every request to 0 and no state acts.
 */
public final class StaticActor extends Actor {
  public final boolean handleState(short stateId) {
    return false;
  }

  public final byte layerFor(short frameIdx) {
    return (byte) 0;
  }

  public final short frameFor(short frame) {
    return (short) 0;
  }

  public final void init() {
  }
}
