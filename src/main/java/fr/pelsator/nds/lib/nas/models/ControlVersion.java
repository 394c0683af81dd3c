/*
 * Holds process-wide switches that tell other code which database features exist, so that code can
 * branch on them. Each flag is a private static boolean that starts false and changes only through
 * its own setter, and each getter just reads it back. Nothing here sets them, so callers must set
 * the flags once the database version is known and before any code reads them. A read that comes
 * first reports the feature as missing.
 */
package fr.pelsator.nds.lib.nas.models;

/**
 * Everything is static, so all callers share one set of flags and an instance holds no state of
 * its own.
 */
public class ControlVersion {
	/*
	 * When we change the version of the database, we 
	 * have to indicate if the new feature is available 
	 * or not.
	 * If the feature is available, set the feature boolean to true.
	 * If the feature is not available, keep the default variable
	 * at false.
	 */

	private static boolean isVersionREST = false;
	
	/**
	 * The setters store any value, including false, so a flag can be turned off again. Nothing
	 * resets all the flags at once.
	 */
	private static boolean isVersionWithStrokeSize = false;
	private static boolean isVersionWithModel = false;
	private static boolean isVersionWithSuperplan = false;
	private static boolean isVersionWithTopology = false;
	private static boolean isVersionWithDeviceGroup = false;
	private static boolean isVersionWithViewGroup = false;
	private static boolean isVersionWithGroupPlanRelation = false;
	private static boolean isVersionWithGroupDeviceGroupRelation = false;
	private static boolean isVersionWithGroupViewGroupRelation = false;
	private static boolean isVersionWithZoneLock = false;
	
	public static boolean isVersionWithModel() {
		return isVersionWithModel;
	}
	public static boolean isVersionWithStrokeSize() {
		return isVersionWithStrokeSize;
	}
	public static boolean isVersionWithSuperplan() {
		return isVersionWithSuperplan;
	}
	public static void setVersionWithModel(boolean b) {
		ControlVersion.isVersionWithModel = b;
	}
	public static void setVersionWithStrokeSize(boolean b) {
		ControlVersion.isVersionWithStrokeSize = b;
	}
	public static void setVersionWithSuperplan(boolean b) {
		ControlVersion.isVersionWithSuperplan = b;
		
	}
	public static boolean isVersionWithTopology() {
		return isVersionWithTopology;
	}
	public static void setVersionWithTopology(boolean b) {
		ControlVersion.isVersionWithTopology = b;
	}
	public static boolean isVersionWithViewGroup() {
		return isVersionWithViewGroup;
	}
	public static void setVersionWithViewGroup(boolean b) {
		ControlVersion.isVersionWithViewGroup = b;
	}
	public static boolean isVersionWithDeviceGroup() {
		return isVersionWithDeviceGroup;
	}
	public static void setVersionWithDeviceGroup(boolean b) {
		ControlVersion.isVersionWithDeviceGroup = b;
	}
	public static boolean isVersionWithGroupPlanRelation() {
		return isVersionWithGroupPlanRelation;
	}
	public static void setVersionWithGroupPlanRelation(boolean b) {
		ControlVersion.isVersionWithGroupPlanRelation = b;
	}
	public static boolean isVersionWithGroupDeviceGroupRelation() {
		return isVersionWithGroupDeviceGroupRelation;
	}
	public static void setVersionWithGroupDeviceGroupRelation(boolean b) {
		ControlVersion.isVersionWithGroupDeviceGroupRelation = b;
	}
	public static boolean isVersionWithGroupViewGroupRelation() {
		return isVersionWithGroupViewGroupRelation;
	}
	public static void setVersionWithGroupViewGroupRelation(boolean b) {
		ControlVersion.isVersionWithGroupViewGroupRelation = b;
	}
	public static boolean isVersionWithZoneLock() {
		return isVersionWithZoneLock;
	}
	public static void setVersionWithZoneLock(boolean b) {
		ControlVersion.isVersionWithZoneLock = b;
	}
	/**
	 * Follows the same pattern as the other pairs: a plain read and write of one static field with
	 * no other effect.
	 */
	public static boolean isVersionREST() {
		return isVersionREST;
	}
	public static void setVersionREST(boolean b) {
		ControlVersion.isVersionREST = b;
	}
}
