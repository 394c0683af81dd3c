package fr.fenvavio.predictif.data.nonlinear.xsd;

/**
 * A field type of the Predictif non-linear programs (bean of the service's xsd, exchanged by SOAP and JSON).
 */
public class NonLinearProgramFieldTypeBean implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
