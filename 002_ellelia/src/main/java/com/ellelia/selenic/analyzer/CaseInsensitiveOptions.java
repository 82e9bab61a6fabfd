/*
 * Makes commons-cli option lookup ignore case and leading hyphens. Each added option is stored
 * again in two maps keyed by its lowercased short and long names. Every lookup normalizes its
 * argument the same way before querying those maps. Example: "maxSessionDaysToAnalyze" is stored
 * as "maxsessiondaystoanalyze", so "--MAXSESSIONDAYSTOANALYZE" finds it.
 */
package com.ellelia.selenic.analyzer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CaseInsensitiveOptions extends Options {

	private final Map<String, Option> shortOpts = new HashMap<>();
	private final Map<String, Option> longOpts = new HashMap<>();

	@Override
	public Options addOption(final Option opt) {
		super.addOption(opt);

		// The short map falls back to the long name when an option has no short name, so every
		// option is reachable through shortOpts.
		String key = resolveKey(getOptionKey(opt));

		if (opt.hasLongOpt()) {
			longOpts.put(resolveKey(opt.getLongOpt()), opt);
		}
		shortOpts.put(key, opt);

		return this;
	}

	@Override
	public Option getOption(String opt) {
		String key = resolveKey(opt);
		if (shortOpts.containsKey(key)) {
			return shortOpts.get(key);
		}
		return longOpts.get(key);
	}

	@Override
	public boolean hasOption(String opt) {
		String key = resolveKey(opt);
		return shortOpts.containsKey(key) || longOpts.containsKey(key);
	}

	@Override
	public boolean hasLongOption(String opt) {
		return longOpts.containsKey(resolveKey(opt));
	}

	@Override
	public boolean hasShortOption(String opt) {
		return shortOpts.containsKey(resolveKey(opt));
	}

	private static String getOptionKey(final Option option) {
		String opt = option.getOpt();
		return opt != null ? opt : option.getLongOpt();
	}

	/**
	 * Strips at most one "--" or "-" before lowercasing; null passes through unchanged.
	 */
	private static String resolveKey(String opt) {
		opt = stripLeadingHyphens(opt);
		return opt != null ? opt.toLowerCase() : opt;
	}

	// removes a leading "--" or "-" from the option name
	private static String stripLeadingHyphens(String str) {
		if (str == null) {
			return null;
		}
		if (str.startsWith("--")) {
			return str.substring(2, str.length());
		}
		if (str.startsWith("-")) {
			return str.substring(1, str.length());
		}

		return str;
	}

}
