package fr.fenvavio.com.nds.configModels.zimbra;

/**
 * Settings of a Zimbra calendar shown by an agenda. The calendar is read and written by the
 * display server only (ZIMBRACMD), so the player passes this model on without reading it.
 */
public class ZimbraNCModel {
}
