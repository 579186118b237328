/**
 * Inert actor: frameFor's -1 blocks every setLayerFrame, and init gives save an empty extra array.
 */
public final class EmptyActor extends Actor {
  public final void init() {
    extra = new int[0];
  }

  public EmptyActor(int i) {
  }

  public final boolean handleState(short stateId) {
    return false;
  }

  public final short frameFor(short frame) {
    return (short) -1;
  }

  public final byte layerFor(short frameIdx) {
    return (byte) -1;
  }
}
