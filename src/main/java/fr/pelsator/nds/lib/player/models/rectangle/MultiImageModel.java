/*
 * Maps label regexes from regex children to an image path and a color, and returns the value for
 * the first regex the whole label matches. Iteration follows HashMap order, so when several
 * regexes match, which one wins is not defined. A repeated regex keeps the last child's values.
 */
package fr.pelsator.nds.lib.player.models.rectangle;

import java.util.HashMap;

import org.jdom2.Element;

public class MultiImageModel {
    private final HashMap<String, String> imageRegex = new HashMap<>();
    private final HashMap<String, String> colorRegex = new HashMap<>();

    public MultiImageModel() {
    }

    public MultiImageModel(Element e) {
        for (Element r : e.getChildren()) {
            if (r.getName().equals("regex")) {
                imageRegex.put(r.getAttributeValue("regex"), r.getAttributeValue("path"));
                colorRegex.put(r.getAttributeValue("regex"), r.getAttributeValue("color"));
            }
        }
    }

    public String getImage(String match) {
        for (String r : imageRegex.keySet()) {
            if (match.matches(r) && imageRegex.get(r) != null) {
                return imageRegex.get(r);
            }
        }
        return null;
    }

    public String getColor(String match) {
        // Both maps are filled with the same keys, so walking imageRegex's keys covers every color
        // entry. A regex with no color is passed over.
        for (String r : imageRegex.keySet()) {
            if (match.matches(r) && colorRegex.get(r) != null) {
                return colorRegex.get(r);
            }
        }
        return null;
    }
}
