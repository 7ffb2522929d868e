/*
 * Collects shared constants for the data services layer: operation codes, object type codes, media
 * extent and host request codes, attribute key names and lists of display values. Code values
 * repeat across groups, such as 0x01 in several of them, so a code has meaning only inside its own
 * group.
 */
package jalterix.dataService;

public interface dataServiceCode {
    public static final int MAX_ATTRIBUTE_LEN = 1024;
    /**
     * Operation codes for generic object handling; each IR_ code is its base code with bit 0x80
     * added, so 0x21 becomes 0xA1.
     */
    public static final int General_Object_Manipulation=0x01;
    public static final int GET_NEXT = 0x01;
    public static final int GET_OBJECT_PARM = 0x11;
    public static final int SET_OBJECT_PARM = 0x12;
    public static final int GET_OBJECT_ATTRI = 0x13;
    public static final int SET_OBJECT_ATTRI = 0x14;
    public static final int CREATE_OBJECT = 0x21;
    public static final int DELETE_OBJECT = 0x22;
    public static final int EXTEND_OBJECT = 0x23;
    public static final int IR_CREATE_OBJECT = 0xA1;
    public static final int IR_DELETE_OBJECT = 0xA2;
    public static final int IR_EXTEND_OBJECT = 0xA3;
    public static final int ACTIVE_OBJECT = 0x25;
    public static final int DELETE_ALL_OBJECT = 0xAA;

    /**
     * Object type codes for the SAS, ME, BAS, BAT, SMS and SMP objects that the other classes
     * model.
     */
    public static final int OBJ_SAS = 0X01;
    public static final int OBJ_ME = 0X02;
    public static final int OBJ_BAS = 0X11;
    public static final int OBJ_BAT = 0X12;
    public static final int OBJ_SMS = 0X21;
    public static final int OBJ_SMP = 0X22;

    /**
     * Request codes for media extent access, which reuse the low values of the object operation
     * codes.
     */
    public static final int GET_ME_ID_LIST = 0x01;
    public static final int GET_ME_PARAMS = 0x02;
    public static final int GET_ME_HOST_ACCESSIBILITY_MANIPULATION =0x03;
    public static final int ME_HANDLE_MANIPULATION = 0x04;
    public static final int SET_DIRECT_ME_ACCESS_VAILDITY_CHECK_DATA = 0x11;

    /**
     * Request codes for host lists and extended host information.
     */
    public static final int GET_HOST_ID_LIST = 0x01;
    public static final int GET_EXTENDED_HOST_INFOR_LIST = 0x02;
    public static final int SET_EXTENDED_HOST_INFOR = 0x04;

    public static final int REQUEST_ACCESS_PERMISSION = 0x08;

    public static final String DataService_Object_Interface_Identifier = "Quadefen Data Services";
    public static final String MediaExtentService_Access_Identifier = "Media Extent Access Services";
    /**
     * Attribute key names used to store per-object settings such as schedules, thresholds and sync
     * priority.
     */
    public static final String DataService_Key_BAS_Backup_Schedule = "BASBackupSchedule";
    public static final String DataService_Key_BAT_Prune_Group = "BATPruneGroup";
    public static final String DataService_Key_SAS_Space_Util_Thresholds = "SASSpaceUtilThresholds";
    public static final String DataService_Key_BAS_Space_Alloc_Thresholds = "BASSpaceAllocThresholds";
    public static final String DataService_Key_SMP_Sync_Priority = "SplitMirrorPairVolumeSyncPriority";

    public static final String DataService_Global_Attribute_Class_Id = "ActivatableFeatures";
    public static final String DataService_Global_Attribute_VC = "VolumeCopySplitMirrorSupportLevel";
    /**
     * Names of the global feature attributes.
     */
    public static final String GlobalAttribute[] = {
        "DataServicesSupportLevel", "MaxBlkAssocTablesPerBlkAssocSet", "MaxBlkAssocTablesPerSystem",
        "MaxBlkAssocTableMapsPerSystem", "MaxSourceVolumes", "SnapshotSchedulingSupport",
        "BlkAssocTablePruningSupport", "BlkAssocTablePurgingSupport", "RCRoutingMode", "SectAllocSysExtendSupport"
    };
    /**
     * Names of predefined object attributes.
     */
    public static final String preDefinedObjAttribute[] = {
        "ExtAplSpc", "BASName", "BASComment", "BATName", "BATComment",
        "SplitMirrorPairVolumeSyncPriority", "BASMaxSectionCount", "SASDistributeAllocatedSections",
        "BASReservedSectionCount", "BASMaxSectionCountold", "VVBASSpaceAllocThresholds"
    };
    /**
     * Names of virtual object attributes.
     */
    public static final String virtualObjAttribute[] = {
        "SASName", "SASComment", "VirtualSAS", "VirtualSASMediaExtent", "BASForVirtualVolume",
        "BASForVirtualSnapshot", "VirtualVolumeBAT", "VirtualSnapshotBAT", "VirtualSMS",
        "VirtualSMP", "BASForAsync","SourceBASForVolPairAsync", "SMPName", "SMPComment"
    };
    /**
     * Display values for the pool's distribute data section setting, in the order Disable, Enable,
     * Default.
     */
    public static final String valueOfPoolDistrubuteDataSection[] = {
        "Disable", "Enable", "Default"
    };
    /**
     * Seven priority display values in ascending order, from index 0 for Very-Low to index 6 for
     * Very-High.
     */
    public static final String priority[] = {
        "Very-Low", "Low", "Medium-Low", "Medium", "Medium-High", "High", "Very-High"
    };
}
