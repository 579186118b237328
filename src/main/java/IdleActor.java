/**
 * Passive actor whose frames StageActor sets from personTable while a note sits in the judgement
 * zone.
 */
public final class IdleActor extends Actor {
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
