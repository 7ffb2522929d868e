/*
 * Drains a shared queue of raw notification messages on its own thread, refreshes the cached
 * device data each message refers to, and forwards the result to agent.handler through notifyCall.
 * Each message is a byte array with a 2-byte opcode at offset 4. Opcode 114 data-update messages
 * are batched by update type and go to handleDataUpdateNotify; every other message goes to
 * handleNotify. An opcode 52 message makes pulling fetch new events into the observable's event
 * buffer. handleEventNotify then turns each event into synthetic messages built by CreateNotifyEmu
 * and appends them to the same queue, so they come back through the run loop as later work.
 */
package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Channel;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SMP;
import jalterix.event.Event;
import jalterix.message.CreateNotifyEmu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tool.Tool;

/**
 * notify handler thread:
 * takes the notifications from the notify buffer, refreshes the device data
 * and passes the notifications on to the agent handler
 */
public class NotifyHandleThread implements Runnable {
    /**
     * Supplies the device cache (agent.device), the event cursor curEvtIndex, the client type and
     * the handler that receives every forwarded notification.
     */
    Agent agent;
    /**
     * Shared queue of raw messages. run removes from its head and addToNotifyBuf appends synthetic
     * messages to its tail, so this class both reads and writes the same list.
     */
    List notifyBuf;

    /**
     * Holds the event buffer that pulling fills and handleEventNotify reads; its observer count
     * decides whether opcode 52 messages fetch events at all.
     */
    EventObservable evtObservable;
    /**
     * Builds the synthetic messages queued by handleEventNotify; pulling sets its uid from the
     * device before each round of event handling.
     */
    CreateNotifyEmu notifyEmu;
    public List evtList = new LinkedList();
    /**
     * Reused batch of opcode 114 messages that share one update type. run clears it before each
     * batch, so handleDataUpdateNotify must not keep the list after it returns.
     */
    ArrayList dataUpdates = new ArrayList();

    /**
     * Only stores the shared objects; nothing runs until the instance is given to a thread, which
     * calls run.
     */
    public NotifyHandleThread(Agent agent, List notifyBuf,EventObservable evtObservable) {
        this.agent=agent;
        this.notifyBuf=notifyBuf;
        this.evtObservable=evtObservable;
        this.notifyEmu=new CreateNotifyEmu();
    }
    static int tr=0;

    /**
     * Loops until the thread is interrupted or an exception escapes a handler; either way the loop
     * ends for good and only the stop message is logged.
     */
    public void run(){
    		try {

    			while (!Thread.currentThread().isInterrupted()) {
    				// An empty queue is polled once a second rather than waited on, so a new
    				// message can sit for up to a second before it is handled.
    				if (notifyBuf.size() == 0) {
    					// An interrupt during the sleep throws InterruptedException, which the
    					// outer catch turns into a normal stop.
    					Thread.sleep(1000L);
    					continue;
    				}
                byte[] mes = (byte[])notifyBuf.remove(0);

    				// Opcode 114 is a data update. The head message and every other queued 114
    				// message with the same one-byte update type at offset 44 are taken out
    				// together, so a burst of three disk updates is handled as one batch in queue
    				// order.
    				if (Tool.getInt(mes, 4, 2) == 114) {
                    dataUpdates.clear();
                    dataUpdates.add(mes);
                    int updateType = Tool.getInt(mes, 44, 1);
    					for (Iterator i = notifyBuf.iterator(); i.hasNext();){
    						byte[] mes2 = (byte[])i.next();
    						if (Tool.getInt(mes2, 4, 2) == 114){
    							if (Tool.getInt(mes2, 44, 1) == updateType) {
                            // Matching messages leave the queue here so they are not processed
                            // twice; 114 messages of other update types stay queued for later
                            // batches.
                            notifyBuf.remove(mes2);
                            dataUpdates.add(mes2);
                        }
    					}
                }
                    Tool.printDebugMsg("NotifyHandleThread Agent_Data_Update_Notify type:" + updateType + " size" + dataUpdates.size());
                    // The whole batch goes to one call, so the reloads in handleDataUpdateNotify
                    // that run once per batch cover every message in it.
                    handleDataUpdateNotify(dataUpdates);
    				} else {
    					// Opcode 52 announces new events. Every other queued 52 message is removed
    					// and only the last one found is kept, so several announcements collapse
    					// into one call that uses the latest message.
    					if (Tool.getInt(mes, 4, 2) == 52) {
    						for (Iterator i = notifyBuf.iterator(); i.hasNext();){
    							byte[]mes2 = (byte[])i.next();
    							if (Tool.getInt(mes2, 4, 2) == 52){
    								notifyBuf.remove(mes2);
    								mes = mes2;
    							}
    						}
                    Tool.printDebugMsg("NotifyHandleThread EventNotification");
    					}
    					// Messages of any other opcode, and the one kept 52 message, are handled
    					// one at a time.
    					handleNotify(mes);
    				}
    			}

    		} catch (Exception e) {
    			Tool.printDebugMsg("IO service NotifyHandleThread exception", e);
    		}

    		Tool.printDebugMsg("IO service NotifyHandleThread stop");
    	}
    
