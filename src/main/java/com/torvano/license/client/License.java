package com.torvano.license.client;

/**
 * Base interface for a license; provides methods for checking if a feature is licensed and
 * the number of desktops licensed for a given feature.
 *
 */
public interface License {

    /**
     * Return whether the specified feature is licensed.
     *
     * @param feature The feature to test, in the form of an instance of some implementing class.
     * @return True if and only if the specified feature is licensed.  False is returned for any other condition.
     */
    public boolean isFeatureLicensed(Feature feature);

    /**
     * Return the number of licensed desktops for the specified feature.  If the specified feature is not licensed,
     * then zero is returned.
     *
     * @param feature The feature to query for count.
     * @return The number of desktops licensed for the specified feature if the feature is licensed.  If the feature is
     *         not licensed, then zero is returned.
     */
    public int getLicensedFeatureCount(Feature feature);
}
