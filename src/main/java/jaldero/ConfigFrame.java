/*
 * Builds a two-tab Swing window over a shared JaldeRo instance: one tab lists managed agents from
 * agent.jobModel, the other lists proxy peers from agent.proxyModel. Buttons and right-click menus
 * call into agent to add, remove or refresh entries. The popup listeners store the clicked row's
 * object in selJob or selIPEntry, and the Refresh and Remove menu handlers act on that stored
 * object. Sync packs every managed agent's address and port into one UDP datagram and sends it to
 * each proxy peer.
 */
package jaldero;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.MouseInputAdapter;

import tool.SwingWorker;
import tool.Tool;

/**
 * Configuration window with two tabs: managed agents (ip and port, backed by agent.jobModel) and
 * proxy agents (ip only, backed by agent.proxyModel). The tables share the models with JaldeRo,
 * so every edit through agent must be followed by fireTableDataChanged on the matching model to
 * show up.
 */
public class ConfigFrame extends JFrame
{
  BorderLayout borderLayout1 = new BorderLayout();
  JTabbedPane jTabbedPane1 = new JTabbedPane();
  JPanel jPanel2 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  JScrollPane jScrollPane1 = new JScrollPane();
  JPanel jPanel1 = new JPanel();
  JTable agentTable = new JTable();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JButton addBut = new JButton();
  JLabel portLab = new JLabel();
  JTextField portTxt = new JTextField();
  JLabel ipLab = new JLabel();
  JTextField ipTxt = new JTextField();
  /**
   * Owns both table models and the job and proxy lists; every action in this window goes through
   * it.
   */
  JaldeRo agent;
  JPopupMenu jPopupMenu1 = new JPopupMenu();
  JMenuItem refreshMenuItem = new JMenuItem();
  /**
   * Job under the last right-click on the agent table, set when the popup opens; the Refresh and
   * Remove handlers act on it, and the Add button also sets it before firing Refresh.
   */
  ConnectJob selJob;
  JButton refreshBut = new JButton();
  JMenuItem removeMenuItem = new JMenuItem();
  JPanel jPanel3 = new JPanel();
  JScrollPane jScrollPane2 = new JScrollPane();
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel jPanel4 = new JPanel();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JTextField ipTxt2 = new JTextField();
  JLabel jLabel1 = new JLabel();
  JButton addBut2 = new JButton();
  JButton syncBut = new JButton();
  JTable proxyTable = new JTable();
  JPopupMenu jPopupMenu2 = new JPopupMenu();
  JMenuItem removeMenuItem2 = new JMenuItem();
  /**
   * Proxy entry under the last right-click on the proxy table; read by
   * removeMenuItem2_actionPerformed.
   */
  IPEntry selIPEntry;

