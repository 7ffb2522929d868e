package jalterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalterix.EonPath.EonPathException;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EonPathDevStats;
import jalterix.data.EonPathLun;
import jalterix.data.LogicalDrive;
import jalterix.data.lunObject;
import jalterix.data.SnapVol;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.ExtendedHostInfo;
import jalterix.dataService.MediaExtentId;
import jalterix.dataService.SAS;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.event.Event;
import jalterix.snapshot.SnapshotCmd;
import jalterix.snapshot.SnapshotException;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import controller.ControllerAgent;
import tool.Tool;

/**
 * The jalterix library calls against the controller agent stand-in, connected the way
 * jaldero's ConnectJob and DeviceHandler connect.
 */
public class DeviceTest {
	static final String IP = "127.0.0.1";
	ControllerAgent ctlr;
	Device device;

	@Before
	public void setUp() throws Exception {
		ctlr = new ControllerAgent(0, "1234");
		new Thread(ctlr).start();
		Agent agent = new Agent(IP, ctlr.getPort(), (byte) 4, false);
		agent.login();
		agent.getAllComm();
		agent.closeIo();
		Device d = (Device) agent.devices.get(0);
		device = new Device(IP, ctlr.getPort(), d.uid, d.deviceID, (byte) 4, false);
	}

	@After
	public void tearDown() throws Exception {
		device.close();
		ctlr.close();
	}

	@Test
	public void readsConfiguration() throws Exception {
		device.initControllerPagesData();
		device.initPeripheralDevice();
		device.initAllChannels();
		device.initAllDisks();
		device.initAllLogicalDrives();
		device.initAllHostLuns();
		assertEquals("FS-2400", device.getPage18().getModelName());
		assertEquals("Stand-in controller", device.getPage18().getControllerName());
		assertEquals(2, device.dataManager.getEIObjects(10).size());
		List disks = device.dataManager.getEIObjects(11);
		assertEquals(3, disks.size());
		assertEquals(3, ((Disk) disks.get(2)).getDriveStatus());
		LogicalDrive ld = device.getLogicalDriveObject(ControllerAgent.LD_ID);
		assertEquals(2, ld.getMemberDisk().size());
		List luns = device.dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
		assertEquals(1, luns.size());
		assertEquals(ld.getSize(), ((lunObject) luns.get(0)).size);
	}

	@Test
	public void readsEventLogAndReceivesPushedEvent() throws Exception {
		device.initControllerPagesData();
		device.initPeripheralDevice();
		device.register();
		List log = device.getAllEvents();
		assertEquals("Controller agent started", ((Event) log.get(0)).evtString);
		final BlockingQueue got = new ArrayBlockingQueue(4);
		device.addEvtListener(new Observer() {
			public void update(Observable o, Object events) {
				got.addAll((List) events);
			}
		});
		ctlr.command("event 2 Test");
		Event e = (Event) got.poll(5, TimeUnit.SECONDS);
		assertEquals("Test", e.evtString);
		assertEquals(2, e.evtTime.severity);
	}

	@Test
	public void renamesLogicalDrive() throws Exception {
		device.initAllLogicalDrives();
		device.lock("1234", 0);
		device.setLogicalDriveName(device.getLogicalDriveObject(ControllerAgent.LD_ID), "DATA");
		device.initAllLogicalDrives();
		assertEquals("DATA", device.getLogicalDriveObject(ControllerAgent.LD_ID).getLogicalDriveName());
	}

	@Test
	public void readsDataServiceAttributes() throws Exception {
		device.initObjInterfaceIdentifierCode();
		assertTrue(device.supportSnapshot);
		assertEquals(32, device.getMaxBATPerBAS());
		device.initAllSASAndBASAndBAT();
		assertEquals(0, device.dataManager.getEIObjects(20).size());
		assertEquals(0xffff, device.miscGetDataServiceLicenseRemainingDays()[1]);

		// a snapshot container on the logical drive's partition
		device.initControllerPagesData();
		device.initAllLogicalDrives();
		LogicalDrive ld = device.getLogicalDriveObject(ControllerAgent.LD_ID);
		long[] part = ld.partitionData[0];
		device.lock("1234", 0);
		SAS sas = device.createAndGetSAS(0, ControllerAgent.LD_ID, 0, 0, part[0], part[1]);
		device.initAllSASAndBASAndBAT();
		List sass = device.dataManager.getEIObjects(20);
		assertEquals(1, sass.size());
		assertEquals(sas.getSASUid(), ((SAS) sass.get(0)).getSASUid());
		device.initAllLogicalDrives();
		assertEquals(1, device.getPartitionAttributeIdx(ControllerAgent.LD_ID, 1)[0]);
		assertEquals(part[2], device.getLogicalDriveObject(ControllerAgent.LD_ID).partitionData[0][2]);
	}

	@Test
	public void parsesDataServiceRecords() throws Exception {
		byte[] me = new byte[16];
		me[0] = (byte) 0x90;	// NAA 9
		me[4] = (byte) 0x80;	// read-only
		MediaExtentId id = new MediaExtentId(me, null);
		assertEquals(9, id.getNAA());
		assertTrue(id.isReadOnly());
		byte[] hi = new byte[28];
		Tool.setValue(hi, 16, 4, 2);
		Tool.setValue(hi, 12, 6, 2);
		hi[24] = (byte) 0x80;
		assertTrue(new ExtendedHostInfo(hi, null, null).getHI_isReadOnly());
		byte[] bat = new byte[84];
		Tool.setValue(bat, 0x320020, 76, 4);	// creating, 50 %
		assertEquals("Creating, ", new BAT(bat).getOpString(true));
		byte[] bas = new byte[84];
		Tool.setValue(bas, 3, 40, 8);	// blocks of 2^3 sectors
		BAS b = new BAS(bas);
		assertEquals("4K", b.getBlockSizeString());
		assertEquals("", b.getOpString());	// no extra information
	}

