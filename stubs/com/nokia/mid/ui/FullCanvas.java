/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves here. It is a plain MIDP
 * Canvas switched to full-screen mode, so subclasses see the whole screen from their constructor
 * on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
