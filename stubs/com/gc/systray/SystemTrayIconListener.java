/*
 * Stand-in for the Windows system-tray library com.gc.systray (a native DLL): this interface
 * carries only the callbacks jaldero.Tray implements.
 */
package com.gc.systray;

import java.awt.Point;

/**
 * Receives the mouse clicks on a tray icon; pos is the click's screen position.
 */
public interface SystemTrayIconListener {
    void mouseClickedLeftButton(Point pos, SystemTrayIconManager source);

    void mouseClickedRightButton(Point pos, SystemTrayIconManager source);

    void mouseLeftDoubleClicked(Point pos, SystemTrayIconManager source);

    void mouseRightDoubleClicked(Point pos, SystemTrayIconManager source);
}
