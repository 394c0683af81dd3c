package fr.pelsator.nds.ws;

import java.util.ArrayList;
import java.util.List;

/**
 * 
Here is an example in JSON:
  {"queries":[
    {"metrics":[
      {"metric_id": 62,
       "metric_name": "load1",
       "unit_name": "percent",
       "warn": 75,
       "crit": 90,
       "min": 0,
       "max": 100,
       "values": {
        "1325117400": 228.266670455,
        "1325117300": 234.573338296
        }
       }
     ]
    }
  ]
 }
*/

public class GraphsResponse
{
	/**
	 * One GraphResponse per query, each holding its metrics, as in the example.
	 */
	public List<GraphResponse> queries = new ArrayList<>();
}
