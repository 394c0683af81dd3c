package fr.pelsator.nds.nvs.XML.predictif;

import java.util.List;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML filter to filter elements with channelId field equal to a specific value 
 * (among a set of channelId values).
 * 
 * EventGroupsFilter
 *
 */
public class EventGroupsFilter implements Filter {
	
	private static final long serialVersionUID = -1350150924254323095L;
	private static final Logger LOG = LoggerFactory.getLogger (EventGroupsFilter.class);
	private Set<Integer> _groups = null;
	
	/**
	 * Constructor
	 */
	public EventGroupsFilter (Set<Integer> groups) {
		_groups = groups;
	}

	@Override
	public boolean matches(Object ob) {
		return false;
	}

	@Override
	public Filter and(Filter arg0) { return null; }

	@Override
	public List filter(List arg0) { return null; }

	/**
	 * Returns ob when the element's id attribute is absent, unparsable or not in the set. Returns
	 * null when the id is in the set, when groups is null, or when ob is not an Element.
	 */
	@Override
	public Object filter(Object ob) {
		// if groups are not defined, then no filtering
		if (!(ob instanceof Element) || _groups == null)
			return null;
		Element element = (Element)ob;
		try { // filter if groups are defined and the element id is not in the list of event groups ids
			// A missing id attribute also ends up in the catch, because parseInt throws
			// NumberFormatException on null.
			if (!_groups.contains(Integer.parseInt(element.getAttributeValue("id"))))
				return ob;
		} catch (NumberFormatException e) {
			LOG.error ("Error filtering event board data", e);
			return ob;
		}
		return null;
	}

	@Override
	public Filter negate() { return null; }

	@Override
	public Filter or(Filter arg0) { return null; }

	@Override
	public Filter refine(Filter arg0) { return null; }

}
