package fr.pelsator.nds.nvs.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Element;

/**
  * This class is used to select the elements of a workspace document that
  * exceed the size of their parent stack.
  * 
  *
  */
 public final class stackFilter
 {
   HashMap<String, Integer> _sizes         = null;

   HashMap<String, Integer> _current_sizes = new HashMap<String, Integer>();

   /**
    * Unique constructor.
    * 
    * @param sizes
    *          Subset size.
    */
   public stackFilter(HashMap<String, Integer> sizes)
   {
     // Every stack starts with a used count of 0. The counts live in the instance, so a second
     // call to filter continues from where the first one stopped.
     _sizes = sizes;
     for (String stackId : _sizes.keySet())
     {
       _current_sizes.put(stackId, 0);
     }
   }

   /**
    * This method returns the children of root that do not fit in their stack.
    * 
    * @param root
    *          Root element of XML workspace document.
    * @return List of filtered elements.
    */
   public List<Element> filter(Element root)
   {
     List<Element> retour = new ArrayList<Element>();
     if (_sizes == null)
     {
       return retour;
     }
     // Children are counted in document order. Example: with size 3 for stack "s1", the first
     // three s1 children are kept and the fourth and later ones are returned. Children whose
     // parentStackId is not a key of sizes are always returned.
     for (Element element : root.getChildren())
     {
       String stackId = null;
       try
       {
         // A missing parentStacks child leaves stackId null, and such elements are neither counted
         // nor returned.
         stackId = element.getChild("parentStacks").getChildText("parentStackId");
       }
       catch (Exception e)
       {
       }
       if (stackId != null && !_sizes.containsKey(stackId))
       {
         retour.add(element);
       }
       if (stackId != null && _current_sizes.containsKey(stackId))
       {
         int pos = _current_sizes.get(stackId);
         if (pos >= _sizes.get(stackId))
         {
           // removing remaining elements
           retour.add(element);
         }
         else
         {
           _current_sizes.put(stackId, (pos + 1));
         }
       }
     }
     return retour;
   }
 }
