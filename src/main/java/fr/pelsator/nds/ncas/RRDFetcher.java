package fr.pelsator.nds.ncas;

import fr.pelsator.nds.lib.ncas.models.MetricStatisticsModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.stream.Collectors;

import net.sourceforge.jrrd.ConsolidationFunctionType;
import net.sourceforge.jrrd.DataChunk;
import net.sourceforge.jrrd.RRDException;
import net.sourceforge.jrrd.RRDatabase;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RRDFetcher {
	private static final Logger _log = LoggerFactory.getLogger(RRDFetcher.class);

	/**
	 * Ajoute à l'élément XML les valeurs d'un fichier RRD sur la période,
	 * sous la forme d'éléments "value" horodatés
	 * 
	 * @throws IOException
	 * @throws RRDException
	 */
	public static Element fetchOneMetricFileToXML(Element root, String filePath, Long start, Long end, float nbValues) throws IOException, RRDException {
		Map<Date, Double>[] datas = fetchFile(filePath, start, end, 1l);
		if (datas != null && datas.length >= 1) {
			Map<Date, Double> data = datas[0];
			Object[] keys = data.keySet().toArray();
			// step is the number of source rows per emitted value. 600 rows and nbValues 100 give
			// step 6, so rows 0, 6 … 594 are emitted. With fewer rows than requested, each row is
			// emitted once.
			double step = (keys.length / nbValues);
			if (step < 1) {
				step = 1;
				nbValues = keys.length;
			}
			_log.debug("from {} to {}", keys[0], keys[keys.length - 1]);
			_log.debug("    - Size = {}", datas[0].size());
			_log.debug("    - NbValues = {}, step = {}", nbValues, step);
			for (int i = 0; i < nbValues; i++) {
				// ceil keeps each position on a whole row: step 2.5 gives rows 0, 3, 5, 8 ….
				int pos = (int) Math.ceil(i * step);
				Date key = (Date) keys[pos];
				// Timestamps are written in seconds, the same unit as start and end.
				String ts = String.valueOf(key.getTime() / 1000);
				Double val = data.get(key);
				Element value = new Element("value");
				value.setAttribute("timestamp", ts);
				value.setText(String.valueOf(val));
				root.addContent(value);
			}
			// The fetched map is emptied once its values are copied out; nothing returned refers
			// to it.
			data.clear();
		}
		return root;
	}

	/**
	 * Renvoie les données correspondante à un fichier RRD sous la forme d'une
	 * TreeMap
	 * 
	 * @throws IOException
	 * @throws RRDException
	 */
	public static TreeMap<Long, Double> fetchOneMetricFile(String filePath, Long start, Long end, float nbValues) throws IOException, RRDException {
		Map<Date, Double>[] datas = fetchFile(filePath, start, end, 1l);
		TreeMap<Long, Double> retour = new TreeMap<>();
		if (datas != null && datas.length >= 1) {
			Map<Date, Double> data = datas[0];
			Object[] keys = data.keySet().toArray();
			double step = (keys.length / nbValues);
			if (step < 1) {
				step = 1;
				nbValues = keys.length;
			}
			_log.debug("from {} to {}", keys[0], keys[keys.length - 1]);
			_log.debug("    - Size = {}", datas[0].size());
			_log.debug("    - NbValues = {}, step = {}", nbValues, step);
			for (int i = 0; i < nbValues; i++) {
				int pos = (int) Math.ceil(i * step);
				Date key = (Date) keys[pos];
				retour.put(key.getTime() / 1000, data.get(key));
			}
			data.clear();
		}
		return retour;
	}

	/**
	 * Renvoie les données correspondante à un fichier RRD sous la forme d'une
	 * TreeMap
	 * 
	 * @throws IOException
	 * @throws RRDException
	 */
	public static TreeMap<Date, Double> fetchOneMetricFile(String filePath, Long start, Long end) throws IOException, RRDException {
		Map<Date, Double>[] datas = fetchFile(filePath, start, end, 1L);
		if (datas != null && datas.length >= 1) {
			// A sorted copy gives callers dates in ascending order.
			TreeMap<Date, Double> data = new TreeMap<>();
			data.putAll(datas[0]);
			_log.debug("from {} to {}", data.firstKey(), data.lastKey());
			_log.debug("    - Size = {}", data.size());
			return data;
		}
		return new TreeMap<>();
	}

	/**
	 * Ajoute à l'élément XML les valeurs d'un fichier RRD depuis start jusqu'à
	 * la dernière mise à jour, sous la forme d'éléments "value" horodatés
	 * 
	 * @throws IOException
	 * @throws RRDException
	 */
	public static Element fetchOneMetricFileToXML(Element root, String filePath, Long start, float nbValues) throws IOException, RRDException {
		Map<Date, Double>[] datas = fetchFile(filePath, start, 1);
		if (datas != null && datas.length >= 1) {
			Map<Date, Double> data = datas[0];
			Object[] keys = data.keySet().toArray();
			double step = (keys.length / nbValues);
			if (step < 1) {
				step = 1;
				// Here nbValues becomes one less than the row count, so 5 rows emit rows 0 to 3.
				nbValues = keys.length - 1;
			}
			_log.debug("from {} to {}", keys[0], keys[keys.length - 1]);
			_log.debug("    - Size = {}", datas[0].size());
			_log.debug("    - NbValues = {}, step = {}", nbValues, step);
			for (int i = 0; i < nbValues; i++) {
				int pos = (int) Math.ceil(i * step);
				Date key = (Date) keys[pos];
				String ts = String.valueOf(key.getTime() / 1000);
				Double val = data.get(key);
				Element value = new Element("value");
				value.setAttribute("timestamp", ts);
				value.setText(String.valueOf(val));
				root.addContent(value);
			}
			data.clear();
		}
		return root;
	}

	/**
	 * Renvoie le timestamp (en secondes) de la dernière valeur parcourue de la
	 * metrique sur la période qui s'écarte de la valeur en parametre de plus
	 * de precision, ou -3 si aucune
	 * 
	 * @throws IOException
	 * @throws RRDException
	 */
	public static long getFirstDateChangeOnPeriod(String filePath, Long start, Long end, float value, float precision) throws IOException, RRDException {
		Map<Date, Double>[] datas = fetchFile(filePath, start, end, 1L);
		// -3 is returned when no row differs by more than precision or nothing was fetched.
		long retour = -3L;
		if (datas != null && datas.length >= 1) {
			Map<Date, Double> data = datas[0];
			for (Date key : data.keySet()) {
				Double val = data.get(key);
				// NaN rows never count as a change. The loop does not stop, so the latest
				// differing row wins. With value 5 and precision 0.5, 5.3 is ignored and 5.8 is
				// recorded.
				if (!Double.isNaN(val) && Math.abs(val - value) > precision) {
					retour = key.getTime() / 1000;
				}
			}
			data.clear();
		}
		return retour;
	}

	/**
	 * Reads AVERAGE data between start and end at the given step, and closes the file even when
	 * the read throws. Callers use only the first map.
	 */
	public static Map<Date, Double>[] fetchFile(String filePath, Long start, Long end, long step) throws IOException, RRDException {
		RRDatabase rrdDb = null;
		Map<Date, Double>[] retour = null;
		try {
			rrdDb = new RRDatabase(filePath);
			// If the requested end lies within two PDP steps of the file's last update, it is
			// pulled back to one step before that update, so the fetch stays inside consolidated
			// rows. Example: last update 10000 s, step 300, end 9800 gives end 9700.
			if (Math.abs((rrdDb.getLastUpdate().getTime() / 1000) - end) < 2 * rrdDb.getHeader().getPDPStep()) {
				end = ((rrdDb.getLastUpdate().getTime() / 1000) - rrdDb.getHeader().getPDPStep());
			}
			DataChunk data = rrdDb.getData(ConsolidationFunctionType.AVERAGE, start, end, step);
			retour = data.toArrayOfMap();
		} finally {
			if (rrdDb != null) {
				rrdDb.close();
			}
		}
		return retour;
	}

	public static Map[] fetchFile(String filePath, Long start, int step) throws IOException, RRDException {
		RRDatabase rrdDb = null;
		Map[] retour = null;
		try {
			rrdDb = new RRDatabase(filePath);
			// The end here is always one PDP step before the file's last update, in seconds.
			DataChunk data = rrdDb.getData(ConsolidationFunctionType.AVERAGE, start, (rrdDb.getLastUpdate().getTime() / 1000) - rrdDb.getHeader().getPDPStep(), step);
			retour = data.toArrayOfMap();
		} finally {
			if (rrdDb != null) {
				rrdDb.close();
			}
		}
		return retour;
	}

	/**
	 * A file whose availability throws is printed and skipped, so the mean covers only the files
	 * that succeeded.
	 */
	public static Double getAvailabilityOfMultipleMetrics(List<String> filesPath, Long start, Long end) throws IOException, RRDException {
		DoubleAdder da = new DoubleAdder();
		int i = 0;
		for (String filePath : filesPath) {
			try {
				da.add(getAvailability(filePath, start, end));
				i++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return da.doubleValue() / i;
	}

	public static Double getAvailability(String statusFilePath, Long start, Long end) throws IOException, RRDException {
		Map<Date, Double>[] fetchedDatas = fetchFile(statusFilePath, start, end, 1L);
		Map<Date, Double> data = fetchedDatas[0];
		Double value = 0.0;
		int nb = 0;
		// NaN rows add nothing but still count in nb, so unknown samples lower availability: 1, 1,
		// NaN, 1 give 0.75.
		for (Double v : data.values()) {
			if (!Double.isNaN(v))
				value += v;
			nb++;
		}
		return value / nb;
	}

	/**
	 * The first file drives the loop, and its dates become the result keys. The other files are
	 * advanced one entry per step by position, not matched on date.
	 */
	public static Map<Date, Double> getAverageValueOfMultipleMetrics(List<String> filesPath, Long start, Long end, int nbValues) throws IOException, RRDException {
		Map<Date, Double> retour = new TreeMap<>();
		List<Iterator> datas = new ArrayList<>();
		Iterator mainIterator = null;
		for (String filePath : filesPath) {
			Map<Date, Double>[] fetchedDatas = fetchFile(filePath, start, end, 1L);
			Map<Date, Double> data = fetchedDatas[0];
			// on copie la map dans une TreeMap (triée par date croissante)
			data = data.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, TreeMap::new));
			// on stock tous les itérateurs, hors pour le premier où on stockera le
			// principal (celui qui servira de boucle principal)
			if (mainIterator == null) {
				mainIterator = data.entrySet().iterator();
			} else {
				datas.add(data.entrySet().iterator());
			}
		}
		// on iter
		while (mainIterator.hasNext()) {
			Map.Entry<Date, Double> mainEntry = (Map.Entry<Date, Double>) mainIterator.next();
			// date de l'entry
			Date date = mainEntry.getKey();
			// valeur de l'entry, le nombre d'entry lue sur itération
			Double value = mainEntry.getValue();
			int nombreIter = 1;

			// pour toutes les autres itération on ajoute les valeurs si elles
			// correspondent à la boucle principale
			for (Iterator it : datas) {
				// A file that has run out stops contributing, and the divisor counts only values
				// actually added. Example: main 4, others 6 and NaN give (4 + 6) / 2 = 5.
				if (!it.hasNext()) {
					continue;
				}
				Map.Entry<Date, Double> entry = (Map.Entry<Date, Double>) it.next();
				if (!Double.isNaN(entry.getValue())) {
					value += entry.getValue();
					nombreIter++;
				}
			}
			// on add la valeur moyenne dans le résultat
			retour.put(date, value / nombreIter);
		}
		return retour;
	}

	public static MetricStatisticsModel getStatsOfMetrics(String filePath, Long start, Long end, int nbValues) throws IOException, RRDException {
		MetricStatisticsModel msm = new MetricStatisticsModel();
		Map<Date, Double>[] datas = fetchFile(filePath, start, end, 1l);
		if (datas != null && datas.length >= 1) {
			Map<Date, Double> data = datas[0];
			Object[] keys = data.keySet().toArray();
			_log.debug("file {}", filePath);
			_log.debug("from {} to {}", keys[0], keys[keys.length - 1]);

			// tri par valeur décroissante
			data = data.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));

			// min, max and the percentile stay NaN when every value is NaN.
			Double min = Double.NaN;
			Double max = Double.NaN;
			Double total = 0D;
			Double percentil95 = Double.NaN;
			// The nbValues argument is overwritten here and counts only the non-NaN values, which
			// the average divides by.
			nbValues = 0;
			for (Map.Entry<Date, Double> e : data.entrySet()) {
				Double val = e.getValue();
				if (!Double.isNaN(val)) {
					total += val;
					if (Double.isNaN(min) || val < min)
						min = val;
					if (Double.isNaN(max) || val > max)
						max = val;
					nbValues++;
				}
			}
			int i = 0;
			// pos95p is how many of the highest values to pass over. With 200 valid values it is
			// 200 - 190 = 10; i counts only the valid values, so the 11th highest one is kept.
			int pos95p = nbValues - ((nbValues * 95) / 100);
			for (Map.Entry<Date, Double> e : data.entrySet()) {
				Double val = e.getValue();
				if (!Double.isNaN(val) && Double.isNaN(percentil95) && i >= pos95p) {
					percentil95 = val;
					break;
				}
				if (!Double.isNaN(val))
					i++;
			}
			msm.setPercentil95(percentil95);
			msm.setAverage(total / nbValues);
			msm.setMax(max);
			msm.setMin(min);
			data.clear();
			return msm;
		}
		return msm;
	}

	public static String describeFile(String filePath) throws IOException {
		RRDatabase rrdDb = new RRDatabase(filePath);
		String retour = rrdDb.getHeader().toString();
		rrdDb.close();
		return retour;
	}

	public static String getDSName(String filePath) throws IOException {
		RRDatabase rrdDb = new RRDatabase(filePath);
		String retour = rrdDb.getDataSource(0).getName();
		rrdDb.close();
		return retour;
	}
}
