/*
 * Decodes one image from bytes, caches its size and half size, and draws the whole image through
 * drawRegion using the transform field and the caller's anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One decoded sprite image, drawn whole with a MIDP Sprite.TRANS_* transform.
 */
public final class Frame
{
    public Image	image;

    public int		spriteW;
    public int		spriteH;
    public int		halfWidth;
    public int		halfHeight;

    /**
     * The Sprite.TRANS_* value (0..7) that draw applies.
     */
    public int		transform;

    public Frame(byte[] data)
    {
        image = Image.createImage( data, 0, data.length );
        spriteW = image.getWidth();
        spriteH = image.getHeight();
        // Halving by shift rounds down, so a width of 15 gives 7.
        halfWidth = spriteW >> 1;
        halfHeight = spriteH >> 1;
    }

    public final void draw(Graphics g, int x, int y, int anchor)
    {
        // The source region is the whole image, and the anchor places the transformed rectangle
        // relative to (x, y).
        g.drawRegion(
                image,
                0,
                0,
                spriteW,
                spriteH,
                transform,
                x,
                y,
                anchor );
    }
}
