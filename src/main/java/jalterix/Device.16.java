package jalterix;
import jalterix.data.DataManager;
import jalterix.data.EIObject;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.message.CreateDataServiceCmd;
import java.util.ArrayList;
import java.util.Iterator;
import tool.Tool;

/**
 * Holds controller objects in dataManager lists keyed by number: 20 SAS, 21 media extents, 22 BAS,
 * 23 BAT, 33 pools, 34 and 39 BAS subsets, 35 and 36 BAT subsets. Every method is synchronized, so
 * refreshes on one device never interleave.
 */
public class Device implements Cloneable {

    /**
     * Every request is built through dcmd, so it must be set before any method here is called.
     */
    CreateDataServiceCmd dcmd;
    public DataManager dataManager = new DataManager();
    public int objInterfaceIdCode = -1;

    public synchronized BAS updateBAS(BAS oldBAS) throws AgentException, EIException {
        // The buffer size differs by object type and must be large enough for the whole response,
        // including the first 24 bytes.
        byte[] data = new byte[124];
        this.getBASData(oldBAS.getSASUid(), oldBAS.getBASUid(), data);
        oldBAS.source = Tool.shiftByte(data, 24);
        ArrayList fvvs = this.dataManager.getEIObjects(34);
        // The BAS is taken out of both lists and then added back only to the one that matches its
        // new data. A BAS that matches neither ends up in neither. Lists 34 and 39 are used
        // without a null check.
        fvvs.remove(oldBAS);
        ArrayList fvss = this.dataManager.getEIObjects(39);
        fvss.remove(oldBAS);
        if (oldBAS.isBASForVirtualVolume()) {
            fvvs.add(oldBAS);
        } else if (oldBAS.isBASForVirtualSnapshot()) {
            fvss.add(oldBAS);
        }
        return oldBAS;
    }

    public synchronized SAS updateSAS(SAS oldSAS) throws AgentException, EIException {
        byte[] data = new byte[104];
        this.getSASData(oldSAS.getSASUid(), data);
        oldSAS.source = Tool.shiftByte(data, 24);
        // mapping() runs on the new source before isPool() decides whether the SAS stays in the
        // pool list.
        oldSAS.mapping();
        ArrayList pools = this.dataManager.getEIObjects(33);
        pools.remove(oldSAS);
        if (oldSAS.isPool()) {
            pools.add(oldSAS);
        }
        return oldSAS;
    }

    public synchronized SASMediaExtent updateSASMediaExtent(SASMediaExtent oldSASMediaExtent) throws AgentException, EIException {
        byte[] data = new byte[144];
        this.getSASMediaExtentData(oldSASMediaExtent.getSASUid(), oldSASMediaExtent.getMediaExtentUid(), data);
        oldSASMediaExtent.source = Tool.shiftByte(data, 24);
        // The result of mapping() is returned, not the argument itself.
        return oldSASMediaExtent.mapping();
    }

