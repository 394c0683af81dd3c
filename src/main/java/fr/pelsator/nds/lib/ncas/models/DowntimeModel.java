package fr.pelsator.nds.lib.ncas.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import fr.pelsator.nds.lib.annotations.NDS;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.jdom2.Element;

/**
 * Model of a Downtime. Contains mainly author, comment and dates.
 * @see ServiceModel
 * @see fr.pelsator.nds.lib.ncas.models
 */
@XStreamAlias("ndsDowntime")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DowntimeModel {

    /**
     * Remember the id of this resource. Not sent by toXml.
     */
    @XStreamOmitField
    protected String id;

    /**
     * Remember the hostname of this resource
     */
    @XStreamOmitField
    protected String hostName;

    /**
     * Remember the service name of this resource
     */
    @XStreamOmitField
    protected String serviceName;

    /**
     * Remember the author name
     */
    @XStreamAsAttribute
    @NDS(name = "author")
    protected String author;

    /**
     * Remember the comment of the author
     */
    @XStreamAsAttribute
    @NDS(name = "comment")
    protected String comment;

    /**
     * Data created remembered
     */
    @XStreamAsAttribute
    @NDS(name = "date")
    protected ZonedDateTime date;

    /**
     * Start date of the downtime.
     */
    @XStreamAsAttribute
    @NDS(name = "start_date")
    protected ZonedDateTime startDate;

    /**
     * End date of the downtime.
     */
    @XStreamAsAttribute
    @NDS(name = "end_date")
    protected ZonedDateTime endDate;
    
    /**
     * Downtime identifier carried in the XML as downtime_id. It is separate from id, which holds
     * the element UUID and is never written by toXml.
     */
    @XStreamAsAttribute
    @NDS(name = "downtime_id")
    protected String internalDowntimeId;

    /**
     * Constructor to share with all children. Does nothing.
     * Warning : do not generate two instances with the same UUID.
     */
    public DowntimeModel(){}

    /**
     * Data constructor
     * @param elementUUID Http UUID
     * @param hostName Hostname to remember the resource
     * @param serviceName Servicename to remember the resource
     * @param author Who created the downtime
     * @param comment Comment about the downtime
     * @param date Date when the downtime was created
     * @param startDate Start date of the downtime
     * @param endDate End date of the downtime
     * @param id Internal downtime id
     */
    public DowntimeModel(String elementUUID, String hostName, String serviceName, String author, String comment, ZonedDateTime date, ZonedDateTime startDate, ZonedDateTime endDate, String id){
        // elementUUID goes into id, while the last parameter, also named id, goes into
        // internalDowntimeId.
        this.id = elementUUID;
        this.hostName = hostName;
        this.serviceName = serviceName;
        this.author = author;
        this.comment = comment;
        this.date = date;
        this.startDate = startDate;
        this.endDate = endDate;
        this.internalDowntimeId = id;
    }

    /**
     * Getter
     * @return Name of the user who created this downtime
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Setter
     * @param author User's name who created this downtime.
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Getter
     * @return Sent comment when it created the downtime.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Setter
     * @param comment Sent comment when it created the downtime.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Getter
     * @return Date where it received the downtime.
     */
    public ZonedDateTime getDate() {
        return date;
    }

    /**
     * Setter
     * @param date Date where it received the downtime.
     */
    public void setDate(ZonedDateTime date) {
        this.date = date;
    }

    /**
     * Transient HTTP Getter
     * @return getter of the service UUID (to remember the service id)
     */
    public String getId() {
        return id;
    }

    /**
     * Setter
     * @param elementUUID ID of the downtime.
     */
    public void setId(String elementUUID) {
        this.id = elementUUID;
    }

    /**
     * Getter
     * @return Downtime's start date (host or service).
     */
    public ZonedDateTime getStartDate() {
        return startDate;
    }

    /**
     * Setter
     * @param startDate Downtime's start date (host or service).
     */
    public void setStartDate(ZonedDateTime startDate) {
        this.startDate = startDate;
    }

    /**
     * Getter
     * @return Downtime's end date (host or service).
     */
    public ZonedDateTime getEndDate() {
        return endDate;
    }

    /**
     * Setter
     * @param endDate Downtime's end date (host or service).
     */
    public void setEndDate(ZonedDateTime endDate) {
        this.endDate = endDate;
    }

    /**
     * Transient HTTP Getter
     * @return getter of the host name (to remember the host id)
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Setter
     * @param hostName Host's Name
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Transient HTTP Getter
     * @return getter of the service name (to remember the service id)
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Setter
     * @param serviceName Service's Name
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    
    /**
     * Value of the downtime_id attribute, read by parseXml and written by toXml.
     */
    public String getInternalDowntimeId(){
        return internalDowntimeId;
    }
    
    public void setInternalDowntimeId(String id){
        this.internalDowntimeId = id;
    }

    /**
     * Parse an Jdom xml for a Downtime
     * @param element a Jdom xml object
     * @return an Downtime
     */
    public static DowntimeModel parseXml(Element element){
        DowntimeModel dm = new DowntimeModel();
        // id, hostName and serviceName are not in the XML and stay null after parsing.
        dm.setInternalDowntimeId(element.getAttributeValue("downtime_id"));
        dm.setAuthor(element.getAttributeValue("author"));
        dm.setComment(element.getAttributeValue("comment"));
        // All three dates use the shared pattern. A missing or malformed date throws, so the whole
        // parse fails rather than returning a partial model.
        dm.setDate(ZonedDateTime.parse(element.getAttributeValue("date"), formatter));

        dm.setStartDate(ZonedDateTime.parse(element.getAttributeValue("start_date"), formatter));
        dm.setEndDate(ZonedDateTime.parse(element.getAttributeValue("end_date"), formatter));

        return dm;
    }

    /**
     * Internal parser to be able to set the date
     */
    final  static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
    /**
     * Convert java object in a Jdom xml object.
     * @return a Jdom xml object
     */
    public Element toXml(){
        Element xml = new Element("ndsDowntime");
        // Every value must be set. Each date is formatted directly, so a null date throws
        // NullPointerException.
        xml.setAttribute("downtime_id", getInternalDowntimeId());
        xml.setAttribute("author", getAuthor());
        xml.setAttribute("comment", getComment());
        // Written with the same formatter that parseXml uses to read the dates back.
        xml.setAttribute("date", getDate().format(formatter));
        xml.setAttribute("start_date", getStartDate().format(formatter));
        xml.setAttribute("end_date", getEndDate().format(formatter));
        return xml;
    }
}
