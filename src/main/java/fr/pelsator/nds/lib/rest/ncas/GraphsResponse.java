/*
 * Holds the GraphResponse list read from the graphs reply; the list starts empty.
 */
package fr.pelsator.nds.lib.rest.ncas;

import java.util.ArrayList;
import java.util.List;

public class GraphsResponse {
	public List<GraphResponse> queries = new ArrayList<GraphResponse>();
}
