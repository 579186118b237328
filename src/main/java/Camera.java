/**
 * 镜头在场景中的位置
 */
public final class Camera {
    /**
     * Written directly by GameCore.loadScene from the scene header and read through the getters.
     */
    static int x;
    static int y;

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }
}
