package jaldero;

import com.gc.systray.SystemTrayIconListener;
import com.gc.systray.SystemTrayIconManager;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class Tray implements SystemTrayIconListener {

	public Tray(JaldeRo agent) {
		this.agent = agent;
	}

	public void mouseClickedLeftButton(Point pos, SystemTrayIconManager source) {	}

	public void mouseClickedRightButton(Point pos, SystemTrayIconManager source) {	}

	public void mouseLeftDoubleClicked(Point pos, SystemTrayIconManager source) {	}

	public void mouseRightDoubleClicked(Point pos, SystemTrayIconManager source) {	}

	public void init() {

		if (!SystemTrayIconManager.initializeSystemDependent()) {
			System.out.println("SysTray DLL error");
			return;
		}
		JPopupMenu jPopupMenu1 = new JPopupMenu();
		JMenuItem jMenuItemExit = new JMenuItem();
		JMenuItem jMenuItemLog = new JMenuItem();
		JMenuItem jMenuItemConfigure = new JMenuItem();

		jMenuItemConfigure.setText("Configure");
		jMenuItemLog.setText("Log List");
		jMenuItemExit.setText("Exit");

		jPopupMenu1.add(jMenuItemConfigure);
		jPopupMenu1.add(jMenuItemLog);
		jPopupMenu1.add(jMenuItemExit);

	    int icon = SystemTrayIconManager.loadImage("agent.ico");
		if (icon == -1) {
			System.out.println("image load error");
			return;
		}
		SystemTrayIconManager trayMgr = new SystemTrayIconManager(icon,"Proxy Agent Tool");
		trayMgr.addSystemTrayIconListener(this);

		jMenuItemExit.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent e) {
		    System.exit(0);
		  }
		});
		jMenuItemLog.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent e) {
			if(logFrame!=null) logFrame.dispose();
		    logFrame=new LogFrame(agent.mainObj.m_jaldeRo);
		  }
		});
		jMenuItemConfigure.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent e) {
			if(config!=null) config.dispose();
		    config=new ConfigFrame(agent.mainObj.m_jaldeRo);
		  }
		});
		trayMgr.setRightClickView(jPopupMenu1);
		trayMgr.setVisible(true);
	}
	JaldeRo agent;
	ConfigFrame config;
	LogFrame logFrame;
}