    /**
     * Fetches events from the agent until the cursor agent.curEvtIndex reaches nIndex, then
     * processes the whole event buffer; -1, or an index not past the cursor, does nothing.
     * Synchronized so two callers cannot advance the cursor at the same time.
     */
    public synchronized void pulling(long nIndex) {
        Tool.printDebugMsg("notify pulling event notify index:" + nIndex + " agent.curEvtIndex:" + agent.curEvtIndex);
        if (nIndex != -1 && nIndex > agent.curEvtIndex) {
            int addSize = 0;
            try {
                while (nIndex > agent.curEvtIndex){
                    long sIndex;
                    // Client type 7 reads up to 1024 events without a device ID; other clients
                    // read up to 2048 events for this device's ID. Both calls append to eventBuf
                    // and return a start index.
                    if (agent.clientType == 7) {
                        sIndex = agent.getVdsEvent(agent.curEvtIndex, 1024, evtObservable.eventBuf);
                    } else {
                        sIndex = agent.getEvent(agent.curEvtIndex, 2048, evtObservable.eventBuf, agent.device.deviceID);
                    }
                    // addSize changes from the buffer size before the call into the number of
                    // events this call added: with 5 events before and 8 after, it becomes 3.
                    addSize = evtObservable.eventBuf.size() - addSize;
                    // A call that adds nothing ends the loop even if nIndex has not been reached,
                    // so the loop cannot spin without progress.
                    if (addSize == 0) {
                        break;
                    }
                    // The cursor moves to the returned start index plus the count added. For
                    // example, start 100 with 3 events added gives 103.
                    agent.curEvtIndex = sIndex + addSize;

                    // Stores the current size as the baseline for the next round's delta.
                    addSize = evtObservable.eventBuf.size();

                }
                // notifyEmu gets the device uid before any synthetic message is built.
                notifyEmu.setUid(agent.device.uid);
                // Runs even when the loop stopped early, so events fetched in earlier rounds are
                // still handled.
                handleEventNotify();
            } catch (AgentException err) {
                // A failed fetch skips handleEventNotify entirely; events already appended stay in
                // eventBuf.
                err.printStackTrace();
                Tool.printDebugMsg(err);
            }
        }else{
            return;
        }
    }
    
