package jaldero;

import jalterix.event.Event;
import jalterix.event.EventHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import tool.Tool;

public class LogFrame extends JFrame {


  //Construct the frame
  public LogFrame(JaldeRo server) {
    this.server = server;

    try {
      evtParsing = new EventHandler(null);
      evtParsing.init(null);
      initLogPane();
      jbInit();
      setTitle("Proxy Agent Log Table");
      pack();

      //Center the window
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      int w = (int)getSize().getWidth();
      int h = (int)getSize().getHeight();
      int x = (screen.width - w) / 2;
      int y = (screen.height - h) / 2;
      setBounds(x, y, w, h);
      show();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  void initLogPane() {
    server.initLogList(null);

    logPanes = new JPanel[server.allLogs.size()];
    logScrolls = new JScrollPane[server.allLogs.size()];
    logTables = new JTable[server.allLogs.size()];
    logModels = new LogTableModel[server.allLogs.size()];
    borderLayouts = new BorderLayout[server.allLogs.size()];
    evts = new ArrayList[server.allLogs.size()];
    TableColumn tc;
    String[] col = {"Index", "Severity", "Type", "Time", "Description"};

    for (int i = 0; i < server.allLogs.size(); i++) {
      LogName ln = (LogName) server.allLogs.get(i);
      int uid = ln.uid;

      logPanes[i] = new JPanel();
      logScrolls[i] = new JScrollPane();
      logTables[i] = new JTable();
      logModels[i] = new LogTableModel(i, ln);
      borderLayouts[i] = new BorderLayout();

      logPanes[i].setLayout(borderLayouts[i]);
      logTables[i].setModel(logModels[i]);
      jTabbedPane1.add(logPanes[i], "UID:" + uid);
      logPanes[i].add(logScrolls[i], BorderLayout.CENTER);
      logScrolls[i].getViewport().add(logTables[i], null);

      evts[i] = new ArrayList();

      String logFileName = "proxy" + "/" + "log" + File.separator + ln.ip + File.separator + ln.uid + ".log";
      try {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(logFileName));
        byte[] data = new byte[160];
        long index = 1;

        // each record is 160 bytes; the event index is stored at offset 152
        try {
          while (in.read(data, 0, data.length) == data.length) {
            index = Tool.getLong(data, 152, 4);
            Event evt = (Event) Event.getEvent(data, evtParsing, index);
            evts[i].add(evt);
          }
        }
        finally {
          in.close();
        }
        logModels[i].setDataVector(evts[i], col);

        tc = logTables[i].getColumnModel().getColumn(0);
        tc.setMaxWidth(0);
        tc.setMinWidth(0);

        tc = logTables[i].getColumnModel().getColumn(1);
        tc.setMaxWidth(COLUMN_WIDTH_SEVERITY);
        tc.setMinWidth(COLUMN_WIDTH_SEVERITY);
        tc.setCellRenderer(new LogTableCellRender());

        tc = logTables[i].getColumnModel().getColumn(2);
        tc.setMaxWidth(COLUMN_WIDTH_TYPE);
        tc.setMinWidth(COLUMN_WIDTH_TYPE);
        tc.setCellRenderer(new LogTableCellRender());

        tc = logTables[i].getColumnModel().getColumn(3);
        tc.setMaxWidth(COLUMN_WIDTH_TIME);
        tc.setMinWidth(COLUMN_WIDTH_TIME);
        tc.setCellRenderer(new LogTableCellRender());

        tc = logTables[i].getColumnModel().getColumn(4);
        tc.setCellRenderer(new LogTableCellRender());
        tc.setMinWidth(COLUMN_WIDTH_DESCRIPTION);
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  //Component initialization
  void jbInit() throws Exception {
    jLabel1.setFont(new Font("Dialog", 1, 15));
    jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel1.setText("Controller Device Log List");
    getContentPane().setLayout(borderLayout1);
    removeBut.setText("Remove Selected Row(s)");
    removeBut.addActionListener(new LogFrame_removeBut_actionAdapter(this));
    getContentPane().add(jLabel1, BorderLayout.NORTH);
    getContentPane().add(jTabbedPane1, BorderLayout.CENTER);
    getContentPane().add(jPanel1, BorderLayout.SOUTH);
    jPanel1.add(removeBut, null);

  }

  private byte[] getSaveEventByte(Event evt) {

    byte[] rc = new byte[160];

    Tool.setValue(rc, evt.index, 152, 4);
    System.arraycopy(evt.getSourceByte(), 0, rc, 0, evt.getSourceByte().length);

    crc.reset();
    crc.update(rc, 0, CHECKSUM_INDEX);
    Tool.setValue(rc, crc.getValue(), CHECKSUM_INDEX, CHECKSUM_LENGTH);

    return rc;

  }

  void removeBut_actionPerformed(ActionEvent e) {

    int index = jTabbedPane1.getSelectedIndex();
    int rsp;
    if (index < 0)
      return;

    int[] rows = logTables[index].getSelectedRows();
    if (rows.length > 0) {
      rsp = JOptionPane.showConfirmDialog(this, "Are you sure?", "Remove Selected Row(s) Warnning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (rsp == 0) {
        logModels[index].removeRows(rows);
      }
    }

  }

  BorderLayout borderLayout1 = new BorderLayout();
  JTabbedPane jTabbedPane1 = new JTabbedPane();
  JPanel[] logPanes;
  JScrollPane[] logScrolls;
  JTable[] logTables;
  LogTableModel[] logModels;
  BorderLayout[] borderLayouts;

  ArrayList[] evts;

  JaldeRo server;

  EventHandler evtParsing;

  JPanel jPanel1 = new JPanel();
  JButton removeBut = new JButton();

  CRC32 crc = new CRC32();

  JLabel jLabel1 = new JLabel();
  static final int COLUMN_WIDTH_INDEX = 50;
  static final int COLUMN_WIDTH_SEVERITY = 50;
  static final int COLUMN_WIDTH_TYPE = 50;
  static final int COLUMN_WIDTH_TIME = 140;
  static final int COLUMN_WIDTH_DESCRIPTION = 600;

  static final int CHECKSUM_INDEX = 156;
  static final int CHECKSUM_LENGTH = 4;

  class LogTableModel extends DefaultTableModel {
    int index;
    int uid;
    String ip;

    public LogTableModel(int index, LogName ln) {
      this.index = index;
      uid = ln.uid;
      ip = ln.ip;
    }

    public void setDataVector(ArrayList allEvts, Object[] col) {
      Vector v = new Vector();
      Event evt;
      for (int i = 0; i < col.length; i++)
        v.add(col[i]);

      Vector data = new Vector();
      Iterator i = allEvts.iterator();
      while (i.hasNext()) {
        evt = (Event) i.next();
        data.add(evt.toTableVector2());
      }
      setDataVector(data, v);
    }

    public boolean isCellEditable(int row, int col) {
      return false;
    }

    public void removeRows(int[] row) {

      ArrayList removes = new ArrayList();
      for (int i = 0; i < row.length; i++) {
        removes.add(evts[index].get(row[i]));
      }
      evts[index].removeAll(removes);
      Event evt;

      Vector data = new Vector();
      Iterator i = evts[index].iterator();
      while (i.hasNext()) {
        evt = (Event) i.next();
        data.add(evt.toTableVector2());
      }

      this.dataVector = data;

      this.fireTableDataChanged();

      // rewrite the log file with the remaining events
      String logFileName = "proxy" + "/" + "log" + File.separator + ip + File.separator + uid + ".log";
      BufferedOutputStream out;

      try {
        out = new BufferedOutputStream(new FileOutputStream(logFileName));
        i = evts[index].iterator();
        while (i.hasNext()) {
          evt = (Event) i.next();
          out.write(getSaveEventByte(evt));
        }
        out.close();
      }
      catch (IOException e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(LogFrame.this, "Unable to save the log file: " + e.getMessage(), "Log File Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  class LogTableCellRender extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(
        JTable table,
        Object value, //Value to assign to the cell at [row, column]
        boolean isSelected, //true if cell is selected
        boolean hasFocus, //true if cell has focus
        int row, //row of the cell to render
        int column) //column of the cell to render
    {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      switch (column) {
        case 1:
          String ico;
          setHorizontalAlignment(SwingConstants.CENTER);
          switch (Integer.parseInt(value.toString())) {
            case 1:
              ico = "gif/info.gif";
              setIcon(new ImageIcon(LogFrame.class.getResource(ico)));
              setToolTipText("Information");
              break;
            case 2:
              ico = "gif/warning.gif";
              setIcon(new ImageIcon(LogFrame.class.getResource(ico)));
              setToolTipText("Warning");
              break;
            case 3:
              ico = "gif/error.gif";
              setIcon(new ImageIcon(LogFrame.class.getResource(ico)));
              setToolTipText("Error");
              break;
          }
          setText("");
          break;
        case 2:
          setHorizontalAlignment(SwingConstants.CENTER);
          switch (Integer.parseInt(value.toString())) {
            case 1:
              ico = "gif/monitor_over.gif";
              setIcon(new ImageIcon(LogFrame.class.getResource(ico)));
              setToolTipText("Controller Event");
              break;
            case 33:
              ico = "gif/ld.gif";
              setIcon(new ImageIcon(LogFrame.class.getResource(ico)));
              setToolTipText("Logical Drive Event");
              break;
            case 17:
              ico = "gif/phyicaldrive.gif";
              setIcon(new ImageIcon(LogFrame.class.getResource(ico)));
              setToolTipText("Drive Event");
              break;
            case 18:
              ico = "gif/hostchannel.gif";
              setIcon(new ImageIcon(LogFrame.class.getResource(ico)));
              setToolTipText("Channel Event");
              break;
            case 63:
              ico = "gif/systeminfo.gif";
              setIcon(new ImageIcon(LogFrame.class.getResource(ico)));
              setToolTipText("System Event");
              break;
            default:
              ico = "gif/systeminfo.gif";
              setIcon(new ImageIcon(LogFrame.class.getResource(ico)));
              setToolTipText("General Event");
              break;
          }
          setText("");
          break;
        case 3:
          SimpleDateFormat sdf;
          sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          setText(sdf.format(new Date(((Long) value).longValue())));
          break;
        case 4:
          String des = value.toString();
          if (des.length() == 0)
            des = "No Device Information for Translation...";
          setToolTipText(des);
          setText(des);
          break;
      }
      return this;
    }
  }

}
