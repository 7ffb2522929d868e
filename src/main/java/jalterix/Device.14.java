package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.SafteFruId;
import jalterix.dataService.SAS;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import tool.Tool;

/**
 * Keeps, for each SAFTEUnit key, a list of its SAFTE devices. Every query either runs one command
 * at a time or sends whole batches, chosen by isSupportBatchEICmd.
 */
public class Device implements Cloneable {

    CreateEICmd cmd;
    CreateGeneralTargetCmd tcmd;
    public int type;

    public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(new HashMap());

    public DataManager dataManager = new DataManager();
    
    public boolean supportFruId = true;

    public void initAllSAFTEDevices() throws AgentException, EIException {
    	initAllSAFTEDevices(this.SAFTEDevices);
    }
    
    public synchronized void initAllSAFTEDevices(ConcurrentHashMap SAFTEDevices) throws AgentException, EIException {
    	initAllSAFTEDevices(SAFTEDevices, false);
    }
    /**
     * The whole scan runs under the object lock, including the update-mode pauses.
     */
    public synchronized void initAllSAFTEDevices(ConcurrentHashMap SAFTEDevices, boolean update) throws AgentException, EIException {
    	int I2CIndex = 0;
		int SESIndex = 0;
		// The map is rebuilt from scratch on each call, so a capability or descriptor check that
		// returns early leaves it empty.
		SAFTEDevices.clear();
		if(this.isSupportBatchEICmd()) {
			// Bit 0 of target capabilities must be set before any unit is scanned.
			if ((getTargetCapabilities(0x00) & 1) != 1) {
			    return;
			}
			int[] unitDescriptor = getLogicalUnitDescriptor();
			if (unitDescriptor == null) {
			    return;
			}
			byte[][] EICmds = new byte[unitDescriptor.length][];
			for(int i=0;i<EICmds.length;i++) {
				EICmds[i] = cmd.getControllerConfig(1, 
						1,tcmd.getLogicalUnitConfiguration(type, unitDescriptor[i]));
			}
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for(int i=0;i<ResultEICmds.length;i++) {
				// Each batch reply starts with a 12-byte header that is stripped here, the same
				// header getLogicalUnitConfiguration skips in the per-command path.
				SAFTEUnit unit = new SAFTEUnit(this, Tool.shiftByte(ResultEICmds[i], 12), unitDescriptor[i]);
				if(unit.typeCode == 3) {
					unit.I2CIndex = I2CIndex;
					I2CIndex +=1;
				} else if(unit.typeCode == 4) {
					ArrayList chls = dataManager.getEIObjects(10);
					boolean isEnclosure = false;
					for(int c=0; chls!=null && c<chls.size(); c++) {
					    Channel chl = (Channel)chls.get(c);
						if(chl.getPhysicalChannelNumber() == unit.channelNum) {
							int chlType = chl.getChannelType();
							if(chlType == Channel.SATA || chlType == Channel.SAS || chlType == Channel.PATA) {
								isEnclosure = true;
								break;
							}
						}
					}
					unit.SESIndex = SESIndex;
					// An SES unit on a SATA, SAS or PATA channel that is not the first SES unit
					// takes index 0, and every typeCode 4 unit already stored as a key moves up by
					// one. For example, with A=0 and B=1 stored, enclosure C becomes 0, A becomes
					// 1, B becomes 2, and the counter goes on to 3. Units that never got a key are
					// not shifted.
					if(isEnclosure && SESIndex>0) {
						unit.SESIndex = 0;
						Iterator units = SAFTEDevices.keySet().iterator();
						while(units.hasNext()) {
							SAFTEUnit myUnit = (SAFTEUnit)units.next();
							if(myUnit.typeCode == 4) {
								myUnit.SESIndex +=1;
							}
						}
					}
					SESIndex +=1;
				}
				// Only typeCode 3 and 4 units take an index, and units above 4 are skipped after
				// that step without being stored.
				if (unit.typeCode >4) {
				    continue;
				}
				int[] deviceDescriptor = getDeviceDescriptor(unitDescriptor[i]);
				if (deviceDescriptor == null) {
				    continue;
				}
				byte[][] EICmds2 = new byte[deviceDescriptor.length][];
				for(int j=0;j<EICmds2.length;j++) {
					EICmds2[j] = cmd.getControllerConfig(1, 
							1,tcmd.getDeviceConfiguration(type, deviceDescriptor[j])); 
				
				}		
				byte[][] ResultEICmds2 = executeBatchEICmd(EICmds2);

				SAFTEDevice[] tmpdevices = new SAFTEDevice[ResultEICmds2.length];
				byte[][] EICmds3 = new byte[ResultEICmds2.length][];
				for(int j=0;j<ResultEICmds2.length;j++) {
					tmpdevices[j] = new SAFTEDevice(this, Tool.shiftByte(ResultEICmds2[j], 
							12), deviceDescriptor[j],unit).getDevice();
					// The status request needs the descriptor and the data format revision parsed
					// from the configuration reply, so it cannot share a batch with the
					// configuration request.
					EICmds3[j] = cmd.getControllerConfig(1, 
							1,tcmd.getDeviceStatus(tmpdevices[j].descriptor, 
							tmpdevices[j].dataFormatRevMaj, tmpdevices[j].dataFormatRevMin)); 
				}
				byte[][] ResultEICmds3 = executeBatchEICmd(EICmds3);
				for(int j=0;j<ResultEICmds3.length;j++) {
					SAFTEDevice device = tmpdevices[j];
					device.parseStatus(Tool.shiftByte(ResultEICmds3[j], 12));
				}
				// batch DeviceConfiguration_FruId cmd	
				getDeviceConfigurationFruId_batch(tmpdevices);	
				for (int j=0; j<tmpdevices.length; j++) {
					try {
					    CopyOnWriteArrayList values;
					    // A unit's list is created on its first device, so a unit with no devices
					    // never becomes a key.
					    if ((values = (CopyOnWriteArrayList)SAFTEDevices.get(unit)) == null) {
					        values = new CopyOnWriteArrayList();
					        SAFTEDevices.put(unit, values);
					    }
					    values.add(tmpdevices[j]);
					} catch (Exception ex) {
					    ex.printStackTrace();
					}
					// In update mode it pauses 25 ms after each device, and the object lock stays
					// held during the pause.
					if (update) {
					    try {
					        Thread.sleep(25);
					    } catch (Exception e1) {
					        
					    }
					}
				}
			}
		} else { 
			if ((getTargetCapabilities(0x00) & 1) != 1) {
			    return;
			}
			int[] unitDescriptor = getLogicalUnitDescriptor();
			if (unitDescriptor == null) {
			    return;
			}
			for (int i=0; i<unitDescriptor.length; i++) {
			    byte[] unitConfig = new byte[512];			
				getLogicalUnitConfiguration(unitDescriptor[i], unitConfig);
				SAFTEUnit unit = new SAFTEUnit(this, unitConfig, unitDescriptor[i]);
				if(unit.typeCode == 3) {
					unit.I2CIndex = I2CIndex;
					I2CIndex +=1;
				} else if(unit.typeCode == 4) {
					ArrayList chls = dataManager.getEIObjects(10);
					boolean isEnclosure = false;
					for(int c=0; chls!=null && c<chls.size(); c++) {
						Channel chl = (Channel)chls.get(c);
						if(chl.getPhysicalChannelNumber() == unit.channelNum) {
							int chlType = chl.getChannelType();
							if(chlType == Channel.SATA || chlType == Channel.SAS || chlType == Channel.PATA) {
								isEnclosure = true;
								break;
							}
						}
					}
					unit.SESIndex = SESIndex;
					if(isEnclosure && SESIndex>0) {
						unit.SESIndex = 0;
						Iterator units = SAFTEDevices.keySet().iterator();
						while(units.hasNext()) {
							SAFTEUnit myUnit = (SAFTEUnit)units.next();
							if(myUnit.typeCode == 4) {
								myUnit.SESIndex +=1;
							}
						}
					}
					SESIndex +=1;
				}
				if (unit.typeCode > 4) {
				    continue;
				}
				int[] deviceDescriptor = getDeviceDescriptor(unitDescriptor[i]);
				if (deviceDescriptor == null) {
				    continue;
				}
				for (int j=0;j<deviceDescriptor.length;j++) {
				    byte[] deviceConfig = new byte[512];
					getDeviceConfiguration(deviceDescriptor[j], deviceConfig);
					SAFTEDevice device = new SAFTEDevice(this, deviceConfig, deviceDescriptor[j], unit).getDevice();
					getDeviceStatus(device);
					// typeCode 11 devices read FRU type 34 and a failure clears supportFruId;
					// other devices read type 50 and failures are ignored. The batch path uses the
					// same mapping.
					if (device.typeCode == 11) {
						try {
							getDeviceConfigurationFruId(device, 34);
						} catch (EIException ee) {
						    supportFruId = false;
						}
					} else {
						try {
							getDeviceConfigurationFruId(device, 50);
						} catch (EIException ee) {
						}
					}
					try {
					    CopyOnWriteArrayList values;
					    if ((values = (CopyOnWriteArrayList)SAFTEDevices.get(unit)) == null) {
					        values = new CopyOnWriteArrayList();
					        SAFTEDevices.put(unit, values);
					    }
					    values.add(device);
					} catch (Exception ex) {
					    ex.printStackTrace();
					}
					if (update) {
					    try {
					        Thread.sleep(25);
					    } catch (Exception e1) {
					        
					    }
					}
				}
			}
		} 
		return;
    }

