/*
 * Holds a named availability report over a start/end pair, with one
 * LinktSynergieHostAvailabilityModel per map entry, and renders it as a one-sheet XLSX workbook.
 * toExcelv2 writes a fixed 13-column header, then one row per host with its link and overall
 * figures, each host's WAN services and the joined event logs of its underlay and overlay details.
 * It checks each figure against a contractual target derived from the host's group. It then wraps
 * the filled area in a styled Excel table. The XStream annotations make name, start and end XML
 * attributes.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fr.pelsator.nds.lib.commons.MathUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFTableStyleInfo;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;

/**
 * Fixes the XML element name so serialized output does not depend on the package name.
 */
@XStreamAlias("LinktSynergieAvailabilityModel")
public class LinktSynergieAvailabilityModel {
    
    @XStreamAsAttribute
    protected String name;
     @XStreamAsAttribute
    protected long  start;
    @XStreamAsAttribute
    protected long  end;
    
    /**
     * A HashMap, so hosts reach the sheet in hash iteration order rather than in the order they
     * were added.
     */
    protected HashMap<String, LinktSynergieHostAvailabilityModel> availabilities=new HashMap<String, LinktSynergieHostAvailabilityModel>();

    
    public HashMap<String, LinktSynergieHostAvailabilityModel> getAvailabilities() {
        return availabilities;
    }

