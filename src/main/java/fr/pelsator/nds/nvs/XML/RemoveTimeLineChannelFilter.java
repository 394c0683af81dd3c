/*
 * Matches elements whose id contains none of the given channel strings, so entries tied to those
 * channels are left out; only filter(Object) carries logic.
 */
package fr.pelsator.nds.nvs.XML;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filter;

public class RemoveTimeLineChannelFilter implements Filter {
  private final static long serialVersionUID = -1350150924254323095L;

  private List<String>         _channels         = null;

  public RemoveTimeLineChannelFilter(List<String> channels) {
    _channels = channels;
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
    if (ob instanceof Element && _channels != null) {
      Element element = (Element) ob;

      // This is a substring test, not equality: with channel "cpu", an element with id
      // "node-cpu-2" returns null. A missing id is read as empty text, so contains is not called
      // on null.
      for (String channel : _channels) {
        if (element.getAttributeValue("id", "").contains(channel)) {
          return null;
        }
      }

      // Reached only when no channel matched, which includes the case of an empty list.
      return ob;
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
