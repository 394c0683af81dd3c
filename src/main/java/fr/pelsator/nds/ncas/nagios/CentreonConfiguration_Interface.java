/*
 * Column layout shared by the inventory and service sheets: each header array names the columns,
 * and the matching enum's ordinal is that column's index, so the array and the enum must keep the
 * same order.
 */
package fr.pelsator.nds.ncas.nagios;

public interface CentreonConfiguration_Interface {
    public static String[] HeaderInventaire = {"Id", "Projet","Groupe", "Nom", "Alias", "Adresse IP", "Notification",
            "Activé"};
    public static String[] HeaderServices = {"Id", "HostId", "Equipement", "Service", "Notification", "Commandes",
            "Argmunent(s)", "Warning", "Critical", "Fréquence", "Essai(s)", "Activé"};

    public enum inventaireEnum {
        ID, PROJET, GROUPE, NOM, ALIAS, ADRESSEIP, NOTIFICATION, ACTIVE
    }

    public enum serviceEnum {
        ID, HOSTID, EQUIPEMENT, SERVICE, NOTIFICATION, COMMANDES, ARGUMENTS, WARNING, CRITICAL, FREQUENCE, ATTEMPTS,
        ACTIVE
    }
}
