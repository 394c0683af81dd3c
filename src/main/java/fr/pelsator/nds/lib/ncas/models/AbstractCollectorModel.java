package fr.pelsator.nds.lib.ncas.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fr.pelsator.nds.lib.annotations.NDS;

import org.jdom2.Element;

/**
 * Abstract model for collector element.
 * @see CollectorModel
 * @see fr.pelsator.nds.lib.ncas.models
 */
@JsonIgnoreProperties(ignoreUnknown = true)
abstract public class AbstractCollectorModel {

    /**
     * Collector's name
     */
    @XStreamAsAttribute
    @NDS(name = "name")
    protected String name;

    /**
     * Collector's UUID.
     */
    @XStreamAsAttribute
    @NDS(name = "id")
    protected String id;

    /**
     * Constructor to share with all children. Does nothing.
     * Warning : do not generate two collectors with the same UUID.
     */
    public AbstractCollectorModel(){}

    /**
     * Constructor to share with all children.
     * @param uuid UUID for this collector
     */
    public AbstractCollectorModel(String uuid){
        // Only the id is set here. The name stays null until a subclass or caller sets it;
        // CollectorModel(String) sets it to the uuid.
        setId(uuid);
    }

    /**
     * Getter
     * @return Collector's Name
     */
    public String getName() {
        return name;
    }

    /**
     * Setter
     * @param collectorName Collector's name
     */
    public void setName(String collectorName) {
        this.name = collectorName;
    }

    /**
     * Getter
     * @return Collector's UUID
     */
    public String getId() {
        return id;
    }

    /**
     * Setter
     * @param collectorUUID Collector's UUID
     */
    public void setId(String collectorUUID) {
        // No null, format or uniqueness check is made; callers must keep ids distinct across
        // collectors.
        this.id = collectorUUID;
    }

    /**
     * Convert java object in a Jdom xml object.
     * @return a Jdom xml object
     */
    abstract public Element toXml();

}