    public synchronized int getTargetCapabilities(int type) throws AgentException, EIException {
        int rc = 0;
        byte[] output = new byte[44];
        getControllerConfiguration(1, 1, tcmd.getTargetConfiguration(type), output);
        // The 2-byte capability field sits at byte 32 (12 + 8 + 12).
        rc = Tool.getInt(output, 12 + 8 + 12, 2);
        return rc;
    }

    public synchronized int[] getLogicalUnitDescriptor() throws AgentException, EIException {
        int[] rc = null;
        int type = 1;
        int classQualifier = 0;
        byte[] output = new byte[268];
        getControllerConfiguration(1, 1, tcmd.getLogicalUnitDescriptor(type, classQualifier), output);
        // The count is at byte 30, and 4-byte entries start at byte 32 with an 8-byte stride. The
        // 268-byte buffer covers 30 entries, the last at bytes 264 to 267.
        int count = Tool.getInt(output, 10 + 8 + 12, 2);
        rc = new int[count];
        for (int i = 0; i < count; i++) {
            rc[i] = Tool.getInt(output, 12 + 8 * i + 8 + 12, 4);
        }
        return rc;
    }

    public synchronized int[] getDeviceDescriptor(int unitDescriptor) throws AgentException, EIException {
        int[] rc = null;
        int type = 1;
        byte[] output = new byte[524];
        getControllerConfiguration(1, 1, tcmd.getDeviceDescriptor(type, unitDescriptor), output);
        // The count is at byte 34, and entries start at byte 36 with an 8-byte stride. The
        // 524-byte buffer covers 61 entries.
        int count = Tool.getInt(output, 14 + 8 + 12, 2);
        rc = new int[count];
        for (int i = 0; i < count; i++) {
            rc[i] = Tool.getInt(output, 16 + 8 * i + 8 + 12, 4);
        }
        return rc;
    }

