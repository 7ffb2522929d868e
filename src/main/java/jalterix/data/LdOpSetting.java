package jalterix.data;

/**
 * Which logical drive operations the firmware allows: before 3.47 firmware the built-in rules,
 * from 3.47 the rules named by a layout file, with or without LD migration. No code asks it
 * anything yet, so it keeps only what it was made with.
 */
public class LdOpSetting {
	public String defFile;
	public boolean migration;

	public LdOpSetting() {
	}

	public LdOpSetting(String defFile, boolean migration) {
		this.defFile = defFile;
		this.migration = migration;
	}
}
