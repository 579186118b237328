import javax.microedition.lcdui.Graphics;

/**
 * Render-queue type 3, drawn as an effect. Nothing queues it yet.
 */
public final class Particle {
    public static void draw(Graphics g, short id) {
        Effect.draw(g, id);
    }
}