    public synchronized void getGeneralUpdateSeqNum(byte[] outputData) throws AgentException, EIException {
        // The buffer gets 12 extra bytes for the reply header, and only the bytes after it are
        // copied to the caller.
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getGeneralUpdateSeqNum(), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized void getLogicalUnitConfiguration(int descriptor, byte[] outputData) throws AgentException, EIException {
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getLogicalUnitConfiguration(type, descriptor), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized void getDeviceConfiguration(int descriptor, byte[] outputData) throws AgentException, EIException {
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getDeviceConfiguration(type, descriptor), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized byte[] getDevicePlaneID(int descriptor) throws AgentException, EIException {
        byte[] out = new byte[160]; // big enough
        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationOEM(34, descriptor, 0, 0), out);

        // The first request, with length 0, asks only for the data length, and a nonzero status at
        // byte 16 throws.
        int status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Get FRU-ID Length Cmd Error");
        }
        byte[] date1 = Tool.shiftByte(out, 20);
        Tool.getInt(date1, 4, 4);
        // The length is taken from byte 28 of the reply (20 + 8).
        int len = Tool.getInt(date1, 8, 4);
        byte[] result = new byte[128]; // maximum data length 128
        int returnLen = 0;
        // A zero length returns zero bytes without sending a data request.
        if (len == 0) { // data length not exists
            return Tool.getByte(result, 0, returnLen);
        }

        int blkSize = 256;
        int remain = len;
        int fetchSize = 0;

        // Only one data request is sent, for at most 256 bytes.
        if (remain < blkSize) {
            fetchSize = remain;
        } else {
            fetchSize = blkSize;
        }
        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationOEM(34, descriptor, fetchSize, 0), out);

        status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Get FRU-ID Data Cmd Error");
        }

