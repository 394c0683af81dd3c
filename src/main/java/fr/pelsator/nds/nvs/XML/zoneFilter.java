/*
 * Matches elements lying wholly outside a given rectangle zone. It returns null for anything that
 * meets the zone, for stacks and timelines, and for elements whose coordinates cannot be read.
 * Links are tested as a two-segment path and other elements as boxes.
 */
package fr.pelsator.nds.nvs.XML;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filter;

/**
 * This is an implementation of {@link Filter} interface. This filter is used
 * to get elements removed from zone describing the rectangle defined by screen
 * borders.
 * 
 *
 */
public class zoneFilter implements Filter {
  private final static long serialVersionUID = -1350150924254323095L;

  private Rectangle _zone = null;

  /**
   * Unique constructor.
   * 
   * @param zone
   *          Zone corresponding to the rectangle defined by screen borders.
   */
  public zoneFilter(Rectangle zone) {
    _zone = zone;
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

      // A link is the path p1 to p2 to p3, and it matches only when neither segment crosses the
      // zone.
      if (element.getName().equals("link")) {
        try {
          Point p1 = new Point(Integer.decode(element.getAttributeValue("X")),
              Integer.decode(element.getAttributeValue("Y")));
          Point p2 = new Point(Integer.decode(element.getAttributeValue("X2")),
              Integer.decode(element.getAttributeValue("Y2")));
          Point p3 = new Point(Integer.decode(element.getAttributeValue("X3")),
              Integer.decode(element.getAttributeValue("Y3")));

          Line2D l1 = new Line2D.Double(p1, p2);
          Line2D l2 = new Line2D.Double(p2, p3);

          if (_zone.intersectsLine(l1) || _zone.intersectsLine(l2)) {
            return null;
          } else {
            return ob;
          }
        } catch (Exception e) {
          // A missing or non-numeric coordinate leaves the link not selected.
          return null;
        }
      } else {
        // Stack and timeline elements, in any letter case, never match, whatever their
        // coordinates.
        if (element.getName().equalsIgnoreCase("stack")
            || element.getName().equalsIgnoreCase("timeline")) {
          return null;
        }

        Rectangle r = new Rectangle(0, 0, 0, 0);
        try {
          r.x = Integer.decode(element.getAttributeValue("X"));
          r.y = Integer.decode(element.getAttributeValue("Y"));
          r.width = Integer.decode(element.getAttributeValue("WIDTH"));
          r.height = Integer.decode(element.getAttributeValue("HEIGHT"));

          // Rectangle.intersects is false when either box has zero or negative width or height, so
          // a zero-sized element always matches. Example: zone (0,0,800,600) and X=900, Y=10,
          // WIDTH=50, HEIGHT=50 do not overlap, so the element is returned.
          if (r.intersects(_zone)) {
            return null;
          } else {
            return ob;
          }
        } catch (Exception e) {
          return null;
        }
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
