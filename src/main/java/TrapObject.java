/**
 * The dancer. No behaviour; the frame index passes through unchanged.
 */
public final class TrapObject extends Actor {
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
