/*
 * Holds a palette of hex color strings for a view and turns numeric host and service state codes
 * into background and text colors. All fields are public and mutable, so each lookup returns
 * whatever the matching field holds at call time. State codes outside the mapped ones get fixed
 * literal colors, not a field.
 */
package fr.pelsator.nds.nvs.Data;

public class ColorModel
{	
	public String color_background = "#000000";
	public String color_rect_text = "#000000";
	public String color_infos_text = "#FFFFFF";
	public String color_rect_blink_text = "#FFFFFF";
	
	public String color_bg_host_up = "#19EE11";
	public String color_bg_host_down = "#F91E05";
	public String color_bg_host_unreachable = "#82CFD8";
	public String color_bg_host_ack = "#00BFFF";
	
	public String color_bg_service_ok = "#13EB3A";
	public String color_bg_service_warning = "#F8C706";
	public String color_bg_service_critical = "#F91E05";
	public String color_bg_service_pending = "#D4D5CC";
	public String color_bg_service_unknown = "#C0C0C0";
	public String color_bg_service_ack = "#00BFFF";
	
	public String color_text_host_up = "#000000";
	public String color_text_host_down = "#000000";
	public String color_text_host_unreachable = "#000000";
	public String color_text_host_ack = "#000000";
	
	public String color_text_service_ok = "#000000";
	public String color_text_service_warning = "#000000";
	public String color_text_service_critical = "#000000";
	public String color_text_service_pending = "#000000";
	public String color_text_service_unknown = "#000000";
	public String color_text_service_ack = "#000000";
	
	public String color_nosup_crt_informatique = "#0f980a";
	/**
	 * Codes 0, 1 and 2 map to the up, down and unreachable background fields. Any other code,
	 * negative ones included, gets black "#000000".
	 */
	public String getHostStatusBgColor(int hostState)
	{
		String retour ;
		switch(hostState)
		{
			case 0 : retour = this.color_bg_host_up; break;
			case 1 : retour = this.color_bg_host_down; break;
			case 2 : retour = this.color_bg_host_unreachable; break;
			default :
				retour = "#000000";
				break;
		}
			return retour;
	}
		
		/**
		 * Same code mapping as the background lookup, but the fallback is white "#FFFFFF". For
		 * example, state 5 renders as white text on a black background.
		 */
		public String getHostStatusTextColor(int hostState)
		{
			String retour ;
			switch(hostState)
			{
			case 0 : retour = this.color_text_host_up; break;
			case 1 : retour = this.color_text_host_down; break;
			case 2 : retour = this.color_text_host_unreachable; break;
			default :
				retour = "#FFFFFF";
				break;
			}
			return retour;
	}
		
	/**
	 * Codes 3 and 4 follow the order unknown then pending, which is the reverse of the field
	 * declarations. For example, 4 gives color_bg_service_pending, "#D4D5CC" by default. Any code
	 * outside 0..4 gives black.
	 */
	public String getSvcStatusBgColor(int serviceState)
	{
		String retour ;
		switch(serviceState)
		{
		case 0 : retour = this.color_bg_service_ok; break;
		case 1 : retour = this.color_bg_service_warning; break;
		case 2 : retour = this.color_bg_service_critical; break;
		case 3 : retour = this.color_bg_service_unknown; break;
		case 4 : retour = this.color_bg_service_pending; break;
		default :
			retour = "#000000";
			break;
		}
		return retour;
	}
		
	/**
	 * Uses the same 0..4 order as getSvcStatusBgColor, so text and background for one code always
	 * come from the same state. Unmapped codes give white.
	 */
	public String getSvcStatusTextColor(int serviceState)
	{
		String retour ;
		switch(serviceState)
		{
		case 0 : retour = this.color_text_service_ok; break;
		case 1 : retour = this.color_text_service_warning; break;
		case 2 : retour = this.color_text_service_critical; break;
		case 3 : retour = this.color_text_service_unknown; break;
		case 4 : retour = this.color_text_service_pending; break;
		default :
			retour = "#FFFFFF";
			break;
		}
		return retour;
	}

}
