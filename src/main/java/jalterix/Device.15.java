package jalterix;
import jalterix.data.DataManager;
import jalterix.data.LdOpSetting;
import jalterix.data.PAGE110;
import jalterix.dataService.BAT;
import jalterix.dataService.dataServiceCode;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import tool.Tool;

public class Device implements Cloneable{
    Agent agent;
    CreateEICmd cmd;
    CreateDataServiceCmd dcmd;

    /** an object which uses this object, ex: AutoRaid2 */
    public Component creater;
    /** target UID of this object */
    public int uid;
    public int deviceID;
    public DataManager dataManager=new DataManager();

    String eiSpecVer="";
    public boolean support347FW=false;
    public boolean support348FW=false;
    public boolean support349FW=false;
    public boolean support351FW=false;
    public boolean support361FW=false;
    public boolean support371FW=false;

    /*Data Service*/
    public boolean supportSnapshot=false;
    public boolean supportMediaExtentAccess=false;
    public boolean supportIscsiIQN=true;
    public int objInterfaceIdCode=-1;
    public int objInterfaceIdCode_mediaExtentAccess=-1;

    public LdOpSetting chkLdOp=null;

    public void setPollSafteDevicesStatus(long magicNo,boolean canDoPollSafteDevs){
        agent.io.setSESPollThreadUpdateSafteDeviceStatus(magicNo,canDoPollSafteDevs);
    }
    /**
     * This command fills in the CDB for the ATA Pass-through request
     *
     * @return ATA_PassthroughCmdCDB
     */
    public byte[] fillATA_PassthroughCmdCDB(int dataTransferByteSize) {
        byte[] b = new byte[27];
        Arrays.fill(b, (byte) 0);
        b[2] = 0x02;
        b[4] = 0x07;
        b[5] = 0x07;
        b[7] = 0x07;
        // Only the low 16 bits of the size are sent, low byte first. 512 gives b[9]=0x00 and
        // b[11]=0x02, while 70000 (0x11170) becomes b[9]=0x70 and b[11]=0x11.
        b[9] = (byte) (dataTransferByteSize & 0xFF);
        b[11] = (byte) ((dataTransferByteSize >> 8) & 0xFF);
        b[19] = (byte) 0x92;
        // The loop writes 1 to 7 into the even bytes 6 to 18 and into bytes 20 to 26. It never
        // touches bytes 9, 11 or 19, so the values set above survive.
        for (int i = 0; i < 7; i++) {
            b[6 + (i * 2)] = (byte) (i + 1);
            b[20 + i] = (byte) (i + 1);
        }
        return b;
    }

    /* Issue a simple SCSI command and return its command tag.
   */
    public synchronized long issueSimpleCmd(
            int logChlNo,
            int deviceId,
            int deviceLUN,
            int Options,
            int senseDataLen,
            int dataTransferLen,
            int cmdTomeout,
            byte[] CDB_data)
            throws AgentException, IssueScsiCmdException{

        // Channel, device and LUN go at bytes 8-10, options at 12, CDB length at 14, sense length
        // at 15, transfer length at 16-19, timeout at 20-23 and the CDB from 24. Each one-byte
        // field keeps only the low 8 bits, so a CDB longer than 255 bytes reports a wrapped
        // length.
        byte[] dataBlock = new byte[24 + CDB_data.length];
        byte[] outputData = new byte[20];
        Arrays.fill(dataBlock, (byte) 0);
        dataBlock[8] = (byte) logChlNo;
        dataBlock[9] = (byte) deviceId;
        dataBlock[10] = (byte) deviceLUN;
        dataBlock[12] = (byte) Options;
        dataBlock[14] = (byte) CDB_data.length;
        dataBlock[15] = (byte) senseDataLen;
        Tool.setValue(dataBlock, dataTransferLen, 16, 4);
        Tool.setValue(dataBlock, cmdTomeout, 20, 4);
        System.arraycopy(CDB_data, 0, dataBlock, 24, CDB_data.length); //add command data block command&length byte done

        agent.ndPassThrough(cmd.setIssueSCSICmd(1, dataBlock), outputData, deviceID);
        // The status is checked before the tag is read, so a failed command throws instead of
        // returning a tag.
        chkIssueScsiCmdStatus(outputData);
        long cmdTag = Tool.getLong(outputData, 12, 8);

        return cmdTag;
    }

