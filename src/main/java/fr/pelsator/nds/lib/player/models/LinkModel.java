package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.NDS;
import fr.pelsator.nds.lib.annotations.SQL;

import org.jdom2.Element;

/**
 * Link between two points through a center point. The origin (link_x1, link_y1) is the
 * component's own X and Y, the destination is X2/Y2 and the center X3/Y3.
 */
public class LinkModel extends AbstractComponentModel {

	@SQL(name = "link_x2")
	@NDS(name = "X2")
	public int x2;
	@SQL(name = "link_y2")
	@NDS(name = "Y2")
	public int y2;
	@SQL(name = "link_x3")
	@NDS(name = "X3")
	public int x3;
	@SQL(name = "link_y3")
	@NDS(name = "Y3")
	public int y3;

	public LinkModel() {
	}

	/**
	 * The options element is ignored; only inherited state is kept.
	 */
	@Override
	public void setOptions(Element options) {
	}

	public void setX1(int x1) {
		this.x = x1;
	}

	public void setY1(int y1) {
		this.y = y1;
	}

	public int getX2() {
		return x2;
	}

	public void setX2(int x2) {
		this.x2 = x2;
	}

	public int getY2() {
		return y2;
	}

	public void setY2(int y2) {
		this.y2 = y2;
	}

	public void setX3(int x3) {
		this.x3 = x3;
	}

	public void setY3(int y3) {
		this.y3 = y3;
	}
}
