/*
 * Removes every direct notification child of rectangle elements passed to filter(Object). That
 * method returns null for all input, so nothing is selected and the work is done only through this
 * side effect.
 */
package fr.pelsator.nds.nvs.XML;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filter;

/**
 * This is an implementation of {@link Filter} interface. This filter is used
 * to remove notification children from rectangle elements.
 * 
 *
 */
public class noNotification implements Filter {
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
    } else {
      Element element = (Element) ob;
      if (element.getName().equals("rectangle")) {
        // Only direct children are removed; notification elements nested deeper inside the
        // rectangle stay.
        element.removeChildren("notification");
      }
      return null;
    }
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
