/*
 * Holds one named measurement with its unit, current value, warning and critical thresholds and
 * bounds, and converts it to and from a JDOM metric element with one attribute per field. The
 * threshold and bound getters derive defaults whenever the stored value is 0. As a result, toXml
 * and print emit the derived numbers rather than the stored zeros, and parseXml stores whatever it
 * reads back. metricId exists only as an XStream attribute and is not part of the JDOM form.
 */
package fr.pelsator.nds.lib.ncas.models;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fr.pelsator.nds.lib.annotations.NDS;

import java.io.Serializable;

import org.jdom2.Element;

@XStreamAlias("metric")
public class MetricModel implements Serializable{
	private static final long serialVersionUID = 1L;
    
    @XStreamAsAttribute
    @NDS(name="name")
    protected String name="NotSpecified";
    @XStreamAsAttribute
    @NDS(name="unit")
    protected String unit="";
    @XStreamAsAttribute
    @NDS(name="value")
    protected double value=0d;
    @XStreamAsAttribute
    @NDS(name="warning")
    protected double warning=0d;
    @XStreamAsAttribute
    @NDS(name="critical")
    protected double critical=0d;
    @XStreamAsAttribute
    @NDS(name="minimum")
    protected double minimum=0d;
    @XStreamAsAttribute
    @NDS(name="maximum")
    protected double maximum=0d;
    @XStreamAsAttribute
    protected int metricId=-1;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}
	/**
	 * A stored 0 means unset. Unit "%" yields 80; otherwise a non-zero maximum yields 80% of it,
	 * e.g. maximum 200 gives 160. The percent check runs first.
	 */
	public double getWarning() {
		if(warning==0d && unit.equals("%")) {
			return 80d;
		}
		if(warning==0d && maximum!=0d) {
			return maximum*0.8d;
		}
		return warning;
	}
	public void setWarning(double warning) {
		this.warning = warning;
	}
	/**
	 * Same fallback as getWarning but at 90: unit "%" gives 90, and maximum 200 gives 180.
	 */
	public double getCritical() {
		if(critical==0d&& unit.equals("%")) {
			return 90d;
		}
		if(critical==0d && maximum!=0d) {
			return maximum*0.9d;
		}
		return critical;
	}
	public void setCritical(double critical) {
		this.critical = critical;
	}
	public double getMinimum() {
		if(minimum==0d && unit.equals("%")) {
			return 0d;
		}
		return minimum;
	}
	public void setMinimum(double minimum) {
		this.minimum = minimum;
	}
	/**
	 * With no stored maximum and both stored thresholds set, this extrapolates one threshold gap
	 * past critical: warning 70 and critical 90 give 90+(90-70)=110. It reads the raw fields, not
	 * the derived getters, so it never calls back into getWarning, which itself reads maximum.
	 */
	public double getMaximum() {
		if(maximum==0d && unit.equals("%")) {
			return 100d;
		}
		if(maximum==0d && warning!=0d && critical!=0d) {
			return critical+(critical-warning);
		}
		return maximum;
	}
	public void setMaximum(double maximum) {
		this.maximum = maximum;
	}
	public String getUnit() {
		return unit==null?"":unit;
	}
	/**
	 * Normalising null to "" keeps the unit.equals("%") checks in the threshold getters from
	 * failing on a null unit.
	 */
	public void setUnit(String unit) {
		this.unit = unit==null?"":unit;
	}
	
	/**
	 * Every numeric attribute must be present and parseable: a missing one makes
	 * Double.parseDouble fail on null, and a malformed one throws NumberFormatException. Setters
	 * do not derive anything, so zeros read here stay zero until a getter is called.
	 */
	public static MetricModel parseXml(Element metric){
		MetricModel mm = new MetricModel();
		mm.setMinimum(Double.parseDouble(metric.getAttributeValue("minimum")));
		mm.setMaximum(Double.parseDouble(metric.getAttributeValue("maximum")));
		mm.setWarning(Double.parseDouble(metric.getAttributeValue("warning")));
		mm.setCritical(Double.parseDouble(metric.getAttributeValue("critical")));
		mm.setValue(Double.parseDouble(metric.getAttributeValue("value")));
		mm.setName(metric.getAttributeValue("name"));
		mm.setUnit(metric.getAttributeValue("unit"));
		
		return mm;
	}
	
	public Element toXml(){
		Element xml = new Element("metric");
		xml.setAttribute("minimum", Double.toString(getMinimum()));
		xml.setAttribute("maximum", Double.toString(getMaximum()));
		xml.setAttribute("warning", Double.toString(getWarning()));
		xml.setAttribute("critical", Double.toString(getCritical()));
		xml.setAttribute("value", Double.toString(getValue()));
		xml.setAttribute("name", getName());
		xml.setAttribute("unit", getUnit());
		
		return xml;
	}
	public int getMetricId() {
		return metricId;
	}
	public void setMetricId(int metricId) {
		this.metricId = metricId;
	}
	
	public void print(){
		System.out.println("minimum : "+Double.toString(getMinimum()));
		System.out.println("maximum : "+Double.toString(getMaximum()));
		System.out.println("warning : "+Double.toString(getWarning()));
		System.out.println("critical: "+Double.toString(getCritical()));
		System.out.println("value : "+Double.toString(getValue()));
		System.out.println("name : "+getName());
		System.out.println("unit : "+getUnit());
	}
}
