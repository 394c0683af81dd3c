/*
 * Holds one metric's unit, warn, crit, min and max values, and its time-keyed values, and renders
 * them as a JDOM metric element whose value children follow ascending key order.
 */
package fr.pelsator.nds.lib.rest.ncas;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;

public class GraphMetricResponse {

	public int metric_id;
	public String metric_name;
	public String unit_name;
	public Double warn;
	public Double crit;
	public Double min;
	public Double max;

	public TreeMap<Long, Double> values = null;

	@JsonIgnore
	public Element getV2XmlElement() {
		Element metric = new Element("metric");
		metric.setAttribute("metric_id", Integer.toString(metric_id));
		metric.setAttribute("unit_name", (unit_name == null) ? "" : unit_name);
		metric.setAttribute("warn", (warn == null) ? "" : Double.toString(warn));
		metric.setAttribute("crit", (crit == null) ? "" : Double.toString(crit));
		metric.setAttribute("min", (min == null) ? "" : Double.toString(min));
		metric.setAttribute("max", (max == null) ? "" : Double.toString(max));
		metric.setAttribute("metric_name", metric_name);
		for (Map.Entry<Long, Double> entry : ((values == null) ? new TreeMap<Long, Double>() : values).entrySet()) {
			Element value = new Element("value");
			value.setAttribute("timestamp", String.valueOf(entry.getKey()));
			value.setText(String.valueOf(entry.getValue()));
			metric.addContent(value);
		}
		return metric;
	}
}
