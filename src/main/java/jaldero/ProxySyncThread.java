package jaldero;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import tool.Tool;

public class ProxySyncThread implements Runnable {

  DatagramSocket so;
  JaldeRo server;
  Monitor monitor;

  public ProxySyncThread(JaldeRo server) {
    this.server = server;
    init();
  }

  /**
   * Peers send their agent lists to the proxy port over UDP.
   */
  public void init() {
    try {
      so = new DatagramSocket(null);
      so.setReuseAddress(true);
      so.bind(new InetSocketAddress(JaldeRo.LISTEN_PORT));
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    monitor = new Monitor();
    monitor.start();
  }

  public void run() {
    byte[] buf = new byte[1024];
    DatagramPacket pak = new DatagramPacket(buf, buf.length);
    try {
      while (! Thread.currentThread().isInterrupted()) {
        pak.setLength(buf.length);
        so.receive(pak);
        System.out.println("receive sync packet from:" + pak.getAddress().getHostAddress());
        server.addProxy(pak.getAddress().getHostAddress());
        if (handlePacketData(pak)) {
          server.jobModel.fireTableDataChanged();
        }
      }
    }
    catch (IOException e) {
    }
    System.out.println("receive sync packet thread stop");
  }

  public void close() {
    so.close();
    monitor.interrupt();
  }

  public boolean handlePacketData(DatagramPacket pak) {
    byte[] data = new byte[pak.getLength()];
    System.arraycopy(pak.getData(), 0, data, 0, data.length);
    boolean change = false;
    Tool.printHexBytes(data, "receive data:");

    // header 0xFA 0xAE, 2-byte entry count, then 6-byte entries (4-byte IP, 2-byte port)
    if (data.length < 10 || data[0] != (byte) 0xFA || data[1] != (byte) 0xAE)
      return false;

    int count = Tool.getInt(data, 2, 2);
    int offset = 4;
    for (int i = 0; i < count && offset + 6 <= data.length; i++) {
      String ip = Tool.getIPString(data, offset);
      int port = Tool.getInt(data, offset + 4, 2);
      System.out.println("receivce agent list:" + ip + ":" + port);
      if (server.addJob(ip, port) != null) {
        change = true;
      }
      offset += 6;
    }

    return change;
  }

  class Monitor extends Thread {
    int time = 30000;

    public void run() {
      try {
        while (! Thread.currentThread().isInterrupted()) {

          synchronized (server.allProxys) {
            for (int i = 0; i < server.allProxys.size(); i++) {
              IPEntry entry = (IPEntry) server.allProxys.get(i);
              entry.isAlive = false;
            }
          }
          sleep(time);
          server.proxyModel.fireTableDataChanged();

        }
      }
      catch (InterruptedException e) {
      }
      System.out.println("Refresh proxy agent thread stop");
    }
  }

}
