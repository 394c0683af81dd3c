/*
 * Wraps the GraphQuery items that NcasRestClient.graphs posts together; the list starts empty.
 */
package fr.pelsator.nds.lib.rest.ncas;

import java.util.ArrayList;
import java.util.List;

public class GraphsQuery {
	public List<GraphQuery> queries = new ArrayList<GraphQuery>();
}