	@Test
	public void activatesBATOnlyBelowTheLimit() throws Exception {
		// one BAS with two unactivated BATs; the first may be activated while the BAS holds
		// fewer BATs than the limit
		byte[] bas = new byte[84];
		Tool.setValue(bas, 5, 8, 8);
		BAS b = new BAS(bas);
		b.setDevice(device);
		device.dataManager.getEIObjects(22).add(b);
		for (int i = 0; i < 2; i++) {
			byte[] bat = new byte[84];
			Tool.setValue(bat, 5, 8, 8);
			Tool.setValue(bat, i + 1, 16, 8);
			Tool.setValue(bat, i, 56, 4);
			BAT t = new BAT(bat);
			t.setDevice(device);
			device.dataManager.getEIObjects(23).add(t);
		}
		BAT first = (BAT) device.dataManager.getEIObjects(23).get(0);
		assertTrue(first.canDoActive(3));
		assertFalse(first.canDoActive(2));
	}

	@Test
	public void asyncStartWithoutBASIsRefused() throws Exception {
		// a pair whose two SMS lie on media that no BAS is on
		for (int uid = 1; uid <= 2; uid++) {
			byte[] sms = new byte[120];
			Tool.setValue(sms, uid, 8, 8);
			Tool.setValue(sms, uid << 8, 24, 8);
			device.dataManager.getEIObjects(31).add(new SMS(sms, device));
		}
		byte[] smp = new byte[72];
		Tool.setValue(smp, 1, 8, 8);
		Tool.setValue(smp, 2, 24, 8);
		Tool.setValue(smp, -1, 32, 4);	// split off
		try {
			new SMP(smp, device).setOp(SMP.TYPE_OP_START_ASYNC);
			fail();
		} catch (EIException e) {
		}
	}

	@Test
	public void readsGeneralTargetPage() throws Exception {
		device.getAgent().getPageData(device.deviceID, 1, 1, 36);
	}

	@Test
	public void logsInToSnapshotAgent() throws Exception {
		SnapshotCmd snap = new SnapshotCmd(device.getAgent());
		snap.login("admin", "1234");
		assertEquals(System.getProperty("os.name"), snap.server_os);
		// the host's disk is the logical drive's partition, with one partition
		device.initAllLogicalDrives();
		SnapVol vol = (SnapVol) snap.getVols().get(0);
		assertEquals(ControllerAgent.LD_ID, vol.getLdLvId());
		assertEquals(device.getPartitionTag(ControllerAgent.LD_ID, 0), vol.getPartTag());
		assertEquals(1, snap.getParts(vol).size());
		try {
			snap.login("admin", "x");
			fail();
		} catch (SnapshotException e) {
			assertEquals(0x159, e.status);
		}
	}

	@Test
	public void lockWithWrongPasswordFails() throws Exception {
		try {
			device.lock("x", 0);
			fail();
		} catch (AgentException e) {
			assertEquals(0x159, e.status);
		}
	}

	@Test
	public void mainPausesAndStartsNRC() throws Exception {
		Device.main(new String[] { IP, String.valueOf(ctlr.getPort()) });
		assertEquals(1, ctlr.nrcPauses);
		assertTrue(!ctlr.nrcPaused);
	}

	@Test
	public void savesAgentConfig() throws Exception {
		Agent agent = device.getAgent();
		assertTrue(agent.isSupportedConfig());
		agent.getAgentConfig();
		assertEquals(ctlr.getPort(), agent.configInfor.listenPort);
		agent.configInfor.autoIP = Tool.getIpByte("10.0.0.5");
		agent.configInfor.pull = 30;
		agent.saveAgentConfig(agent.configInfor);
		agent.setPullPeriod(device.uid, 20);
		agent.getAgentConfig();
		assertEquals("10.0.0.5", Tool.getIPString(agent.configInfor.autoIP, 0));
		assertEquals(30, agent.configInfor.pull);
		int[] pull = new int[1];
		agent.getDevicePullPeriod(device.uid, pull);
		assertEquals(20, pull[0]);
	}

	@Test
	public void writesFileAndReadsItBack() throws Exception {
		device.lock("1234", 0);
		byte[] data = new byte[5000];
		new Random().nextBytes(data);
		device.getAgent().writeFileExt3("data.bin", data);
		assertArrayEquals(data, device.getAgent().readFileExt3("data.bin"));
		device.registerDiscovery("10.0.0.5");
		device.registerDiscovery("10.0.0.6");
		device.unRegisterDiscovery("10.0.0.5");
		assertArrayEquals(Tool.getIpByte("10.0.0.6"), device.getAgent().readFileExt3(Device.DISCOVERY_ADDRESS_FILE));
	}

	@Test
	public void makesMultipathDevice() throws Exception {
		Agent agent = device.getAgent();
		long lun = ((EonPathLun) agent.EonPathGetLuns().get(0)).getUniqueId();
		assertTrue(agent.EonPathGetVersion().length() > 0);
		agent.EonPathMakeMD(7);
		agent.EonPathAddPath(7, lun);
		assertEquals(1, agent.EonPathGetMDs().size());
		assertEquals(1, ((EonPathDevStats) agent.EonPathGetStats().get(0)).getMemberDeviceCount());
		try {
			agent.EonPathAddPath(7, lun);
			fail();
		} catch (EonPathException e) {
		}
	}
}