    /* Send data to the controller for a command specified by cmdTag.
   Returns an array with the byte offset and copied length at the specified data source.
   the parameter data is the data source.
   */
    public synchronized int[] issueScsiCmdSend(long cmdTag, int offset, int dataLen, byte[] data, int dataOffset)
            throws AgentException, IssueScsiCmdException {

        byte[] dataBlock = new byte[24 + dataLen];
        byte[] outputData = new byte[28];

        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);
        Tool.setValue(dataBlock, dataLen, 20, 4);

        // With data null or dataLen 0 the payload stays zero bytes, yet the length field still
        // announces dataLen. The bytes sent are data[dataOffset] up to data[dataOffset + dataLen -
        // 1].
        if (dataLen != 0&&data!=null) {
            System.arraycopy(data, dataOffset, dataBlock, 24, dataLen);    //add data block done
        }
        agent.ndPassThrough(cmd.setIssueSCSICmd(2, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);

        int[] offsetAndCopiedLen = new int[2];
        offsetAndCopiedLen[0] = Tool.getInt(outputData, 20, 4);
        offsetAndCopiedLen[1] = Tool.getInt(outputData, 24, 4);
        return offsetAndCopiedLen;
    }

    protected byte[] issuerecvData=null;
    /* Receive data from the controller for a command specified by cmdTag.
    Returns an array with the byte offset and actual transferred data length; the data itself is kept for getIssueRecvData().
    the parameter maxLength is maximum length of data to return.
    */
    public synchronized int[] issueScsiCmdRecv(long cmdTag, int offset, int maxLength)
            throws AgentException, IssueScsiCmdException {

        byte[] dataBlock = new byte[24];
        // The data starts at byte 28 of the reply. All maxLength bytes are copied even when the
        // controller moved fewer; element [1] of the result says how many are valid.
        byte[] outputData = new byte[28 + maxLength];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);
        Tool.setValue(dataBlock, maxLength, 20, 4);

        agent.ndPassThrough(cmd.setIssueSCSICmd(3, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);

        int[] offsetAndCopiedLen = new int[2];
        offsetAndCopiedLen[0] = Tool.getInt(outputData, 20, 4);
        offsetAndCopiedLen[1] = Tool.getInt(outputData, 24, 4);

        // With maxLength 0 the previous buffer is kept, so getIssueRecvData then returns the data
        // of the last receive that asked for bytes.
        if (maxLength != 0) {
            issuerecvData = new byte[maxLength];
            System.arraycopy(outputData, 28, issuerecvData, 0, maxLength);
        }
        return offsetAndCopiedLen;
    }

    /**
     * This returns the field itself, and the next receive replaces it. Read it right after the
     * matching issueScsiCmdRecv.
     */
    public synchronized byte[] getIssueRecvData(){
        return issuerecvData;
    }

    /* Retrieve the sense data generated by the command specified by cmdTag.
   Get the Response for an already issued command.
   */
    public synchronized byte[] issueScsiCmdGetResp(long cmdTag, int timeout, int senseLen)
            throws AgentException, IssueScsiCmdException {

        byte[] senseData = new byte[senseLen];//for return
        byte[] dataBlock = new byte[20];
        byte[] outputData = new byte[24 + senseLen];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, timeout, 16, 4);

        agent.ndPassThrough(cmd.setIssueSCSICmd(4, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);

        // senseLen 0 returns an empty array. Sense bytes start at byte 24 of the reply.
        if (senseLen != 0) {
            System.arraycopy(outputData, 24, senseData, 0, senseLen);
        }
        return senseData;
    }

