package com.api.filephile.event;

import com.api.filephile.NewVersionFetcher;

/**
 * A new version of the software is available
 */
public class NewVersionAvailableEvent extends FilePhileEvent {
	/**
	 * The event carries the fetcher object itself, not a version string or number.
	 */
	public final NewVersionFetcher newVersion;
	public NewVersionAvailableEvent(NewVersionFetcher newVersion) {
		super(NEW_VERSION_AVAILABLE);
		this.newVersion = newVersion;
	}
}
