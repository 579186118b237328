import javax.microedition.lcdui.Graphics;

/**
 * Render-queue type 2: draws the actor the id names at its place on screen. Nothing queues it yet.
 */
public final class Effect {
    public static void draw(Graphics g, short id) {
        Actor actor = GameCore.findActor(id);
        if (actor != null) {
            actor.paint(g, actor.state[8] - Camera.getX(), actor.state[9] - Camera.getY());
        }
    }
}
