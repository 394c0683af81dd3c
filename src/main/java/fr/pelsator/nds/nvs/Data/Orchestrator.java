/*
 * Loads an XML document from a URL once, at construction, and renders it as an HTML table of
 * process steps. Before parsing, the constructor turns off external general entities, external
 * parameter entities and external DTD loading. toHTML walks the root's children and skips those
 * whose current node type is "F". For each remaining child it writes one row of description,
 * process type and step, colored by execution status.
 */
package fr.pelsator.nds.nvs.Data;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class Orchestrator
{
	private Document _doc = null;
	
	/**
	 * Throws JDOMException or IOException when the URL cannot be read or parsed. _doc is assigned
	 * only after a successful build.
	 */
	public Orchestrator(URL url) throws JDOMException, IOException
	{
		 SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs from the remote document
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		_doc = builder.build(url);
		
	}
	
	/**
	 * Every root child must contain token/currentNode/type and topProcessInstance/process. A
	 * missing element makes a getChild call return null and the chained call throw
	 * NullPointerException.
	 */
	public String toHTML()
	{
				
		String retour = "<head><meta http-equiv=Content-Type content=\"text/html; charset=utf-8\" /></head>"; 
		retour += "<html><font color=white size=\"1\"><table border=\"0\">"; 
				retour += "<tr bgcolor=black>"; 
				retour += "<td>Description</td>";
				retour += "<td>Type</td>";
				retour += "<td>Etape</td>";
				retour += "</tr>";
		
		if(_doc != null)
		{
			Iterator<Element> it = _doc.getRootElement().getChildren().iterator() ;
			
			while(it.hasNext())
			{
				Element el = it.next();
				Element token = el.getChild("token");
				Element topProcessInstance = el.getChild("topProcessInstance");
				
				// Calling equals on getChildText's result throws NullPointerException when the
				// type element is absent.
				if(!(token.getChild("currentNode").getChildText("type").equals("F")))
				{
					String processus = topProcessInstance.getChild("process").getChildText("description");
					String description = topProcessInstance.getChildText("description");
					String etape = token.getChild("currentNode").getChildText("description");
					String status = token.getChildText("executionStatus");
					
					
					String color = "green";
					// Status "2" gives a red row and "3" a gray row. Null or any other value, for
					// example "1", keeps the row green.
					if(status != null && status.equals("2"))
						color = "red";
					if(status != null && status.equals("3"))
						color = "gray";
					
					retour += "<tr bgcolor="+color+">";
					// Each value is escaped before insertion, so markup in the XML shows as text.
					// A null value comes back null and concatenates as the text "null".
					retour += "<td>" + escapeHtml(description) + "</td>";
					retour += "<td>" + escapeHtml(processus) + "</td>";
					retour += "<td>" + escapeHtml(etape) + "</td>";
					retour += "</tr>";
				}
			}
			
		}
		
		// Strips CR and LF from the header and rows built so far, which joins multi-line XML text
		// onto one line. The closing tags are appended afterwards.
		retour = retour.replace("\r", "");
		retour = retour.replace("\n", "");
		retour += "</table></font></html>"; 
		
		return retour;
	}
	
	/**
	 * Replaces the five characters that are special in HTML text and quoted attributes. For
	 * example "a<b & c" becomes "a&lt;b &amp; c". Null comes back as null.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
}
