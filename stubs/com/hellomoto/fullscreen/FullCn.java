/*
 * Stand-in for the handset's own full-screen canvas class, which no registry serves. It is not
 * the handset's code: it only hands the key events that the host delivers to the game.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas whose key presses and releases reach KEYPRESSED and KEYRELEASED with the key code
 * unchanged, as on the handset.
 */
public abstract class FullCn extends Canvas
{
    protected void keyPressed(int keyCode)
    {
        this.KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        this.KEYRELEASED(keyCode);
    }

    protected void KEYPRESSED(int keyCode)
    {
    }

    protected void KEYRELEASED(int keyCode)
    {
    }
}
