package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.util.ArrayList;

import tool.Tool;

/**
 * A logical drive as firmware 3.42 reports it (EI 0x0032 reply without its 8-byte header,
 * layout ld342.def). LogicalDrive347 reads the 3.47 reply through the same keys.
 * <ul>
 * <li>LogicalDriveStatus: bits 0-2 GOOD..DRIVE_MISSING; 0x08 pseudo fatal (recoverable by
 * clearing the state); 0x20 taken offline; 0x40 shut down; 0x80 deleted.
 * <li>LogicalDriveState: IN_REBUILDING 0x01, IN_EXPANDING 0x02, IN_ADDING 0x04, 0x08 migrating,
 * 0x10 regenerating parity, 0x20 expansion runs offline, PAUSE_ADDING 0x40, 0x80 migration
 * paused.
 * <li>LogicalDriveMode: bits 0-2 map LUN / map spare / map volume, 0x10 initialised online,
 * bits 5-6 write policy, bit 7 assigned to the secondary controller.
 * </ul>
 * Sizes are read in blocks and returned in MB.
 */
public class LogicalDrive342 extends LogicalDrive {
	/** state bits of a running job that blocks other operations */
	static final int JOBS = 0x1f;

	public LogicalDrive342(byte[] source, Device device) {
		this(source, "ld342.def", device);
	}

	protected LogicalDrive342(byte[] source, String defFile, Device device) {
		super(source, 12, defFile, device);
	}

	public void printAll() {
		Tool.printHexBytes(source, toString());
	}

	public int getLogicalDriveID() {
		return getIntValue("LogicalDriveID");
	}

	public int getId() {
		return getLogicalDriveID();
	}

	public String getIdString() {
		return Integer.toHexString(getId()).toUpperCase();
	}

	public int getIndex() {
		return getIntValue("LogicalDriveIndex");
	}

	public int getLogicalVolumeID() {
		return getIntValue("LogicalVolumeID");
	}

	public long getBlockSize() {
		return getLongValue("BlockSize");
	}

	public long getNumberOfBlock() {
		return getLongValue("NumberOfBlock");
	}

	/** blocks to MB */
	long toMB(long blocks) {
		return blocks * getBlockSize() >> 20;
	}

	public long getLogicalDriveSize() {
		return toMB(getNumberOfBlock());
	}

	/** the size the drive is being built to (initialisation, expansion) */
	public long getSizeToBeSize() {
		return toMB(getLongValue("NumberOfBlockToBe"));
	}

	public long getExpandableSize() {
		return toMB(getLongValue("ExpandableBlockCount"));
	}

	public int getRaidLevel() {
		return getIntValue("LogicalDriveRAIDLevel") & 0xf;
	}

	public int getStripeIndex() {
		return getIntValue("StripeBlockSizeIndex");
	}

	public int getOnlineDriveCount() {
		return getIntValue("On-LineSCSIDriveCount");
	}

	public int getFailedDriveCount() {
		return getIntValue("FailedSCSIDriveCount");
	}

	public int getSpareDriveCount() {
		return getIntValue("SpareSCSIDriveCount");
	}

	public int getMaxLogicalDriveName() {
		return getIntValue("LogicalDriveNameMaximumLength");
	}

	public String getLogicalDriveName() {
		return getStringValue("LogicalDriveName");
	}

	public void setLogicalDriveName(String name) throws AgentException, EIException {
		device.setLogicalDriveName(this, name);
	}

	public int getLogicalDriveMode() {
		return getIntValue("LogicalDriveMode");
	}

	/** {map LUN, map spare, map volume}, 1 when set */
	public int[] getMapCfg() {
		int m = getLogicalDriveMode();
		return new int[] { m & 1, (m >> 1) & 1, (m >> 2) & 1 };
	}

	public int getWritePolicy() {
		return (getLogicalDriveMode() >> 5) & 3;
	}

	public void setWritePolicy(int writePolicy) throws AgentException, EIException {
		device.setLogicalDriveWritePolicy(this, writePolicy);
	}

	public int getAssignController() {
		return (getLogicalDriveMode() >> 7) & 1;
	}

	public void setAssignController(int assignCntlr) throws AgentException, EIException {
		device.setLogicalDriveAssignController(this, assignCntlr);
	}

	public int getFullStatus() {
		return getIntValue("LogicalDriveStatus");
	}

	public int getLogicalDriveStatus() {
		return getFullStatus();
	}

	public int getStatus() {
		return getFullStatus() & 7;
	}

	public int getLogicalDriveState() {
		return getIntValue("LogicalDriveState");
	}

	public long getState() {
		return getLogicalDriveState();
	}

	public int getStateConditions() {
		return getLogicalDriveState();
	}