        byte[] data2 = Tool.shiftByte(out, 20);
        // The returned length is at byte 32 of the reply, and the data starts at byte 40.
        returnLen = Tool.getInt(data2, 12, 4);
        Tool.setValue(result, Tool.shiftByte(data2, 20), 0, returnLen);
        return Tool.getByte(result, 0, returnLen);
    }

    public synchronized void getDeviceConfigurationFruId_batch(SAFTEDevice[] devices) throws AgentException, EIException {
		byte[][] EICmds = new byte[devices.length][];
		int[] totallength = new int[devices.length];
		for(int i=0;i<EICmds.length;i++) {		
			int type = 0x0;
			if (devices[i].typeCode == 11) {
				type = 34;	//0x22
			} else {
				type = 50;		//0x32
			}
			EICmds[i] = cmd.getControllerConfig(1, 
					1,tcmd.getDeviceConfigurationFruId(type, 
					devices[i].descriptor, 0, 0)); 
		}	
		byte[][] ResultEICmds = executeBatchEICmd(EICmds);
		boolean continueLoop = false;
		for(int i=0;i<devices.length;i++) {
			byte[] output = Tool.shiftByte(ResultEICmds[i], 12);
			// Status is read at byte 16 of the unshifted reply, which is byte 4 of output.
			int status = Tool.getInt(ResultEICmds[i], 16, 2);
			if (status != 0) {
				totallength[i] = 0;
				if (devices[i].typeCode == 11) {
					supportFruId = false;
				}
			} else {
			    totallength[i] = devices[i].getFruIdTotalLength(output);
			    if (totallength[i] > 0) {
			        continueLoop = true;
			    }
			}
		}
		// Reads go in 512-byte chunks, and each pass batches only the devices with data left. For
		// totals 1000 and 300, pass 1 reads both at offset 0, leaving 488 and -212, so pass 2
		// reads only the first device at offset 512.
		int len = 512;
		int[] offset = new int[devices.length];
		while (continueLoop) {
			
			int needsendcount = 0;
			for(int i=0;i<devices.length;i++) {
				if (totallength[i] > 0) {
					needsendcount +=1;
				}
			}
			byte[][] EICmds2 = new byte[needsendcount][];
			// idx maps each position in the shortened batch back to its index in devices, so
			// results land on the right device.
			int[] idx = new int[needsendcount];
			int mappedindex = 0;
			for(int i=0;i<devices.length;i++) {
				if (totallength[i] > 0) {
					int type = 0x0;
					if (devices[i].typeCode == 11) {
						type = 34;
					} else {
						type = 50;
					}
					EICmds2[mappedindex] = cmd.getControllerConfig(1, 
							1,tcmd.getDeviceConfigurationFruId(type, 
							devices[i].descriptor, len, offset[i])); 
					idx[mappedindex] = i;
					mappedindex +=1;
				}
			}	
			byte[][] ResultEICmds2 = executeBatchEICmd(EICmds2);
			for(int i=0;i<ResultEICmds2.length;i++){
				byte[] output = Tool.shiftByte(ResultEICmds2[i], 12);
				int status = Tool.getInt(ResultEICmds2[i], 16, 2);
				// A failed read zeroes that device's remaining length, so later passes drop it
				// while the other devices go on; no exception is thrown.
				if (status != 0) {
					totallength[idx[i]] = 0;
					if (devices[idx[i]].typeCode == 11) {
						supportFruId = false;
					}
				} else{
					devices[idx[i]].parseFruId(output, offset[idx[i]]);
					offset[idx[i]] += len;
					totallength[idx[i]] -= len;
					ResultEICmds2[i] = null;
				}
			}
			continueLoop = false;
			for(int i=0;i<devices.length;i++){
				if (totallength[i] > 0) {
					continueLoop = true;
				}
			}
		}
		
		// Only typeCode 11 devices, the FRU type 34 ones, get a SafteFruId.
		for (int i=0; i<devices.length; i++) {
			int type = 0x0;
			if (devices[i].typeCode == 11) {
				type = 34;
			} else {
				type = 50;
			}
			if (type == 34) {
				devices[i].safteFruId = new SafteFruId(devices[i].getFruIdByteArray(), this);
			}
		}
	}
    
    /**
     * A first request with length 0 and offset 0 returns the total FRU length, and the data then
     * follows in 512-byte reads. A total of 1200 takes reads at offsets 0, 512 and 1024. Any
     * nonzero status throws.
     */
    public synchronized void getDeviceConfigurationFruId(SAFTEDevice device, int type) throws AgentException, EIException {
        byte[] out = new byte[268];
        int totalLength = 0;

        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId(type, device.descriptor, 0, 0), out);
        byte[] output = Tool.shiftByte(out, 12);
        int status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());
        }
        totalLength = device.getFruIdTotalLength(output);
        int len = 512;
        int offset = 0;
        while (totalLength > 0) {
            out = new byte[552];
            getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId(type, device.descriptor, len, offset), out);
            output = Tool.shiftByte(out, 12);
            status = Tool.getInt(out, 16, 2);
            if (status != 0) {
                throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());
            }
            device.parseFruId(output, offset);
            offset += len;
            totalLength -= len;
            out = null;
        }
        if (type == 34) {
        	device.safteFruId = new SafteFruId(device.getFruIdByteArray(), this);
        }
    }
    
    /**
     * The first request, with offset 0, gets the total length, and later requests pass fruIdType 1
     * and move the offset by 512.
     */
    public synchronized void getDeviceConfigurationFruId_OEM(SAFTEDevice device, int fruIdType) throws AgentException, EIException {
        byte[] out = new byte[268];
        int offset = 0;
        int totalLength = 0;

        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId_OEM(34, device.descriptor, 0, fruIdType, offset), out);
        byte[] output = Tool.shiftByte(out, 12);
        int status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());
        }
        totalLength = device.getFruIdTotalLength_OEM(output);
        int len = 512;
        while (totalLength > 0) {
            out = new byte[552];
            getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId_OEM(34, device.descriptor, len, 1, offset), out);
            byte[] output1 = Tool.shiftByte(out, 12);
            status = Tool.getInt(out, 16, 2);
            if (status != 0) {
                throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());
            }
            device.parseFruId_OEM(output1, offset);
            offset += len;
            totalLength = device.getFruIdTotalLength_OEM(output);
            out = null;
        }
        device.safteFruId = new SafteFruId(device.getFruIdByteArray(), this);
    }

    public synchronized void getDeviceStatus(SAFTEDevice device) throws AgentException, EIException {
        byte[] out = new byte[268];
        getControllerConfiguration(1, 1, tcmd.getDeviceStatus(device.descriptor, device.dataFormatRevMaj, device.dataFormatRevMin), out);
        byte[] output = Tool.shiftByte(out, 12);
        device.parseStatus(output);
    }

    public synchronized void getAllDeviceStatus(SAFTEDevice[] devices) throws AgentException, EIException {
    	// Both paths parse the same status data. Batch replies drop their 12-byte header here, as
    	// getDeviceStatus does for a single reply.
    	if(this.isSupportBatchEICmd()) {
			byte[][] EICmds = new byte[devices.length][];
			for(int i=0;i<devices.length;i++) {
				EICmds[i] = cmd.getControllerConfig(1, 
						1,tcmd.getDeviceStatus(devices[i].descriptor, 
						devices[i].dataFormatRevMaj, devices[i].dataFormatRevMin)); 
			}	
			byte[][] ReturnEICmds = executeBatchEICmd(EICmds);
			for(int i=0;i<devices.length;i++) {
				devices[i].parseStatus(Tool.shiftByte(ReturnEICmds[i], 12));
			}	
    	} else {
    		for (int i=0; i<devices.length; i++) {
    			getDeviceStatus(devices[i]);
    		}
    	}
    }



    public synchronized void setDeviceConfiguration(int type, int descriptor, int index, long value) throws AgentException, EIException {
        byte[] out = new byte[24];
        getControllerConfiguration(1, 1, tcmd.setDeviceConfiguration(type, descriptor, index, value), out);
        int status = Tool.getInt(out, 16, 2);
        // A status equal to index is accepted as well as 0.
        if (status != 0 && status != index) {
            throw new EIException(1, "General Targent Set Cmd Error");
        }
    }

    public synchronized void setDeviceConfigurationModeValue(int type, int descriptor, int index, int mask, long value) throws AgentException, EIException {
        byte[] out = new byte[24];
        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationModeValue(type, descriptor, index, mask, value), out);
        int status = Tool.getInt(out, 16, 2);
        if (status != 0 && status != index) {
            throw new EIException(1, "General Targent Set Cmd Mod Val Error");
        }
    }    
    
    public synchronized void setDevicePlaneId(int descriptor, byte[] FruId) throws AgentException, EIException {
        byte[] out = new byte[24];

        // An empty FRU ID returns before any command is sent.
        if (FruId.length == 0) {
            return;
        }

        // The first command gives the total length with an empty payload. Blocks of up to 512
        // bytes follow, so 1300 bytes go as 512 at 0, 512 at 512 and 276 at 1024.
        getControllerConfiguration(1, 
                1, 
                tcmd.setDeviceConfigurationOEM(34, descriptor, 0, FruId.length, new byte[0]), 
                out);

        int status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Set FRU-ID First Cmd Error");
        }

        int remain = 0;
        int blkSize = 512;
        int offset = 0;
        remain = FruId.length;

        do {
            if (remain < blkSize) {
                blkSize = remain;
                remain = 0;
            } else {
                remain -=blkSize;
            }
            getControllerConfiguration(1, 
                    1, 
                    tcmd.setDeviceConfigurationOEM(34, descriptor, blkSize, offset, FruId), 
                    out);
            offset +=blkSize;
            if (remain == 0) {
                return;
            }
            status = Tool.getInt(out, 16, 2);
        } while (status == 0);
        throw new EIException(1, "General Targent Set FRU-ID Second Cmd Error");
    }    

    /**
     * Three steps run in order, each needing status 0 before the next: give the length, send the
     * data, then send length 0 to finish.
     */
    public synchronized void setDeviceConfigurationFruId(int descriptor, byte[] FruId) throws AgentException, EIException {
    	byte[] out = new byte[24];
    	getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, FruId.length), out);
    	int status = Tool.getInt(out, 16, 2);
    	if ( status != 0 ) {
    		throw new EIException(1, "General Targent Set FRU-ID First Cmd Error");
    	}
    	getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, FruId), out);
    	status = Tool.getInt(out, 16, 2);
    	if( status != 0 ) {
    		throw new EIException(1, "General Targent Set FRU-ID Subsequent Cmd Error");
    	}
    	getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, 0), out);
    	status = Tool.getInt(out, 16, 2);
    	if ( status != 0 ) {
    		throw new EIException(1, "General Targent Set FRU-ID finish Cmd Error");
    	}
    }

}
