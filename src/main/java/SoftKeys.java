/*
 * Keeps key input as bit masks and draws the soft-key labels. pressKey ORs bits into pressedMask
 * until clearPressed wipes them all, while holdKey and releaseKey set and clear single bits of
 * heldMask. keyToMask gives one bit per number key, star, pound and game action. handleSoftKey
 * turns raw soft-key codes into two mask bits, honouring GameCanvas.reverseSoftKeys. initImages
 * must run before drawSoftKeys or getSoftKeyHeight, which index softKeyImages with leftSoftKey and
 * rightSoftKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeys {

    /**
     * Collects every press since the last clearPressed, because bits are only ever OR-ed in here.
     */
    public static int pressedMask;

    /**
     * Reflects keys currently down: each bit is removed on its own by releaseKey.
     */
    public static int  heldMask;

    /**
     * Index into softKeyImages, 0 to 2; a negative value draws no label on that side.
     */
    public static int leftSoftKey;

    public static int rightSoftKey;
    
    public static Image[] softKeyImages;
    
    public static void initImages()
    {
    	softKeyImages = new Image[3];
    	// The three images come from three consecutive resource ids, and image i sits at index i.
    	for(int i=0; i<3; i++ )
    	{   
    		byte[] raw = 
    			ResourceManager.getResourceBytes(570949920+i);
    		softKeyImages[i] = Image.createImage( raw, 0 , raw.length);
    	}
    }

    public static void setSoftKeys( int left, int right )
    {
        leftSoftKey  = left;
        rightSoftKey = right;
    }
    
    public static int getSoftKeyHeight()
    {
        // Uses image 0 as the height of the soft-key bar, plus the 2 pixel margin that
        // drawSoftKeys leaves below the labels.
        return softKeyImages[0].getHeight() + 2;
    }

    public static void drawSoftKeys(Graphics g)
    {
        int left;
        int right;
        /*the soft keys are swapped when Glu-Softkey-Reverse is set*/
        if( GameCanvas.reverseSoftKeys )
        {
        	// Swapping the indices here, rather than the fields, keeps leftSoftKey and
        	// rightSoftKey as set by setSoftKeys.
        	left = rightSoftKey;
        	right = leftSoftKey;
        }
        else
        {
        	left =  leftSoftKey;
        	right = rightSoftKey;
        }
        
        // The clip is reset to the full screen so that a narrower clip left by earlier drawing
        // cannot hide the labels.
        g.setClip( 0, 0, Control.width, Control.height );
    	if(left >= 0)
    	{	
    		// Anchored at the bottom-left, 2 pixels in from both edges; the right label mirrors
    		// this at the bottom-right.
    		g.drawImage( softKeyImages[left], 2 , Control.height - 2, 
    			Graphics.BOTTOM | Graphics.LEFT );
    	}

        if(right >= 0)
        {
        	g.drawImage( softKeyImages[right] , Control.width - 2 ,Control.height - 2, 
        			Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static void pressKey(int mask)
    {
        pressedMask |= mask;
    }

    public static void clearPressed()
    {
        pressedMask = 0;
    }

    public static void holdKey(int mask)
    {
        heldMask |= mask;
    }

    public static void releaseKey(int mask)
    {
        heldMask &= ~mask;
    }

    public static int keyToMask(int key)
    {
        // Key codes are checked first, so the number keys, star and pound never reach the
        // game-action lookup. Each gets one distinct bit, from 512 for star up to 1048576 for 0,
        // and -8000 gets a bit above those.
        switch(key)
        {
            case -8000:
                return 33554432;

            case Canvas.KEY_NUM0:
                return 1048576;

            case Canvas.KEY_NUM1:
                return 524288;

            case Canvas.KEY_NUM2:
                return 262144;

            case Canvas.KEY_NUM3:
                return 131072;

            case Canvas.KEY_NUM4:
                return 65536;

            case Canvas.KEY_NUM5:
                return 32768;

            case Canvas.KEY_NUM6:
                return 16384;

            case Canvas.KEY_NUM7:
                return 8192;

            case Canvas.KEY_NUM8:
                return 4096;

            case Canvas.KEY_NUM9:
                return 2048;

            case Canvas.KEY_POUND:
                return 1024;

            case Canvas.KEY_STAR:
                return 512;

        }

        // If getGameAction throws, gameAction stays 0, which matches no case, so the key maps to
        // mask 0.
        int gameAction = 0;
        /*failures of getGameAction are ignored*/
        try
        {
            gameAction = Control.canvas.getGameAction(key);
        }
        catch(Exception e)
        {
        }

        // Directions, FIRE and GAME_A to GAME_D use bits 1 to 256, all below the number-key bits,
        // so masks from both switches can be OR-ed without overlap.
        switch(gameAction)
        {
            case Canvas.LEFT:
                return 64;

            case Canvas.RIGHT:
                return 32;

            case Canvas.UP:
                return 256;

            case Canvas.DOWN:
                return 128;

            case Canvas.FIRE:
                return 16;

            case Canvas.GAME_A:
                return 8;

            case Canvas.GAME_B:
                return 4;

            case Canvas.GAME_C:
                return 2;

            case Canvas.GAME_D:
                return 1;

            default:
                return 0x0;

        }
    }

    /**
     * Maps the soft keys to their masks, swapped while GameCanvas is active.
     */
    public static boolean handleSoftKey( int keyCode )
    {
        int mask;

        // Both signs of 6 and 7 are accepted. With reverseSoftKeys false, -6 gives 4194304 and -7
        // gives 2097152; with it true the two swap.
        switch( keyCode )
        {
            case -6:
            case 6:
                mask = ( GameCanvas.reverseSoftKeys ? 2097152 : 4194304 );
                break;

            case -7:
            case 7:
                mask = ( GameCanvas.reverseSoftKeys ? 4194304 : 2097152 );
                break;

            default:
                mask = 0;
                break;

        }

        // Only a soft-key mask is recorded, as both held and pressed, and true tells the caller
        // the key was taken. Any other code returns false and leaves the masks unchanged.
        if( ( mask == 4194304 ) || ( mask == 2097152 ) )
        {
            SoftKeys.holdKey( mask );
            SoftKeys.pressKey( mask );
            return true;
        }
        else
        {
            return false;
        }
    }

} //END OF THE CLASS
