/*
 * Acts as a JDOM filter that matches every element whose id attribute is not in a given list of
 * group ids, so the listed ones are left out; only filter(Object) carries logic.
 */
package fr.pelsator.nds.nvs.XML;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveServiceDataFilter implements Filter {
  private final static long   serialVersionUID = 1L;

  private final static Logger LOG              = LoggerFactory.getLogger(RemoveServiceDataFilter.class);

  private List<String>        _groups          = null;

  public RemoveServiceDataFilter(List<String> groups) {
    _groups = groups;
  }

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
    // Non-element content, and any element when no list was given, gets null and so never matches.
    if (ob instanceof Element && _groups != null) {
      Element element = (Element) ob;
      try {
        // The id is compared whole and with case, so id "web" is excluded by a list holding "web"
        // but not by one holding "Web".
        if (_groups.contains(element.getAttributeValue("id"))) {
          return null;
        } else {
          return ob;
        }
      } catch (NumberFormatException e) {
        LOG.error("Error filtering service data", e);
        return ob;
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