    public synchronized void getBATData(long SASUid, long BASUid, long BATUid, byte[] outputData) throws AgentException, EIException {
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        byte[] output = null;
        int addiStatus = 0;
        // The four ids passed are the SAS, media extent, BAS and BAT, in that order. -1L fills the
        // slots this request does not use.
        this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x11, 0x12, SASUid, -1L,
                BASUid, BATUid), outputData);
        output = Tool.shiftByte(outputData, 16);
        // chkStatus gets the status area starting 16 bytes into the response.
        this.chkStatus(output);
    }

    public synchronized void getBASData(long SASUid, long BASUid, byte[] outputData) throws AgentException, EIException {
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        byte[] output = null;
        int addiStatus = 0;
        this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x11, 0x11, SASUid, -1L,
                BASUid, -1L), outputData);
        output = Tool.shiftByte(outputData, 16);
        addiStatus = Tool.getInt(output, 6, 2);
        this.chkStatus(output);
    }

    public synchronized void getSASData(long sasId, byte[] outputData) throws AgentException, EIException {
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        byte[] output = null;
        int addiStatus = 0;
        this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x11, 0x1, sasId, -1L,
                -1L, -1L), outputData);
        output = Tool.shiftByte(outputData, 16);
        addiStatus = Tool.getInt(output, 6, 2);
        this.chkStatus(output);
    }
    
    public synchronized void getSASMediaExtentData(long sasId, long sasMeId, byte[] outputData) throws AgentException, EIException {
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        byte[] output = null;
        int addiStatus = 0;
        this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x11, 0x2, sasId, sasMeId,
                -1L, -1L), outputData);
        output = Tool.shiftByte(outputData, 16);
        addiStatus = Tool.getInt(output, 6, 2);
        this.chkStatus(output);
    }

    public synchronized void initAllSASAndBASAndBAT() throws AgentException, EIException {
        byte[] out = new byte[104];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        SAS sas = null;
        byte[] output = null;
        int addiStatus = 0;
        long sasId = 0;

        // All nine lists are created or emptied before the loop. initAllMediaExtents and
        // initAllBAS fetch lists 21 and 22 without a null check. clear() keeps the same list
        // objects in place.
        ArrayList SASs = this.dataManager.getEIObjects(20);
        if (SASs == null) {
            SASs = new ArrayList();
            dataManager.addData(20, SASs);
        } else {
            SASs.clear();
        }
        
        ArrayList BASs = this.dataManager.getEIObjects(22);
        if (BASs == null) {
            BASs = new ArrayList();
            dataManager.addData(22, BASs);
        } else {
            BASs.clear();
        }
        
        ArrayList SAS_MEs = this.dataManager.getEIObjects(21);
        if (SAS_MEs == null) {
            SAS_MEs = new ArrayList();
            dataManager.addData(21, SAS_MEs);
        } else {
            SAS_MEs.clear();
        }
        
        ArrayList BATs = this.dataManager.getEIObjects(23);
        if (BATs == null) {
            BATs = new ArrayList();
            dataManager.addData(23, BATs);
        } else {
            BATs.clear();
        }
        
        ArrayList POOLs = this.dataManager.getEIObjects(33);
        if (POOLs == null) {
            POOLs = new ArrayList();
            dataManager.addData(33, POOLs);
        } else {
            POOLs.clear();
        }
        
        ArrayList BASsForVolumes = this.dataManager.getEIObjects(34);
        if (BASsForVolumes == null) {
            BASsForVolumes = new ArrayList();
            dataManager.addData(34, BASsForVolumes);
        } else {
            BASsForVolumes.clear();
        }
        
        ArrayList BASsForSnapshots = this.dataManager.getEIObjects(39);
        if (BASsForSnapshots == null) {
            BASsForSnapshots = new ArrayList();
            dataManager.addData(39, BASsForSnapshots);
        } else {
            BASsForSnapshots.clear();
        }
        
        ArrayList VirtualVols = this.dataManager.getEIObjects(35);
        if (VirtualVols == null) {
            VirtualVols = new ArrayList();
            dataManager.addData(35, VirtualVols);
        } else {
            VirtualVols.clear();
        }
        
        ArrayList VirtualSnapshots = this.dataManager.getEIObjects(36);
        if (VirtualSnapshots == null) {
            VirtualSnapshots = new ArrayList();
            dataManager.addData(36, VirtualSnapshots);
        } else {
            VirtualSnapshots.clear();
        }
        
         // Each request passes the uid of the last object returned, starting at 0, and the
         // controller answers with the next one. For example, if it returns a SAS with uid 5, the
         // next request asks with 5.
         while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x1, sasId, -1L, -1L, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            // The loop stops on any non-zero status, but only status 1 means nothing was returned.
            // Any other non-zero value still stores the object read in that pass before the loop
            // ends. The other enumeration loops below work the same way.
            if (addiStatus != 1) {
                // Object data starts 8 bytes into the status area, which itself starts 16 bytes
                // into the response: 16 + 8 = 24. The update methods rely on this when they use
                // shiftByte(data, 24).
                byte[] rawData = Tool.shiftByte(output, 8);
                sas = new SAS(rawData, this);
                SASs.add(sas);
                if(sas.isPool()) POOLs.add(sas);
                sasId = sas.getSASUid();
                // The extents and BASs of each SAS are read right after that SAS, using its uid,
                // before the cursor moves on.
                this.initAllMediaExtents(sasId);
                this.initAllBAS(sasId);
            }
        }
        
        // These checks run once more after every SAS has been read, so their results cover all of
        // them.
        this.checkBASforVirtualVolume();
        this.checkVirtualVolume();
        this.checkBASforVirtualSnapshot();
        this.checkVirtualSnapshots();
        this.checkBASforVolPairAsync();
    }

    public synchronized void initAllSASs() throws AgentException, EIException {
        this.refreshAllSASs();
        ArrayList tmpSASs = this.dataManager.getEIObjects(20);
        for(int i=0; i<tmpSASs.size(); i++) {
            // initAllMediaExtents does not create list 21, so that list must already exist when
            // this runs.
            this.initAllMediaExtents(((SAS)tmpSASs.get(i)).getSASUid());
        }
    } 
    
    public synchronized void refreshAllSASs() throws AgentException, EIException {
        byte[] out = new byte[104];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        SAS sas = null;
        byte[] output = null;
        int addiStatus = 0;
        long sasId = 0;

        ArrayList SASs = this.dataManager.getEIObjects(20);
        if (SASs == null) {
            SASs = new ArrayList();
            dataManager.addData(20, SASs);
        } else {
            SASs.clear();
        }
        
        ArrayList Pools = this.dataManager.getEIObjects(33);
        if (Pools == null) {
            Pools = new ArrayList();
            dataManager.addData(33, Pools);
        } else {
            Pools.clear();
        }
        
        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x1, sasId, -1L, -1L, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] rawData = Tool.shiftByte(output, 8);
                sas = new SAS(rawData, this);
                SASs.add(sas);
                if(sas.isPool()) Pools.add(sas);
                sasId = sas.getSASUid();
            }
        }
    }
    
    public synchronized void refreahAllMediaExtents() throws AgentException, EIException {
        ArrayList SAS_MEs = this.dataManager.getEIObjects(21);
        if (SAS_MEs == null) {
            SAS_MEs = new ArrayList<>();
            dataManager.addData(21, SAS_MEs);
        } else {
            SAS_MEs.clear();
        }
        ArrayList SASs = this.dataManager.getEIObjects(20);
        // Because list 21 was just emptied, each refreshMediaExtents call here keeps nothing from
        // before and only adds what it reads.
        for (Iterator i = SASs.iterator(); i.hasNext();) {
            SAS sas = (SAS) i.next();
            this.refreshMediaExtents(sas.getSASUid());
        }
    }
    
    public synchronized void refreshMediaExtents(long SASUid) throws AgentException, EIException {
        ArrayList SAS_MEs = this.dataManager.getEIObjects(21);
        byte[] out = new byte[144];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        SASMediaExtent extent = null;
        byte[] output = null;
        int addiStatus = 0;
        long MEUid = 0;
        
        // keep the extents of the other SASs, this SAS's extents are read again below
        if (SAS_MEs == null) {
            SAS_MEs = new ArrayList<>();
            dataManager.addData(21, SAS_MEs);
        } else {
            // Entries of other SASs are copied into a new list that is handed to addData, instead
            // of editing the stored list in place. The copy is shallow, so the extent objects are
            // shared.
            ArrayList tmp = (ArrayList) SAS_MEs.clone();
            SAS_MEs = new ArrayList<>();
            for(Iterator i = tmp.iterator(); i.hasNext();) {
                SASMediaExtent sasME = (SASMediaExtent)i.next();
                if(sasME.getSASUid() != SASUid) {
                    SAS_MEs.add(sasME);
                }
            }
            dataManager.addData(21, SAS_MEs);
        }

        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x2, SASUid, MEUid, -1L, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] rawData = Tool.shiftByte(output, 8);
                // Unlike initAllMediaExtents, every extent returned is stored here, whatever its
                // uid.
                extent = new SASMediaExtent(rawData, this);
                SAS_MEs.add(extent);
                MEUid = extent.getMediaExtentUid();
            }
        }
    }

    public synchronized void refreshAllBASs() throws AgentException, EIException { 
        ArrayList BASs = this.dataManager.getEIObjects(22);
        if (BASs == null) {
            BASs = new ArrayList();
            dataManager.addData(22, BASs);
        } else {
            BASs.clear();
        }
        ArrayList SASs = this.dataManager.getEIObjects(20);
        // Each refreshBASs call runs the checks itself, and they run once more below after every
        // SAS is done.
        for (Iterator i = SASs.iterator(); i.hasNext();) {
            SAS sas = (SAS) i.next();
            this.refreshBASs(sas.getSASUid());
        }
        checkBASforVirtualVolume();
        checkVirtualVolume();
        checkBASforVirtualSnapshot();
        checkVirtualSnapshots();
        checkBASforVolPairAsync();
    }
    
    public synchronized void refreshBASs(long SASUid) throws AgentException, EIException {
        ArrayList BASs = this.dataManager.getEIObjects(22);
        if (BASs == null) {
            BASs = new ArrayList();
            dataManager.addData(22, BASs);
        } else {
            // Same pattern as refreshMediaExtents: BASs of other SASs are kept and this SAS's BASs
            // are read again. Their BATs are not re-read here.
            ArrayList tmp = (ArrayList) BASs.clone();
            BASs = new ArrayList<>();
            for (Iterator i = tmp.iterator(); i.hasNext();) {
                BAS bas = (BAS) i.next();
                if (bas.getSASUid() != SASUid) {
                    BASs.add(bas);
                }
            }
            dataManager.addData(22, BASs);
        }
        byte[] out = new byte[144];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        EIObject bas = null;
        byte[] output = null;
        int addiStatus = 0;
        long BASUid = 0;

        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x11, SASUid, -1L, BASUid, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] rawData = Tool.shiftByte(output, 8);
                bas = new BAS(rawData, this);
                BASs.add(bas);
                BASUid = ((BAS)bas).getBASUid();
            }
        }
        checkBASforVirtualVolume();
        checkVirtualVolume();
        checkBASforVirtualSnapshot();
        checkVirtualSnapshots();
        checkBASforVolPairAsync();
    }
    
    public synchronized void refreshAllBATs() throws AgentException, EIException {
        ArrayList BATs = this.dataManager.getEIObjects(23);
        if (BATs == null) {
            BATs = new ArrayList();
            dataManager.addData(23, BATs);
        } else {
            BATs.clear();
        }
        ArrayList BASs = this.dataManager.getEIObjects(22);
        // List 23 is rebuilt one BAS at a time from list 22, so list 22 must already exist and be
        // current.
        for (Iterator i = BASs.iterator(); i.hasNext();) {
            BAS bas = (BAS) i.next();
            this.refreshBATs(bas.getSASUid(), bas.getBASUid());
        }
        checkBASforVirtualVolume();
        checkVirtualVolume();
        checkBASforVirtualSnapshot();
        checkVirtualSnapshots();
        checkBASforVolPairAsync();
    }

    public synchronized void refreshBATs(long SASUid, long BASUid) throws AgentException, EIException {
        byte[] out = new byte[112];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        BAT bat = null;
        byte[] output = null;
        int addiStatus = 0;
        long BATUid = 0;
        ArrayList tmp = new ArrayList<>();
        ArrayList tmpVVol = new ArrayList<>();
        ArrayList tmpVSnapshot = new ArrayList<>();

        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x12, SASUid, -1L, BASUid, BATUid), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] rawData = Tool.shiftByte(output, 8);
                bat = new BAT(rawData, this);
                tmp.add(bat);
                // These two tests are independent, so one BAT can go into both the virtual volume
                // list and the virtual snapshot list.
                if(bat.isVirtualVolume()) {
                    tmpVVol.add(bat);
                }
                if(bat.isVirtualSnapshot()) {
                    tmpVSnapshot.add(bat);
                }
                BATUid = bat.getBATUid();
            }
        }
            // Every BAT of this BAS is read before any stored list is touched, so if chkStatus
            // throws partway through, lists 23, 35 and 36 keep their previous contents.
            ArrayList BATs = this.dataManager.getEIObjects(23);
            if (BATs == null) {
                BATs = new ArrayList();
                dataManager.addData(23, BATs);
            }
            ArrayList VVols = this.dataManager.getEIObjects(35);
            if (VVols == null) {
                VVols = new ArrayList();
                dataManager.addData(35, VVols);
            }
            ArrayList VSnapshots = this.dataManager.getEIObjects(36);
            if (VSnapshots == null) {
                VSnapshots = new ArrayList();
                dataManager.addData(36, VSnapshots);
            }
            
            // replace the entries of this BAS with the freshly read ones
            ArrayList tmp2 = (ArrayList) BATs.clone();
            for(Iterator i = tmp2.iterator(); i.hasNext();) {
                BAT batt = (BAT)i.next();
                if(batt.getBASUid() == BASUid) {
                    i.remove();
                }
            }
            tmp2.addAll(tmp);
            
            ArrayList tmp3 = (ArrayList) VVols.clone();
             for(Iterator i = tmp3.iterator(); i.hasNext();) {
                BAT batt = (BAT)i.next();
                if(batt.getBASUid() == BASUid) {
                    i.remove();
                }
            }
            tmp3.addAll(tmpVVol);
            
            ArrayList tmp4 = (ArrayList) VSnapshots.clone();
             for(Iterator i = tmp4.iterator(); i.hasNext();) {
                BAT batt = (BAT)i.next();
                if(batt.getBASUid() == BASUid) {
                    i.remove();
                }
            }
            tmp4.addAll(tmpVSnapshot);
            
            // The merged lists replace the stored ones; references taken earlier still see the old
            // lists. Re-read BATs are appended at the end, so their position changes.
            dataManager.addData(23, tmp2);
            dataManager.addData(35, tmp3);
            dataManager.addData(36, tmp4);
        
        
        checkBASforVirtualVolume();
        checkVirtualVolume();
        checkBASforVirtualSnapshot();
        checkVirtualSnapshots();
        checkBASforVolPairAsync();
        
    }

    public synchronized void initAllMediaExtents(long SASUid) throws AgentException, EIException {
        ArrayList SAS_MEs = this.dataManager.getEIObjects(21);
        byte[] out = new byte[144];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        SASMediaExtent extent = null;
        byte[] output = null;
        int addiStatus = 0;
        long MEUid = 0;

        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x2, SASUid, MEUid, -1L, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] tmpIE = Tool.shiftByte(output, 8);
                extent = new SASMediaExtent(Tool.shiftByte(output, 8), this);
                // Extents with a uid of 0 or less are not stored and do not move the cursor.
                if (extent.getMediaExtentUid() > 0) {
                    // contains and remove go by equals, so an extent read again replaces the
                    // stored one and moves to the end of the list.
                    if (SAS_MEs.contains(extent)) {
                        SAS_MEs.remove(extent);
                    } 
                    SAS_MEs.add(extent);
                    MEUid = extent.getMediaExtentUid();
                }
            }
        }
    }

    private synchronized void initAllBAS(long SASUid) throws AgentException, EIException {
        ArrayList BASs = this.dataManager.getEIObjects(22);
        byte[] out = new byte[144];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        BAS bas = null;
        byte[] output = null;
        int addiStatus = 0;
        long BASUid = 0;

        while (addiStatus == 0) {
            this.getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 0x1, 0x11, SASUid, -1L, BASUid, -1L), out);
            output = Tool.shiftByte(out, 16);
            addiStatus = Tool.getInt(output, 0x6, 0x2);
            this.chkStatus(output);
            if (addiStatus != 1) {
                byte[] rawData = Tool.shiftByte(output, 8);
                bas = new BAS(rawData, this);
                BASs.add(bas);
                BASUid = bas.getBASUid();
                // The BATs of each BAS are read as soon as that BAS arrives, using its uid.
                this.initAllBAT(SASUid, BASUid);
            }
        }
        this.checkBASforVirtualVolume();
        this.checkVirtualVolume();
        this.checkBASforVirtualSnapshot();
        this.checkVirtualSnapshots();
        this.checkBASforVolPairAsync();
    }
    
}