    /* Post data of the given length to the controller and return the command tag.
   the parameter postDataLength is the length of the posted data.
   */
    public synchronized long issueScsiCmdPost(long postDataLength)
            throws AgentException, IssueScsiCmdException {

        byte[] dataBlock = new byte[12];
        byte[] outputData = new byte[20];
        // Only 4 bytes are reserved for the length, although the parameter is a long.
        Tool.setValue(dataBlock, postDataLength, 8, 4);
        agent.ndPassThrough(cmd.setIssueSCSICmd(9, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);

        long cmdTag = Tool.getLong(outputData, 12, 8);

        return cmdTag;
    }

    /* Issue SCSI command specified by cmdTag.
   */
    public synchronized void issueScsiCmdIssueCmd(long cmdTag, int offset, int logChlNo,
                                                  int deviceId, int deviceLUN, int Options, 	int senseDataLen,
                                                  int dataTransferLen, int cmdTomeout, byte[] CDB_data)
            throws AgentException, IssueScsiCmdException{

        // This is the same Simple Issue Command Block as in issueSimpleCmd, shifted 12 bytes to
        // make room for the transfer tag, offset and host device identifier. Options move from
        // byte 12 to 24, the CDB length from 14 to 26, and the CDB from 24 to 36. Byte 23 stays
        // zero.
        byte[] dataBlock = new byte[24+12 + CDB_data.length];
        byte[] outputData = new byte[20];
        Arrays.fill(dataBlock, (byte) 0);
        //Transfer Tag; Offset; Host Device Identifier; Simple Issue Command Block
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);

        dataBlock[20] = (byte)logChlNo;
        dataBlock[21] = (byte)deviceId;
        dataBlock[22] = (byte)deviceLUN;

        //Simple Issue Command Block
        dataBlock[24] = (byte) Options;
        dataBlock[26] = (byte) CDB_data.length;
        dataBlock[27] = (byte) senseDataLen;
        Tool.setValue(dataBlock, dataTransferLen, 28, 4);
        Tool.setValue(dataBlock, cmdTomeout, 32, 4);
        System.arraycopy(CDB_data, 0, dataBlock, 36, CDB_data.length); //add command data block command&length byte done

        agent.ndPassThrough(cmd.setIssueSCSICmd(10, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);
    }

    /*Free all the system resources after a command specified by cmdTag on the controller.
     */
    public synchronized void issueScsiCmdFreeResource(long cmdTag)
            throws AgentException, IssueScsiCmdException {

        byte[] dataBlock = new byte[16];
        byte[] outputData = new byte[20];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        agent.ndPassThrough(cmd.setIssueSCSICmd(11, dataBlock), outputData, deviceID);
        chkIssueScsiCmdStatus(outputData);
    }

    public synchronized void ioChannelDiagnostics(
            int diagOpCode, //Diagnostic operation code
            int diagType, //Diagnostic type
            int channelNo, //Channel number
            int targetDeviceId, //Target device identifier
            int loopbackType, //Internal and external Loopback type
            int multiple, //Continuous/Multiple diagnostic intervals
            int compareData, //Comparison data applicable
            int stopOnError, //Stop on error
            long iterationCount, //Iteration count
            int payloadSize, //Payload size
            long payloadData, //Payload data
            byte[] outputData)
            throws AgentException, EIException {

        int modes=0;
        byte[] dataBlock;
        // This controller command is sent first; if it throws, no diagnostic request goes out.
        miscResetShutdownController(0x03);
        // Only operation 1 carries the parameter bytes 12 to 35. Other operations send the 12-byte
        // header and ignore the remaining arguments.
        if(diagOpCode==1) {
            dataBlock = new byte[36];
        }else{
            dataBlock = new byte[12];
        }
        Arrays.fill(dataBlock, (byte) 0);
        dataBlock[1]=(byte)0x01;
        dataBlock[2]=(byte)24;
        dataBlock[4]=(byte)0x41;

        Tool.setValue(dataBlock,  diagOpCode, 5, 1);
        Tool.setValue(dataBlock,  diagType, 6, 1);
        Tool.setValue(dataBlock,  channelNo, 8, 1);
        Tool.setValue(dataBlock,  targetDeviceId, 9, 1);

        if(diagOpCode==1){

            // Bit 0 marks loopback for type 1 or multiple intervals for type 9, 0x10 marks compare
            // and 0x20 stop on error. Type 9 with multiple 1, compareData 1 and stopOnError 0
            // gives 0x11.
            if(diagType==1 && loopbackType>0)
                modes=modes+1;
            if(diagType==9 && multiple>0)
                modes=modes+1;
            if(compareData>0)
                modes=modes+0x10;
            if(stopOnError>0)
                modes=modes+0x20;
            Tool.setValue(dataBlock, modes, 12, 1);
            // For multiple-interval type 9 runs, the iteration count fills two 4-byte fields at 16
            // and 20. Otherwise it is one 8-byte field at 16.
            if( multiple>0 && diagType==9){
                Tool.setValue(dataBlock,  iterationCount, 16, 4);
                Tool.setValue(dataBlock,  iterationCount, 20, 4);
            }else{
                Tool.setValue(dataBlock,  iterationCount, 16, 8);
            }
            Tool.setValue(dataBlock,  payloadSize, 24, 4);
            Tool.setValue(dataBlock,  payloadData, 28, 8);
        }
        // outputData comes from the caller and must hold at least 8 bytes for chkStatus.
        agent.ndPassThrough(dataBlock,outputData, deviceID);
        chkStatus(outputData);

    }

    /**
     * close connection, free and destroy all objects which created by this device.
     */
    public void close() throws AgentException {
        // If logout throws, forceClose is not reached and the agent stays open; call forceClose to
        // release it anyway.
        agent.logout();
        forceClose();
    }

    /**
     * agent is null afterwards, so every later call that uses it, including close and forceClose,
     * throws NullPointerException.
     */
    public  void forceClose(){
        creater=null;
        agent.handler=null;
        agent.close();
        agent=null;
    }

    private  void chkStatus(byte[] source)throws EIException{
        int op=Tool.getInt(source,2,2);
        int status=Tool.getInt(source,4,2);
        int addstatus=Tool.getInt(source,6,2);

        if(status!=0){
            throw new EIException(status,addstatus,op);
        }
    }

    private  void chkISCSIAddiStatus(byte[] source)throws EIException{
        int op=Tool.getInt(source,2,2);
        int status=Tool.getInt(source,4,2);
        int addStatus=Tool.getInt(source,6,2);

        // check addi-status code
        if(status!=0){
            throw new EIException(status,addStatus,op);
        }
    }

    /**
     * Check issued command status code and check peripheral device status code if need.
     * If success, do nothing. If fail, throw out a exception with error message.
     */
    private  void chkIssueScsiCmdStatus(byte[] source)throws IssueScsiCmdException{
        int status=Tool.getInt(source,4,2);
        int addStatusCode = Tool.getInt(source, 6, 2);
        int ioOpStatus=0;
        int targetStatus=0;
        // Byte 8 of the reply is read as the operation code. 3 and 4 are the same codes that the
        // receive and get-response methods above pass to setIssueSCSICmd.
        int opCode = source[8];

        String strStatus = "";
        if(status==0){
            strStatus = "Command/Operation completed successfully.";
        }else if(status==1){
            // Status 1 still reaches the throw below, so "Command-in-progress" arrives at the
            // caller as an exception carrying status 1.
            if(opCode == 3){
                strStatus="Command-in-progress.";
            }else{
                strStatus = "Busy";
            }
        }else if(status==0xffff){
            switch(addStatusCode){
                case 0x00:
                    strStatus = "General invalid parameter.";
                    break;
                case 0x01:
                    strStatus = "Command tag not found (may hava timed out).";
                    break;
                case 0x02:
                    strStatus = "Invalid Operation. Command tag was found but current command inconsistent with operation corresponding to command tag.";
                    break;
                case 0x03:
                    strStatus = "Command parameter error.";
                    break;
                default: //reserved code
                    strStatus = "Not defined, status: "+status+" additional status: "+addStatusCode;
                    break;
            }
        }else if(status==0xfffd){
            if(addStatusCode==0x00){
                strStatus = "General insufficient resources.";
            }else if(addStatusCode==0x01){
                strStatus = "Maximum number of concurrent operations exceeded.";
            }else if(addStatusCode==0x02){
                strStatus = "For \"Issue Simple Command\" or \"Post Data\" Set data length exceeds maximum supported length.";
            }
        }else if(status==0xfffc){
            strStatus = "Not ready.";
        }else{
            strStatus = "Unknown issue";
        }

        // Issue SCSI Command - Peripheral Device Status Code
        if(opCode == 4) {
            // return the peripheral devices status code
            ioOpStatus = Tool.getInt(source, 20, 2);
            targetStatus = source[22] & 0xff;

            // Only for opCode 4 is the peripheral result decoded. Any non-zero I/O status throws,
            // and its own text replaces the status message; codes not listed keep the earlier
            // message.
            switch (ioOpStatus) {
                case 0x00: //	OK
                    strStatus = "OK";
                    // A target status of 0xFF is left out of the message. A target status of 2
                    // throws even when both status words are zero.
                    if (targetStatus != 0xFF)
                        strStatus = strStatus + ", and Target Status is " + targetStatus;
                    if (targetStatus == 0x02) { // CHECK CONDITION (0x02) >> throw exception
                        IssueScsiCmdException excp = new IssueScsiCmdException(strStatus);
                        excp.status = status;
                        excp.addStatus = addStatusCode;
                        excp.ioOpStatus = ioOpStatus;
                        excp.targetStatus = targetStatus;
                        throw excp;
                    }
                    break;
                case 0x01: //	Select Timeout
                    strStatus = "Select timeout";
                    break;
                case 0x02: //	Gross Target Error
                    strStatus = "Gross Target Error";
                    break;
                case 0x03: //	Unexpected Disconnect
                    strStatus = "Unexpected Disconnet";
                    break;
                case 0x09: //	Parity Error
                    strStatus = "Parity Error";
                    break;
                case 0x11: //	Command Timeout
                    strStatus = "Command Timeout";
                    break;
                case 0x12: //	Command Aborted
                    strStatus = "Command Abort";
                    break;
                case 0x18: //	Command Should Be Retried
                    strStatus = "Command Should be retried";
                    break;
                case 0x1F: //	Command Cleared From Queue
                    strStatus = "Command was cleared from queue (e.q., due to other command failure). Can be retried.";
                    break;
                case 0x21: //	Data Underrun
                    strStatus = "Data Underrun encountered";
                    break;
                case 0x22: //	Data Overrun
                    strStatus = "Data Overrun encountered";
                    break;
                case 0x23: //	Data Under/Overrun
                    strStatus = "Data Under/Overrun encountered";
                    break;
                case 0x7F: //	Undefined Error
                    strStatus = "Undefined error";
                    break;
                case 0xFFFF:
                    strStatus="Command in progress.";
                    break;
                default:
                    break;
            }
        }

        // For operations other than 4, ioOpStatus stays 0, so only the command status decides.
        if(status==0&&ioOpStatus==0) return;

        IssueScsiCmdException excp = new IssueScsiCmdException(strStatus);
        excp.status = status;
        excp.addStatus = addStatusCode;
        if(opCode == 4) {
            excp.ioOpStatus = ioOpStatus;
            excp.targetStatus = targetStatus;
        }
        throw excp;
    }
    public boolean supportCrossCtlrMap(){
        boolean rc=false;
        if( getPage110()!=null && getPage110().isSupportCrossCtlrLdMapLun() )
            rc=true;
        return rc;
    }
    public boolean supportFilter(){
        if(hasPortNameList() || hasAliasName())
            return true;
        else return false;
    }
    public boolean hasAliasName(){
        PAGE110 page = getPage110();
        if(page != null && page.isSupportExtendLun() &&  support348FW && isISCSI() )
            return true;
        else
            return false;
    }
    public boolean hasPortNameList(){
        PAGE110 page = getPage110();
        if(page != null && page.isSupportExtendLun()){
            if(isHCFibre())
                return true;
            else if(isHCSAS()){
                String fwSupportHCSAS_Filter="03.04";
                // This is a string comparison, so both versions must share the zero-padded form.
                // "2.99" sorts after "03.04" and would count as newer.
                if(getEISpecVersion().compareToIgnoreCase(fwSupportHCSAS_Filter)>=0)
                    return true;
                else
                    return false;
            }else return false;
        }else return false;
    }
    /**
     * eiSpecVer is parsed as a decimal, so the minor part must be two digits: "03.9" reads as 3.9
     * and passes the 03.15 check. All these version checks throw NumberFormatException until
     * eiSpecVer holds a number.
     */
    public boolean supportISNS(){
        String fw="03.15";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }
    public boolean supportNewIPStruc(){
        String fw="03.17";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }
    public boolean supportIPV6(){
        String fw="03.18";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }
    public boolean supportRedundantStatistics(){
        String fw="03.16";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }
    public boolean supportIscsiGroup(){
        String fw="03.15";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }

    public  boolean supportLGHostOnlining(){
        String fw="03.21";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }

    public boolean isVolCopySupported_EI(){
        return supportLGHostOnlining();
    }
    public boolean support371FW(){
        return supportLGHostOnlining();
    }
    /**
     * A missing map, a missing entry or a non-numeric value ends in a caught exception and false.
     * String.valueOf(null) gives "null", which fails to parse.
     */
    public boolean isVolCopySupported_GlobalAttribute(){
        HashMap globalAttributeMap=dataManager.getEIObjectsInMap(24);
        boolean rc=false;
        try{
            rc=Integer.parseInt(String.valueOf(globalAttributeMap.get ("VolumeCopySplitMirrorSupportLevel") ))==1;
        }catch(Exception e){
            rc=false;
        }
        return rc;
    }
    public boolean isSnapshotSchedulingSupported(){
        HashMap globalAttributeMap=dataManager.getEIObjectsInMap(24);
        boolean rc=false;
        try{
            // A missing entry fails unboxing inside the try, so the result falls back to false
            // here and to 0 in the getters below.
            rc=(Integer)globalAttributeMap.get(dataServiceCode.GlobalAttribute[5]) ==1;
        }catch(Exception e){
        }
        return rc;
    }
    public int getMaxBATcanMap(){
        HashMap globalAttributeMap=dataManager.getEIObjectsInMap(24);
        int rc=0;
        try{
            rc=(Integer)globalAttributeMap.get(dataServiceCode.GlobalAttribute[3]);
        }catch(Exception e){
        }
        return rc;
    }
    public int getMaxBATPerBAS(){
        HashMap globalAttributeMap=dataManager.getEIObjectsInMap(24);
        int rc=0;
        try{
            rc=(Integer)globalAttributeMap.get(dataServiceCode.GlobalAttribute[1]);
        }catch(Exception e){
        }
        return rc;
    }
    public int getSnapshotProductLevel(){
        HashMap globalAttributeMap=dataManager.getEIObjectsInMap(24);
        int rc=0;
        try{
            rc=(Integer)globalAttributeMap.get(dataServiceCode.GlobalAttribute[0]);
        }catch(Exception ex){
        }
        return rc;
    }
    public boolean supportRedundantIP(){
        if(supportNewIPStruc() && isRedundantEnabled() && supportIscsiIQN())
            return true;
        else
            return false;
    }
    public boolean supportRModelIPV4Only(){
        return true;
    }
    public boolean supportPartitionName(){
        String fw="03.02";
        float curEIvalue=Float.parseFloat(eiSpecVer);
        if(curEIvalue>=Float.parseFloat(fw))
            return true;
        else
            return false;
    }

    /**
     * check EI spec version, if support methods, then support to true
     * @param curEI the value of get controller information eiVersion
     */
    public void chkEIVersion(String curEI){
        String fw347="02.31";
        String fw348="02.32";
        String fw349="02.33";
        String fw361="03.01";
        String fw371="03.21";

        // The flags are only ever set, never cleared, so a later call with a lower version leaves
        // them true. support351FW shares the 02.31 threshold with support347FW. This method does
        // not update eiSpecVer, which the support...() methods read, so the support371FW field and
        // the support371FW() method can disagree.
        float curEIvalue=Float.parseFloat(curEI);
        if(curEIvalue>=Float.parseFloat(fw347)){
            support351FW=true;
            support347FW=true;
        }
        if(curEIvalue>=Float.parseFloat(fw348))
            support348FW=true;
        if(curEIvalue>=Float.parseFloat(fw349))
            support349FW=true;
        if(curEIvalue>=Float.parseFloat(fw361))
            support361FW=true;
        if(curEIvalue>=Float.parseFloat(fw371))
            support371FW=true;
    }

    public void initLDOpProperty(boolean isSupportLDMigration){
        // This depends on support347FW, so chkEIVersion must run before it.
        if(!support347FW)
            chkLdOp=new LdOpSetting();
        else
            chkLdOp=new LdOpSetting("ldOPSettingFW347.def",isSupportLDMigration);
    }

    @Override
    public String toString(){
        // uid is widened to long, so a negative uid prints as 16 hex digits: -1 gives
        // ffffffffffffffff.
        if(getPage18()!=null)
            return "Device(UID:"+Long.toHexString(uid)+", Name:"+getControllerName()+", Model:"+getModelName()+")";
        else
            return "Device(UID:"+Long.toHexString(uid)+")";
    }


    /**
     * Query the object interface identifier codes of the data services and media extent access services.
     */
    public synchronized void initObjInterfaceIdentifierCode() throws AgentException, EIException {
        // The reply is sized as 28 bytes plus the service name length. A non-zero status leaves
        // the code at -1 and the flag false, and the second query still runs.
        int OIIS="Quadefen Data Services".length();
        byte[] out = new byte[28+OIIS];
        getControllerConfiguration(1, 2, dcmd.getInitObjInterfaceIdentifier("Quadefen Data Services"), out);

        int sta=Tool.getInt(out,4,2);
        if(sta==0){
            // In the shifted array the list length is at bytes 4-5 and the list offset at 6-7.
            // Inside the list, bytes 2-3 give the offset of the 2-byte code.
            out=Tool.shiftByte(out,16);
            int IISLLL= Tool.getInt(out,4,2);
            int IISLLO= Tool.getInt(out,6,2);

            byte[] IISLL=Tool.getByte(out,IISLLO,IISLLL);

            int offset1=Tool.getInt(IISLL,2,2);
            objInterfaceIdCode=Tool.getInt(IISLL,offset1,2);
            if(objInterfaceIdCode>0){
                supportSnapshot=true;
                // A failure while reading the global attributes is printed and switches
                // supportSnapshot back off rather than propagating.
                try{
                    initGlobalAttribute();
                }catch(Exception e){
                    e.printStackTrace();
                    supportSnapshot=false;
                }
            }

        }


        int length="Media Extent Access Services".length();
        out = new byte[28+length];
        getControllerConfiguration(1, 2, dcmd.getInitObjInterfaceIdentifier("Media Extent Access Services"), out);

        sta=Tool.getInt(out,4,2);
        if(sta==0){
            out=Tool.shiftByte(out,16);
            int IISLLL= Tool.getInt(out,4,2);
            int IISLLO= Tool.getInt(out,6,2);

            byte[] IISLL=Tool.getByte(out,IISLLO,IISLLL);

            int offset1=Tool.getInt(IISLL,2,2);
            objInterfaceIdCode_mediaExtentAccess=Tool.getInt(IISLL,offset1,2);
            if(objInterfaceIdCode_mediaExtentAccess>0){
                supportMediaExtentAccess=true;
            }
        }
    }

    /**
     * Update BAT mapping table info.
     */
    public synchronized BAT updateBAT(BAT oldBAT) throws AgentException, EIException {
        // The first 24 bytes of the 108-byte reply are skipped before mapping.
        byte[] data = new byte[108];
        getBATData(oldBAT.getSASUid(),oldBAT.getBASUid(),oldBAT.getBATUid(),data);
        oldBAT.source=Tool.shiftByte(data,24);
        oldBAT.mapping();
        // The BAT is taken out of both lists before it is re-added. A BAT whose kind changed
        // therefore ends up in one list only, and one that is neither kind is dropped from both.
        // The same object is updated and returned.
        ArrayList vvs=dataManager.getEIObjects(35);
        vvs.remove(oldBAT);
        ArrayList vss=dataManager.getEIObjects(36);
        vss.remove(oldBAT);
        if(oldBAT.isVirtualVolume()){
            vvs.add(oldBAT);
        }else if(oldBAT.isVirtualSnapshot()){
            vss.add(oldBAT);
        }
        return oldBAT;
    }
}
