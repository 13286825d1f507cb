/*
 * Drives the screens as a static state machine, one processFrame call per frame. setState queues a
 * target; each frame then runs its load step until the returned progress leaves 0 to 127, then
 * starts it. Later frames update the current state, and if an update queues another state the old
 * one is left and state switches at once, so loading begins next frame.
 */
import javax.microedition.lcdui.Graphics;

public final class StateMachine
{
	// state machine
	public static byte state = 0;
	/**
	 * -1 means no transition is pending; starting at 0 makes the first frames load state 0.
	 */
	public static byte nextState = 0;
	public static int stateFrame = 0;
	/**
	 * Load progress on a 0 to 127 scale; 128 or more, or any negative value, ends loading.
	 */
	public static int stateProgress = 0;
	public static boolean stateChanged = false;

	public static void processFrame(int frameDelta) 
	{
		if(nextState != -1)
		{
			// state transition processing
			if (stateProgress >= 0 && stateProgress < 128) 
			{
				if (stateFrame == 0) 
				{
					// Only on the first load frame are forms reset and both soft keys set to -1.
					FormManager.reset();
					SoftKeys.setSoftKeys( -1, -1 );
				}
				// see if the new state is ready for display by now:
				stateProgress = loadStep(stateFrame ++);
				stateChanged = true;
				Control.canvas.repaint();
			} 
			else 
			{
				// complete the state transition:
				nextState = -1;
				// Clearing nextState first sends later frames to the update branch.
				startState();
				SoftKeys.releaseKey( -1 );
				SoftKeys.clearPressed();
			}			
		} 
		else 
		{
			// update the current state and paint on screen again
			updateState(frameDelta);
			
			Control.frameCount ++;
			Control.canvas.repaint();
			
			if(nextState != -1)
			{
				// The old state is left while state still holds it; the load branch then runs for
				// the new value.
				leaveState();
				state = nextState;
				System.out.println("StateMachine.processFrame() : newState = " + nextState);
			}
						
			SoftKeys.clearPressed();

		}
	}
	
	private static int loadStep(int frame)
	{
		if (state == 0) { // STATE_INIT
			return GameView.init();
		}

		if (state == 1) { // STATE_TITLE
			return TitleScreen.showTitle();
		}

		if (state == 3) { // logos
			return SplashScreen.loadLogo();
		}
		if (state == 4) { // main menu
			return GameScreen.prepareStep(frame);
		}
		
		if (state == 5) 
		{
			return StatePlay.loadStep(frame);
		}
		
		// Any other state, such as 2, returns -1, which ends loading on its first frame.
		return -1;
	}
	
	private static void startState() {
		if(state == 4)
		{
			GameScreen.start();
			return;
		}
		
		if(state == 5)
		{
			StatePlay.initState();
			return;
		}
	}

	private static void updateState(int frameDelta) {
		if (state == 0) { // STATE_INIT
			GameView.update(frameDelta);
			return;
		}

		if (state == 1) { // STATE_TITLE
			TitleScreen.update(frameDelta);
			return;
		}

		if (state == 3) { // logos
			SplashScreen.tick(frameDelta);
			return;
		}
		if (state == 4) { // main menu
			GameScreen.update(frameDelta);
			return;
		}
		
		if (state == 5) 
		{
			StatePlay.update(frameDelta);
			return;
		}
	}

	public static void render(Graphics aGraphics)
	{
		if (state == 0) { // STATE_INIT
			GameView.paint(aGraphics);
			return;
		}

		if (state == 1) { // STATE_TITLE
			TitleScreen.paint(aGraphics);
			return;
		}

		if (state == 3) { // logos
			SplashScreen.render(aGraphics);
			return;
		}
		if (state == 4) { // main menu
			GameScreen.render(aGraphics);
			return;
		}
		
		if (state == 5) 
		{
			StatePlay.render(aGraphics);
			return;
		} 
	}

	private static void leaveState()
	{
		if (state == 0) { // STATE_INIT
			GameView.unload();
			return;
		}

		if (state == 1) { // STATE_TITLE
			TitleScreen.unload();
			return;
		}

		if (state == 3) { // logos
			SplashScreen.nextStage();
			return;
		}
		if (state == 4) { // main menu
			GameScreen.unload();
			return;
		}
		
		if (state == 5) 
		{
			StatePlay.unloadState();
			return;
		}
	}

	public static void setState(byte aState)
	{
		// state machine
		nextState = aState;
		// Resetting stateFrame makes the new state's loading begin with the first-frame setup.
		stateFrame = 0;
		stateProgress = 0;
		Control.firstPaint = true;
	}

	public static void drawProgressBar( Graphics g, int progress )
	{
		// Bar width is 75/128 of the screen: width 240 gives 140, and progress 64 fills 70.
		final int w = 75 * Control.width >> 7;
		final int h = TextManager.fontHeight[0] / 2;
		final int fillW = progress * w >> 7;
		final int barX = Control.width - w >> 1;
		int barY = Control.height - h >> 1;

		g.setColor( 0x000000 );
		g.fillRect( 0, 0, Control.width, Control.height );
		int i = FormManager.findForm( 0 );
		// With form 0 present the bar sits below it, at the form's fields 3 and 5 plus one line of
		// its font; otherwise the loading text is centred 1.5 lines above the bar.
		if ( i != -1 ) {
			FormManager.paintForm( g, i );
			barY = FormManager.formData[i][3] + FormManager.formData[i][5] +
					TextManager.fontHeight[FormManager.formData[i][7]];
		} else {
			TextManager.drawText(g, GameData.loadingText, 0, GameData.loadingText.length, 
					0, (Control.width - TextManager.measureWidth(GameData.loadingText, 0, 
							GameData.loadingText.length, 0)) / 2, barY - ((TextManager.fontHeight[0]*3)/2), 
							0, 0, Control.width, Control.height);
		}

		for ( int y = 0; y < h; ++y ) {
			// Brightness peaks mid-bar: with h 6, rows 0 to 5 get v 21, 64, 106, 106, 64, 21.
			final int v = ( h - Math.abs( h - 2 * y - 1 ) ) * 128 / h;

			g.setColor( v, v + 127, v );
			g.fillRect( barX, barY + y, fillW, 1 );
		}

		g.setColor( 0xFFFFFF );
		g.drawRect( barX - 2, barY - 2, w + 3, h + 3 );
	}
}
