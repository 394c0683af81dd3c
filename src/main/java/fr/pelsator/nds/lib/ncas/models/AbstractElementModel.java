package fr.pelsator.nds.lib.ncas.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fr.pelsator.nds.lib.annotations.NDS;

import java.io.Serializable;

/**
 * Abstract model for Host Element
 * @see HostModel
 * @see fr.pelsator.nds.lib.ncas.models
 */
@JsonIgnoreProperties(ignoreUnknown = true)
abstract public class AbstractElementModel implements Serializable {

    /**
     * Serializable version number
     */
    private static final long serialVersionUID = 7818515603838396650L;

    /**
     * Target collector
     */
    public enum CollectorModelType {
        /**
         * Default for elements built with the no-arg constructor. The two-argument constructor
         * replaces it with the type it is given, even null.
         */
        UNKNOWN,
        /**
         * Nagios monitor or Tivoli monitor
         */
        NAGIOS,
        /**
         * CentEngine monitor
         */
        CENTENGINE
    };

    /**
     * CollectorModel' type. UNKNOWN by default.
     */
    private CollectorModelType elementType = CollectorModelType.UNKNOWN;

    /**
     * Name of current NDS element
     */
    @XStreamAsAttribute
    @NDS(name = "name")
    protected String name = "";

    /**
     * Alias of current NDS element
     */
    @XStreamAsAttribute
    @NDS(name = "alias")
    protected String alias = "";

    /**
     * UUID of current NDS element
     */
    @XStreamAsAttribute
    @NDS(name = "id")
    protected String id = "";

    /**
     * Constructor to share with all children. Does nothing.
     * Warning : do not generate two hosts with the same UUID.
     */
    public AbstractElementModel(){}

    /**
     * Constructor to share with all children.
     * @param type   NDS element's Collector
     * @param uuid   NDS element's UUID
     */
    public AbstractElementModel(CollectorModelType type, String uuid){
        // Both setters accept null, which then replaces the empty-string defaults of id and type.
        setId(uuid);
        setCollectorType(type);
    }

    /**
     * Getter
     * @return Host's Name
     */
    public String getName() {
        return name;
    }

    /**
     * Setter
     * @param name Host's name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter
     * @return  Host's Alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Setter
     * @param alias Host's alias
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Getter
     * @return Element's UUID
     */
    public String getId() {
        return id;
    }

    /**
     * Setter
     * @param elementUUID Element's UUID
     */
    public void setId(String elementUUID) {
        // Stored as given; nothing here checks that the UUID is unique among elements.
        this.id = elementUUID;
    }

    /**
     * Getter
     * @return Element's Type (Nagios or CentEngine)
     */
    public CollectorModelType getCollectorType() {
        return elementType;
    }

    /**
     * Setter. Allows to change the type.
     * @param elementType Element's type
     */
    protected void setCollectorType(CollectorModelType elementType) {
        // Protected, so after construction only subclasses and classes in this package can change
        // the type.
        this.elementType = elementType;
    }
}
