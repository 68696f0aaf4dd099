package com.torvano.license.client;

/**
 * Interface that defines a feature that will be licensed.  Each implementing class should provide
 * a unique name and should be included in the overall schema definition for xmlunlock.
 * 
 */
public interface Feature {

	/**
	 * Return this feature as it it listed in the license file.  This will be the name associated with
	 * the feature element in the license file.
	 * 
	 * Any number of implementing classes may return the same name for this feature.  This should be used when
	 * you want to have multiple features point to a single feature element in the license file.
	 * 
	 * @return The name of this feature as listed in the license file.
	 */
	public String asLicenseFileFeatureName();

}