	boolean state(int bits) {
		return (getLogicalDriveState() & bits) != 0;
	}

	public boolean isGood() {
		return getStatus() == GOOD;
	}

	public boolean isDrvDegraded() {
		return getStatus() == DEGRADED;
	}

	public boolean isFatalFail() {
		return getStatus() == DEAD;
	}

	public boolean isIncomplete() {
		return getStatus() == INCOMPLETE;
	}

	public boolean isDrvMissing() {
		return getStatus() == DRIVE_MISSING;
	}

	public boolean isPseudoFatal() {
		return (getFullStatus() & 0x08) != 0;
	}

	public boolean isOffLine() {
		return (getFullStatus() & 0x20) != 0;
	}

	public boolean isShutdown() {
		return (getFullStatus() & 0x40) != 0;
	}

	public boolean isDeleted() {
		return (getFullStatus() & 0x80) != 0;
	}

	public boolean isInitOnline() {
		return getStatus() == INITIALIZING && (getLogicalDriveMode() & 0x10) != 0;
	}

	public boolean isInitOffline() {
		return getStatus() == INITIALIZING && (getLogicalDriveMode() & 0x10) == 0;
	}

	public boolean isRebuild() {
		return getStatus() == REBUILDING || state(IN_REBUILDING);
	}

	public boolean isSpareDrive() {
		return getSpareDriveCount() > 0;
	}

	public boolean isExpand() {
		return state(IN_EXPANDING);
	}

	public boolean isExpandOnline() {
		return isExpand() && !state(0x20);
	}

	public boolean isExpandOffline() {
		return isExpand() && state(0x20);
	}

	public boolean isAddDrive() {
		return state(IN_ADDING | PAUSE_ADDING);
	}

	public boolean isAddingDrive() {
		return state(IN_ADDING) && !state(PAUSE_ADDING);
	}

	public boolean isAddDrivePause() {
		return state(PAUSE_ADDING);
	}

	public boolean isMigrateDrive() {
		return state(0x88);
	}

	public boolean isMigrateDrivePause() {
		return state(0x80);
	}

	public boolean isParity() {
		return state(0x10);
	}

	/** An operation can start on a drive that runs, is not shut down and has no job running. */
	public boolean canDoOp(String op) {
		return !isShutdown() && !isFatalFail() && !isInit() && !isRebuild() && !state(JOBS);
	}

	/** A running job can be aborted. */
	public boolean canAbortOp(String op) {
		return isInit() || isRebuild() || state(JOBS);
	}

	/** Takes the drive offline; returns the controller's status (0: done). */
	public int shutdownLogicalDrive() throws AgentException, EIException {
		return device.setLogicalDriveOffline(getId());
	}

	/** Brings the drive back online; returns the controller's status (0: done). */
	public int restartMe() throws AgentException, EIException {
		return device.setLogicalDriveOnline(getId());
	}

	public void clearState() throws AgentException, EIException {
		int status = device.clearLogicalDriveState(getId());
		if (status != 0)
			throw new EIException(status, "clear logical drive state");
	}

	public void setLogicalDriveExpand(long newSize, boolean online) throws AgentException, EIException {
		device.setLogicalDriveExpand(this, newSize, online);
	}

	public void setLogicalDriveExpandAbort() throws AgentException, EIException {
		device.setLogicalDriveExpandAbort(this);
	}

	public void setLogicalDriveRebuild() throws AgentException, EIException {
		device.setLogicalDriveRebuild(this);
	}

	public void setLogicalDriveRebuildAbort() throws AgentException, EIException {
		device.setLogicalDriveRebuildAbort(this);
	}

	public void setRebuildAddConti() throws AgentException, EIException {
		device.setRebuildAddConti(this);
	}

	public void AddDisks(ArrayList disks) throws AgentException, EIException {
		device.setLogicalDriveAddDisks(this, disks);
	}

	/** Adds each disk as a local spare of this drive. */
	public void AddSpareDisks(ArrayList disks) throws AgentException, EIException {
		for (int i = 0; i < disks.size(); i++)
			device.addSpareDisk(0, getLogicalDriveID(), (Disk) disks.get(i));
	}

	public void setRegenerateParity(int opt) throws AgentException, EIException {
		device.setLogicalDriveRegenerateParity(this, opt);
	}

	public void abortRegenerateParity() throws AgentException, EIException {
		device.setLogicalDriveRegenerateParityAbort(this);
	}

	/** list: Vectors of {Long offset, Long size} in MB */
	public void setPartition(ArrayList list) throws AgentException, EIException {
		device.setPartition(getId(), list);
	}

	public String toString() {
		String name = getLogicalDriveName();
		return name.length() > 0 ? name : "LD " + getIdString();
	}
}
