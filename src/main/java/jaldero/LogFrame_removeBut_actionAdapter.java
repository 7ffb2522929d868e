package jaldero;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the "Remove Selected Row(s)" button's action to LogFrame.
 */
class LogFrame_removeBut_actionAdapter implements ActionListener {
  LogFrame adaptee;

  LogFrame_removeBut_actionAdapter(LogFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.removeBut_actionPerformed(e);
  }
}
