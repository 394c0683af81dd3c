package fr.pelsator.nds.lib.ncas.models;

/**
 * Holds the kind of collector a status refers to (see player.models.StatusModels.CollectorStatusModel).
 */
public class CollectorStatusModel {

	public enum CollectorType {
		UNKNOWN,
		NAGIOS,
		NCAS,
		RS2i
	}
}
