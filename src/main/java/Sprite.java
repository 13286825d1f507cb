/*
 * Holds one animated sprite's position, motion and display state, and draws it as parts looked up
 * in ArchetypeData. setAnimation builds frame state through Animator. draw shifts the Graphics
 * origin to the sprite's position relative to SpriteCamera, then draws each part of the current
 * pose, with optional skin substitution and flipping. It then restores the origin and, when flag
 * bit 4 is set, adds a two-colour bar. The archetype and character must be marked loaded in
 * ArchetypeData before drawing, or drawParts throws.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    public int			slotIndex;
    public int group;
    public int characterId;
    public int archetypeId;
    public int			animationIndex;
    public int			frameSkip;
    /**
     * A value of -1 means no animation, and drawParts then draws nothing.
     */
    public int animation;

    /**
     * Animator state. drawParts reads element [0][8] as the frame index into replacementCells.
     */
    public int[][]			frameData;

    public int flipMode;

    public int x;
    public int y;
    public int		prevX;
    public int		prevY;
    public int			velocityX;
    public int			velocityY;
    public int			gravity;
    public int			speed;
    public int			timer;
    public int			targetX;
    public int			targetY;
    public int offsetX = 0;
    public int offsetY = 0;
    public int			originX;
    public int			originY;
    public int			clipX;
    public int			clipY;
    public int	clipW;
    public int	flags;
    public int			extraFlags;
    public int			health;
    public int		maxHealth;
    public int depth;
    public int bodyIndex;
    public int hitFlags;
    public int counter;
    /**
     * Fixed point with 8 fractional bits, so 256 is full size. In this class only the bar fill
     * width in draw reads it.
     */
    public int scale = 256;
    public int			pivotX;
    public int			pivotY;

    /**
     * A single scratch row holding part id, x offset and y offset, rewritten for each part drawn.
     */
    public short[][]		partBuffer = new short[1][3];

    public Sprite()
    {
        animation = -1;
    }

    public final void setAnimation(
            int anim,
            int newFlipMode,
            boolean loop,
            int startFrame)
    {
        System.out.println("\\_/ SPRITEGLU \\_/: setAnimation() begin with animation  - " + "" + " - " + animation );
        animation = anim;

        // With -1, the old frameData and flipMode are kept, but drawParts returns before using
        // them.
        if ( animation != -1 )
        {
            frameData = Animator.create(
                    Animator.current(),
                    ArchetypeData.replacementValues[ archetypeId ][ animation ],
                    1,
                    1,
                    loop,
                    startFrame );

            flipMode = newFlipMode;
        }

        System.out.println("/^\\ SPRITEGLU /^\\: setAnimation() return");
    }

    public final void draw(Graphics g)
    {
        int mx = x - SpriteCamera.cameraX + offsetX;
        int my = y - SpriteCamera.cameraY + offsetY;
        // graphics is set only while drawParts runs and is cleared right after.
        this.graphics = g;
        this.graphics.translate(
                mx,
                my );

        drawParts();
        graphics.translate(
                -mx,
                -my );

        this.graphics = null;
        if ( ( flags & 4 ) != 0 )
        {
            // Bar size scales with the screen. A 240x320 screen gives 240*30>>8 = 28 by 320*8>>8 =
            // 10 pixels, centred 42 pixels above the sprite. The green fill is (28*scale>>8)-2
            // wide, which is 26 at scale 256, inset by one pixel.
            final int BAR_W = Control.width * 30 >> 8;
            final int BAR_H = Control.height * 8 >> 8;
            g.setColor( 0x500000 );
            g.fillRect(
                    mx - ( BAR_W >> 1 ),
                    my - ( BAR_H >> 1 ) - 42,
                    BAR_W,
                    BAR_H );
            g.setColor( 0x00C000 );
            g.fillRect(
                    mx - ( BAR_W >> 1 ) + 1,
                    my - ( BAR_H >> 1 ) - 42 + 1,
                    ( BAR_W * scale >> 8 ) - 2,
                    BAR_H - 2 );
        }
    }

    public Graphics	graphics;
    private void drawParts()
    {
        if ( !ArchetypeData.archetypeLoaded[ archetypeId ] )
        {
            throw new RuntimeException("ASSERT FAILURE: archetype not loaded:" + archetypeId);
        }

        if ( !ArchetypeData.characterLoaded[ archetypeId ][ characterId ] )
        {
            throw new RuntimeException("ASSERT FAILURE: archetype,character not loaded:" + archetypeId + "," + characterId);
        }

        if ( animation == -1 )
        {

            return;
        }

        // The current frame index picks a pose from replacementCells. The pose then selects the
        // part list, the x and y positions and, through positionalSizes, how many parts are drawn.
        int pose = ArchetypeData.replacementCells[ archetypeId ][ animation ][ frameData[ 0 ][ 8 ] ], i, ci, cj;
        short[] partList = ArchetypeData.partFrames[archetypeId][pose];
        int skinIndex;
        byte skin;

        short[] offsetsY = null, offsetsX = null, newFrames = null;

        // A characterFlags value other than -1 selects a skin group whose old and new frame tables
        // replace matching parts.
        if ( ( skin = ArchetypeData.characterFlags[ archetypeId ][ characterId ] ) != -1 )
        {
            newFrames = ArchetypeData.groupNewFrames[ skin ];
            offsetsX = ArchetypeData.groupOffsetX[ skin ];
            offsetsY = ArchetypeData.groupOffsetY[ skin ];
        }

        short[] px = ArchetypeData.posX[archetypeId][pose];
        short[] py = ArchetypeData.posY[archetypeId][pose];
        // Parts are walked from last to first, so the first listed part is drawn last, on top of
        // the others.
        for ( i = ArchetypeData.positionalSizes[ archetypeId ][ pose ] - 1; i >= 0; --i )
        {
            short partId = partList[ i ];
            setVector(
                    partBuffer[ 0 ],
                    partId,
                    (short) 0,
                    (short) 0 );

            // the character's skin may replace this part with another one
            if ( skin != -1  &&  ( skinIndex = indexOf(
                    ArchetypeData.groupOldFrames[ skin ],
                    partId ) ) != -1 )
                setVector(
                        partBuffer[ 0 ],
                        newFrames[ skinIndex ],
                        offsetsX[ skinIndex ],
                        offsetsY[ skinIndex ] );
            ci = px[i];
            cj = py[i];

            short[]		part;
            int					flip;
            int 				id, sx, sy, sw, sh;
            for ( int j = 0; j < partBuffer.length; ++j )
            {
                id = ( part = partBuffer[ j ] )[ 0 ];
                sx = ci + part[ 1 ];
                sy = cj + part[ 2 ];

                sw = ArchetypeData.frameWidths[ id ];
                sh = ArchetypeData.frameHeights[ id ];

                flip = flipMode;

                // Bit 2 mirrors horizontally around the origin: a part at sx 3 with width 10 moves
                // to 1-(3+10) = -12. Bit 1 does the same vertically. Bit 4 then swaps the x and y
                // coordinates.
                if ( ( flip & 2 ) != 0 )
                {
                    sx = 1 - ( sx + sw );
                }

                if ( ( flip & 1 ) != 0 )
                {
                    sy = 1 - ( sy + sh );
                }

                if ( ( flip & 4 ) != 0 )
                {
                    int swap = sx;
                    sx = sy;
                    sy = swap;
                }

                byte	b;
                // Parts with ids of 573 and above are skipped.
                if ( id < 573 )
                {
                    // The frame's own flag byte is XORed with the sprite flip. When b>>2 is 0, the
                    // low three flip bits pass unchanged. When it is 1, flip bits 0 and 1 trade
                    // places. For example, b 4 and flip 2 give 4^1 = 5.
                    int transform = ( b = ArchetypeData.flags[ id ] ) ^ ( flip & 0x04 | ( ( flip << ( b >> 2 ) ) & 2 ) | ( flip >> ( b >> 2 ) & 1 ) );

                    Frame img = ArchetypeData.frames[ id ];

                    ImageDrawer.draw(
                            graphics,
                            img,
                            sx,
                            sy,
                            transform );
                }
            }
        }

    }

    private static void setVector(
            short[]				v,
            short	x,
            short	y,
            short	z)
    {
        v[ 0 ] = x;
        v[ 1 ] = y;
        v[ 2 ] = z;
    }

    /**
     * Binary search that returns the index of v or -1, and returns -1 for an empty array. The
     * array must be sorted ascending, so the groupOldFrames tables searched here need that order.
     */
    private static int indexOf(short[] a, int v)
    {
        int l = 0;
        int h = a.length - 1;

        while ( l <= h )
        {
            final int		m = ( l + h ) >> 1;
            final short		cmp = a[ m ];

            if ( cmp == v )
            {
                return m;
            }
            else
            {
                if ( v < cmp )
                {
                    h = m - 1;
                }
                else
                {
                    if ( v > cmp )
                    {
                        l = m + 1;
                    }
                }
            }
        }

        return -1;
    }
}
