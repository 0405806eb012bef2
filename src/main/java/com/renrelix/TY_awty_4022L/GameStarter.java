package com.renrelix.TY_awty_4022L;

final class GameStarter implements Runnable
{
	private final byte mode;
	private final String[] args;
	
	GameStarter(byte mode, String[] args)
	{
		this.mode = mode;
		this.args = args;
	}
	
	public final void run()
	{
		// Swapping the dialog here takes effect on whichever thread runs this Runnable.
		GameMidlet.dialog = new DialogController(mode, args);
	}

	
}