    public void setAvailabilities(HashMap<String, LinktSynergieHostAvailabilityModel> availabilities) {
        this.availabilities = availabilities;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Counts one per host plus each of its services: two hosts with 3 and 0 services give 1+3+1+0
     * = 5.
     */
    public int getTotalSize() {
    	int i=0;
    	for (LinktSynergieHostAvailabilityModel a : availabilities.values())
    		{
    		i++;
    		i+=a.services.size();
    		}
    	return i;
    }
    
    /**
     * Steps run in a fixed order: header row, host rows, then the table over the filled area, then
     * column sizing. Sizing and updateReferences must come after all cells exist.
     */
    public XSSFWorkbook toExcelv2() {
    	try {
	    	 
	    	 // Dates in the event columns are printed in the JVM default time zone.
	    	 SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	    	 sdf.setTimeZone(TimeZone.getDefault());
	    	 
	    	 XSSFWorkbook wb = new XSSFWorkbook(XSSFWorkbookType.XLSX);
	    	 
	    	
	         CellStyle cs=wb.createCellStyle();
	         cs.setVerticalAlignment(VerticalAlignment.CENTER);
		     cs.setWrapText(true);
		     cs.setAlignment(HorizontalAlignment.CENTER);
		     
		     // Green-filled header style, used for the three WAN columns and the three underlay
		     // columns.
		     CellStyle cs2=wb.createCellStyle();
	         cs2.setVerticalAlignment(VerticalAlignment.CENTER);
		     cs2.setWrapText(true);
		     cs2.setAlignment(HorizontalAlignment.CENTER);
		     cs2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		     cs2.setFillForegroundColor(IndexedColors.GREEN.getIndex());
		     
		     CellStyle csNeutre=wb.createCellStyle();
		     csNeutre.setVerticalAlignment(VerticalAlignment.TOP);
		     
		     
		     CellStyle log=wb.createCellStyle();
		     log.setWrapText(true);
		     log.setVerticalAlignment(VerticalAlignment.TOP);
		     
		     // Replaces csNeutre on a figure below target, so such a cell gets the orange fill but
		     // none of csNeutre's alignment.
		     CellStyle lowerThanContract=wb.createCellStyle();
		     lowerThanContract.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		     lowerThanContract.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		     
		     XSSFSheet sheet = wb.createSheet("Disponibilités");
		   
		     
		    
		    
	         int line=0;
	         Row row;
	        
	         row = sheet.createRow(line);
	         // The header is three rows tall because most labels hold two line breaks, which show
	         // only with wrap text on.
	         row.setHeightInPoints(sheet.getDefaultRowHeightInPoints()*3);
	         int iCol=0;
	         String text = "Nom du site";
	         row.createCell(iCol).setCellValue(text);          
	         row.getCell(iCol).setCellStyle(cs);  
	         
	         iCol++;
	         text = "Criticité du site";
	         row.createCell(iCol).setCellValue(text);          
	         row.getCell(iCol).setCellStyle(cs);  
	         
	         iCol++;
	         text = "WAN 1";
	         row.createCell(iCol).setCellValue(text);          
	         row.getCell(iCol).setCellStyle(cs2);  
	         
	         iCol++;
	         text = "WAN 2";
	         row.createCell(iCol).setCellValue(text);          
	         row.getCell(iCol).setCellStyle(cs2);  
	         
	         iCol++;
	         text = "WAN 3";
	         row.createCell(iCol).setCellValue(text);         
	         row.getCell(iCol).setCellStyle(cs2);  
	         
	         iCol++;
	         text = "Taux de dispo\nUNDERLAY\n(Liens)";
	         row.createCell(iCol).setCellValue(text);       
	         row.getCell(iCol).setCellStyle(cs2);  
	         
	         iCol++;
	         text = "Dates\nd'indisponibilitées\n(Underlay)";
	         row.createCell(iCol).setCellValue(text);          	       
	         row.getCell(iCol).setCellStyle(cs2);  
	         
	         iCol++;
	         text = "Périodes\nindéterminées\n(Underlay)";
	         row.createCell(iCol).setCellValue(text);          	       
	         row.getCell(iCol).setCellStyle(cs2);  
	         
	         iCol++;
	         text = "Taux de dispo\nOVERLAY\n(boitier SD-WAN)";
	         row.createCell(iCol).setCellValue(text);          	       
	         row.getCell(iCol).setCellStyle(cs);  
	         
	         iCol++;
	         text = "Engagement\nContractuel";
	         row.createCell(iCol).setCellValue(text);          	       
	         row.getCell(iCol).setCellStyle(cs);  
	         
	         iCol++;
	         text = "Durée\nd'indisponibilitée \n(Overlay)";
	         row.createCell(iCol).setCellValue(text);          	       
	         row.getCell(iCol).setCellStyle(cs);  

	         iCol++;
	         text = "Dates\nd'indisponibilitées \n(Overlay)";
	         row.createCell(iCol).setCellValue(text);          	       
	         row.getCell(iCol).setCellStyle(cs);  
	        
	         iCol++;
	         text = "Périodes\nindéterminées\n(Overlay)";
	         row.createCell(iCol).setCellValue(text);          	       
	         row.getCell(iCol).setCellStyle(cs);  
	         
	         
	         // Data rows start at 1, so the last host lands on row availabilities.size(); the
	         // table area below relies on this.
	         for (LinktSynergieHostAvailabilityModel host : this.getAvailabilities().values()) {
	        	 
	        	line++;
	        	
	        	// Throws NullPointerException if the group is null; the outer catch then turns
	        	// that into a null workbook.
	        	String criticite = host.getGroup().replace("SYNERGIE_", "");
	        	
	        	// contractual availability target (%) for the site's criticality class
	        	Double criticality = 0.0;
	        	
	        	// A group outside C1 to C4 keeps the target at 0.0, so none of its figures is
	        	// flagged and column 9 shows "0.0%".
	        	switch(criticite) {
				
				case "C1":
				case "C3":
					criticality = 99.0;
					break;
					
				case "C2":
					criticality = 99.65;
					break;
					
				case "C4" : 
					criticality = 97.0;
					break;
	        	
				
			
	        	}
	        	
	        	
	        	row = sheet.createRow(line);
	        
				// Strips a fixed prefix and turns underscores into spaces for display.
				row.createCell(0).setCellValue(host.getName().replace("C1006705_", "").replace("_", " "));
				row.getCell(0).setCellStyle(csNeutre);
				
				row.createCell(1).setCellValue(criticite);
				row.getCell(1).setCellStyle(csNeutre);
				
				// The WAN cells are created empty here so the service loop below can call
				// getCell(2..4) without getting null.
				row.createCell(2).setCellValue("");
				row.getCell(2).setCellStyle(csNeutre);
				
				row.createCell(3).setCellValue("");
				row.getCell(3).setCellStyle(csNeutre);
				
				row.createCell(4).setCellValue("");
				row.getCell(4).setCellStyle(csNeutre);
				
				// A NaN figure leaves an empty cell with the default style.
				if (Double.isNaN(host.getUnderlayAvailability())) {
					row.createCell(5).setCellValue("");
				} else {
					// Written as text with a trailing percent sign, so Excel cannot sort or sum it
					// as a number. The target check uses the unrounded value, so a figure just
					// under the target can be flagged even if its rounded text equals the target.
					row.createCell(5).setCellValue(MathUtils.round(host.getUnderlayAvailability().floatValue(),3).doubleValue()+"%");
					row.getCell(5).setCellStyle(csNeutre);
					if (host.getUnderlayAvailability() < criticality) {
						row.getCell(5).setCellStyle(lowerThanContract);
					}
				}

				// Joins events one per line as "dd/MM/yyyy HH:mm : text" in map order; an empty
				// map yields an empty cell.
				StringBuilder sb = new StringBuilder();
				for(Map.Entry<Date, String> e: host.underlayAvailabilityDetails.getEvents().entrySet()){
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(sdf.format(e.getKey())).append(" : ").append(e.getValue());
				}
				row.createCell(6).setCellValue(sb.toString());
				row.getCell(6).setCellStyle(log);
				
				sb = new StringBuilder();
				for(Map.Entry<Date, String> e: host.underlayAvailabilityDetails.getEventsNaN().entrySet()){
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(sdf.format(e.getKey())).append(" : ").append(e.getValue());
				}
				row.createCell(7).setCellValue(sb.toString());
				row.getCell(7).setCellStyle(log);
				
				// Overall availability, checked against the same target as the underlay figure.
				if (Double.isNaN(host.getAvailability().doubleValue())) {
					row.createCell(8).setCellValue("");
				} else {
					row.createCell(8).setCellValue(MathUtils.round(host.getAvailability().floatValue(),3).doubleValue()+"%");
					row.getCell(8).setCellStyle(csNeutre);
					if (host.getAvailability() < criticality) {
						row.getCell(8).setCellStyle(lowerThanContract);
					}
				}
				
				
				
				
				
				// String concatenation of the Double: 99.65 prints "99.65%" and 99.0 prints
				// "99.0%".
				row.createCell(9).setCellValue(criticality + "%");
				row.getCell(9).setCellStyle(csNeutre);
				
				// unavailability rounded down to a multiple of 5
				row.createCell(10).setCellValue(5*Math.floor(host.getUnavailability()/5));
				// Unlike the percent columns, the cell above holds a number: an unavailability of
				// 23 gives 5 * floor(4.6) = 20.0.
				row.getCell(10).setCellStyle(csNeutre);
				
				sb = new StringBuilder();
				for(Map.Entry<Date, String> e: host.overlayAvailabilityDetails.getEvents().entrySet()){
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(sdf.format(e.getKey())).append(" : ").append(e.getValue());
				}
				row.createCell(11).setCellValue(sb.toString());
				row.getCell(11).setCellStyle(log);
				
				sb = new StringBuilder();
				for(Map.Entry<Date, String> e: host.overlayAvailabilityDetails.getEventsNaN().entrySet()){
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(sdf.format(e.getKey())).append(" : ").append(e.getValue());
				}		
				
				row.createCell(12).setCellValue(sb.toString());
				row.getCell(12).setCellStyle(log);
				
				// A service whose name starts with WAN1, WAN2 or WAN3 fills the matching column. A
				// NaN value leaves the empty text, and if two services match the same prefix, the
				// last one iterated wins.
				for (LinktSynergieServiceAvailabilityModel service : host.getServices().values() ) {
					if (!Double.isNaN(service.getAvailability().doubleValue())) {
						if (service.getName().startsWith("WAN1")) 
							row.getCell(2).setCellValue(MathUtils.round(service.getAvailability().floatValue(),3).doubleValue()+"%");

						if (service.getName().startsWith("WAN2")) 
							row.getCell(3).setCellValue(MathUtils.round(service.getAvailability().floatValue(),3).doubleValue()+"%");
						
						if (service.getName().startsWith("WAN3")) 
							row.getCell(4).setCellValue(MathUtils.round(service.getAvailability().floatValue(),3).doubleValue()+"%");
					}
					
					
				}
			
				
	    	 }
	         
	         
	         
	         
	         // Must equal the number of header cells written above, columns 0 to 12.
	         int nbCol = 13;
	    	 // Spans A1 to row max(hosts, 2), column 12. Five hosts give rows 0 to 5, exactly
	    	 // header plus data, while zero hosts still give rows 0 to 2.
	    	 AreaReference reference = wb.getCreationHelper().createAreaReference(
				         new CellReference(0, 0), new CellReference(Math.max(this.getAvailabilities().size(),2), nbCol-1));
				     XSSFTable table = sheet.createTable(reference);
				     // The table name and display name are set to the same identifier.
				     table.setName("TxDispo");
				     table.setDisplayName("TxDispo");
				 
				     CTTable ctTable = table.getCTTable();
				     
				     // The low-level table XML and the XSSFTableStyleInfo wrapper below both get
				     // the same built-in style name.
				     ctTable.addNewTableStyleInfo();
				     ctTable.getTableStyleInfo().setName("TableStyleMedium2");
				 
				     // Adds filter drop-downs to the header row.
				     ctTable.addNewAutoFilter();
				 
				     XSSFTableStyleInfo style = (XSSFTableStyleInfo) table.getStyle();
				     style.setName("TableStyleMedium2");
				     style.setFirstColumn(false);
				     style.setLastColumn(false);
				     style.setShowRowStripes(true);
				     style.setShowColumnStripes(false);  
				     
				     
				     // Runs after every cell is filled, so widths reflect the wrapped header and
				     // event text.
				     for (int a=0; a<nbCol; a++) sheet.autoSizeColumn(a);
				     
				     // Refreshes the table's cached references from the finished sheet so its
				     // column definitions match row 0.
				     table.updateReferences();
				    
    	 	return wb;	     
	    	
	     } catch (Exception e ) {
	    	 e.printStackTrace();
	    	 return null;
	     }
    }
    
}
