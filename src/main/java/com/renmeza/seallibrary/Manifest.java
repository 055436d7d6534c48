/*
 * Exposes the access permission name as a constant nested in a permission class.
 */
package com.renmeza.seallibrary;

public final class Manifest {
	 public static final class permission {
		 public static final String ACCESS_SEAL="com.renmeza.sealtrial.permisson.ACCESS_SEAL";
	 }
}
