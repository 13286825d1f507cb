/*
 * Drives the playing state of a level through static state shared with the HUD, entity and form
 * code. A caller loads a level by calling loadStep for each step from 0 to LOAD_STEP_COUNT-1 in
 * order, since later steps read GameData.levels, which step 0 fills. initState then places the
 * view, entities and camera. update runs once per frame for step timing, the countdown, HUD
 * animations and level end, and render draws the world followed by the HUD.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class StatePlay
{
    public static final int LOAD_STEP_LEVEL_LIST = 0;
    public static final int LOAD_STEP_MAP = 1;
    public static final int LOAD_STEP_TILESET = 2;
    public static final int LOAD_STEP_ENTITY_INSTANCE = 3;
    public static final int LOAD_STEP_ENTITY_DATA = 4;
    public static final int LOAD_STEP_ENTITY_SPRITE_SOLDIER = 5;
    public static final int LOAD_STEP_ENTITY_SPRITE_PROP = 9;
    public static final int LOAD_STEP_ENTITY_SPRITE_GLOBAL = 11;
    public static final int LOAD_STEP_ENTITY_EFFECT = 12;
    public static final int LOAD_STEP_DIALOG_AND_HUD = 13;
    public static final int LOAD_STEP_PREFETCH_SOUND = 14;
    public static final int LOAD_STEP_COUNT = 15;

    /**
     * Score for the current level. Level end adds 100 per active ally, records it, then resets it
     * to 0.
     */
    public static int pendingScore = 0;
    /**
     * Milliseconds left on the countdown. A value of -1 means no countdown runs, and update skips
     * all timer work then.
     */
    public static int timeLeft = 0;
    public static int startTime = 0;
    /**
     * Frame time treated as the countdown's start. It is shifted forward while counting is paused,
     * so paused time is not counted.
     */
    public static long timeBase;

    /**
     * Index into dialogTexts of the scrolling popup, or -1 when none shows. popupX is its left
     * edge and popupWidth its text width.
     */
    public static int popupIndex;
    public static int popupX;
    public static int popupWidth;
    private static final int POPUP_SPEED = 8;
    /**
     * 0 is idle, 1 grows the top and bottom bars, and any other nonzero value shrinks them.
     */
    public static int transitionMode = 0;

    /**
     * Height of each black bar, in fixed point with 10 fractional bits.
     */
    public static int fadeAmount = 0;
    private static final int FADE_SPEED = 2000;

    public static boolean levelEnded = false;

    public static byte[][]	dialogTexts;

    public static byte[]		timeText;

    public static byte[]	itemCountText;

    public static byte[]	hintText;
    public static int focusIndex;

    public static int 			itemsDone;

    /**
     * Milliseconds summed over the frames since step sizes were last recalculated.
     */
    public static int			frameTimer;

    public static int			frameCounter;

    /**
     * Pixels the popup moves per update, recalculated every tenth update.
     */
    public static int scrollStep;

    public static int loadStep(int step)
    {
        System.out.println("StatePlay.load()");

        // Steps 5 to 8 and 9 to 10 each share a case and pass their offset within that range, so
        // every step from 0 to 14 has a case.
        switch ( step )
        {
            case LOAD_STEP_LEVEL_LIST:
                System.out.println("StatePlay.load() : LOAD_STEP_LEVEL_LIST");
                // Read only when absent, so this step does nothing for every level after the
                // first.
                if ( GameData.levels == null )
                {
                    loadLevelList();
                }
                break;

            case LOAD_STEP_MAP:
                System.out.println("StatePlay.load() : LOAD_STEP_MAP");
                // Each level record in GameData.levels is 5 bytes, and GameData.levelOffset is used
                // as the byte offset of the current record; byte 0 is the map id.
                GameConstants.loadMap( 587923714 + ( GameData.levels[ GameData.levelOffset + 0 ] << 1 ) );
                break;

            case LOAD_STEP_TILESET:
                System.out.println("StatePlay.load() : LOAD_STEP_TILESET");
                // Byte 2 of the record selects which entry of GameData.tilesets is passed as the
                // tileset.
                GameConstants.loadTileset( GameData.tilesets[ GameData.levels[ GameData.levelOffset + 2 ] ] );
                break;

            case LOAD_STEP_ENTITY_INSTANCE:
                System.out.println("StatePlay.load() : LOAD_STEP_ENTITY_INSTANCE");
                // Byte 4 is masked with 0xFF so pool sizes up to 255 are read unsigned.
                EntityManager.loadEntityInstance( 588054804 + GameData.levels[ GameData.levelOffset + 3 ], GameData.levels[ GameData.levelOffset + 4 ] & 0xFF);
                break;

            case LOAD_STEP_ENTITY_DATA:
                System.out.println("StatePlay.load() : LOAD_STEP_ENTITY_DATA");
                EntityManager.loadEntityData();
                break;

            case LOAD_STEP_ENTITY_SPRITE_SOLDIER:
            case LOAD_STEP_ENTITY_SPRITE_SOLDIER + 1:
            case LOAD_STEP_ENTITY_SPRITE_SOLDIER + 2:
            case LOAD_STEP_ENTITY_SPRITE_SOLDIER + 3:
                System.out.println("StatePlay.load() : LOAD_STEP_ENTITY_SPRITE_SOLDIER");
                EntityManager.loadEntitySpriteSoldier( step - LOAD_STEP_ENTITY_SPRITE_SOLDIER );
                break;

            case LOAD_STEP_ENTITY_SPRITE_PROP:
            case LOAD_STEP_ENTITY_SPRITE_PROP + 1:
                System.out.println("StatePlay.load() : LOAD_STEP_ENTITY_SPRITE_PROP");
                EntityManager.loadEntitySpriteProp( step - LOAD_STEP_ENTITY_SPRITE_PROP, 2 );
                break;

            case LOAD_STEP_ENTITY_SPRITE_GLOBAL:
                System.out.println("StatePlay.load() : LOAD_STEP_ENTITY_SPRITE_GLOBAL");
                EntityManager.loadEntitySpriteGlobal();
                break;

            case LOAD_STEP_ENTITY_EFFECT:
                System.out.println("StatePlay.load() : LOAD_STEP_ENTITY_EFFECT");
                EntityManager.loadEntityEffect();
                break;

            case LOAD_STEP_DIALOG_AND_HUD:
                System.out.println("StatePlay.load() : LOAD_STEP_DIALOG_AND_HUD");
                // One text per trigger text id. Popups, dialogs and item labels index into this
                // array, so it must exist before showPopup, showDialog or loadItemRange run.
                dialogTexts = new byte[ TriggerManager.textIds.length ][];
                for ( int i = 0; i < dialogTexts.length; i++ )
                {
                    dialogTexts[ i ] = ResourceManager.getResourceBytes( 570360370 + TriggerManager.textIds[ i ] );
                }

                FormManager.definePlayForms();
                ResourceManager.closeStream();
                break;

            case LOAD_STEP_PREFETCH_SOUND:
                System.out.println("StatePlay.load() : LOAD_STEP_PREFETCH_SOUND");
                ResourceManager.closeStream();
                break;
        }

        // Requests a collection after each step, so memory dropped by one step can be reclaimed
        // before the next one allocates.
        System.gc();

        // Shift binds looser than +, so this is ((step+1)<<7)/15, a progress value from 8 to 128.
        // Step 0 gives 128/15 = 8, and step 14 gives 1920/15 = 128.
        return ( + step + 1 << 7 ) / LOAD_STEP_COUNT;
    }

    public static void initState()
    {
        System.out.println("StatePlay.init()");

        // These -1 values mean no popup, no focus and no running countdown.
        popupIndex = -1;

        levelEnded = false;
        pendingScore = 0;
        timeLeft = -1;

        itemCnt = 0;
        itemsDone = 0;
        fadeAmount = 0;
        transitionMode = 0;
        focusIndex = -1;

        // The view starts hudOffset pixels down and fills the rest of the screen, so hudOffset
        // must be set before this runs.
        GameConstants.init(
                0,
                hudOffset,
                Control.width,
                ( Control.height - hudOffset ) );

        EntityManager.addToEntityPool( 0 );
        EntityManager.addToEntityPool( 1 );

        // Reads the player slot directly, so the loading steps must already have filled the
        // entities array.
        Sprite	player = EntityManager.entities[EntityManager.playerIndex];

        // Checks triggers against a zero-size region at the player's position, then ticks them
        // with 0 ms before the first frame.
        TriggerManager.triggerInRegion(
                1,
                0,
                player.x,
                player.y,
                player.x,
                player.y );

        TriggerManager.tickTriggers( 0 );

        EntityManager.cameraOffsetX = 0;
        EntityManager.cameraOffsetY = 0;
        EntityManager.setCameraTarget(
                EntityManager.playerIndex,
                1 );

        EntityManager.setCameraTarget(
                EntityManager.playerIndex,
                0 );

        frameTimer = 0;
        frameCounter = 0;

        FormManager.setSelection( -1 );

        Control.queueKey( 184550069, false, 2 );
    }

    public static void appendHintChar(int ch)
    {
        // The base text is loaded once and given one extra slot. Every later call only rewrites
        // that slot, so the hint ends in the single character '0' + ch.
        if ( hintText == null )
        {
            byte[]		text = ResourceManager.getResourceBytes( 570360301 );

            hintText = new byte[ text.length + 1 ];
            System.arraycopy(
                    text,
                    0,
                    hintText,
                    0,
                    text.length );
        }

        hintText[ hintText.length - 1 ] = TextManager.indexOf( (char) ( '0' + ch ) );
    }

    /**
     * Starts a countdown of durationMs milliseconds; it is compared against frame times and divided
     * by 1000 in render.
     */
    public static void startTimer(int durationMs)
    {
        byte[]		separator;

        separator = ResourceManager.getResourceBytes( 570360299 );

        // one leading digit for the minutes, two trailing digits for the seconds
        timeText = new byte[ 1 + separator.length + 2 ];

        System.arraycopy(
                separator,
                0,
                timeText,
                +1,
                separator.length );

        // timeLeft and startTime start equal, so the full duration shows until update counts down
        // from timeBase.
        timeLeft = ( startTime = durationMs );

        timeBase = Control.frameStartTime;
    }

    public static final void setFocus(int index)
    {
        focusIndex = index;
    }

    public static int			rangeStart;
    public static int			rangeEnd;
    public static int		itemCnt;

    public static int			itemCountDigitIdx;

    public static int			hudOffset;

    public static void loadItemRange(
            int	from,
            int	to,
            int	labelStringIdx)
    {
        int		i, entityIndex;
        byte[]		separator;
        byte[]		totalPrefix;

        itemCnt = 0;
        itemsDone = 0;

        rangeStart = from;
        rangeEnd = to;

        // Counts every entity whose id lies in from..to inclusive, including several entities
        // sharing one id.
        for ( i = rangeStart; i <= rangeEnd; i++ )
        {
            entityIndex = 0;

            // findEntityByID returns the next match at or after entityIndex, or a negative value
            // when none is left; entityIndex++ moves past the match.
            while ( ( entityIndex = EntityManager.findEntityByID(
                    i,
                    entityIndex ) ) >= 0 )
            {
                itemCnt++;
                entityIndex++;
            }
        }

        separator = ResourceManager.getResourceBytes( 570360299 );
        totalPrefix = ResourceManager.getResourceBytes( 570360300 );

        byte	label[];

        // The layout is label, separator, done digit, totalPrefix, total digit. With a 5-byte
        // label, 1-byte separator and 1-byte prefix, the array is 10 long. The prefix then sits at
        // 8, the done digit at 7 and the total at 9.
        itemCountText = new byte[ ( label = dialogTexts[ labelStringIdx ] ).length + separator.length + 2 + totalPrefix.length + 1 ];

        System.arraycopy(
                label,
                0,
                itemCountText,
                0,
                label.length );

        System.arraycopy(
                separator,
                0,
                itemCountText,
                label.length,
                separator.length );

        System.arraycopy(
                totalPrefix,
                0,
                itemCountText,
                itemCountText.length - 1 - totalPrefix.length,
                totalPrefix.length );

        // The digit slot right before totalPrefix holds itemsDone and is rewritten on every
        // render.
        itemCountDigitIdx = itemCountText.length - 1 - totalPrefix.length - 1;

        // The total is written once as the single character '0' + itemCnt.
        itemCountText[ itemCountText.length - 1 ] = TextManager.indexOf( (char) ( '0' + itemCnt ) );
    }

    public static void update(int deltaMs)
    {

        // Step sizes are rescaled on every tenth call from frameTimer, which holds the
        // milliseconds summed over the nine calls before it. The tenth call's own delta is
        // dropped.
        frameCounter++;
        if ( frameCounter >= 10 )
        {
            // Clamped to 1024 so steps never drop below the defaults. Example: nine 150 ms frames
            // sum to 1350. A default walk speed of 8 then gives walkStep 8*1350>>10 = 10,
            // diagonalStep 10*90>>7 = 7 and scrollStep 10.
            if ( frameTimer < 1024 )
            {
                frameTimer = 1024;
            }
            EntityManager.walkStep = EntityManager.defaultWalkSpeed * frameTimer >> 10;
            EntityManager.turnStep = EntityManager.defaultWalkSpeed * frameTimer >> 10;
            EntityManager.diagonalStep = EntityManager.walkStep * 90 >> 7;
            scrollStep = POPUP_SPEED * frameTimer >> 10;
            frameTimer = 0;
            frameCounter = 0;
        }
        else
        {
            frameTimer += deltaMs;
        }

        // Gameplay runs only while no form is shown or waiting to open. Otherwise the else branch
        // updates forms and freezes the countdown.
        if ( FormManager.activeForm == -1  &&  FormManager.pendingForm == -1 )
        {
            if ( levelEnded )
            {
                // Level end records the result under level index levelOffset/5. It then moves
                // levelOffset to the next 5-byte record and asks Control to save before form 24 is
                // shown.
                int secondsUsed = ( startTime - timeLeft ) / 1000;
                pendingScore += EntityManager.countActiveAllies() * 100;
                Options.recordResult(
                        GameData.levelOffset / 5,
                        secondsUsed,
                        pendingScore );

                GameData.levelOffset += 5;
                Control.requestSave();

                FormManager.setResult(
                        pendingScore,
                        secondsUsed );

                FormManager.showForm( 24 );

                pendingScore = 0;

                // Returning here skips the timer, entity, trigger and HUD updates for this frame.
                return;
            }

            if ( timeLeft >= 0 )
            {
                // The countdown follows frame time only while fadeAmount is 0. Reaching 0 opens
                // form 23.
                if ( fadeAmount == 0 )
                {
                    timeLeft = Math.max( 0, (int) (startTime - ( Control.frameStartTime - timeBase ) ) );

                    if ( timeLeft == 0 )
                    {
                        FormManager.showForm( 23 );
                    }
                }
                else
                {
                    // Moves timeBase so that the current time minus timeBase still equals the time
                    // already used, which freezes timeLeft. Example: startTime 60000, timeLeft
                    // 45000 and frame time 100000 give timeBase 85000. If counting resumes at
                    // 103000, the result is 60000 - 18000 = 42000.
                    timeBase = Control.frameStartTime - ( startTime - timeLeft );
                }
            }

            SpriteCamera.update(deltaMs);
            EntityManager.updateEntities( deltaMs );
            TriggerManager.tickTriggers( deltaMs );

            if ( popupIndex >= 0 )
            {
                popupX -= scrollStep;
                // The popup is cleared once its right edge has scrolled past the left edge of the
                // screen, which lets showPopup accept a new one.
                if ( popupX <= -popupWidth )
                {
                    popupIndex = -1;
                }
            }

            if ( transitionMode != 0 )
            {
                if ( transitionMode == 1 )
                {
                    fadeAmount += FADE_SPEED;
                    // Bars stop at an eighth of the screen height each. At height 320 the limit is
                    // 40<<10 = 40960, reached after 21 updates of 2000, whatever their deltas.
                    if ( fadeAmount >= Control.height >> 3 << 10 )
                    {
                        fadeAmount = Control.height >> 3 << 10;
                        transitionMode = 0;
                    }
                }
                else
                {
                    fadeAmount -= FADE_SPEED;

                    if ( fadeAmount <= 0 )
                    {
                        fadeAmount = 0;
                        transitionMode = 0;
                    }
                }
            }

            // Either of mask bits 25 and 21 opens form 21, after the key state is cleared.
            if ( ( SoftKeys.pressedMask & ( 1 <<25  |  1 <<21 ) ) != 0 )
            {
                Control.clearKeyState();
                FormManager.showForm( 21 );
            }

            SoftKeys.setSoftKeys(
                    -1,
                    2 );
        }
        else
        {
            FormManager.update( deltaMs );
            // Passes a mask with every bit set while a form is being handled.
            SoftKeys.releaseKey( -1 );


            if ( timeLeft >= 0 )
            {
                // Same freeze as above, so time spent while a form is active or pending is not
                // counted.
                timeBase = Control.frameStartTime - ( startTime - timeLeft );
            }
        }

    }

    public static void render(Graphics g)
    {
        int		timeSec;

        // The world is drawn in view coordinates, clipped to the view. The origin and clip are
        // then restored to the full screen for the HUD.
        g.translate(
                GameConstants.viewX,
                GameConstants.viewY );

        g.setClip(
                0,
                0,
                GameConstants.viewWidth,
                GameConstants.viewHeight );

        GameConstants.render( g );

        EntityManager.drawEntities( g );

        g.translate(
                -GameConstants.viewX,
                -GameConstants.viewY );

        g.setClip(
                0,
                0,
                Control.width,
                Control.height );

        // fadeAmount>>10 gives each bar's height in pixels: one bar is drawn from the top and one
        // up from the bottom.
        if ( fadeAmount != 0 )
        {
            g.setColor(0x000000);
            g.fillRect(
                    0,
                    0,
                    Control.width,
                    fadeAmount >> 10 );

            g.fillRect(
                    0,
                    Control.height - ( fadeAmount >> 10 ),
                    Control.width,
                    fadeAmount >> 10 );
        }

        if ( popupIndex >= 0 )
        {
            // At height 320 the popup band starts at 320 - (8000>>7) + 2 = 260. It is one font
            // height plus 4 pixels tall, and the text starts at popupX.
            int FRAME_Y = Control.height - ( Control.height * 25 >> 7 ) + 2;
            int FRAME_HEIGHT = TextManager.fontHeight[ 0 ] + 4;
            g.setColor(0);
            g.fillRect(
                    0,
                    FRAME_Y,
                    Control.width,
                    FRAME_HEIGHT );

            TextManager.drawText(
                    g,
                    dialogTexts[popupIndex],
                    0,
                    dialogTexts[popupIndex].length,
                    0,
                    popupX,
                    FRAME_Y + 2,
                    0,
                    FRAME_Y,
                    Control.width,
                    FRAME_HEIGHT );
        }

        // Rounds up to whole seconds: 1 ms shows as 1, 0 as 0, and -1 gives 998/1000 = 0.
        timeSec = Math.max( 0, ( timeLeft + 999 ) / 1000 );

        if ( startTime > 0  &&  timeText != null )
        {
            final int	border = 0;

            // The digits are minutes, tens of seconds and units. For example, 125 s gives 2, 12%6
            // = 0 and 5, shown as 2, the separator, then 05.
            timeText[ 0 ] = TextManager.indexOf( (char) ( '0' + timeSec / 60 ) );

            timeText[ timeText.length - 2 ] = TextManager.indexOf( (char) ( '0' + ( timeSec / 10 ) % 6 ) );
            timeText[ timeText.length - 1 ] = TextManager.indexOf( (char) ( '0' + timeSec % 10 ) );

            TextManager.drawText(
                    g,
                    timeText,
                    0,
                    timeText.length,
                    0,
                    ( Control.width - border - TextManager.measureWidth(
                            timeText,
                            0,
                            timeText.length,
                            0 ) ),
                    border,
                    0,
                    0,
                    Control.width,
                    Control.height );
        }

        /* Item count. */
        if ( itemCnt > 0  &&  itemCountText != null )
        {
            final int	border = 0;

            // The done digit is rewritten every frame. The text is right-aligned one font height
            // below the timer's row.
            itemCountText[ itemCountDigitIdx ] = TextManager.indexOf( (char) ( '0' + itemsDone ) );

            int			x = Control.width - border - TextManager.measureWidth(
                    itemCountText,
                    0,
                    itemCountText.length,
                    0 );

            int			y = border + TextManager.fontHeight[ 0 ];

            TextManager.drawText(
                    g,
                    itemCountText,
                    0,
                    itemCountText.length,
                    0,
                    x,
                    y,
                    0,
                    0,
                    Control.width,
                    Control.height );
        }

        if ( hintText != null )
        {
            final int	HINT_RIGHT_PAD = 30;

            TextManager.drawText(
                    g,
                    hintText,
                    0,
                    hintText.length,
                    0,
                    ( Control.width - HINT_RIGHT_PAD ),
                    Control.height - EntityManager.hudOffset - TextManager.fontHeight[ 0 ] - 25,
                    0,
                    0,
                    Control.width,
                    Control.height );
        }

        // Forms are drawn last, over the world and HUD.
        if ( FormManager.activeForm != -1 )
        {
            FormManager.draw( g );
        }

    }

    /**
     * Drops the level data so it can be collected; the level table in GameData.levels is kept.
     */
    public static void unloadState()
    {
        System.out.println("StatePlay.end()");

        dialogTexts = null;
        timeText = null;
        itemCountText = null;
        hintText = null;

        TriggerManager.triggerData = null;
        TriggerManager.textIds = null;

        GameConstants.cells = null;
        GameConstants.tilePairs = null;
        GameConstants.tileImages = null;
        EntityManager.collisionVertices = null;
        EntityManager.entityIdLists = null;
        EntityManager.entities = null;
        EntityManager.entityOrder = null;
        EntityManager.collisionLines = null;
        EntityManager.wallCover = null;
        EntityManager.effectSprites = null;
        EntityManager.effectData = 0;
        EntityManager.soldierProfile = null;
        EntityManager.propProfile = null;
        EntityManager.weaponProfile = null;
        PathManager.pathData = null;
        EntityManager.effectImages = null;
        EntityManager.entityCollision = null;
        EntityManager.effectImagesAlt = null;
        EntityManager.entitySpawnData = null;

        // After this, the level is reloaded through loadStep. Step 0 then finds GameData.levels
        // still set and reads nothing.
        ArchetypeData.dumpAllArchetypeCharacters();
        FormManager.releaseForms();
        SoundManager.releaseAll();

        System.gc();
    }

    private static void loadLevelList()
    {
        try
        {
            DataInputStream		is = ResourceManager.getRawResourceStream( 587989248 );

            // The stream holds an unsigned count followed by that many 5-byte records, read in one
            // block.
            int levelCount = is.readUnsignedByte();
            int i;
            GameData.levels = new byte[ levelCount * 5 ];

            is.readFully( GameData.levels );
            for ( i = 0; i < GameData.levels.length; i += 5 )
            {
                System.out.println("StatePlay.loadLevelList() : GlobalData.level[" + i + " + LEVEL_MAP_ID] = " + GameData.levels[ i + 0 ] );
                System.out.println("StatePlay.loadLevelList() : GlobalData.level[" + i + " + LEVEL_PALETTE_ID] = " + GameData.levels[ i + 1 ] );
                System.out.println("StatePlay.loadLevelList() : GlobalData.level[" + i + " + LEVEL_TILESET_ID] = " + GameData.levels[ i + 2 ] );
                System.out.println("StatePlay.loadLevelList() : GlobalData.level[" + i + " + LEVEL_OBJECT_ID] = " + GameData.levels[ i + 3 ] );
                System.out.println("StatePlay.loadLevelList() : GlobalData.level[" + i + " + LEVEL_POOL_SIZE] = " + ( GameData.levels[ i + 4 ] & 0xFF ) );
            }

            ResourceManager.closeStream();

        }
        catch ( Exception e )
        {
            // A read failure is printed rather than thrown, so loadStep still returns its progress
            // value.
            System.out.println("StatePlay.loadLevelList() : EXCEPTION");
            e.printStackTrace();
        }
    }

    public static void showDialog(int parentState, int titleIdx, int bodyIdx)
    {
        int		FRAME_INSETS = 6;
        int		V_MARGIN;
        byte[]	body;
        int		HEADER_HEIGHT = FormManager.headerImage.getHeight();

        body = null;

        // Body index 0 means no body, so dialogTexts[0] can serve only as a title here.
        if ( bodyIdx > 0 )
        {
            body = dialogTexts[ bodyIdx ];
        }

        byte[][]	title = new byte[][] {dialogTexts[titleIdx]};

        // V_MARGIN is a sixth of the height left after the header and soft keys. With height 320,
        // soft keys 20 and header 30 it is 45. HEADER_HEIGHT + 2 + FRAME_INSETS + V_MARGIN is then
        // 83, and the last size expression gives 320-30-20-4-12-90 = 164.
        V_MARGIN = ( Control.height - SoftKeys.getSoftKeyHeight() - HEADER_HEIGHT ) / 6;

        FormManager.openForm(
                20,
                2,
                parentState,
                title,
                0,
                -1,
                body,
                0,
                FRAME_INSETS,
                FRAME_INSETS,
                HEADER_HEIGHT + 2 + FRAME_INSETS + V_MARGIN,
                Control.width - FRAME_INSETS - FRAME_INSETS,
                Control.height - HEADER_HEIGHT - SoftKeys.getSoftKeyHeight() - 4 - 12 - V_MARGIN * 2,
                0 );

        FormManager.showForm( 20 );
    }

    public static void showPopup(int idx)
    {
        // A request made while a popup is still scrolling is ignored, not queued. The popup starts
        // just past the right edge, and its measured width tells update when it has fully left the
        // screen.
        if ( popupIndex < 0 )
        {
            popupIndex = idx;
            popupX = Control.width;
            popupWidth = TextManager.measureWidth(
                    dialogTexts[popupIndex],
                    0,
                    dialogTexts[popupIndex].length,
                    0 );

        }
    }
}
