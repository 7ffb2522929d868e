package jalterix.message;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

/**
 * A request to change one controller configuration page (Device.setPageData): the new page data
 * block goes out with the EI "set configuration page" command, and the page cached by the Device
 * is read again once the controller has accepted it.
 */
public class SetPageData {
	int page, subpage;
	byte[] spec;

	public SetPageData(int page, int subpage, byte[] spec) {
		this.page = page;
		this.subpage = subpage;
		this.spec = spec;
	}

	public int getSpecificBlockLength() {
		return spec.length;
	}

	public byte[] getDataBlock() {
		return new CreateEICmd().setControllerConfig(page, subpage, spec);
	}

	public void updatePageData(Device device) throws AgentException, EIException {
		device.initControllerPagesData(new int[][] { { page, subpage, device.getPageSize(page, subpage) } });
	}
}
