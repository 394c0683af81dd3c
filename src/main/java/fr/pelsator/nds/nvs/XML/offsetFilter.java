/*
 * Shifts the coordinates of the direct children of a workspace root in place by subtracting a
 * point offset. Link elements have all three of their points moved together, and other elements
 * have their position and size attributes adjusted. A main method builds a two-element sample and
 * prints it before and after a shift.
 */
package fr.pelsator.nds.nvs.XML;

import java.awt.Point;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * This is static class used to change coordinates of the elements of a
  * document.
  * 
  *
  */
 public final class offsetFilter
 {
   private static final Logger _log = LoggerFactory.getLogger(offsetFilter.class);

   /**
    * This method subtracts the offset from the coordinates of each child
    * element.
    * 
    * @param _offset
    *          Point corresponding to offset.
    * @param root
    *          Root element of XML workspace document.
    */
   public static void filter(Point _offset, Element root)
   {
     // Only direct children of root are visited; nested elements keep their coordinates.
     for (Element element : root.getChildren())
     {
       if (element.getName().equals("link"))
       {
         try
         {
           // All six values are decoded before any is written, so a missing or non-numeric
           // attribute leaves the link unchanged. Integer.decode also reads hex and octal forms,
           // so "0x10" is read as 16 and written back as "16".
           int x = Integer.decode(element.getAttributeValue("X")) - _offset.x;
           int y = Integer.decode(element.getAttributeValue("Y")) - _offset.y;
           int x2 = Integer.decode(element.getAttributeValue("X2")) - _offset.x;
           int y2 = Integer.decode(element.getAttributeValue("Y2")) - _offset.y;
           int x3 = Integer.decode(element.getAttributeValue("X3")) - _offset.x;
           int y3 = Integer.decode(element.getAttributeValue("Y3")) - _offset.y;
           element.setAttribute("X", Integer.toString(x));
           element.setAttribute("Y", Integer.toString(y));
           element.setAttribute("X2", Integer.toString(x2));
           element.setAttribute("Y2", Integer.toString(y2));
           element.setAttribute("X3", Integer.toString(x3));
           element.setAttribute("Y3", Integer.toString(y3));
         }
         catch (Exception e)
         {
           // The failure is logged with the link id, and the loop goes on with the next child.
           _log.warn("Cannot shift link element {}", element.getAttributeValue("id"), e);
         }
       }
       else
       {
         // Here each attribute is written right after it is decoded, so if a later attribute
         // fails, the earlier ones stay shifted; the empty catch then moves on silently.
         try
         {
           // Example: with offset (100, 0), X="640" becomes "540" and X="0" becomes "-100".
           element.setAttribute("X", Integer.toString(Integer.decode(element
               .getAttributeValue("X"))
               - _offset.x));
           element.setAttribute("Y", Integer.toString(Integer.decode(element
               .getAttributeValue("Y"))
               - _offset.y));
           element.setAttribute("WEIGHT", Integer.toString(Integer.decode(element
               .getAttributeValue("WEIGHT"))
               - _offset.x));
           element.setAttribute("HEIGHT", Integer.toString(Integer.decode(element
               .getAttributeValue("HEIGHT"))
               - _offset.y));
         }
         catch (Exception e)
         {
         }
       }
     }
   }

   /**
    * This is a main method used for testing purposes.
    * 
    * @param options
    *          Options list.
    */
   public static void main(String[] options)
   {
     Document doc = new Document();
     Element root = new Element("test");

     Element el1 = new Element("test2");
     el1.setAttribute("X", "0");
     el1.setAttribute("Y", "0");
     el1.setAttribute("WIDTH", "0");
     el1.setAttribute("HEIGHT", "0");

     Element el2 = new Element("test3");
     el2.setAttribute("X", "640");
     el2.setAttribute("Y", "0");
     el2.setAttribute("WIDTH", "0");
     el2.setAttribute("HEIGHT", "0");

     doc.addContent(root);
     root.addContent(el1);
     root.addContent(el2);

     System.out.println(new XMLOutputter().outputString(doc));

     // Both sample elements carry X and Y, so the second printout shows X values 0 and 640 turned
     // into -100 and 540.
     filter(new Point(100, 0), doc.getRootElement());

     System.out.println(new XMLOutputter().outputString(doc));
   }
 }
