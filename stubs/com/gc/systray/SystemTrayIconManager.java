/*
 * Stand-in for the Windows system-tray library com.gc.systray (a native DLL), with only the
 * members jaldero.Tray calls. The "tray icon" is a small plain window showing the icon and tip;
 * clicks on it go to the listeners and a right click opens the right-click menu.
 */
package com.gc.systray;

import java.awt.GraphicsEnvironment;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * One tray icon: an image from loadImage, a tip text, click listeners and a right-click menu.
 */
public class SystemTrayIconManager {

    /** Images by the handle loadImage returns; null where the file could not be read. */
    static ArrayList images = new ArrayList();

    JFrame window;
    ArrayList listeners = new ArrayList();
    JPopupMenu rightClickView;

    /** The native library loads here; without a display there is nowhere to show the icon. */
    public static boolean initializeSystemDependent() {
        return !GraphicsEnvironment.isHeadless();
    }

    /**
     * Returns a handle for the image in fileName. A missing or unreadable file (Swing reads no .ico)
     * still gets a handle, and the window then shows the tip text alone.
     */
    public static synchronized int loadImage(String fileName) {
        ImageIcon icon = new ImageIcon(fileName);
        images.add(icon.getImageLoadStatus() == MediaTracker.COMPLETE ? icon : null);
        return images.size() - 1;
    }

    public SystemTrayIconManager(int image, String tip) {
        window = new JFrame(tip);
        JLabel label = new JLabel(tip, (ImageIcon) images.get(image), JLabel.CENTER);
        label.setToolTipText(tip);
        label.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                boolean right = SwingUtilities.isRightMouseButton(e);
                boolean twice = e.getClickCount() == 2;
                for (int i = 0; i < listeners.size(); i++) {
                    SystemTrayIconListener l = (SystemTrayIconListener) listeners.get(i);
                    if (right && twice)
                        l.mouseRightDoubleClicked(e.getLocationOnScreen(), SystemTrayIconManager.this);
                    else if (right)
                        l.mouseClickedRightButton(e.getLocationOnScreen(), SystemTrayIconManager.this);
                    else if (twice)
                        l.mouseLeftDoubleClicked(e.getLocationOnScreen(), SystemTrayIconManager.this);
                    else
                        l.mouseClickedLeftButton(e.getLocationOnScreen(), SystemTrayIconManager.this);
                }
                if (right && rightClickView != null)
                    rightClickView.show(e.getComponent(), e.getX(), e.getY());
            }
        });
        window.getContentPane().add(label);
        window.setSize(240, 80);
    }

    public void addSystemTrayIconListener(SystemTrayIconListener listener) {
        listeners.add(listener);
    }

    /** The menu a right click on the icon opens. */
    public void setRightClickView(JPopupMenu menu) {
        rightClickView = menu;
    }

    public void setVisible(boolean visible) {
        window.setVisible(visible);
    }
}