  public ConfigFrame(JaldeRo agent)
  {
    this.agent = agent;
    try
    {
      // Models are attached before jbInit builds the layout, so pack() sizes the scroll panes
      // around tables that already have their columns.
      initAgentList();
      initProxyList();
      jbInit();
      setTitle("Proxy Agent Configuration");
      pack();

      /** Center the Window **/
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      int w = (int) this.getSize().getWidth();
      int h = (int) this.getSize().getHeight();
      // Centers by halving the free space on each axis; e.g. a 600x400 window on a 1920x1080
      // screen gets x = 660, y = 340.
      int x = (screen.width - w) / 2;
      int y = (screen.height - h) / 2;
      this.setBounds(x, y, w, h);

      show();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  void initAgentList()
  {
    agentTable.setModel(agent.jobModel);
    agent.jobModel.fireTableDataChanged();
  }

  void initProxyList()
  {
    proxyTable.setModel(agent.proxyModel);
    agent.proxyModel.fireTableDataChanged();
  }

  void jbInit() throws Exception
  {
    this.getContentPane().setLayout(borderLayout1);
    jPanel2.setLayout(borderLayout2);
    jPanel1.setLayout(gridBagLayout1);
    addBut.setText("Add");
    addBut.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        addBut_actionPerformed(e);
      }
    });
    portLab.setText("Port:");
    ipLab.setText("IP Address:");
    ipTxt.setText("");
    ipTxt.setColumns(10);
    portTxt.setText("");
    portTxt.setColumns(10);
    refreshMenuItem.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
    refreshMenuItem.setText("Refresh");
    refreshMenuItem.addActionListener(new ConfigFrame_refreshMenuItem_actionAdapter(this));
    refreshBut.setText("Refresh All");
    refreshBut.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        refreshBut_actionPerformed(e);
      }
    });
    jPopupMenu1.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
    removeMenuItem.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
    removeMenuItem.setText("Remove");
    removeMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        removeMenuItem_actionPerformed(e);
      }
    });
    jPanel3.setDebugGraphicsOptions(0);
    jPanel3.setLayout(borderLayout3);
    jPanel4.setLayout(gridBagLayout2);
    jLabel1.setText("IP Address:");
    ipTxt2.setText("");
    ipTxt2.setColumns(10);
    addBut2.setText("Add");
    addBut2.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        addBut2_actionPerformed(e);
      }
    });
    syncBut.setText("Sync.");
    syncBut.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        syncBut_actionPerformed(e);
      }
    });
    removeMenuItem2.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
    removeMenuItem2.setText("Remove");
    removeMenuItem2.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        removeMenuItem2_actionPerformed(e);
      }
    });
    jPopupMenu2.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
    getContentPane().add(jTabbedPane1, BorderLayout.NORTH);
    jTabbedPane1.add(jPanel2, "Primary(Managed) Agent List");
    jPanel2.add(jScrollPane1, BorderLayout.CENTER);
    jPanel2.add(jPanel1, BorderLayout.EAST);
    jScrollPane1.getViewport().add(agentTable, null);
    // The agent tab's right column, top to bottom: IP label row 0, IP field row 1, port label row
    // 2, port field row 3, Add row 4, Refresh All row 6; the Insets put 20 pixels above Add and 10
    // above Refresh All.
    jPanel1.add(portLab, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(ipTxt, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(ipLab, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(portTxt, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(addBut, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                                               , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                               new Insets(20, 0, 0, 0), 0, 0));
    jPanel1.add(refreshBut, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
                                                   , GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(10, 0, 0, 0), 0, 0));
    jTabbedPane1.add(jPanel3, "Proxy(Redundant) Agent List");
    jPanel3.add(jScrollPane2, BorderLayout.CENTER);
    jPanel3.add(jPanel4, BorderLayout.EAST);
    // The proxy tab's column: label row 0, field row 1, Add row 3 and Sync row 4, with the same 20
    // and 10 pixel gaps.
    jPanel4.add(ipTxt2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                               , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    jPanel4.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    jPopupMenu1.add(refreshMenuItem);
    jPopupMenu1.add(removeMenuItem);
    jPanel4.add(addBut2, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                new Insets(20, 0, 0, 0), 0, 0));

   jPanel4.add(syncBut, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                new Insets(10, 0, 0, 0), 0, 0));
    jScrollPane2.getViewport().add(proxyTable, null);
    jPopupMenu2.add(removeMenuItem2);
    agentTable.addMouseListener(new MouseInputAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // A right press first moves the selection to the row under the cursor, so the popup acts
        // on the clicked row rather than on an earlier selection.
        if (e.getButton() == MouseEvent.BUTTON3)
        {
          Point p = new Point(e.getX(), e.getY());
          int index = agentTable.rowAtPoint(p);
          agentTable.changeSelection(index, 0, false, false);
          // The popup check runs on both press and release because Swing's isPopupTrigger is true
          // on press on some platforms and on release on others.
          maybeShowPopup(e);
        }
      }

      public void mouseReleased(MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON3)
          maybeShowPopup(e);
      }

      private void maybeShowPopup(MouseEvent e)
      {
        if (e.isPopupTrigger())
        {
          int rowIndex;
          if ( (rowIndex = agentTable.getSelectedRow()) == -1)
            return;
          // Column 0 is taken as the IP key; getJobByIp maps it back to the job, and a null result
          // leaves selJob null and shows no menu.
          Object ip = agentTable.getModel().getValueAt(rowIndex, 0);
          selJob = agent.getJobByIp(ip.toString());
          if (selJob == null)
            return;
          jPopupMenu1.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    });
    proxyTable.addMouseListener(new MouseInputAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON3)
        {
          Point p = new Point(e.getX(), e.getY());
          int index = proxyTable.rowAtPoint(p);
          proxyTable.changeSelection(index, 0, false, false);
          maybeShowPopup(e);
        }
      }

      public void mouseReleased(MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON3)
          maybeShowPopup(e);
      }

      private void maybeShowPopup(MouseEvent e)
      {
        if (e.isPopupTrigger())
        {
          int rowIndex;
          if ( (rowIndex = proxyTable.getSelectedRow()) == -1)
            return;
          // Same flow as the agent table: column 0 is the IP, resolved through getIPEntryByIp into
          // selIPEntry, with no menu when nothing matches.
          Object ip = proxyTable.getModel().getValueAt(rowIndex, 0);
          selIPEntry = agent.getIPEntryByIp(ip.toString());
          if (selIPEntry == null)
            return;
          jPopupMenu2.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    });
  }

  void addBut_actionPerformed(ActionEvent e)
  {
    try
    {
      String ip = ipTxt.getText();
      // getByName is called only to reject an address it cannot resolve; it throws, as does
      // parseInt on a non-numeric port, and both end in the single Input Format Error dialog.
      InetAddress.getByName(ip);
      int port = Integer.parseInt(portTxt.getText());

      ConnectJob job;
      // The table is redrawn only when addJob returns a job. selJob is set before doClick, which
      // fires the popup's Refresh listener, so the new job is refreshed through the same path as a
      // right-click Refresh.
      if ( (job = agent.addJob(ip, port)) != null)
      {
        agent.jobModel.fireTableDataChanged();
        selJob = job;
        refreshMenuItem.doClick();
      }
    }
    catch (Exception ee)
    {
      JOptionPane.showMessageDialog(this, "Input Format Error!", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  void addBut2_actionPerformed(ActionEvent e)
  {
    try
    {
      String ip = ipTxt2.getText();
      // As with managed agents, resolving only validates the text; the typed text, not the
      // resolved address, is passed to addProxy.
      InetAddress.getByName(ip);

      agent.addProxy(ip);
      agent.proxyModel.fireTableDataChanged();
    }
    catch (Exception ee)
    {
      JOptionPane.showMessageDialog(this, "Input Format Error!", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  void syncBut_actionPerformed(ActionEvent e)
  {
    // Sends this proxy's agents to each peer proxy's ProxySyncThread: FA AE, a 2-byte count, then
    // 6 bytes an agent.
    try
    {
      DatagramSocket so = new DatagramSocket();
      byte[] data;
      // Locking allJobs keeps the count written at offset 2 and the entries that follow consistent
      // if the list changes during the build.
      synchronized (agent.allJobs)
      {
        // Each agent takes 6 bytes from toSyncByte after a 4-byte header; e.g. 3 agents give a
        // 22-byte packet with entries at offsets 4, 10 and 16.
        data = new byte[4 + 6 * agent.allJobs.size()];
        Tool.setValue(data, 0xAEFA, 0, 2);
        Tool.setValue(data, agent.allJobs.size(), 2, 2);
        for (int i = 0; i < agent.allJobs.size(); i++)
          Tool.setValue(data, ((ConnectJob) agent.allJobs.get(i)).toSyncByte(), 4 + 6 * i, 6);
      }
      synchronized (agent.allProxys)
      {
        // The same packet goes to every proxy at JaldeRo.LISTEN_PORT; an exception for any one
        // proxy ends the loop, so later proxies receive nothing and the Sync Error dialog appears.
        for (int i = 0; i < agent.allProxys.size(); i++)
          so.send(new DatagramPacket(data, data.length,
              InetAddress.getByName(((IPEntry) agent.allProxys.get(i)).ip), JaldeRo.LISTEN_PORT));
      }
      so.close();
    }
    catch (Exception ee)
    {
      JOptionPane.showMessageDialog(this, "Sync Error!", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  void refreshMenuItem_actionPerformed(ActionEvent e)
  {
    // selJob is read when construct runs, not when the item was clicked, so the job refreshed is
    // whichever is selected at that moment.
    new SwingWorker()
    {
      public Object construct()
      {
        agent.refresh(selJob);
        return this;
      }
    }.start();

  }
  void refreshBut_actionPerformed(ActionEvent e)
  {
    // The button stays disabled until refreshAll returns inside construct, so a second Refresh All
    // cannot start while one is running.
    refreshBut.setEnabled(false);
    new SwingWorker()
    {
      public Object construct()
      {
        agent.refreshAll();
        refreshBut.setEnabled(true);
        return this;
      }
    }.start();

  }

  void removeMenuItem_actionPerformed(ActionEvent e)
  {
    // Acts on the job captured when the popup opened, then tells the model to redraw.
    agent.removeJob(selJob);
    agent.jobModel.fireTableDataChanged();
  }

  void removeMenuItem2_actionPerformed(ActionEvent e)
  {
    // Removes the proxy entry captured when the popup opened, then redraws the proxy table.
    agent.removeIPEntry(selIPEntry);
    agent.proxyModel.fireTableDataChanged();
  }
}
