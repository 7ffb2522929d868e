package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.Slot;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.PAGE00;
import jalterix.message.CreateEICmd;
import jalterix.view.model.ParseDef;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import tool.Tool;

public class Device implements Cloneable {
	
		CreateEICmd cmd;
		public String modelName;
		public int numOfTab = 3;
		public int[] numOfRow={4,4,4};
		public int[] numOfCol={4,4,4};
		public ParseDef[] modelDef;
		public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(new HashMap());
		public DataManager dataManager = new DataManager();
		public boolean support348FW = false;
		/**
		 * Controller enclosure layout: [0] "0", [1] "0", [2] logical unit ID, [3] slot list, [4]
		 * Integer enclosure id, then Service LED descriptors as strings. Later code reads [1], [3]
		 * and [4] by these positions.
		 */
		Vector enclosure = new Vector();
		public SlotInfor[][][] idMap;
		SlotOfEnclosure[][][] slotOfEnclosureMap;
		public int driveCount = 0;
		public String backplaneSN = "";

		/**
		 * The three passes must run in this order: the host pass sets supportISCSI, which the
		 * redundant-LAN merge in the last pass depends on. Channels whose read or status check
		 * fails are skipped, not reported.
		 */
		public synchronized void initAllChannels() throws AgentException, EIException {
			int verMaj = 0;
			int verMin = 2;
			if(support348FW) verMin= 3;
			// The new IP structure overrides the 348 firmware level, so verMin ends up as 2, 3 or
			// 4.
			if(supportNewIPStruc()) verMin = 4;

			PAGE00 p00 = getPage00();
			int tolCount = p00.getIntValue("totalchannelcount");
			int hostCount = p00.getIntValue("hostchannelcount");
			// This local hides the driveCount field, which this method does not change.
			int driveCount = p00.getIntValue("drivechannelcount");
			ArrayList channels = new ArrayList();
			// One buffer is reused for every non-batch read. shiftByte drops its first 8 bytes
			// before parsing.
			byte[] data = new byte[292];
			boolean supportISCSI = false;
			if(isSupportBatchEICmd()){
				byte[][] EICmds = new byte[hostCount][];
				for(int i=0; i<EICmds.length; i++)
					EICmds[i] = cmd.getChannelData(i, 2, verMaj, verMin);
				byte[][] ResultEICmds = executeBatchEICmd(EICmds);
				for(int i=0; i<hostCount; i++){
					try{
						chkStatus(ResultEICmds[i]);
					}
					catch(EIException e){
						continue;
					}
					Channel chl = new Channel(Tool.shiftByte(ResultEICmds[i],8), this);
		
					// The mask requires bit 0 set and bit 9 clear.
					if ((chl.getChannelType() == Channel.Network) &&((chl.getChannelMode() & 0x0201) == 0x0001)) {
						channels.add(chl);
						supportISCSI = true;
					}
				}
			}
			else{
				for (int i = 0; i < hostCount; i++) {
					try{
						getChannelData(i, 2, verMaj, verMin, data);
					}
					catch(EIException e){
						continue;
					}

					Channel chl = new Channel(Tool.shiftByte(data,8), this);
		
					if ((chl.getChannelType() == Channel.Network) &&((chl.getChannelMode() & 0x0201) == 0x0001)) {
						channels.add(chl);
						supportISCSI = true;
					}
				}
			}
			if(isSupportBatchEICmd()){
				byte[][] EICmds = new byte[driveCount][];
				for(int i=0; i<EICmds.length; i++)
					EICmds[i] = cmd.getChannelData(i, 1, verMaj, verMin);
				byte[][] ResultEICmds = executeBatchEICmd(EICmds);
				for(int i=0; i<driveCount; i++){
					try{
						chkStatus(ResultEICmds[i]);
					}
					catch(EIException e){
						continue;
					}
					EIObject chl = new Channel(Tool.shiftByte(ResultEICmds[i],8), this);
					channels.add(chl);
				}
			}
			else{
				for (int i = 0; i < driveCount; i++) {
					try{
						getChannelData(i, 1, verMaj, verMin, data);
					}
					catch(EIException e){
						continue;
					}
					EIObject chl = new Channel(Tool.shiftByte(data,8), this);
					channels.add(chl);
				}
			}
			if(isSupportBatchEICmd()){
				byte[][] EICmds = new byte[tolCount][];
				for(int i=0; i<EICmds.length; i++)
					EICmds[i] = cmd.getChannelData(i, 0, verMaj, verMin);
				byte[][] ResultEICmds = executeBatchEICmd(EICmds);
				for(int i=0; i<tolCount; i++){
					try{
						chkStatus(ResultEICmds[i]);
					}
					catch(EIException e){
						continue;
					}
					Channel chl = new Channel(Tool.shiftByte(ResultEICmds[i],8), this);
					int ipType = -1;
					int V6IpType = -1;
					if(supportNewIPStruc()){
						ipType = chl.getV6ChannelType()[0];
						V6IpType = chl.getV6ChannelType()[1];
					}
					else
						ipType = chl.getLANType();
		
					// merge the redundant controller's LAN info into this channel's data
					if(supportISCSI && supportNewIPStruc() && isRedundantEnabled())
						if( ( ((ipType > 0) && (ipType <= 3)) || ((V6IpType > 0) && (V6IpType <= 3)) )
								&& chl.getLogicalChannelNumber() != 255){
							try{
								getChannelData(i, 0, verMaj, verMin, data, (byte) 2);
								Channel rchl = new Channel(Tool.shiftByte(data, 8), this);
								Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getDO(), rchl.getDL()), chl.getDO()+chl.getDL(), rchl.getDL());
								Tool.setValue(chl.source, chl.getDL()+rchl.getDL(), 48, 2);
								chl = new Channel(chl.source, this);
							}
							catch(EIException e){
							}
						}
		
					if(((chl.getDriveHostMode() != Channel.DRIVE) && (chl.getChannelType() != Channel.DrvRCC))
							|| ((chl.getDriveHostMode() != Channel.HOST) && (chl.getChannelType() == Channel.Network))){
						channels.add(chl);
					}
				}
			}
			else
			{
				for (int i = 0; i < tolCount; i++) {
					try{
						getChannelData(i, 0, verMaj, verMin, data);
					}
					catch(EIException e){
						continue;
					}
					Channel chl = new Channel(Tool.shiftByte(data,8), this);
					int ipType = -1;
					int V6IpType = -1;
					if(supportNewIPStruc()){
						ipType = chl.getV6ChannelType()[0];
						V6IpType = chl.getV6ChannelType()[1];
					}
					else
						ipType = chl.getLANType();
		
					// merge the redundant controller's LAN info into this channel's data
					if(supportISCSI && supportNewIPStruc() && isRedundantEnabled())
						if( ( ((ipType > 0) && (ipType <= 3)) || ((V6IpType > 0) && (V6IpType <= 3)) )
								&& chl.getLogicalChannelNumber() != 255){
							try{
								getChannelData(i, 0, verMaj, verMin, data, (byte) 2);
								Channel rchl = new Channel(Tool.shiftByte(data, 8), this);
								Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getDO(), rchl.getDL()), chl.getDO()+chl.getDL(), rchl.getDL());
								Tool.setValue(chl.source, chl.getDL()+rchl.getDL(), 48, 2);
								chl = new Channel(chl.source, this);
							}
							catch(EIException e){
							}
						}
		
					if(((chl.getDriveHostMode() != Channel.DRIVE) && (chl.getChannelType() != Channel.DrvRCC))
							|| ((chl.getDriveHostMode() != Channel.HOST) && (chl.getChannelType() == Channel.Network))){
						channels.add(chl);
					}
				}
			}
			// Identifiers are initialised on the list stored under key 10.
			dataManager.addData(10, channels);
			Iterator i = dataManager.getEIObjects(10).iterator();
			while(i.hasNext()){
				Channel chl = (Channel)i.next();
				chl.initChannelIdentifier();
			}
		}
		/**
		 * Returns [enclosure id, device id, slot number] as strings, or an empty Vector on no
		 * match. Non-SES disks need setUpSlotOfEnclosure to have built the map.
		 */
		public Vector getSlotOfEnclosureByDisk(Disk disk){
			Vector rc = new Vector();
			if(disk.isSESDevice()){
				Iterator units = SAFTEDevices.keySet().iterator();
				while(units.hasNext()){
					SAFTEUnit unit = (SAFTEUnit) units.next();
					if(disk.getPhysicalChannelNumber() == unit.channelNum && disk.getScsiID() == unit.deviceID){
						rc.add(new String(String.valueOf(unit.enclosureID)));
						rc.add(new String(String.valueOf(unit.deviceID)));
						rc.add(new String(String.valueOf(disk.getSlotNumber())));
						return rc;
					}
				}
			}
			else{
				int slotNum = disk.getSlotNumber();
				for(int i=0; i<slotOfEnclosureMap.length; i++){
					for(int j=0; j<slotOfEnclosureMap[i].length; j++){
						for(int k=0; k<slotOfEnclosureMap[i][j].length; k++){
							if(slotOfEnclosureMap[i][j][k] == null) continue;
							if(slotOfEnclosureMap[i][j][k].slotNum == slotNum){
								// The break leaves only the innermost loop, so a later matching
								// cell replaces an earlier one. clear keeps the result at three
								// entries.
								rc.clear();
								rc.add(new String(String.valueOf(slotOfEnclosureMap[i][j][k].enclosureId)));
								rc.add(new String(String.valueOf(slotOfEnclosureMap[i][j][k].deviceId)));
								rc.add(new String(String.valueOf(slotNum)));
								break;
							}
						}
					}
				}
			}
			return rc;
		}
		public void setJBODAndEnclosure(){
			ArrayList JBODs = new ArrayList();
			int i2cTotal=0;
			int sesTotal=0;
			enclosure.clear();
			HashMap DCs = new HashMap();
			HashMap DRCs = new HashMap();
			{
				ArrayList chls = dataManager.getEIObjects(10);
				Iterator i = chls.iterator();
				while(i.hasNext()){
					Channel ch = (Channel) i.next();
					if(ch.isDrive())
							DCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
					if(ch.isDriveRCC())
							DRCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
				}
			}
			{
				Set slots = SAFTEDevices.keySet();
				Iterator j = slots.iterator();
				while(j.hasNext()){
					SAFTEUnit unit = (SAFTEUnit) j.next();
					if(unit.typeCode == 3){
						i2cTotal++;
					}
					else if(unit.typeCode == 4){
						if(unit.logicalUnitIDString != null && unit.logicalUnitIDString.length() > 0){
							sesTotal++;
						}
					}
		
				}
			}
		
		
			Set units = SAFTEDevices.keySet();
		
			{
				Iterator i = units.iterator();
				while(i.hasNext()){
					int serviceledlu = -1;
		
					SAFTEUnit unit = (SAFTEUnit) i.next();
					if(unit.typeCode == 2 && unit.I2CIndex == 0){
						CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
						devices.addAll(((CopyOnWriteArrayList)SAFTEDevices.get(unit)));
						ArrayList slots = new ArrayList();
						Iterator j = devices.iterator();
						while(j.hasNext()){
							SAFTEDevice dev = (SAFTEDevice)j.next();
							if(dev.typeCode == 12){
								if(dev.deviceString.indexOf("Service LED") >= 0){
									serviceledlu = dev.descriptor;
								}
							}
		
						}
					}
					// Only one unit is treated as the controller enclosure: the I2C unit with
					// index 0, or, when there are no I2C units at all, the SES unit with index 0.
					// The continue keeps it out of the JBOD list.
					if (
								(unit.typeCode == 3 && unit.I2CIndex == 0)
								|| (i2cTotal == 0
										&& 		unit.typeCode == 4
										&&		unit.logicalUnitIDString != null
										&& 		unit.logicalUnitIDString.length() > 0
										&& 		unit.SESIndex == 0)){
		
						enclosure.add(String.valueOf("0"));
						enclosure.add("0");
						enclosure.add(unit.logicalUnitIDString.trim());
						CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
						devices.addAll(((CopyOnWriteArrayList)SAFTEDevices.get(unit)));
						ArrayList slots = new ArrayList();
						int enclosureId = -1;
						{
							Iterator j = devices.iterator();
							while(j.hasNext()){
								SAFTEDevice dev = (SAFTEDevice)j.next();
								if(dev instanceof Slot){
									Slot s = (Slot)dev;
									// The enclosure id comes from the first slot; for example,
									// deviceID 35 gives 35/16 = 2.
									if(enclosureId == -1)enclosureId = s.deviceID/16;
									// The controller keeps only slots on a drive or drive-RCC
									// channel, so initAllChannels must have filled key 10 first.
									if(DCs.get(new Integer(s.channelNum)) != null
											|| DRCs.get(new Integer(s.channelNum)) != null
										){slots.add(s);}
								}
							}
						}
						enclosure.add(slots);
						enclosure.add(new Integer(enclosureId));
						{
							Iterator j = devices.iterator();
							while(j.hasNext()){
								SAFTEDevice dev = (SAFTEDevice)j.next();
								if(dev.typeCode == 12){
									if(dev.deviceString.indexOf("Service LED") >= 0){
										if(serviceledlu == -1){
											enclosure.add(new String(Integer.toString(dev.descriptor)));
										}
										else{
											enclosure.add(new String(Integer.toString(serviceledlu)));
										}
									}
								}
		
							}
						}
						backplaneSN = unit.SN;
						continue;
					}
					if ((unit.typeCode == 4
									&& 	unit.logicalUnitIDString != null
									&& 	unit.logicalUnitIDString.length() > 0)
									|| (unit.typeCode == 3 && unit.I2CIndex>0)){
						// JBOD layout matches the controller's: channel, device ID, logical unit
						// ID, all slots without channel filtering, enclosure id, then LED
						// descriptors.
						Vector v = new Vector();
						v.add(new Integer(unit.channelNum));
						v.add(new Integer(unit.deviceID));
						v.add(unit.logicalUnitIDString.trim());
						CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
						devices.addAll(((CopyOnWriteArrayList)SAFTEDevices.get(unit)));
						ArrayList slots = new ArrayList();
						{
							Iterator j = devices.iterator();
							while(j.hasNext()){
								SAFTEDevice dev = (SAFTEDevice)j.next();
								if(dev instanceof Slot){
									Slot s = (Slot)dev;
									slots.add(s);
								}
							}
						}
						v.add(slots);
						v.add(new Integer(unit.enclosureID));
						{
							Iterator j = devices.iterator();
							while(j.hasNext()){
								SAFTEDevice dev = (SAFTEDevice)j.next();
								if(dev.typeCode == 12){
									if(dev.deviceString.indexOf("Service LED") >= 0){
										v.add(new String(Integer.toString(dev.descriptor)));
									}
								}
		
							}
						}
						JBODs.add(v);
					}
				}
			}
			dataManager.addData(DataManager.JBOD, JBODs);
		}
		public class SlotInfor{
			public int chl;
			public int id;
			public SlotInfor(int chl, int id){
				this.chl = chl;
				this.id = id;
			}
		}
		
		public class SlotOfEnclosure{
			public int enclosureId;
			public int deviceId;
			public int slotNum;
			public SlotOfEnclosure(int enclosureId, int deviceId, int slotNum){
				this.enclosureId = enclosureId;
				this.deviceId = deviceId;
				this.slotNum = slotNum;
			}
		}
		public Vector getSlotOfEnclosure(int logicalChlNum, int scsiId){
			return getSlotOfEnclosureByDisk(getDiskObject(logicalChlNum, scsiId));
		}
		/**
		 * Tab 0 is the controller, and tabs 1..n follow the JBOD list order. A cell is filled only
		 * when some disk's slot number equals that map entry; other cells stay null.
		 */
		public void setUpSlotOfEnclosure(){
			ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
			ArrayList disks = dataManager.getEIObjects(11);
			numOfTab = JBODs.size()+1;
			numOfRow = new int[numOfTab];
			numOfCol = new int[numOfTab];
			slotOfEnclosureMap = new SlotOfEnclosure[numOfTab][][];
			modelDef = new ParseDef[numOfTab];
			for(int i=0; i<=JBODs.size(); i++){
				modelDef[i] = new ParseDef(new HashMap(), "");
				if(i==0){//region controller
					String modelName = getModelName().trim();
					// Definition lookup order: board ID, then model name with spaces turned into
					// underscores, then "defaultModel". JBODs use "JBOD-" plus the name, then
					// "defaultJbod".
					String def = getModelDefByBoardID(getBoardID().trim());
					if(def.equals("not-defined")){
						def = getSets(modelName.replaceAll(" ","_"));
					}
					if(def.equals("not-defined")){
						def = getSets("defaultModel");
					}
					modelDef[i].parseCtlrDef(def);
					numOfRow[i] = modelDef[i].getNumOfRow();
					numOfCol[i] = modelDef[i].getNumOfCol();
					slotOfEnclosureMap[i] = new SlotOfEnclosure[numOfRow[i]][numOfCol[i]];
					int[][] map = modelDef[i].getMap();
					int enclosureId = -1;
					int deviceId = -1;
					if(enclosure.size() != 0 && enclosure != null){
						enclosureId = Integer.parseInt(enclosure.get(4).toString());
						deviceId = Integer.parseInt((String)enclosure.get(1));
					}
					if(map != null)
						for(int j=0; j<map.length; j++)
							for(int jj=0; jj<map[j].length; jj++){
								for(int jjj=0; jjj<disks.size(); jjj++){
									int slotNum = ((Disk)disks.get(jjj)).getSlotNumber();
									if(map[j][jj] == slotNum){
										slotOfEnclosureMap[i][j][jj] = new SlotOfEnclosure(enclosureId, deviceId, slotNum);
									}
								}
							}
		
				}
				else{//JBOD
					String modelName = ((Vector)JBODs.get(i-1)).get(2).toString().trim();
					String def = getSets("JBOD-"+modelName.replaceAll(" ","_"));
					if(def.equals("not-defined")){
						def = getSets("defaultJbod");
					}
					modelDef[i].parseJBODDef(def);
					numOfRow[i] = modelDef[i].getNumOfRow();
					numOfCol[i] = modelDef[i].getNumOfCol();
					int[][] map = modelDef[i].getMap();
					slotOfEnclosureMap[i] = new SlotOfEnclosure[numOfRow[i]][numOfCol[i]];
					// JBOD tabs read the controller enclosure entries, so this throws if enclosure
					// is empty.
					int enclosureId = Integer.parseInt(enclosure.get(4).toString());
					int deviceId = Integer.parseInt((String)enclosure.get(1));
		
					for(int j=0; j<map.length; j++)
						for(int jj=0; jj<map[j].length; jj++){
							for(int jjj=0; jjj<disks.size(); jjj++){
								int slotNum = ((Disk)disks.get(jjj)).getSlotNumber();
								if(map[j][jj] == slotNum){
									slotOfEnclosureMap[i][j][jj] = new SlotOfEnclosure(enclosureId, deviceId, slotNum);
								}
							}
		
						}
		
				}
				// This adds to the driveCount field without resetting it, so each call increases
				// it again.
				driveCount += numOfRow[i] * numOfCol[i];
			}
		}

		/**
		 * The locals hide the same-named fields; only idMap is written back.
		 */
		public void setUpViewByModelName(){
			int driveCount = 0;
			int numOfTab = 3;
			int[] numOfRow={4,4,4};
			int[] numOfCol={4,4,4};
			ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
			numOfTab = JBODs.size()+1;
			numOfRow = new int[numOfTab];
			numOfCol = new int[numOfTab];
			idMap = new SlotInfor[numOfTab][][];
			ParseDef[] modelDef = new ParseDef[numOfTab];
			for(int i=0; i<=JBODs.size(); i++){
				modelDef[i] = new ParseDef(new HashMap(), "");
				if(i==0){//region controller
					String modelName = getModelName().trim();
					String def = getModelDefByBoardID(getBoardID().trim());
					if(def.equals("not-defined")){
						def = getSets(modelName.replaceAll(" ","_"));
					}
					if(def.equals("not-defined")){
						def = getSets("defaultModel");
					}
					modelDef[i].parseCtlrDef(def);
					numOfRow[i] = modelDef[i].getNumOfRow();
					numOfCol[i] = modelDef[i].getNumOfCol();
					idMap[i] = new SlotInfor[numOfRow[i]][numOfCol[i]];
					int[][] map = modelDef[i].getMap();
					// Three or fewer entries means the enclosure has no slot list. Cells then take
					// the map value as id, with channel -1.
					if(enclosure.size() <=3 ){
						if(map != null)
							for(int j=0; j<map.length; j++)
								for(int jj=0; jj<map[j].length; jj++){
									idMap[i][j][jj] = new SlotInfor(-1, map[j][jj]);
								}
					}
					else{
						ArrayList slots = (ArrayList)enclosure.get(3);
						if(map != null)
							for(int j=0; j<map.length; j++)
								for(int jj=0; jj<map[j].length; jj++){
									try{
										// The map value indexes the slot list. A missing index
										// leaves the cell as (-1, -1), which getSlotByScsiID skips
										// when counting.
										Slot slot = (Slot)slots.get(map[j][jj]);
										idMap[i][j][jj] = new SlotInfor(slot.channelNum, slot.deviceID);
									}
									catch(Exception e){
										//display blank if map key does not found
										idMap[i][j][jj] = new SlotInfor(-1,-1);
									}
								}
					}
				}
				else{//JBOD
					String modelName = ((Vector)JBODs.get(i-1)).get(2).toString().trim();
					String def = getSets("JBOD-"+modelName.replaceAll(" ","_"));
					if(def.equals("not-defined")){
						def = getSets("defaultJbod");
					}
					modelDef[i].parseJBODDef(def);
					numOfRow[i] = modelDef[i].getNumOfRow();
					numOfCol[i] = modelDef[i].getNumOfCol();
					int[][] map = modelDef[i].getMap();
					idMap[i] = new SlotInfor[numOfRow[i]][numOfCol[i]];
					ArrayList slots = (ArrayList)((Vector)JBODs.get(i-1)).get(3);
					for(int j=0; j<map.length; j++)
						for(int jj=0; jj<map[j].length; jj++){
							try{
								Slot slot = (Slot)slots.get(map[j][jj]);
								idMap[i][j][jj] = new SlotInfor(slot.channelNum, slot.deviceID);
							}
							catch(Exception e){
								idMap[i][j][jj] = new SlotInfor(-1,-1);
							}
						}
				}
				driveCount += numOfRow[i] * numOfCol[i];
			}
		}
		/**
		 * Requires idMap from setUpViewByModelName.
		 */
		public int getSlotByScsiID(int chl,int scsiid){
			int slot = 0;
			int[] total = new int[idMap.length];
			for(int i=0; i<idMap.length; i++){
				int count = 0;
				for(int j=0; j<idMap[i].length; j++){
					for(int k=0; k<idMap[i][j].length; k++){
						if(idMap[i][j][k].id >= 0){
							count++;
						}
					}
				}
				total[i] = count;
			}
			// Tabs are searched from last to first. On a match, the result is the total of valid
			// cells in all earlier tabs plus the 1-based position among valid cells in this tab,
			// in row-major order. For example, totals {16, 12} and the third valid cell of tab 1
			// give 16 + 3 = 19. It returns 0 when nothing matches.
			for(int i=idMap.length-1; i>=0;i--){
				int count = 0;
				for(int j=0; j<idMap[i].length; j++){
					for(int k=0; k<idMap[i][j].length; k++){
						boolean found = false;
						// The channel is compared only when both the argument and the cell carry
						// one. Cells built without slot data have chl -1 and match on id alone.
						if(chl != -1 && idMap[i][j][k].chl != -1){
							if(idMap[i][j][k].chl == chl && idMap[i][j][k].id == scsiid)
								found = true;
						}
						else{
							if(idMap[i][j][k].id == scsiid)
								found = true;
						}
						if(idMap[i][j][k].id >= 0){
							count++;
						}
						if(found){
							for(int c=0; c<i; c++){
								slot += total[c];
							}
							slot += count;
							return slot;
						}
					}
				}
			}
			return slot;
		}

}
