package fr.pelsator.nds.nvs.Controllers;

import fr.pelsator.nds.lib.ncas.models.ElementModel;
import fr.pelsator.nds.lib.ncas.models.MetricModel;
import fr.pelsator.nds.nvs.XML.predictif.TimeScope;
import java.time.ZonedDateTime;
import java.util.Set;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewController extends  Thread {
    private static final Logger _log = LoggerFactory.getLogger(ViewController.class);

    // store configuration id
    private int configurationId = -1;
    private long processDuration = 0;
    // is this controller dedicated to display conductor train panel
    private boolean haveConductorTrainPanel = false;
    // To know if it should start a reload

    private boolean markToBeReloaded = false;
    /**
     * Formats the gap between two instants as "Nd Nh Nm Ns". The absolute difference is used, so
     * the order of start and end does not matter. For example, 90061 s gives "1d 1h 1m 1s".
     */
    private String duration(ZonedDateTime start, ZonedDateTime end)
    {
        StringBuilder retour=new StringBuilder();

        long duration = Math.abs(end.toEpochSecond()-start.toEpochSecond());

        long day=0;
        long h=0;
        long m=0;
        long s=0;

        day = (duration / (24 * 60 * 60));
        float reste=duration-day*24*60*60;
        reste/=3600.0f;
        h=(int)reste;

        reste=duration-day*24*60*60-h*60*60;
        m=(int)(reste/60.0f);

        s=(int)(reste-m*60);

        if (day > 0)
        {
            retour.append(day);
            retour.append("d ");
        }

        // A larger unit forces the next smaller one to be shown even when it is zero, so 60 s
        // gives "1m 0s".
        if (h > 0 || day>0)
        {
            retour.append(h);
            retour.append("h ");
        }

        if (m > 0 || h>0)
        {
            retour.append(m);
            retour.append("m ");
        }

        if (s > 0 || m>0)
        {
            retour.append(s);
            retour.append('s');
        }

        // The result is only empty when both instants fall in the same second; that case is
        // reported as "0s".
        if (retour.length() == 0 )
        {
            _log.debug("Fail to determine duration {} to {}", start, end);
            retour.append("0");
            retour.append('s');
        }

        return retour.toString();
    }

    /**
     * Returns the metric value as text, or "" when the metric is absent under both its given and
     * lower-cased name.
     */
    private String valueOfMetric(String metricName,ElementModel supervisedElement)
    {
        // metric has to start by uppercase or lowercase
        if (!supervisedElement.getPerfdata().containsKey(metricName))
            metricName=metricName.toLowerCase();

        if (supervisedElement.getPerfdata().containsKey(metricName))
        {
            MetricModel mm = supervisedElement.getPerfdata().get(metricName);

            String val=Double.toString(mm.getValue());

            // Drops a trailing ".0" so whole values read as integers, for example 42.0 gives "42".
            if (val.endsWith(".0")) val = val.replace(".0","");;

            return val;
        }
        else
        {
            _log.error("Can't find metric {} in element {}", metricName, supervisedElement.getId());
            return "";
        }
    }

    private String maxOfMetric(String metricName,ElementModel supervisedElement)
    {
        StringBuilder retour=new StringBuilder();

        // metric has to start by uppercase or lowercase
        if (!supervisedElement.getPerfdata().containsKey(metricName))
            metricName=metricName.toLowerCase();

        if (supervisedElement.getPerfdata().containsKey(metricName))
        {
            MetricModel mm = supervisedElement.getPerfdata().get(metricName);
            // Unlike valueOfMetric, the maximum keeps its ".0", so 100.0 gives "100.0".
            retour.append(Double.toString(mm.getMaximum()));
        }
        else
        {
            _log.error("Can't find metric {} in element {}", metricName, supervisedElement.getId());
        }

        return retour.toString();
    }

    private String percentOfMetric(String metricName,ElementModel supervisedElement)
    {
        StringBuilder retour=new StringBuilder();

        // metric has to start by uppercase or lowercase
        if (!supervisedElement.getPerfdata().containsKey(metricName))
            metricName=metricName.toLowerCase();

        if (supervisedElement.getPerfdata().containsKey(metricName))
        {
            MetricModel mm = supervisedElement.getPerfdata().get(metricName);

            // The percentage is value / (max - min), and the value is not shifted by the minimum.
            // For example, value 25 with min 0 and max 200 gives "12.5%". A zero range gives
            // Infinity or NaN, not an exception.
            double range = mm.getMaximum() - mm.getMinimum() ;
            double fin=(mm.getValue()*100.0)/range;
            fin = round( fin  , 1 );
            retour.append(Double.toString(fin));
            retour.append('%');
        }
        else
        {
            _log.error("Can't find metric {} in element {}", metricName, supervisedElement.getId());
        }

        return retour.toString();
    }

    /**
     * Picks the unit prefix for a magnitude. The thresholds must match getDevisor so that the text
     * and divisor agree. The comparisons are strict, so exactly 1000 stays unprefixed.
     */
    private String getDevisorText(double max)
    {
        if (max > 1000){
            if (max > 1000000){
                if (max > 1000000000){
                    if (max > 1000000000000l){
                        if (max > 1000000000000000l){
                            max /= 1000000000000000f;
                            return "P";
                        } else {
                            max /= 1000000000000f;
                            return "T";
                        }
                    } else {
                        max /= 0x3B9ACA00l;
                        return "G";
                    }
                } else {
                    max /= 0xF4240l;
                    return "M";
                }
            } else {
                max /= 0x3E8l;
                return "K";
            }
        } else {
            max /= 0x1l;
            return "";
        }
    }


    /**
     * Divisor paired with getDevisorText. For example, 2,500,000 gives 1,000,000 and "M", which
     * reads as 2.5M.
     */
    private double getDevisor(double max)
    {
        if (max > 1000){
            if (max > 1000000){
                if (max > 1000000000){
                    if (max > 1000000000000l){
                        if (max > 1000000000000000l){
                            return 1000000000000000l;
                        } else {
                            return 1000000000000l;
                        }
                    } else {
                        return 1000000000l;
                    }
                } else {
                    return 1000000l;
                }
            } else {
                return 1000;
            }
        } else {
            return 1;
        }
    }

    /**
     * Rounds half up by adding 0.5 before the int cast. For example, 12.345 at one digit gives
     * 123.95, then 123, then 12.3. The cast truncates toward zero, so negative values round
     * differently.
     */
    private double round(double what, int howmuch)
    {
        return ( (int) ( what * Math.pow(10,howmuch) + 0.5) )
                / Math.pow(10,howmuch);
    }

    /*
     * Getters & Setters
     */

    /**
     * Accessor
     * @return the id of the current configuration
     */
    public int getConfigurationId() {
        return configurationId;
    }
    protected void setConfigurationId(int _id) {
        this.configurationId = _id;
    }

    public long getProcessDuration() {
        return processDuration;
    }

    public void setProcessDuration(long processDuration) {
        this.processDuration = processDuration;
    }

    public boolean isMarkToBeReloaded() {
        return markToBeReloaded;
    }

    public void setMarkToBeReloaded(boolean markToBeReloaded) {
        this.markToBeReloaded = markToBeReloaded;
    }

    public TimeScope getTimeScopeFromElementConfiguration(Set<Integer> groups, Element configuration)
    {
        Integer timeScopeInf = 0;
        try {
            // A missing or non-numeric bound makes parseInt throw NumberFormatException. The bound
            // then stays 0.
            timeScopeInf = Integer.parseInt(configuration.getAttributeValue("timeWindowInf"));
        } catch (NumberFormatException e) {
            _log.error("Error on event timeScope inf bound parsing: {}", configuration.getAttributeValue("timeWindowInf"), e);
        }

        Integer timeScopeSup = 0;
        try {
            timeScopeSup = Integer.parseInt(configuration.getAttributeValue("timeWindowSup"));
        } catch (NumberFormatException e) {
            _log.error("Error on event timeScope sup bound parsing: {}", configuration.getAttributeValue("timeWindowSup"), e);
        }

        Integer timeScopeUnit = -1;
        String unit = configuration.getAttributeValue("timeWindowUnit");
        try {
            // Unit codes are minutes 10, hours 11 and days 12. Any other value maps to 13.
            if (unit.equals("minutes")) {
                timeScopeUnit = 10;
            } else if (unit.equals("hours")) {
                timeScopeUnit = 11;
            } else if (unit.equals("days")) {
                timeScopeUnit = 12;
            } else {
                timeScopeUnit = 13;
            }
        } catch(NumberFormatException e) {
            _log.error("Error on event timeScope unit parsing: {}", unit, e);
        }

        String timeScopeFieldReference = configuration.getAttributeValue("timeWindowFieldReference");
        boolean slidingTimeScope = false;
        try {
            // Only "true", in any case, gives true. A missing attribute gives false.
            slidingTimeScope = Boolean.parseBoolean(configuration.getAttributeValue("slidingTimeWindow"));
        } catch (Exception e) {
            _log.error("Error on event timeScope sliding boolean parsing: {}", configuration.getAttributeValue("slidingTimeWindow"), e);
        }

        return new TimeScope(timeScopeInf, timeScopeSup, timeScopeUnit, timeScopeFieldReference, slidingTimeScope, groups);
    }

    public boolean isHaveConductorTrainPanel() {
        return haveConductorTrainPanel;
    }

    public void setHaveConductorTrainPanel(boolean haveConductorTrainPanel) {
        this.haveConductorTrainPanel = haveConductorTrainPanel;
    }

    /**
     * Notified with the controller concerned when its configuration element changes or when it
     * must be cleaned.
     */
    public interface ConfigurationListener
    {
        void update(ViewController controller, Element newConfiguration);

        void clean(ViewController controller);
    }
}
