/*
 * Matches elements that have no child elements; text content is not counted, because getChildren
 * returns elements only.
 */
package fr.pelsator.nds.nvs.XML;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filter;

/**
 * This is an implementation of {@link Filter} interface. This filter matches
 * elements without children.
 * 
 *
 */
public class noChildFilter implements Filter {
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
      // An element holding only text, such as <a>hi</a>, matches; non-element content always gets
      // null.
      if (element.getChildren().size() == 0) {
        return ob;
      } else {
        return null;
      }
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
