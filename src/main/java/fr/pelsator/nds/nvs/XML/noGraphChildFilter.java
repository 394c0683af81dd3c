/*
 * Matches only elements named graph, case-sensitively, that have no child elements; text inside a
 * graph does not count as a child.
 */
package fr.pelsator.nds.nvs.XML;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filter;

/**
 * This is an implementation of {@link Filter} interface. This filter is used
 * to remove graph element without children.
 * 
 *
 */
public class noGraphChildFilter implements Filter {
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
      // Any other element name, even an empty one like <node/>, returns null, so only empty graph
      // elements are selected.
      if (element.getName().equals("graph") == false) {
        return null;
      }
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
