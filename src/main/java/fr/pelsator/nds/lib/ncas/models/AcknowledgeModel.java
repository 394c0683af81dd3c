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
 * Model of an Acknowledgment. Contains mainly service's name and data.
 * @see ServiceModel
 * @see fr.pelsator.nds.lib.ncas.models
 */
@XStreamAlias("ndsAcknowledgement")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AcknowledgeModel {

    /**
     * Remember the id of this ressource
     */
    @XStreamOmitField
    protected String elementUUID;

    /**
     * Remember the hostname of this ressource
     */
    @XStreamOmitField
    protected String hostName;

    /**
     * Remember the service name of this ressource
     */
    @XStreamOmitField
    protected String serviceName;

    /**
     * Name of the person who has written the comment
     */
    @XStreamAsAttribute
    @NDS(name = "author")
    protected String author;

    /**
     * Comment of the service
     */
    @XStreamAsAttribute
    @NDS(name = "comment")
    protected String comment;

    /**
     * Date of the comment of the service
     */
    @XStreamAsAttribute
    @NDS(name = "date")
    protected ZonedDateTime date;

    /**
     * Constructor to share with all children. Does nothing.
     * Warning : do not generate two instances with the same UUID.
     */
    public AcknowledgeModel(){}

    /**
     * Constructor initialize all fields.
     * @param elementUUID Http UUID
     * @param hostName Host's Name
     * @param serviceName Service's Name
     * @param author Author of the comment
     * @param comment Comment of the service
     * @param date Date of the comment
     */
    public AcknowledgeModel(String elementUUID, String hostName, String serviceName, String author, String comment, ZonedDateTime date){
        // The first three values stay in memory only. XStream omits them and toXml does not write
        // them.
        this.elementUUID = elementUUID;
        this.hostName = hostName;
        this.serviceName = serviceName;
        this.author = author;
        this.comment = comment;
        this.date = date;
    }

    /**
     * Getter
     * @return Author who wrote comments of the service
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Setter
     * @param author Author who wrote comments of the service
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Getter
     * @return Comment written about the service
     */
    public String getComment() {
        return comment;
    }

    /**
     * Setter
     * @param comment Comment about the service
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Getter
     * @return Date of the comment
     */
    public ZonedDateTime getDate() {
        return date;
    }

    /**
     * Setter
     * @param date Date of the comment
     */
    public void setDate(ZonedDateTime date) {
        this.date = date;
    }

    /**
     * Transient HTTP Getter
     * @return getter of the service UUID (to remember the service id)
     */
    public String getElementUUID() {
        return elementUUID;
    }

    /**
     * Setter recommended internal use
     * @param elementUUID Service's UUID
     */
    public void setElementUUID(String elementUUID) {
        this.elementUUID = elementUUID;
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
     * Parse an Jdom xml for a AcknowledgeModel
     * @param element a Jdom xml object
     * @return an AcknowledgeModel
     */
    public static AcknowledgeModel parseXml(Element element){
        // elementUUID, hostName and serviceName are not in the XML, so the parsed model leaves
        // them null until the caller sets them.
        AcknowledgeModel am = new AcknowledgeModel();
        am.setAuthor(element.getAttributeValue("author"));
        am.setComment(element.getAttributeValue("comment"));
        // The date must match formatter ("yyyy-MM-dd HH:mm:ss z", with a zone name at the end). A
        // missing attribute or other layout throws here, and no model is returned.
        am.setDate(ZonedDateTime.parse(element.getAttributeValue("date"), formatter));

        return am;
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
        Element xml = new Element("ndsAcknowledgement");
        xml.setAttribute("author", author);
        xml.setAttribute("comment", comment);
        // Throws NullPointerException when date is unset. It is written with the same formatter
        // that parseXml reads, so changing the pattern affects both directions.
        xml.setAttribute("date", getDate().format(formatter));
        return xml;
    }
}