    /**
     * Turns each buffered event into cache refreshes and synthetic messages, chosen by event type
     * and code, and queues those messages on notifyBuf. run handles them later; this method does
     * not. Observers are told the events are ready only after every event has been processed.
     */
    public void handleEventNotify(){
        for (Iterator j = evtObservable.eventBuf.iterator(); j.hasNext();) {
            Event evt = (Event) j.next();
            int type = 0;
            Tool.printDebugMsg("handleEventNotify event type:"+evt.evtType  );
            
            // Event types other than those listed queue nothing, but observers are still notified
            // for them at the end.
            switch (evt.evtType) {
                case    0x01:
                    //eventType = 0x01, then this is controller
                    pageUpdate();
                    // Page data is refreshed before the code is examined, so every controller
                    // event refreshes pages 51 and 52 and the peripheral status, whatever its
                    // code.
                    switch (evt.Controller_getCode()) {
                        case 0x11:
                            addToNotifyBuf( notifyEmu.ctlrDownNotifyEmu(-1));
                            break;
                        case 0x25:
                        case 0xA5:
                            addToNotifyBuf( notifyEmu.pageNotifyEmu(0,0,-1));
                            break;
                        case 0x81:
                            addToNotifyBuf( notifyEmu.redundantNotifyEmu(2,-1));
                            break;
                        case 0x89:
                            // Code 0x89 reloads the whole cache in place and queues no message.
                            initAllData();
                            break;
                        case 0x92:
                            // Only the two low bits of the modifier count. A modifier of 0x06
                            // masks to 0x02 and queues an LD message; 0x05 masks to 0x01 and
                            // queues nothing.
                            int evtCode = evt.Controller_getModifier() & 0x03;
                            if (evtCode == 0x02 || evtCode == 0x03) {
                                addToNotifyBuf( notifyEmu.ldNotifyEmu(0,0,0));
                            }
                            break;
                    }
                    break;
                case    0x11:
                    //eventType = 0x11, then this is drive
                    ArrayList chls=(ArrayList)agent.device.dataManager.getEIObjects(10);
                // Handles only drive channels whose logical number matches the event; if no such
                // channel exists, this loop queues nothing.
                for(Iterator i=chls.iterator();i.hasNext();){
                    Channel chl=(Channel)i.next();
                    if(chl.isDrive() && chl.getLogicalChannelNumber()==evt.Drive_getLogicalChlNum()){
                        Disk disk=agent.device.getDiskObject(evt.Drive_getLogicalChlNum(),evt.Drive_getScsiID());
                        if (disk != null){
                            // A disk whose status is at most 19, is not 9 and belongs to a logical
                            // drive (ID not 0) gets LD messages instead of a drive message; any
                            // other disk that is found gets a drive message. For example, status 9
                            // always takes the drive path.
                            if(disk.getDriveStatus() <= 19 && disk.getDriveStatus() != 9 && disk.getLogicalDriveID() != 0x0){
                                addToNotifyBuf(notifyEmu.ldNotifyEmu(evt.Drive_getLDId(),1,-1));
                                // Each logical volume that has the event's logical drive as a
                                // member is also queued, with type 2.
                                ArrayList LVs=(ArrayList)agent.device.dataManager.getEIObjects(13);
                                 for(Iterator v=LVs.iterator();v.hasNext();){
                                    LogicalVolume lv=(LogicalVolume)v.next();
                                    if(lv.getLDMember(evt.Drive_getLDId())!=null){
                                        addToNotifyBuf( notifyEmu.ldNotifyEmu(lv.getId(),2,-1));
                                    }
                                }
                            }else{
                                addToNotifyBuf( notifyEmu.driveNotifyEmu(evt.Drive_getLogicalChlNum(),evt.Drive_getScsiID(),-1));
                            }
                        }
                        // Queued whenever the event names a logical drive, even when the branch
                        // above already queued the same one, so the queue may carry it twice.
                        if(evt.Drive_getLDId() !=0x00 ){
                            addToNotifyBuf( notifyEmu.ldNotifyEmu(evt.Drive_getLDId(),1,-1));
                        }
                    }
                }
                // Every drive event queues its channel with type 1, whether or not a channel
                // matched above.
                addToNotifyBuf( notifyEmu.channelNotifyEmu(evt.Drive_getLogicalChlNum(),1,-1));
                    break;
                case    0x12:
                    //eventType = 0x12, then this is channel
                    addToNotifyBuf( notifyEmu.channelNotifyEmu(evt.Drive_getLogicalChlNum(),2,-1));
                    break;
                case    0x3F:
                    // Refreshes only the matching SAFTE device's status; nothing is queued.
                    updateGeneralTargetStatus(evt.Gene_getUnitDescriptor(),evt.Gene_getDeviceDescriptor());
                    //eventType = 0x3F, then this is SAFTE device
                    break;
                case    0x21:
                    //eventType = 0x21, then this is logical drive or logical volume
                    addToNotifyBuf(notifyEmu.ldNotifyEmu(evt.LD_getLDId(),
                    evt.LD_isLV()?2:1,-1));
                    // A logical drive that belongs to a volume (volume ID not 0) also has that
                    // volume queued, when the volume is cached.
                    if(!evt.LD_isLV()){
                        LogicalDrive ld=agent.device.getLDObject(evt.LD_getLDId());
                        if(ld!=null  && ld.getLogicalVolumeID() != 0x00){
                            LogicalVolume lv=agent.device.getLogicalVolumeObject(ld.getLogicalVolumeID());
                            if(lv!=null)
                                addToNotifyBuf( notifyEmu.ldNotifyEmu(lv.getId(),2,-1));
                        }
                    }
                    // The LD event code decides the follow-up message. 0x81 queues a mapping
                    // message with every field -1. The next group queues a drive message for all
                    // drives. The last group queues a drive message for the event's own channel
                    // and SCSI ID, with the code attached.
                    switch (evt.LD_getCode()) {
                        case 0x81:
                            addToNotifyBuf( notifyEmu.mappingNotifyEmu(-1,-1,-1,-1));
                            break;
                        case 0x83:
                        case 0x84:
                        case 0x03:
                            addToNotifyBuf( notifyEmu.driveNotifyEmu(-1,-1,-1));
                            break;
                        case 0xA1:
                        case 0xA2:
                            addToNotifyBuf( notifyEmu.driveNotifyEmu(-1,-1,-1));
                            break;
                        case 0x01:
                        case 0x43:
                        case 0x8b:
                        case 0x8c:
                        case 0xE1:
                            addToNotifyBuf( notifyEmu.driveNotifyEmu(evt.LD_getLogicalChlNum(),evt.LD_getScsiID(),evt.LD_getCode()));
                            break;
                    }

                    break;

                case 0x7F:
                    // Events of this type carry their object id as hexadecimal text after a label,
                    // ending at the next space or at the end of the text.
                    if (evt.evtString.indexOf("SI ID") >= 0 && evt.evtString.indexOf("Del") >= 0){ /*Delete BAS, notify to delete BAT if exist*/
                        // Example: for the text "SI ID:1A Del", the ID starts right after the
                        // colon, runs to the next space, and parses as hex 1A, which is 26.
                        int idpos = evt.evtString.indexOf("SI ID:") + "SI ID:".length();
                        int spacepos = evt.evtString.indexOf(" ", idpos);
                        if (spacepos < 0) spacepos = evt.evtString.length();
                        String id = evt.evtString.substring(idpos, spacepos);
                        // Long.parseLong throws NumberFormatException for text that is not hex.
                        // Neither this method nor pulling catches it, so it reaches the catch in
                        // run and ends the loop.
                        long batid = Long.parseLong(id, 16);
                        BAT bat = agent.device.getBATObject(batid);
                        if (bat != null){
                            // Only a cached BAT leads to a delete message; the message names the
                            // BAT's BAS uid, with object type 18.
                            addToNotifyBuf( notifyEmu.dataServiceNotifyEmu(Device.deleteCode, 18,
                                    bat.getBASUid(), 1));
                        }
                    }

                    // Each event text is checked against all three patterns, so one event can
                    // match several and queue several messages.
                    if (evt.evtString.indexOf("VP ID") >= 0 &&
                            evt.evtString.indexOf("Sync Complete") >= 0){ /*Sync complete, notify to update SMP*/
                        int idpos = evt.evtString.indexOf("VP ID:") + "VP ID:".length();
                        int spacepos = evt.evtString.indexOf(" ", idpos);
                        if (spacepos < 0) spacepos = evt.evtString.length();
                        String id = evt.evtString.substring(idpos, spacepos);
                        long smpid = Long.parseLong(id, 16);
                        SMP smp = agent.device.getSMPObject(smpid);
                        // A completed sync queues code 18 with type 34 for the SMP's uid, whereas
                        // the termination branch below uses Device.deleteCode.
                        if (smp != null)
                            addToNotifyBuf( notifyEmu.dataServiceNotifyEmu(18, 34,
                                    smp.getSMPUid(), 1));
                    }

                    if (evt.evtString.indexOf("VP ID") >= 0 &&
                            evt.evtString.indexOf("Terminated") >= 0){ /*Delete SMP, notify to delete SMP*/
                        int idpos = evt.evtString.indexOf("VP ID:") + "VP ID:".length();
                        int spacepos = evt.evtString.indexOf(" ", idpos);
                        if (spacepos < 0) spacepos = evt.evtString.length();
                        String id = evt.evtString.substring(idpos, spacepos);
                        long smpid = Long.parseLong(id, 16);
                        SMP smp = agent.device.getSMPObject(smpid);
                        // Termination queues two deletes: first for the source SMS uid, then for
                        // the SMP uid.
                        if (smp != null){
                            addToNotifyBuf( notifyEmu.dataServiceNotifyEmu(Device.deleteCode, 34,
                                    smp.getSrcSMSUid(), 1));
                            addToNotifyBuf( notifyEmu.dataServiceNotifyEmu(Device.deleteCode, 34,
                                    smp.getSMPUid(), 1));
                        }
                    }
                    break;
            }
        }
        // Observers are notified once per call, even if the buffer held no events.
        evtObservable.notifyEvtReady();
        
    }
     /**
      * Refreshes cached device data for a batch of opcode 114 messages that share one update type,
      * then passes each message's fields to agent.handler.notifyCall. Every message carries a
      * 4-byte uid at offset 40 and a 2-byte command code at offset 56; the bytes from offset 46
      * hold type-specific parameters. Most refresh failures are printed and skipped, so the
      * notification still goes out.
      */
     public void handleDataUpdateNotify(ArrayList list) {
        byte[] data0 = (byte[]) list.get(0);
        int opCode = 114;
        // The batch's type comes from the first message; run only groups messages of equal type,
        // so it holds for the rest. An unlisted type does nothing.
        int updateType = Tool.getInt(data0, 44, 1);
        boolean pass1 = false;
        boolean pass2 = false;
        switch(updateType){
            case 0:
                try {
                    // Type 0 is a controller page change; the peripheral device is reloaded once
                    // per batch, before any page is handled.
                    agent.device.initPeripheralDevice();
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
                //refresh the SAFTE devices only once per batch
                boolean refreshGeneTarget = false;
                for (Iterator i = list.iterator(); i.hasNext();) {
                    byte[] data = (byte[]) i.next();
                    int uid = Tool.getInt(data, 40, 4);
                    int cmdCode = Tool.getInt(data, 56, 2);
                    int page = Tool.getInt(data, 46, 1);
                    int subpage = Tool.getInt(data, 47, 1);
                    // SAFTE devices are refreshed at most once per batch, on the first message for
                    // page 1 subpage 1, even if several such messages arrive.
                    if(!refreshGeneTarget){
                        if(page == 0x01 && subpage == 0x01){
                            refreshGeneTarget = true;
                            try {
                                agent.device.refreshAllSAFTEDevices();
                            } catch (Exception e) {
                                Tool.printDebugMsg(e);
                            }
                        }
                    }
                    // Page and subpage pairs not listed in refreshPageData, such as 1/1, refresh
                    // nothing there.
                    refreshPageData(page,subpage);
                    if (agent.handler != null) {
                        agent.handler.notifyCall(opCode, updateType, uid, page, subpage, 0,0, cmdCode);
                    }
                  }
            break;
            case 1:
                // Type 1 is a channel change; with no handler, the channels are not refreshed at
                // all.
                if (agent.handler != null) {
                    for (Iterator i = list.iterator(); i.hasNext();) {
                        byte[] data = (byte[]) i.next();
                        int uid = Tool.getInt(data, 40, 4);
                        int cmdCode = Tool.getInt(data, 56, 2);
                        int chlLogNo = Tool.getInt(data, 46, 1);
                        int chlType = Tool.getInt(data, 47, 1);
                        // The channel list is fetched again for each message.
                        ArrayList chls=(ArrayList)agent.device.dataManager.getEIObjects(10);
                        // Channel type 1 selects drive channels, 2 selects host channels, and any
                        // other value selects every channel with that logical number. Refresh
                        // errors are dropped without a trace.
                        switch(chlType){
                            case 1:
                                for(Iterator j=chls.iterator();j.hasNext();){
                                    Channel chl=(Channel)j.next();
                                    if(chl.isDrive() && chl.getLogicalChannelNumber()==chlLogNo){
                                        try{
                                            agent.device.refreshEIObjectData(chl);
                                        }catch(Exception ex){
                                        }
                                    }
                                }
                            break;
                            case 2:
                                for(Iterator j=chls.iterator();j.hasNext();){
                                    Channel chl=(Channel)j.next();
                                    if(chl.isHost() && chl.getLogicalChannelNumber()==chlLogNo){
                                        try{
                                            agent.device.refreshEIObjectData(chl);
                                        }catch(Exception ex){
                                        }
                                    }
                                }
                            break;
                            default:
                                for(Iterator j=chls.iterator();j.hasNext();){
                                    Channel chl=(Channel)j.next();
                                    if(chl.getLogicalChannelNumber()==chlLogNo){
                                        try{
                                            agent.device.refreshEIObjectData(chl);
                                        }catch(Exception ex){
                                        }
                                    }
                                }
                            break;
                        }
                        agent.handler.notifyCall(opCode, updateType, uid, chlLogNo, chlType, 0, 0, cmdCode);
                    }
                } 
            break;
            case 2:
                for (Iterator i = list.iterator(); i.hasNext();) {
                    pass1 = false;
                    pass2 = false;
                    byte[] data = (byte[]) i.next();
                    int uid = Tool.getInt(data, 40, 4);
                    int cmdCode = Tool.getInt(data, 56, 2);
                    // The logical drive or volume ID is 4 bytes at offset 46; the type byte
                    // follows at offset 50.
                    int ldLvId = Tool.getInt(data, 46, 4);
                    int type = Tool.getInt(data, 50, 1);
                    // Type 2 is an LD or LV change. A type byte of 1 reloads channels, disks and
                    // logical drives; any other value also reloads logical volumes. Both flags are
                    // reset for each message, so each message runs its own reload.
                    if (type == 0x01 && !pass1) {
                        //init LDs
                        pass1 = true;
                        try {
                            agent.device.initAllChannels();
                            agent.device.initAllDisks();
                            agent.device.initAllLogicalDrives();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }else if(!pass2){
                        pass2 = true;
                        pass1 = true;
                        //init LDs & LVs
                        try {
                            agent.device.initAllChannels();
                            agent.device.initAllDisks();
                            agent.device.initAllLogicalDrives();
                            agent.device.initAllLogicalVolumes();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (agent.handler != null) {
                        agent.handler.notifyCall(opCode, updateType, uid, ldLvId, type, 0, 0, cmdCode);
                    }
                  }
            break;
            case 3:
                for (Iterator i = list.iterator(); i.hasNext();) {
                    byte[] data = (byte[]) i.next();
                    int uid = Tool.getInt(data, 40, 4);
                    int cmdCode = Tool.getInt(data, 56, 2);
                    int logicalMediaID = Tool.getInt(data, 46, 4);
                    // Type 3 is a partition change. The ID is tried as a logical drive first, then
                    // as a logical volume; an unknown ID skips the refresh but is still passed on.
                    Object ld=agent.device.getLDObject(logicalMediaID);
					if (ld == null) {
						ld = agent.device.getLogicalVolumeObject(logicalMediaID);
					}
                    if (ld != null){
						try {
							agent.device.updatePartitionData(ld, logicalMediaID);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
                    if (agent.handler != null) {
                        agent.handler.notifyCall(opCode, updateType, uid, logicalMediaID, 0, 0, 0, cmdCode);
                    }
                  }

            break;
            case 4:
                for (Iterator i = list.iterator(); i.hasNext();) {
                    byte[] data = (byte[]) i.next();
                    int uid = Tool.getInt(data, 40, 4);
                    int cmdCode = Tool.getInt(data, 56, 2);
                    int chlLogNo2 = Tool.getInt(data, 46, 1);
                    int scsiId = Tool.getInt(data, 47, 1);
                    int lunNo = Tool.getInt(data, 48, 1);
                    int volIdFormat = Tool.getInt(data, 49, 1);
                    // Type 4 reloads host LUNs and WWNs for each message, but only when a handler
                    // exists.
                    if (agent.handler != null) {
                        //host lun & WWNs
                        try {
                            agent.device.initAllHostLuns();
                            agent.device.initWWNs();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        agent.handler.notifyCall(opCode, updateType, uid, chlLogNo2, scsiId, lunNo, volIdFormat, cmdCode);
                    }
                  }
            break;
            case 5:
                for (Iterator i = list.iterator(); i.hasNext();) {
                    pass1 = false;
                    byte[] data = (byte[]) i.next();
                    int uid = Tool.getInt(data, 40, 4);
                    int cmdCode = Tool.getInt(data, 56, 2);
                    int chlLogNo3 = Tool.getInt(data, 46, 1);
                    int scsiId3 = Tool.getInt(data, 47, 1);
                    int op = Tool.getInt(data, 48, 1);
                    int subOp = Tool.getInt(data, 49, 1);
                    
                    // This command code skips its own message, which is neither refreshed nor
                    // passed on; later messages in the batch are still handled.
                    if (cmdCode == 35) {
                        /*cmdCode 35: stop here, no notification is passed on*/
                        continue;
                    } else if (chlLogNo3 == 255 || scsiId3 == 255 || pass1) {
                        // A value of 255 in the channel or SCSI ID field selects a full reload of
                        // all channels and disks instead of a single-disk refresh.
                        pass1 = true;
                        //reload all channels & disks
                        try {
                            agent.device.initAllChannels();
                            agent.device.initAllDisks();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        //single disk refresh
                        Disk disk = agent.device.getDiskObject(chlLogNo3, scsiId3);
                        // Single-disk path, in order: the disk is refreshed (or all disks reloaded
                        // if it is not cached), then every logical drive holding that disk, then
                        // each logical volume holding such a drive.
                        ArrayList LDs = agent.device.dataManager.getEIObjects(12);
                        ArrayList LVs = agent.device.dataManager.getEIObjects(13);
                        try {
                            if (disk != null) {
                                disk.refreshData();
                            } else {
                                agent.device.initAllDisks();
                            }
                            for (Iterator d = LDs.iterator(); d.hasNext();) {
                                LogicalDrive ld = (LogicalDrive) d.next();
                                if (ld.getDiskMember(chlLogNo3, scsiId3) != null) {
                                    ld.refreshData();
                                    for (Iterator v = LVs.iterator(); v.hasNext();) {
                                        LogicalVolume lv = (LogicalVolume) v.next();
                                        if (lv.getLDMember(ld.getId()) != null) {
                                            lv.refreshData();
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (agent.handler != null) {

                        agent.handler.notifyCall(opCode, updateType, uid, chlLogNo3, scsiId3, op, subOp, cmdCode);
                    }
                  }
            
            break;
            case 6:
                // Type 6 reads only the first message of the batch; the others are consumed
                // without being passed on.
                int uid0 = Tool.getInt(data0, 40, 4);
                int cmdCode0 = Tool.getInt(data0, 56, 2);

                if(agent.handler!=null)
                    agent.handler.notifyCall(opCode, updateType, uid0, cmdCode0);
            break;
            case 7:
                for (Iterator i = list.iterator(); i.hasNext();) {
                    pass1 = false;
                    byte[] data = (byte[]) i.next();
                    int uid = Tool.getInt(data, 40, 4);
                    int cmdCode = Tool.getInt(data, 56, 2);
                    int subCmd = Tool.getInt(data, 46, 1);
                    int op2 = Tool.getInt(data, 47, 1);
                    int sn = Tool.getInt(data, 48, 4);
                    int taskId = Tool.getInt(data, 52, 4);
                    
                    // Type 7: an op byte of 3 reloads channels, disks and logical drives, once per
                    // message, since pass1 is reset each time.
                    if (op2 == 0x03 && !pass1) {
                        pass1 = true;
                        try {
                            agent.device.initAllChannels();
                            agent.device.initAllDisks();
                            agent.device.initAllLogicalDrives();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (agent.handler != null) {

                        agent.handler.notifyCall(opCode, updateType, uid, subCmd, op2, sn, taskId, cmdCode);
                    }
                  }
            
            break;
            case 8:
                for (Iterator i = list.iterator(); i.hasNext();) {
                    pass1 = false;
                    byte[] data = (byte[]) i.next();
                    int uid = Tool.getInt(data, 40, 4);
                    int cmdCode = Tool.getInt(data, 56, 2);
                    // Type 8 refreshes nothing and passes on a 4-byte index read from offset 46.
                    int earlierIdx = Tool.getInt(data, 46, 4);

                    if(agent.handler!=null)
                        agent.handler.notifyCall(opCode, updateType, uid, earlierIdx,0,0,0, cmdCode);
                  }
            
            break;
            case 9:
                for (Iterator i = list.iterator(); i.hasNext();) {
                    pass1 = false;
                    byte[] data = (byte[]) i.next();
                    int uid = Tool.getInt(data, 40, 4);
                    int cmdCode = Tool.getInt(data, 56, 2);
                    int evtType = Tool.getInt(data, 46, 1);
                    
                    // Type 9: an event type of 1 reloads the peripheral device.
                    if (evtType == 1 && !pass1) {
                        pass1 = true;
                        try {
                            agent.device.initPeripheralDevice();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    if (agent.handler != null) {

                        agent.handler.notifyCall(opCode, updateType, uid, evtType, 0, 0, 0, cmdCode);
                    }
                  }
            
            break;
            case 10:
                 for (Iterator i = list.iterator(); i.hasNext();) {
                    byte[] data = (byte[]) i.next();
                    int uid = Tool.getInt(data, 40, 4);
                    int cmdCode = Tool.getInt(data, 56, 2);
                    // Type 10 carries an op byte at offset 46, an object type at 47 and an 8-byte
                    // object ID at 48. The op groups below are refresh and update (18, 20), reload
                    // (33, 161), drop from the cache (34, 162) and refresh members (37). Object
                    // types 1, 17, 18, 33 and 34 go with the SAS, BAS, BAT, SMS and SMP calls.
                    int op3 = Tool.getInt(data, 46, 1);
                    int objType = Tool.getInt(data, 47, 1);
                    long objId = Tool.getLong(data, 48, 8);
                    switch (op3) {
                        case 18:
                        case 20:
                            switch (objType) {
                                case 1:
                                    try {
                                        agent.device.refreshAllSASs();
                                        agent.device.refreahAllMediaExtents();
                                        // The SAS is looked up only after the SAS list and media
                                        // extents are refreshed, so the lookup sees the reloaded
                                        // list.
                                        agent.device.updateSAS(agent.device.getSASObject(objId));
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 17:
                                    try {
                                        agent.device.refreshAllBASs();
                                        agent.device.updateBAS(agent.device.getBASObject(objId));
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 18:
                                    try {
                                        agent.device.refreshAllBATs();
                                        BAT bat = null;
                                        // updateBAT runs only for a BAT found after the reload.
                                        if ((bat = agent.device.getBATObject(objId)) != null) {
                                            agent.device.updateBAT(bat);
                                        }
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 33:
                                    try {
                                        agent.device.initAllSMS();
                                        if(agent.device.getSMSObject(objId)!=null)
                                            agent.device.updateSMS(agent.device.getSMSObject(objId));
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 34:
                                    try {
                                        agent.device.initAllSMSAndSMP();
                                        if(agent.device.getSMPObject(objId)!=null)
                                            agent.device.updateSMP(agent.device.getSMPObject(objId));
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                            }
                            break;
                        case 33:
                        case 161:
                            switch (objType) {
                                case 1:
                                    try {
                                        agent.device.refreshAllSASs();
                                        agent.device.refreahAllMediaExtents();
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 18:
                                    // The object ID is looked up as a BAS here; when found, the
                                    // BATs under that BAS and its owning SAS are refreshed.
                                    BAS bas = agent.device.getBASObject(objId);

                                    if (bas != null) {
                                        try {
                                            agent.device.refreshBATs(bas.getOwnSAS().getSASUid(), bas.getBASUid());
                                        } catch (AgentException ex) {
                                            ex.printStackTrace();
                                        } catch (EIException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    break;
                                case 33:
                                    try {
                                        agent.device.initAllSMS();
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 34:
                                    try {
                                        agent.device.initAllSMSAndSMP();
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                            }
                            break;
                        case 34:
                        case 162:
                            switch (objType) {
                                case 1:
                                    SAS sas = agent.device.getSASObject(objId);
                                    if(sas!=null){
                                        // A delete only removes the cached SAS from lists 20 and
                                        // 33; nothing is reloaded from the device.
                                        agent.device.dataManager.getEIObjects(20).remove(sas);
                                        agent.device.dataManager.getEIObjects(33).remove(sas);
                                    }
                                    break;
                                case 18:
                                    BAT bat = agent.device.getBATObject(objId);
                                    if(bat!=null){
                                        // A deleted BAT is removed from lists 23, 35 and 36.
                                        agent.device.dataManager.getEIObjects(23).remove(bat);
                                        agent.device.dataManager.getEIObjects(35).remove(bat);
                                        agent.device.dataManager.getEIObjects(36).remove(bat);
                                    }
                                    break;
                                case 33:
                                    try {
                                        agent.device.initAllSMS();
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 34:
                                    try {
                                        agent.device.initAllSMSAndSMP();
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                            }
                            break;
                        case 37:
                            switch (objType) {
                                case 18:
                                    BAS bas = null;
                                    if ((bas = agent.device.getBASObject(objId)) != null) {
                                        try {
                                            agent.device.refreshBATs(bas.getSASUid(), bas.getBASUid());
                                        } catch (AgentException ex) {
                                            ex.printStackTrace();
                                        } catch (EIException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    break;
                                case 33:
                                    try {
                                        agent.device.initAllSMS();
                                        if(agent.device.getSMSObject(objId)!=null)
                                            agent.device.updateSMS(agent.device.getSMSObject(objId));
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 34:
                                    try {
                                        agent.device.initAllSMSAndSMP();
                                        if(agent.device.getSMPObject(objId)!=null)
                                            agent.device.updateSMP(agent.device.getSMPObject(objId));
                                    } catch (AgentException ex) {
                                        ex.printStackTrace();
                                    } catch (EIException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                            }
                            break;
                    }
                      // Type 10 messages reach the handler only when the device supports
                      // snapshots; the cache work above runs either way.
                      if (agent.device.supportSnapshot) {
                        if(agent.handler!=null)

                            agent.handler.notifyCall(opCode, updateType, uid, op3, objType, objId, 0, cmdCode);
                        }
                  }
            break;
            case 11:
                for (Iterator i = list.iterator(); i.hasNext();) {
                    pass1 = false;
                    byte[] data = (byte[]) i.next();
                    int uid = Tool.getInt(data, 40, 4);
                    int cmdCode = Tool.getInt(data, 56, 2);
                    int type = Tool.getInt(data, 46, 1);
                    int code = Tool.getInt(data, 47, 1);

                    // Type 11: type 3 with code 0 resets statistics for 0xC2, and again with a
                    // third argument of 0x02 when redundancy is enabled. Nothing is passed on for
                    // this type.
                    if (!pass1 && type == 0x03 && code == 0x00) {
                        pass1 = true;
                        try {
                            agent.device.setResetStatistics(0, 0xC2);
                            if (agent.device.isRedundantEnabled()) {
                                agent.device.setResetStatistics(0, 0xC2, (byte) 0x02);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (agent.handler != null) {
                    }

                }

            break;
        
        }
    }
     /**
      * Finds the SAFTE device with the given unit and device descriptors and reads its status. The
      * search stops after the first successful read. A failing read is ignored and the search
      * continues; no match does nothing.
      */
     public void updateGeneralTargetStatus(int unitDesc, int deviceDesc) {
        for (Iterator i = agent.device.SAFTEDevices.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            SAFTEUnit unit = (SAFTEUnit) entry.getKey();
            if (unit.descriptor == unitDesc) {
                CopyOnWriteArrayList devs = (CopyOnWriteArrayList) entry.getValue();
                // A unit with no device list is skipped.
                if (devs == null)
                {
                    continue;
                }
                for (Iterator j = devs.iterator(); j.hasNext();) {
                    SAFTEDevice dev = (SAFTEDevice) j.next();
                    if (dev.descriptor == deviceDesc) {
                        try {
                            agent.device.getDeviceStatus(dev);
                            return;
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        }
    }
    /**
     * Reloads controller pages, channels, peripheral device, SAFTE devices, disks, logical drives
     * and logical volumes, in that order. An exception stops the remaining reloads and is only
     * printed.
     */
    public void initAllData(){
        try{
            agent.device.initControllerPagesData();
            agent.device.initAllChannels();
            agent.device.initPeripheralDevice();
            agent.device.initAllSAFTEDevices();
            agent.device.initAllDisks();
            agent.device.initAllLogicalDrives();
            agent.device.initAllLogicalVolumes();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes pages 51 and 52 and the peripheral device status; a failure skips the rest.
     */
    private void pageUpdate() {
        try {
            agent.device.getPage51().refreshData();
            agent.device.getPage52().refreshData();
            agent.device.getPeripheralDeviceStatus().refreshData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
     /**
      * Appends to the shared queue; run handles the message after everything already queued, never
      * immediately.
      */
     public void addToNotifyBuf(byte [] data){
        notifyBuf.add(data);
    }
    /**
     * Handles a single non-114 message by opcode; unknown opcodes are ignored. cmdCode stays 0
     * throughout, so every command code passed on from here is 0.
     */
    public void handleNotify(byte[] data) {
        int opCode = Tool.getInt(data, 4, 2);
        int cmdCode = 0;
        switch (opCode) {

            case 52: //Push event handler, pulling the event
                long nIndex = -1;
                // Events are fetched only while someone observes them; otherwise the announcement
                // is dropped and the cursor does not move.
                if (evtObservable.countObservers() > 0) {
                    int pos = 40;
                    if (agent.clientType != 7) {
                        // For other clients, the message holds 8-byte records from offset 40, each
                        // a 4-byte device ID followed by a 4-byte event index. Example: a 56-byte
                        // message has records at 40 and 48; if the one at 48 carries this device's
                        // ID, the index at 52 is used. No match leaves -1, which pulling ignores.
                        for (; pos < data.length; pos += 8) {
                            if (Tool.getInt(data, pos, 4) == agent.device.deviceID) {
                                nIndex = Tool.getLong(data, pos + 4, 4);
                                break;
                            }
                        }
                    } else {
                        // Client type 7 reads a single index at offset 44, with no device ID
                        // check.
                        nIndex = Tool.getLong(data, pos + 4, 4);
                    }
                    pulling(nIndex);
                }
                break;
            case 59://Lock holder changed, the lock has been released
                // The lock flag is cleared before the handler check, so it changes even when no
                // handler exists.
                agent.HASLOCK=false;
                if (agent.handler == null) {
                    break;
                }
                // When agent.proMaj is 4 or more, byte 44 gives the length of the value read at
                // offset 48; otherwise 4 bytes are read at offset 44.
                if(agent.proMaj >= 4){
                    Tool.printDebugMsg("lockholderchange " + data[44]);
                    // agent.handler is checked for null here and in cases 61, 113, 350 and 362.
                    agent.handler.notifyCall(opCode, 0, Tool.getInt(data, 40, 4), Tool.getInt(data, 48, data[44]));
                }else{
                    agent.handler.notifyCall(opCode, 0, Tool.getInt(data, 40, 4),Tool.getInt(data, 44, 4));
                }
                break;
            case 61: // controller mode changed, only mode 0x06 is passed on
                // The mode is one byte at offset 40.
                int currentMode = Tool.getInt(data, 40, 1);
                if (currentMode == 0x06 && agent.handler != null) {
                    agent.handler.notifyCall(opCode, 0, 0, cmdCode);
                }
                break;
            case 113:

                    if (agent.handler != null) {
                        agent.handler.notifyCall(opCode, 0, 0, cmdCode);
                    }
                break;
            case 350:
                // Passes on the 4-byte uid at offset 40.
                if (agent.handler != null)
                    agent.handler.notifyCall(opCode, 0, Tool.getInt(data, 40, 4), 0);
                break;
            case 362:
                if (agent.handler != null)
                    agent.handler.notifyCall(opCode, 0, Tool.getInt(data, 40, 4), 0);
                break;

            default:
                break;
        }
    }
    
    /**
     *  refresh related controller page data when detect data update
     */
    void refreshPageData(int page, int subpage) {
        // Maps a page and subpage pair to the page object named after both digits; for example,
        // page 0x01 subpage 0x08 refreshes getPage18. Pairs not listed refresh nothing, and a
        // refresh error is printed and swallowed.
        try {
            if (page == 0x00 && subpage == 0x00) {
                agent.device.getPage00().refreshData();
            } else if (page == 0x01 && subpage == 0x08) {
                agent.device.getPage18().refreshData();
            } else if (page == 0x01 && subpage == 0x09) {
                agent.device.getPage19().refreshData();
            } else if (page == 0x02 && subpage == 0x01) {
                agent.device.getPage21().refreshData();
            } else if (page == 0x02 && subpage == 0x04) {
                agent.device.getPage24().refreshData();
            } else if (page == 0x03 && subpage == 0x01) {
                agent.device.getPage31().refreshData();
            } else if (page == 0x04 && subpage == 0x01) {
                agent.device.getPage41().refreshData();
            } else if (page == 0x05 && subpage == 0x01) {
                agent.device.getPage51().refreshData();
            } else if (page == 0x05 && subpage == 0x02) {
                agent.device.getPage52().refreshData();
            } else if (page == 0x06 && subpage == 0x01) {
                agent.device.getPage61().refreshData();
            } else if (page == 0x06 && subpage == 0x02) {
                agent.device.getPage62().refreshData();
            } else if (page == 0x06 && subpage == 0x09) {
                agent.device.getPage69().refreshData();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
