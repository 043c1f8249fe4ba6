package com.torverio.dalvenor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that match a whole name pattern, in which '*'
 * stands for any run of characters.
 */
public class SimpleFilenameFilter implements FilenameFilter {
	private final Pattern pattern;

	public SimpleFilenameFilter(String namePattern) {
		StringBuffer regex = new StringBuffer();
		String[] pieces = namePattern.split("\\*", -1);
		for (int i = 0; i < pieces.length; i++) {
			if (i > 0)
				regex.append(".*");
			regex.append(Pattern.quote(pieces[i]));
		}
		pattern = Pattern.compile(regex.toString());
	}

	public boolean accept(File dir, String name) {
		return pattern.matcher(name).matches();
	}
}
