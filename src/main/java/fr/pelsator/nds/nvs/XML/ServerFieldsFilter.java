/*
 * Strips every attribute whose name starts with an underscore from each element passed to
 * filter(Object). That method returns null for all input, so nothing is selected and the filter
 * works only through this side effect.
 */
package fr.pelsator.nds.nvs.XML;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.filter.Filter;

public class ServerFieldsFilter implements Filter {
  private final static long serialVersionUID = -1350150924254323095L;

  @Override
  public boolean matches(Object ob) {
    return false;
  }

  @Override
  public Filter and(Filter other) {
    return null;
  }

  @Override
  public List filter(List list) {
    return null;
  }

  @Override
  public Object filter(Object ob) {
    if (!(ob instanceof Element)) {
      return null;
    }
    Element element = (Element) ob;

    // Attributes are gathered first and removed afterwards, since the list from getAttributes is
    // live and removing inside that loop would disturb its iteration.
    ArrayList<Attribute> toRemove = new ArrayList<Attribute>();
    for (Attribute at : element.getAttributes()) {
      if (at.getName().startsWith("_")) {
        toRemove.add(at);
      }
    }

    for (int i = 0; i < toRemove.size(); ++i) {
      element.removeAttribute(toRemove.get(i));
    }
    return null;
  }

  @Override
  public Filter negate() {
    return null;
  }

  @Override
  public Filter or(Filter other) {
    return null;
  }

  @Override
  public Filter refine(Filter other) {
    return null;
  }
}
