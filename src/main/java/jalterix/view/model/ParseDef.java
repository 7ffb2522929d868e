package jalterix.view.model;

import java.util.HashMap;

import tool.Tool;

/**
 * The slot layout of a controller or JBOD enclosure, from a definition of modelDefines/*.sets:
 * items name=value separated by ';', for example
 * <pre>row=2;col=4;map=0,1,2,3,4,5,6,7</pre>
 * row and col give the grid, map its cells in row order (slot numbers). The items go into the
 * props map given to the constructor. A definition that does not parse gives an empty grid.
 */
public class ParseDef {
	private HashMap props;
	private String model;
	private int rows;
	private int cols;
	private int[][] map = new int[0][0];

	public ParseDef(HashMap props, String model) {
		this.props = props;
		this.model = model;
	}

	public void parseCtlrDef(String def) {
		parse(def);
	}

	public void parseJBODDef(String def) {
		parse(def);
	}

	private void parse(String def) {
		String[] items = def.split(";");
		for (int i = 0; i < items.length; i++) {
			int eq = items[i].indexOf('=');
			if (eq > 0)
				props.put(items[i].substring(0, eq).trim(), items[i].substring(eq + 1).trim());
		}
		try {
			int r = Integer.parseInt((String) props.get("row"));
			int c = Integer.parseInt((String) props.get("col"));
			String[] cells = ((String) props.get("map")).split(",");
			int[][] m = new int[r][c];
			for (int i = 0; i < r * c; i++)
				m[i / c][i % c] = Integer.parseInt(cells[i].trim());
			rows = r;
			cols = c;
			map = m;
		} catch (Exception e) {
			Tool.printDebugMsg("bad layout definition for " + model + ": " + def);
		}
	}

	public int getNumOfRow() {
		return rows;
	}

	public int getNumOfCol() {
		return cols;
	}

	public int[][] getMap() {
		return map;
	}
}
