package fr.fenvavio.ui.graphs.TopList;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;

/**
 * Horizontal bars of the values of its model, the highest on top, each with its name and value.
 */
public class TopListView extends ChartPanel {

	private static final long serialVersionUID = 1L;

	private final TopListModel model;

	public TopListView() {
		this(new TopListModel());
	}

	private TopListView(TopListModel model) {
		super(ChartFactory.createBarChart(null, null, null, model.getDataset(), PlotOrientation.HORIZONTAL, false, false, false), false);
		this.model = model;
		CategoryPlot plot = getChart().getCategoryPlot();
		plot.getRenderer().setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
		plot.getRenderer().setBaseItemLabelsVisible(true);
		// room for the value at the end of the longest bar
		plot.getRangeAxis().setUpperMargin(0.15);
	}

	public TopListModel getModel() {
		return model;
	}

	/**
	 * Colour of the names and of the values
	 */
	public void setTextColor(Color color) {
		CategoryPlot plot = getChart().getCategoryPlot();
		plot.getDomainAxis().setTickLabelPaint(color);
		plot.getRangeAxis().setTickLabelPaint(color);
		plot.getRenderer().setBaseItemLabelPaint(color);
	}
}
