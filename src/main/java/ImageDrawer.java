import javax.microedition.lcdui.Graphics;

public final class ImageDrawer
{
    /**
     * Draws the whole image of f with a Sprite.TRANS_* transform (bit 1 mirrors, bit 0 flips
     * vertically, bit 2 swaps the axes); (x, y) is the top-left of the transformed rectangle.
     */
    public static void draw(Graphics g, Frame f, int x, int y, int transform)
    {
        // The anchor is fixed at TOP|LEFT, unlike Frame.draw, so (x, y) is always the top-left
        // corner.
        g.drawRegion(
                f.image,
                0,
                0,
                f.spriteW,
                f.spriteH,
                transform,
                x,
                y,
                Graphics.TOP | Graphics.LEFT );
    }
}
