/*
 * Default screen and panel dimensions, held in mutable public static fields.
 */
package com.renrelix.TY_awty_4022L;

public final class ScreenSize {

	public static int screenWidth	=	240,
					  screenHeight	=	320,
					  panelWidth	=	260,
					  panelHeight	=	470;
	
}
