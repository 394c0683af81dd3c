package fr.pelsator.nds.ws;

import java.util.ArrayList;
import java.util.List;

/**
 * Here is an example JSON to query service metrics live graph:
 *
 GraphsQuery :
 <pre>
 {"json_indent":4,
 "json_post":"GraphsQuery",
 "queries":[
 {"start":"0",
 "end":"259200",
 "service":"host01.example/mysql [check_tcp]",
 "units_id":"340",
 "rpn":"MIN,30000,*",
 "curve_color":"c0392B",
 "area_color":"c0392B"
 },
 {"start":"0",
 "end":"259200",
 "service":"host01.example/mysql [check_tcp]",
 "units_id":"=178",
 "rpn":"30000,+",
 "curve_color":"2980b9",
 "area_color":"2980b9",
 "plots_id":"115"}
 ]}
 </pre>
 */
public class GraphsQuery
{
    /**
     * Each element requests one curve. The example above holds two entries for the same service.
     */
    public List<GraphQuery> queries = new ArrayList<>();
}
