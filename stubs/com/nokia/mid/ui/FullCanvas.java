// Stand-in for the phone's Nokia UI API (no registry serves it): a Canvas that asks for the whole
// screen, soft key rows included.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
