/*
 * Lists the metric responses of one graph reply; the list starts empty.
 */
package fr.pelsator.nds.lib.rest.ncas;

import java.util.ArrayList;
import java.util.List;

public class GraphResponse {
	public List<GraphMetricResponse> metrics = new ArrayList<GraphMetricResponse>();
}
