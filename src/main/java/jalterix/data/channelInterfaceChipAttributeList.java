package jalterix.data;

import jalterix.Device;

import java.util.ArrayList;

import tool.Tool;

/**
 * The interface chip attribute strings of a channel (348 firmware). The record is a 2-byte
 * chip ID, a 2-byte text length and the text: zero-separated entries, one per attribute
 * string, each holding its attribute kinds separated by ';' (a kind may list several values
 * separated by ',').
 */
public class channelInterfaceChipAttributeList extends EIObject {
	private ArrayList strings = new ArrayList();

	public channelInterfaceChipAttributeList(byte[] source, Device device) {
		super(source, 0, null, device);
		String text = new String(source, 4, Tool.getInt(source, 2, 2));
		String[] entries = text.split("\0");
		for (int i = 0; i < entries.length; i++)
			if (entries[i].length() > 0)
				strings.add(entries[i].split(";", -1));
	}

	/** one String[] per entry, indexed by attribute kind */
	public ArrayList getStringArrayList() {
		return strings;
	}
}
