package fr.pelsator.nds.lib.ncas.models;

import fr.pelsator.nds.lib.commons.MathUtils;

/**
 * Statistics of one metric over a period (RRD values), with its rank and its saturation against
 * the metric's maximum.
 */
public class MetricStatisticsModel {

	protected Double average;
	protected Double max;
	protected Double min;
	protected Double percentil95;
	protected Double saturationPercentage;
	protected MetricModel metric;
	protected int rank;

	public Double getAverage() {
		return average;
	}

	public String getAverageString() {
		return MathUtils.format(this.average);
	}

	public void setAverage(Double average) {
		this.average = average;
	}

	public void setMax(Double max) {
		this.max = max;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public Double getPercentil95() {
		return percentil95;
	}

	public String getPercentil95String() {
		return MathUtils.format(this.percentil95);
	}

	public void setPercentil95(Double percentil95) {
		this.percentil95 = percentil95;
	}

	public Double getSaturationPercentage() {
		return saturationPercentage;
	}

	public String getSaturationPercentageString() {
		return MathUtils.format(this.saturationPercentage);
	}

	public void setSaturationPercentage(Double saturationPercentage) {
		this.saturationPercentage = saturationPercentage;
	}

	public MetricModel getMetric() {
		return metric;
	}

	public void setMetric(MetricModel metric) {
		this.metric = metric;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
