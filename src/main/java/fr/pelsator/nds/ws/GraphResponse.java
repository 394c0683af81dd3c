/*
 * Collects the GraphMetricResponse entries of one graph in an initially empty list.
 */
package fr.pelsator.nds.ws;

import java.util.ArrayList;
import java.util.List;

public class GraphResponse
{
    public List<GraphMetricResponse> metrics = new ArrayList<>();
}
