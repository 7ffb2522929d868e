package jalterix.data;

/**
 * Controller configuration page 1/10 (24 bytes, layout page110.def): one byte per firmware
 * capability, non-zero when present.
 */
public class PAGE110 extends EIObject {
	public PAGE110() {
		super(null, PAGE110, "page110.def", null);
	}

	private boolean has(String key) {
		return getIntValue(key) != 0;
	}

	public boolean isSupportExtendLun() {
		return has("SupportExtendLun");
	}

	public boolean isSupportAdaptiveWritePolicy() {
		return has("SupportAdaptiveWritePolicy");
	}

	public boolean isSupportRAID6() {
		return has("SupportRAID6");
	}

	public boolean isSupportLDMigration() {
		return has("SupportLDMigration");
	}

	public boolean isSupportRaid1LV() {
		return has("SupportRaid1LV");
	}

	public boolean isSupportRollingFirmawreUpgrade() {
		return has("SupportRollingFirmwareUpgrade");
	}

	public boolean isSupportSlotBasesResourceAssignment() {
		return has("SupportSlotBasedResourceAssignment");
	}

	public boolean isSupportCrossCtlrLdMapLun() {
		return has("SupportCrossControllerLdMapLun");
	}

	public boolean disallowMixedDriveTypeLD() {
		return has("DisallowMixedDriveTypeLD");
	}
}
