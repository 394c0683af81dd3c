/*
 * Matches elements whose timestamp attribute lies below a threshold. As a side effect, it keeps in
 * the public field retour the largest timestamp seen at or above that threshold.
 */
package fr.pelsator.nds.nvs.XML;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filter;

/**
 * This is an implementation of {@link Filter} interface. This filter is used
 * to get maximum timestamp.
 * 
 *
 */
public class metricFilter implements Filter {
  private final static long serialVersionUID = -1350150924254323095L;

  private long                 _timestamp        = 0;

  /**
   * Stays -1 until an element at or above the threshold is seen. It is never reset, so reusing one
   * instance carries the maximum across calls.
   */
  public long                 retour            = -1;

  /**
   * Unique constructor.
   * 
   * @param timestamp
   *          The timestamp.
   */
  public metricFilter(long timestamp) {
    _timestamp = timestamp;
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
    if (!(ob instanceof Element)) {
      return null;
    } else {
      Element element = (Element) ob;

      String val = element.getAttributeValue("timestamp");
      if (val != null) {
        // Long.decode also reads hex and octal, so "010" is 8, and non-numeric text throws out of
        // filter. Example: threshold 1000 with timestamps 900, 1500 and 1200 matches 900 and
        // leaves retour at 1500.
        long value = Long.decode(val);
        if (value < _timestamp) {
          return ob;
        } else {
          if (retour < value) {
            retour = value;
          }
        }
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
