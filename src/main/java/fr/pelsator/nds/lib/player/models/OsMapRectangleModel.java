/*
 * Rectangle model for a map that adds a parent id and turns itself into an XML element. toXml
 * names the element after getType, walks this class and each superclass, and writes every non-null
 * @NDS field of type int, long, boolean or String as an attribute, then adds a FONT attribute
 * built from the font getters.
 */
package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.NDS;
import fr.pelsator.nds.lib.annotations.SQL;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ResourceBundle;

import org.jdom2.Element;

public class OsMapRectangleModel extends RectangleModel {

    /**
     * Stored as column component_external_id and written by toXml as attribute PARENTID when not
     * null.
     */
    @SQL(name = "component_external_id")
    @NDS(name = "PARENTID")
    protected String parentId;

    public OsMapRectangleModel(ResourceBundle lang) {
        super(lang);
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public Element toXml() {
        Element retour = new Element(this.getType());

        // on remonte la hiérarchie des classes parentes afin de lire tous les attributs marqués @NDS
        Class<?> type = this.getClass();
        // Walking up the hierarchy collects fields declared in RectangleModel and its parents too,
        // since getDeclaredFields returns only the class's own fields; Object's null superclass
        // ends the loop.
        while (type != null) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getAnnotationsByType(NDS.class).length > 0) {
                    Annotation a = f.getAnnotationsByType(NDS.class)[0];
                    // A failure reading one field is printed and only that field is skipped; the
                    // element is still returned.
                    try {
                        // Primitive fields are boxed by get and never null, so only a null String
                        // or other object field is skipped.
                        if (f.get(this) != null) { // si l'attribut a une valeur
                            // Any '=' is removed from the @NDS name, so a name "A=" becomes
                            // attribute "A".
                            String fieldName = ((NDS) a).name().replaceAll("=", "");

                            try {
                                // Field types not listed, such as float or Color, produce no
                                // attribute and no error.
                                switch (f.getGenericType().getTypeName()) {
                                    case "int":
                                        retour.setAttribute(fieldName, Integer.toString(f.getInt(this)));
                                        break;

                                    case "long":
                                        retour.setAttribute(fieldName, Long.toString(f.getLong(this)));
                                        break;

                                    case "boolean":
                                        retour.setAttribute(fieldName, Boolean.toString(f.getBoolean(this)));
                                        break;

                                    case "java.lang.String":
                                        retour.setAttribute(fieldName, (String) f.get(this));
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } // if: get(this) != null
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } // if: getAnnotationsByType(NDS).length > 0
            } // for
            type = type.getSuperclass();
        } // while
        // Set last, so it replaces any FONT attribute written by the loop; font Dialog, style 1
        // and size 12 give "Dialog-1-12".
        retour.setAttribute("FONT", getFont() + "-" + getFontStyle() + "-" + getFontSize());
        return retour;
    }

}
