/*
 * Drops path strings that begin with any blacklisted prefix. A Hamcrest matcher reports an entry
 * as matching when it starts with a blacklist entry, logging each hit. lambdaj's filter keeps only
 * the entries for which the negated matcher holds. getDefaultBlacklist supplies a starting set of
 * host-specific system paths.
 */
package org.jalsavex.pv.capture.refiners;

import ch.lambdaj.Lambda;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.hamcrest.core.IsNot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlacklistRefiner implements FileRefiner {
	private static final Logger LOG = LoggerFactory.getLogger(BlacklistRefiner.class);

	private final List<String> blackList;

	public BlacklistRefiner(List<String> blackList) {
		super();
		// The list is kept by reference, so later changes to the caller's list change what refine
		// removes.
		this.blackList = blackList;
	}

	@Override
	public List<String> refine(List<String> source) {
		// keeps only entries that do not start with any blacklisted prefix
		return Lambda.filter(IsNot.not(new TypeSafeMatcher<String>() {
			@Override
			protected boolean matchesSafely(String item) {
				// Plain prefix match, first hit wins: "/proc/" removes "/proc/1/status", and
				// "/etc/hosts" also removes "/etc/hosts.allow"; an empty blacklist keeps every
				// entry.
				for (String blackListItem : blackList) {
					if (item.startsWith(blackListItem)) {
						LOG.info(item + " is blacklisted.");
						return true;
					}
				}
				return false;
			}

			@Override
			public void describeTo(Description description) {
				description.appendText("reference list contains a string that starts with this value");
			}
		}), source);
	}

	public static ArrayList<String> getDefaultBlacklist() {
		// Anonymous ArrayList subclass filled by an instance initializer; each call returns a new
		// list that callers may modify.
		return new ArrayList<String>() {
			{
				add("/etc/passwd");
				add("/etc/resolv.conf");
				add("/etc/hosts");
				add("/proc/");
				add("/sys/");
				add("/etc/timezone");
				add("/etc/localtime");
				add("/etc/ld.so.cache");
				add("/etc/nsswitch.conf");
				add("/run/resolvconf/resolv.conf");
			}
		};
	}
}
