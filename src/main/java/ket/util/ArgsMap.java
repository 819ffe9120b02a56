package ket.util;

import java.util.HashMap;

/**
 * Command line arguments by name: "-x" gives the key "x" with no value, "--x=v" gives the key "-x"
 * with the value "v". Only the first '-' is taken off.
 */
public class ArgsMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public ArgsMap(String[] args) {
		for (String arg : args) {
			String s = arg.startsWith("-") ? arg.substring(1) : arg;
			int i = s.indexOf('=');
			if (i < 0) {
				put(s, null);
			} else {
				put(s.substring(0, i), s.substring(i + 1));
			}
		}
	}

	public String get(String key, String defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : value;
	}
}
