/*
 * Accumulates statistics for one availability series: counters bumped one at a time through the
 * increment methods, a running total, optional first and last timestamps, a step, an excluded
 * duration and two ordered event logs. Nothing here links the counters to the total; the two
 * average methods only divide whatever has been stored. Both event maps keep insertion order, so
 * code that joins them sees events in the order they were added.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import java.time.Duration;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class AvailabilityDetails {
    
    /**
     * Starts at zero rather than null, so callers can add to it with plus() without a null check.
     */
    protected Duration excludedDuration=Duration.ZERO; 
    
    protected int numNan=0;
    protected int num100=0;
    protected int num75=0;
    protected int num50=0;
    protected int num25=0;
    protected int num0=0;
    protected int numOther=0;
    protected int numValues=0;
    protected int numNotNan=0;
    
    /**
     * Boxed Double: if setTotal is given null, both average methods throw NullPointerException
     * when unboxing.
     */
    protected Double total=0.0;
    
    /**
     * Both stay null until set, so readers must handle an unset range.
     */
    protected Long firstDate=null;
    protected Long lastDate=null;
    
    protected Double availabilityTimeSec=0.0;
    
    protected long step=0; 
    
    /**
     * LinkedHashMap keeps insertion order; putting an existing Date replaces its text but keeps
     * its original position.
     */
    protected Map<Date, String> events = new LinkedHashMap<Date, String>();
    
    /**
     * Same ordering rules as events, kept in a separate map so the two can be listed apart.
     */
    protected Map<Date, String> eventsNaN = new LinkedHashMap<Date, String>();
    
    /**
     * Divides in double arithmetic: total 270.0 with numNotNan 3 gives 90.0. With numNotNan 0
     * nothing is thrown; the result is NaN when total is 0.0 and Infinity otherwise.
     */
    public Double getAvailabilityWithoutNan() {
    	return total/numNotNan;
    }
    
    /**
     * Adds NaN samples to the divisor, which lowers the figure: total 270.0, numNotNan 3 and
     * numNan 1 give 67.5.
     */
    public Double getAvailabilityWithNan() {
    	return total/(numNotNan+numNan);
    }
    
    
        public void increment0() {
            num0++;
        }
        
        public void increment25() {
            num25++;
        }
        
        public void increment50() {
            num50++;
        }
        
        public void increment75() {
            num75++;
        }
        
        public void increment100() {
            num100++;
        }

        public void incrementNan() {
            numNan++;
        }
        
        public void incrementNotNan() {
            numNotNan++;
        }
        
        public void incrementOther() {
            numOther++;
        }

        
        public int getNumNan() {
            return numNan;
        }

        public void setNumNan(int numNan) {
            this.numNan = numNan;
        }

        public int getNum100() {
            return num100;
        }

        public void setNum100(int num100) {
            this.num100 = num100;
        }

        public int getNum75() {
            return num75;
        }

        public void setNum75(int num75) {
            this.num75 = num75;
        }

        public int getNum50() {
            return num50;
        }

        public void setNum50(int num50) {
            this.num50 = num50;
        }

        public int getNum25() {
            return num25;
        }

        public void setNum25(int num25) {
            this.num25 = num25;
        }

        public int getNum0() {
            return num0;
        }

        public void setNum0(int num0) {
            this.num0 = num0;
        }

        public int getNumValues() {
            return numValues;
        }

        public void setNumValues(int numValues) {
            this.numValues = numValues;
        }

        
        
        public int getNumOther() {
            return numOther;
        }

        public void setNumOther(int numOther) {
            this.numOther = numOther;
        }

        public Double getTotal() {
            return total;
        }

        public void setTotal(Double total) {
            this.total = total;
        }
        
        public int getNumNotNan() {
            return numNotNan;
        }

        public void setNumNotNan(int numNotNan) {
            this.numNotNan = numNotNan;
        }

        public Long getFirstDate() {
            return firstDate;
        }

        public void setFirstDate(Long firstDate) {
            this.firstDate = firstDate;
        }

        public Long getLastDate() {
            return lastDate;
        }

        public void setLastDate(Long lastDate) {
            this.lastDate = lastDate;
        }

        
        public Map<Date, String> getEvents() {
            return events;
        }

        /**
         * Replaces the map outright, so the ordering then depends on the map type the caller
         * passes.
         */
        public void setEvents(Map<Date, String> events) {
            this.events = events;
        }

        public Map<Date, String> getEventsNaN() {
            return eventsNaN;
        }

        public void setEventsNaN(Map<Date, String> eventsNaN) {
            this.eventsNaN = eventsNaN;
        }
        
        public long getStep() {
		    return step;
        }


        public void setStep(long step) {
		    this.step = step;
        }


		public Duration getExcludedDuration() {
			return excludedDuration;
		}
		
		public void setExcludedDuration(Duration excludedDuration) {
			this.excludedDuration = excludedDuration;
		}
       
        
       
}
