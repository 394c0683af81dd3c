/*
 * Matches elements flagged with _CHANGE="false" and, for eventslogdata elements, prunes such
 * flagged children from each data child in place.
 */
package fr.pelsator.nds.nvs.XML;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filter;

/**
 * This is an implementation of {@link Filter} interface
 * 
 *
 */
public class UnChangedFilter implements Filter {

  private static final long serialVersionUID = -1350150924254323095L;

  @Override
  public boolean matches(Object ob) {
    return false;
  }

  @Override
  public Filter and(Filter ob) {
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
    // The attribute is checked for presence before its value is compared, so elements without
    // _CHANGE fall through instead of failing. An eventslogdata marked unchanged returns here
    // without being pruned.
    if (element.getAttribute("_CHANGE") != null && element.getAttributeValue("_CHANGE").equals("false")) {
      return ob;
    }
    if (element.getName().equals("eventslogdata")) {
      List<Element> datas = element.getChildren("data");
      for (Element data : datas) {
        // Recursion: removeContent runs a fresh filter over each data child's content and removes
        // the parts marked unchanged. The eventslogdata itself then returns null and stays.
        data.removeContent(new UnChangedFilter());
      }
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
