package fr.fenvavio.ui.graphs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

import javax.swing.SwingConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;

/**
 * Time chart of a number of series, each in its own slot (index) with its own renderer and
 * style; drawn on screen or painted into an image once sized.
 */
public class XYChartPanel extends ChartPanel {

	private static final long serialVersionUID = 1L;

	private final XYPlot plot;

	/**
	 * @param series number of series slots, each with a line renderer until another is set
	 * @param legend show the legend of the series
	 */
	public XYChartPanel(int series, boolean legend) {
		super(ChartFactory.createTimeSeriesChart(null, null, null, null, legend, false, false), false);
		plot = getChart().getXYPlot();
		for (int i = 0; i < series; i++) {
			plot.setDataset(i, new TimeSeriesCollection());
			plot.setRenderer(i, new XYLineAndShapeRenderer(true, false));
		}
	}

	public XYPlot getPlot() {
		return plot;
	}

	public void setAntiAlias(boolean antiAlias) {
		getChart().setAntiAlias(antiAlias);
	}

	public void setRangeVisible(boolean visible) {
		plot.getRangeAxis().setVisible(visible);
	}

	/**
	 * Colour of the time axis, its labels and the vertical grid lines
	 */
	public void setDomainColor(Color color) {
		plot.getDomainAxis().setAxisLinePaint(color);
		plot.getDomainAxis().setTickMarkPaint(color);
		plot.getDomainAxis().setTickLabelPaint(color);
		plot.setDomainGridlinePaint(color);
	}

	/**
	 * Colour of the value labels and of the legend text
	 */
	public void setMyForeground(Color color) {
		plot.getRangeAxis().setTickLabelPaint(color);
		plot.getRangeAxis().setLabelPaint(color);
		if (getChart().getLegend() != null) {
			getChart().getLegend().setItemPaint(color);
		}
	}

	/**
	 * Shows the series in the slot; the series keeps only its items of the last duration (ms)
	 * before its newest one.
	 */
	public void setTimeSeries(int index, TimeSeries series, long durationInMillis) {
		series.setMaximumItemAge(durationInMillis);
		plot.setDataset(index, new TimeSeriesCollection(series));
	}

	public void setRenderer(int index, XYItemRenderer renderer) {
		plot.setRenderer(index, renderer);
	}

	/**
	 * Colour, line and opacity (0 to 1) of the series of the slot, on its renderer
	 */
	public void setStyle(int index, Color color, BasicStroke stroke, float alpha) {
		XYItemRenderer renderer = plot.getRenderer(index);
		renderer.setSeriesPaint(0, new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(alpha * 255)));
		renderer.setSeriesStroke(0, stroke);
	}

	/**
	 * Adds a line of text to the chart
	 * 
	 * @param alignment SwingConstants.LEFT, CENTER or RIGHT
	 * @param position SwingConstants.TOP, BOTTOM, LEFT or RIGHT: side of the chart
	 */
	public void addSubtitle(String text, Font font, int alignment, int position) {
		TextTitle title = new TextTitle(text, font);
		title.setHorizontalAlignment(alignment == SwingConstants.LEFT ? HorizontalAlignment.LEFT : alignment == SwingConstants.RIGHT ? HorizontalAlignment.RIGHT : HorizontalAlignment.CENTER);
		switch (position) {
			case SwingConstants.BOTTOM:
				title.setPosition(RectangleEdge.BOTTOM);
				break;
			case SwingConstants.LEFT:
				title.setPosition(RectangleEdge.LEFT);
				break;
			case SwingConstants.RIGHT:
				title.setPosition(RectangleEdge.RIGHT);
				break;
			default:
				title.setPosition(RectangleEdge.TOP);
		}
		getChart().addSubtitle(title);
	}

	/**
	 * Colour of the chart's text lines
	 */
	public void setMyTitleColor(Color color) {
		for (Object subtitle : getChart().getSubtitles()) {
			if (subtitle instanceof TextTitle) {
				((TextTitle) subtitle).setPaint(color);
			}
		}
	}
}
