/*
 * Holds one metric's identity, unit, thresholds, bounds and timestamped values, and renders them
 * as a JDOM metric element with one value child per entry.
 */
package fr.pelsator.nds.ws;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;

public class GraphMetricResponse
{
	public int								metric_id;
	public String 							metric_name;
	public String 							unit_name;
	public Double							warn;
	public Double							crit;
	public Double							min;
	public Double							max;

	public TreeMap<Long, Double>  values				= null;

	/**
	 * JsonIgnore stops Jackson from exposing this getter as a serialized property.
	 */
	@JsonIgnore
	public Element getV2XmlElement() {
		Element metric = new Element("metric");

		metric.setAttribute("metric_id", Integer.toString(metric_id));
		metric.setAttribute("unit_name", unit_name);
		// warn, crit, min, max and values must all be non-null before calling, because
		// Double.toString unboxes them and values defaults to null.
		metric.setAttribute("warn", Double.toString(warn));
		metric.setAttribute("crit", Double.toString(crit));
		metric.setAttribute("min", Double.toString(min));
		metric.setAttribute("max", Double.toString(max));

		// TreeMap iteration writes the value children in ascending timestamp order; metric_name is
		// not written.
		Iterator<Map.Entry<Long, Double>> it = values.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Double> pair = it.next();
			Element value = new Element("value");
			value.setAttribute("timestamp", String.valueOf(pair.getKey()));
			value.setText(String.valueOf(pair.getValue()));
			metric.addContent(value);

		}

		return metric;
	}
}
