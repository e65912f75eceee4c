/*
 * Holds the package version string and hands it out through a static getter.
 */
package com.obdavan.fieldtalk;

class Version {
    /**
     * Package version
     */
    final static String packageVersion = "2.2";

    public static String getPackageVersion() {
        return packageVersion;
    }
}
