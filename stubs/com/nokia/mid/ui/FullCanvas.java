package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no package registry serves: a MIDP
 * Canvas that is in full screen mode from its construction, so getWidth and getHeight give the
 * whole screen at once.
 */
public abstract class FullCanvas extends Canvas
{
    /**
     * Nokia's FullCanvas throws on addCommand; this stub allows it.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
