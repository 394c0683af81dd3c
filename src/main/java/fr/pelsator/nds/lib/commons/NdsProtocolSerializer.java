/*
 * Converts between NdsModel objects and NDS text PDUs, which are lists of name=value pairs
 * separated by the three characters quote, semicolon, quote. fromNdsPdu reads the TYPE pair to
 * choose the model class, and toNdsPdu writes a leading SOT token. Both then walk the model's
 * class and each superclass and handle every field marked @NDS under the annotation's name. Only
 * int, long, boolean, Boolean, String and Color fields are converted; other types are logged to
 * standard error. An error on one field is logged and that field skipped, and the rest of the PDU
 * is still handled.
 */
package fr.pelsator.nds.lib.commons;

import fr.fenvavio.common.Tools;
import fr.pelsator.nds.lib.annotations.NDS;
import fr.pelsator.nds.lib.player.models.ActionsModels.ActionSwitchViewModel;
import fr.pelsator.nds.lib.player.models.DetailDataModel;
import fr.pelsator.nds.lib.player.models.IdentModel;
import fr.pelsator.nds.lib.player.models.InfoModel;
import fr.pelsator.nds.lib.player.models.InitModel;
import fr.pelsator.nds.lib.player.models.LinkModel;
import fr.pelsator.nds.lib.player.models.ListModel;
import fr.pelsator.nds.lib.player.models.NdsModel;
import fr.pelsator.nds.lib.player.models.SessionModel;
import fr.pelsator.nds.lib.player.models.WidgetModel;
import fr.pelsator.nds.lib.player.models.nla.NLAModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;

import java.awt.Color;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Hashtable;

public interface NdsProtocolSerializer {

    /**
     * Returns null when the PDU has no TYPE or an unknown one.
     */
    static NdsModel fromNdsPdu(String pdu) {
        Hashtable<String, String> h = new Hashtable<>();
        String[] table = pdu.split("\";\"");

        // Each piece is split on its first '=' only, so "K=a=b" gives key K and value "a=b". A
        // piece with no '=', such as the SOT marker, is dropped, and a repeated key keeps its last
        // value.
        for (String s : table) {
            String[] property = s.split("=", 2);

            if (property.length == 2)
                h.put(property[0], property[1]);
        }

        NdsModel retour;

        String ndsType = h.get("TYPE");

        if (ndsType == null) {
            System.err.println("Null type : " + pdu);
            return null;
        }

        // VALIDCONFIG, ACK, SYSTEMINFO and AUTH all map to the base NdsModel, and IMAGELIST and
        // SOUNDSLIST share ListModel.
        switch(ndsType) {
            case "RECT":
                retour = new RectangleModel();
                break;

            case "NLA":
                retour = new NLAModel();
                break;

            case "INFOS":
                retour = new InfoModel();
                break;

            case "DETAILS":
                retour = new DetailDataModel();
                break;

            case "WIDGET":
                retour = new WidgetModel();
                break;

            case "LINK":
                retour = new LinkModel();
                break;

            case "SWITCHCONFIG":
                retour = new ActionSwitchViewModel();
                break;

            case "VALIDCONFIG":
                retour = new NdsModel();
                break;

            case "ACK":
                retour = new NdsModel();
                break;

            case "SYSTEMINFO":
                retour = new NdsModel();
                break;

            case "AUTH":
                retour = new NdsModel();
                break;

            case "IDENT":
                retour = new IdentModel();
                break;

            case "SESSION":
                retour = new SessionModel();
                break;

            case "INIT":
                retour = new InitModel();
                break;

            case "IMAGELIST":
            case "SOUNDSLIST":
                    retour = new ListModel();
                break;

            default:
                System.err.println("Unkown NDS Pdu : " + h.get("TYPE") + " : " + h);
                return null;
        }

        Class<?> type = retour.getClass();
        // Walks from the concrete class up through its superclasses, so inherited @NDS fields are
        // filled too.
        while (type != null) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getAnnotationsByType(NDS.class).length > 0) {
                    Annotation a = f.getAnnotationsByType(NDS.class)[0];

                    try {
                        // A missing key falls back to -1 for int and long, false for booleans, ""
                        // for strings and "#000000" for colours, and Boolean.parseBoolean gives
                        // true only for "true" in any case. The field is set without
                        // setAccessible, so it must be accessible from here; otherwise the
                        // exception is caught and logged with the PDU, and the field keeps its
                        // current value.
                        switch (f.getGenericType().getTypeName()) {
                            case "int":
                                f.set(retour, Integer.parseInt(h.getOrDefault(((NDS) a).name(), "-1")));
                                break;

                            case "long":
                                f.set(retour, Long.parseLong(h.getOrDefault(((NDS) a).name(), "-1")));
                                break;

                            case "boolean":
                            case "java.lang.Boolean":
                                f.set(retour, Boolean.parseBoolean(h.getOrDefault(((NDS) a).name(), "false")));
                                break;

                            case "java.lang.String":
                                f.set(retour, h.getOrDefault(((NDS) a).name(), ""));
                                break;

                            case "java.awt.Color":
                                f.set(retour, Tools.getColor(h.getOrDefault(((NDS) a).name(), "#000000")));
                                break;

                            default:
                                System.err.println("Not managed type " + f.getGenericType().getTypeName());
                                break;
                        }
                    } catch (Exception e) {
                        System.err.println("Error parsing " + ((NDS)a).name() + " : " + e.getMessage() + " in pdu : " + pdu);
                    }
                }
            }
            type = type.getSuperclass();
        }

        return retour;
    }

    /**
     * Returns null for a null model. The output starts with "SOT" and every pair is followed by
     * the separator, so the string ends with it; subclass fields come before superclass ones.
     */
    static String toNdsPdu(NdsModel model) {

        if (model == null) return null;

        StringBuffer sb = new StringBuffer();

        sb.append("SOT").append("\";\"");

        Class<?> type = model.getClass();
        while (type != null) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getAnnotationsByType(NDS.class).length > 0) {
                    Annotation a = f.getAnnotationsByType(NDS.class)[0];
                    try {
                        switch (f.getGenericType().getTypeName()) {
                            case "int":
                                sb.append(((NDS) a).name()).append("=").append(f.getInt(model)).append("\";\"");
                                break;

                            case "long":
                                sb.append(((NDS) a).name()).append("=").append(f.getLong(model)).append("\";\"");
                                break;

                            case "boolean":
                            case "java.lang.Boolean":
                                // A null Boolean is written as "null", which fromNdsPdu reads back
                                // as false.
                                sb.append(((NDS) a).name()).append("=").append(f.get(model)).append("\";\"");
                                break;

                            case "java.lang.String":
                                // A null String is written as the text "null". A value that
                                // contains the separator would be split apart when fromNdsPdu
                                // reads it back.
                                sb.append(((NDS) a).name()).append("=").append((String) f.get(model)).append("\";\"");
                                break;

                            case "java.awt.Color":
                                // Written "#rrggbb", the form fromNdsPdu reads back.
                                Color c = (Color) f.get(model);
                                sb.append(((NDS) a).name()).append("=").append(c == null ? null : String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue())).append("\";\"");
                                break;

                            default:
                                System.err.println("Not managed type " + f.getGenericType().getTypeName());
                                break;
                        }
                    } catch (Exception e) {
                        System.err.println("Error parsing " + ((NDS) a).name() + " : " + e.getMessage());
                    }
                }
            }

            type = type.getSuperclass();
        }
        return sb.toString();

    }

}
