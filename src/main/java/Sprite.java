import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image drawn on the screen's graphics. */
public final class Sprite {

    public final int width;
    public final int height;
    private final Image image;
    private final Graphics graphics;

    public Sprite(Image image, Graphics graphics) {
        this.image = image;
        this.graphics = graphics;
        width = image.getWidth();
        height = image.getHeight();
    }

    /** Draws the image at x, y; mirror 1 mirrors it left to right, anchor 0 is top-left. */
    public void draw(int x, int y, int mirror, int anchor) {
        graphics.drawRegion(image, 0, 0, width, height,
                mirror == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x, y, anchor);
    }
}
