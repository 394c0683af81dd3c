package fr.fenvavio.tickets.wssupervision;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;

/**
 * The data sheets the portal answers: the "dataSheet" elements, repeated (bean of the service,
 * exchanged by SOAP).
 */
public class DataSheets implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private DataSheet[] dataSheet = new DataSheet[0];

    public DataSheet[] getDataSheet() {
        return dataSheet;
    }

    public void setDataSheet(DataSheet[] dataSheet) {
        this.dataSheet = dataSheet;
    }

    // Axis reads the repeated element through this description
    private static final TypeDesc typeDesc = new TypeDesc(DataSheets.class, true);

    static {
        typeDesc.setXmlType(new QName(CRTWebServiceSupervisionBindingStub.NS, "DataSheets"));
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("dataSheet");
        elemField.setXmlName(new QName("", "dataSheet"));
        elemField.setXmlType(new QName(CRTWebServiceSupervisionBindingStub.NS, "DataSheet"));
        elemField.setMinOccurs(0);
        elemField.setMaxOccursUnbounded(true);
        typeDesc.addFieldDesc(elemField);
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
