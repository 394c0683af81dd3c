package fr.fenvavio.ui.graphs.TopList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Values of a top list by name, kept from the highest to the lowest.
 */
public class TopListModel {

	private static final String SERIE = "value";

	private final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

	public DefaultCategoryDataset getDataset() {
		return dataset;
	}

	/**
	 * Replaces the values of the list
	 */
	public void update(HashMap<String, Double> values) {
		dataset.clear();
		values.entrySet().stream()
				.sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
				.forEach(e -> dataset.addValue(e.getValue(), SERIE, e.getKey()));
	}
}
