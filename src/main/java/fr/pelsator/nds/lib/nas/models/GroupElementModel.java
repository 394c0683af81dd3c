package fr.pelsator.nds.lib.nas.models;

/**
 * Holds the id and name of a group of elements (view group or device group).
 */
public class GroupElementModel {

  /** View group id column */
  public static final String VIEW_GROUP_ID = "view_group_id";

  /** View group name column */
  public static final String VIEW_GROUP_NAME = "view_group_name";

  /** Device group id column */
  public static final String DEVICE_GROUP_ID = "device_group_id";

  /** Device group name column */
  public static final String DEVICE_GROUP_NAME = "device_group_name";

  /**
   * Defaults to the empty string so a model never filled from a row returns "" rather than null.
   */
  private String groupId = "";

  /**
   * Same empty default as the id, for the same reason.
   */
  private String groupName = "";

  /**
   * The Get group's method, to returns the group's id.
   *
   * @return a string containing the group's id.
   */
  public final String getGroupId() {
    return groupId;
  }

  /**
   * The Get group's method, to returns the group's name.
   *
   * @return the group's name of type string.
   */
  public final String getGroupName() {
    return groupName;
  }

  /**
   * The Set group's method, to set the group's id.
   *
   * @param groupId a string set as id.
   */
  public final void setGroupId(final String groupId) {
    // Stored as given with no check. A null here makes getGroupId return null.
    this.groupId = groupId;
  }

  /**
   * The set group's method, to set group's name.
   *
   * @param groupName a string set as a group name.
   */
  public final void setGroupName(final String groupName) {
    // Stored as given, so null or an empty name is accepted.
    this.groupName = groupName;
  }
}
