package jaldero;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the Refresh menu item's action to ConfigFrame.
 */
class ConfigFrame_refreshMenuItem_actionAdapter implements ActionListener {
  ConfigFrame adaptee;

  ConfigFrame_refreshMenuItem_actionAdapter(ConfigFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.refreshMenuItem_actionPerformed(e);
  }
}
