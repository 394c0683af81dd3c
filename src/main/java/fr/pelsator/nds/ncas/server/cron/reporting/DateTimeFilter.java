package fr.pelsator.nds.ncas.server.cron.reporting;

import java.time.LocalDate;
import java.time.Month;
import java.util.Date;

/**
 * Tells which samples of a period count in an availability: filter gives true for a date to keep.
 */
public abstract class DateTimeFilter {

	public abstract boolean filter(Date date);

	/**
	 * Jours fériés français : 1er janvier, lundi de Pâques, 1er et 8 mai, Ascension, lundi de
	 * Pentecôte, 14 juillet, 15 août, 1er et 11 novembre, 25 décembre
	 */
	public boolean estJourFerie(LocalDate date) {
		switch (date.getMonth()) {
			case JANUARY:
				if (date.getDayOfMonth() == 1) return true;
				break;
			case MAY:
				if (date.getDayOfMonth() == 1 || date.getDayOfMonth() == 8) return true;
				break;
			case JULY:
				if (date.getDayOfMonth() == 14) return true;
				break;
			case AUGUST:
				if (date.getDayOfMonth() == 15) return true;
				break;
			case NOVEMBER:
				if (date.getDayOfMonth() == 1 || date.getDayOfMonth() == 11) return true;
				break;
			case DECEMBER:
				if (date.getDayOfMonth() == 25) return true;
				break;
			default:
				break;
		}
		LocalDate paques = paques(date.getYear());
		return date.equals(paques.plusDays(1)) || date.equals(paques.plusDays(39)) || date.equals(paques.plusDays(50));
	}

	/**
	 * Dimanche de Pâques du calendrier grégorien (algorithme de Meeus)
	 */
	private static LocalDate paques(int annee) {
		int a = annee % 19;
		int b = annee / 100;
		int c = annee % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int mois = (h + l - 7 * m + 114) / 31;
		int jour = ((h + l - 7 * m + 114) % 31) + 1;
		return LocalDate.of(annee, Month.of(mois), jour);
	}
}
