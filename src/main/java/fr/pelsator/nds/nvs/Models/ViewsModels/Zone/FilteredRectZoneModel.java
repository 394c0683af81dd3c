package fr.pelsator.nds.nvs.Models.ViewsModels.Zone;

import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;
import fr.pelsator.nds.nvs.Languages.LanguageLoader;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom2.Element;

/**
 * Lays out a grid of rectangles filling the zone. There are at least capacity or getNb_rect() of
 * them.
 */
public class FilteredRectZoneModel extends AstractFilteredZone {
	private final ConcurrentMap<Integer, RectangleModel> rectangleModels = new ConcurrentHashMap<Integer, RectangleModel>(0);

	private int capacity = 0;


	/**
	 * These are static, so every instance shares them. Each calculateLabelZone call replaces them
	 * and refreshLocations reads them straight after, so both must run back to back for one zone.
	 */
	private static int m_iComputedHeightOfRectangle; // Hauteur d'un rectangle de la zone
	private static int m_iComputedWidthOfRectangle; // Largeur d'un rectangle de la zone
	private static int m_iNumberOfColumns; // Nombre de colonnes de rectangle
	private static int m_iNumberOfRows; // Nombre de lignes de rectangle

	/**
	 * Rectangle count from the last refreshLocations, used to report a change.
	 */
	private int actualNb = 0;

	public void print() {
		System.out.println("m_iComputedHeightOfRectangle = " + m_iComputedHeightOfRectangle);
		System.out.println("m_iComputedWidthOfRectangle = " + m_iComputedWidthOfRectangle);
		System.out.println("m_iNumberOfColumns = " + m_iNumberOfColumns);
		System.out.println("m_iNumberOfRows = " + m_iNumberOfRows);
	}

	/**
	 * Manual check: lays out 30 rectangles in a 300 x 100 zone with 1 px spacing and ratio 0.2,
	 * then prints the results.
	 */
	public static void main(String[] args) {

		FilteredRectZoneModel frzm = new FilteredRectZoneModel();
		frzm.capacity = 30;
		frzm.setWidth(300);
		frzm.setHeight(100);
		frzm.setRect_height_space(1);
		frzm.setRect_width_space(1);
		frzm.setRect_ratio_hl(0.2);
		frzm.calculateLabelZone(frzm.capacity);

		frzm.print();

	}

	public void processExtendedConfiguration() {
		Element model = super.getExtendedConfigurationElement();
		if (model != null) {
			super.fillExtendedConfiguration(model);

			// A filter child is required once the extended element exists, since getChild returns
			// null otherwise. A missing capacity reads as 0, and a non-numeric one throws
			// NumberFormatException.
			Element filter = model.getChild("filter");

			capacity = Integer.parseInt(filter.getAttributeValue("capacity", "0"));

		}
	}

	/**
	 * Recomputes the grid and creates rectangles for grid ids not yet in the map. Returns true
	 * only when the wanted count differs from the previous call.
	 */
	public boolean refreshLocations(int numberOfRectToShow) {
		boolean retour = false;
		// A capacity of 0 means follow the requested number. Either way the count is never below
		// getNb_rect().
		int nb = capacity == 0 ? Math.max(numberOfRectToShow, this.getNb_rect())
				: Math.max(capacity, this.getNb_rect());
		if (nb != actualNb) {
			retour = true;
		}
		actualNb = nb;
		this.calculateLabelZone(nb);

		int iWidthMarge = calculateWitdhMargebyZone(this.getWidth(), m_iNumberOfColumns,
				m_iComputedWidthOfRectangle);
		int iHeightSpace = 0;
		int iHeightElement = this.getHeight();
		// A single row or column fills the whole zone in that direction, with no spacing.
		if (1 != m_iNumberOfRows) {
			iHeightSpace = this.getRect_height_space();
			iHeightElement = m_iComputedHeightOfRectangle;
		}

		int iWidthSpace = 0;
		int iWidthElement = this.getWidth();
		if (1 != m_iNumberOfColumns) {
			iWidthSpace = this.getRect_width_space();
			iWidthElement = m_iComputedWidthOfRectangle;
		}

		// Each rectangle is one pixel smaller than its cell in both directions.
		int iWidth = iWidthElement - 1;
		int iHeight = iHeightElement - 1;

		int currentId = 0;
		int iCountButtonByHeight = m_iNumberOfRows;
		// Rows run from the last one upward, so id 1 is on the row with the largest Y. Ids then
		// count left to right.
		while (--iCountButtonByHeight >= 0) {
			// There is one spacing above the first row. With spacing 1 and height 13, row 2 starts
			// at 1 + 26 + 2 = 29.
			int iY = iHeightSpace + iCountButtonByHeight * iHeightElement
					+ iCountButtonByHeight * iHeightSpace;
			for (int iCountButtonByWidth = 0; iCountButtonByWidth < m_iNumberOfColumns; iCountButtonByWidth++) {
				currentId++;
				int iX = iWidthMarge + iCountButtonByWidth * iWidthElement
						+ iCountButtonByWidth * iWidthSpace;
				// An existing id keeps its first position and size. A later layout does not move,
				// resize or remove it.
				if (!rectangleModels.containsKey(currentId)) {
					RectangleModel toModel = new RectangleModel(LanguageLoader.RECTANGLEMODELACTIONS);
					rectangleModels.put(currentId, toModel);
					toModel.setId(currentId);
					toModel.setRectId(currentId);
					toModel.setMode(RectangleModel.MODE.SIMPLE);
					toModel.setType("RECT");

					toModel.setX(this.getX() + iX);
					toModel.setY(this.getY() + iY);

					toModel.setWidth(iWidth);
					toModel.setHeight(iHeight);

					toModel.setText("DO_NOT_SHOW");

					toModel.setFont(this.getFont());
					toModel.setFontStyle(this.getFontStyle());
					toModel.setFontSize(this.getFontSize());

					toModel.setOpaque(this.isOpaque());
					toModel.setOriginalyOpaque(this.isOpaque());
					toModel.setOriginaltext("[NAME]");
					toModel.setOriginalicon("");
					toModel.setHalignement(0);
					toModel.setHtextposition(0);
					toModel.setValignement(0);
					toModel.setVtextposition(0);
					toModel.setDefil(false);
					toModel.setLayer(this.getLayer());
				}

			}
		}
		return retour;
	}

	/**
	 * Calcul le nombre de Lignes et Colonnes après avoir calculé Hauteur
	 * Largeur, en fonction du nombre de labels et de la taille de zoneData.
	 * 
	 * @param iElementNumbers
	 *                        Nombre de labels
	 */
	private void calculateLabelZone(int iElementNumbers) {
		// Writes the static layout fields. If a cell would get an area of 1 or less, the loop
		// stops and the fields keep what the previous call left.
		boolean isValid = false;
		int iNbElementHeight = 1;
		int iNbElementWidth = 1;
		int iCount = 1;
		int iArea = this.getWidth() * this.getHeight();
		// This is never below 1, even when 0 are requested, so the division below is never by
		// zero.
		int iElement = calculateNumberOfLabelZone(iElementNumbers);

		System.out.println("calculateNumberOfLabelZone = " + iElement);

		// on augmente jusqu'à ce que l'on trouve 2 entiers adequates
		while (!isValid) {

			System.out.print(".");
			int dElementArea = iArea / iElement;
			if (dElementArea > 1) {
				calculateLabelHW(dElementArea);

				System.out.println("calculateLabelHW done ");

				// Counts the cells that fit. With 70 x 13 cells and spacing 1 in 300 x 100, that
				// is 300 / 71 = 4 columns and 100 / 14 = 7 rows. Width plus width spacing must not
				// be zero.
				calculateNumberOfLabelHV();

				System.out.println("calculateNumberOfLabelHV done ");

				int buff = m_iNumberOfColumns * m_iNumberOfRows;
				if (buff < iElementNumbers) { // Si vraie, on incremente
					// alternativement la
					// Hauteur et la Largeur du
					// nb de labels
					if (1 == (iCount & 1)) {
						iNbElementHeight++;
					} else {
						iNbElementWidth++;
					}
					iCount++;
					iElement = iNbElementWidth * iNbElementHeight;
				} else {
					isValid = true;

					// ici on supprime les rectangles en trop jusqu'à avoir le nombre cherché
					if (buff != iElementNumbers) {
						boolean aff = false;
						while (!aff) {
							// Rows are dropped while the rest still hold the count. For 30 on 6
							// columns, 6 rows become 5, because 6 x 4 = 24 is too few.
							if ((m_iNumberOfColumns * (m_iNumberOfRows - 1)) >= iElementNumbers) {
								m_iNumberOfRows--;
							} else {
								aff = true;
							}

						}
					}
				}
			} else {
				isValid = true;
			}
		}

		System.out.println(" done");

		// on essaye de reduire la taille et remplir au mieux la partie possible
		isValid = false;
		// Rectangles widen one pixel at a time while all columns and their spacing stay narrower
		// than the zone. This only happens when twice the side margin, less two spacings, exceeds
		// the column count.
		int iMargeWith = calculateWitdhMargebyZone(this.getWidth(), m_iNumberOfColumns, m_iComputedWidthOfRectangle)
				* 2 - this.getRect_width_space() * 2;
		if (iMargeWith > m_iNumberOfColumns) {
			while (!isValid) {
				if (((m_iComputedWidthOfRectangle + 1 + this.getRect_width_space()) * m_iNumberOfColumns) < this
						.getWidth()) {
					m_iComputedWidthOfRectangle++;
				} else {
					isValid = true;
				}
			}
		}

		isValid = false;

		// Height grows the same way. Unlike width, the margin here is not zero for a single row.
		int iMargeHeight = calculateHeightMargebyZone(this.getHeight(), m_iNumberOfRows, m_iComputedHeightOfRectangle) * 2
				- this.getRect_height_space() * 2;
		if (iMargeHeight > m_iNumberOfRows) {
			while (!isValid) {
				if (((m_iComputedHeightOfRectangle + 1 + this.getRect_height_space()) * m_iNumberOfRows) < this
						.getHeight()) {
					m_iComputedHeightOfRectangle++;
				} else {
					isValid = true;
				}
			}
		}
	}

	/**
	 * Calcul la Hauteur et la Largeur d'un label de la zone.
	 * 
	 * @param iArea
	 *              Espace disponible pour un label
	 */
	private void calculateLabelHW(int iArea) {
		// The step grows from 1: width is the step and height is the step times the ratio,
		// truncated. The loop ends once (height + height space) x (width + width space) reaches
		// iArea, so it needs a positive ratio or height spacing. Example with iArea 1000, ratio
		// 0.2 and spacing 1: step 70 gives 15 x 71 = 1065, which is too much. Height (69 x 0.2) =
		// 13 gives 14 x 71 = 994, so the result is 70 wide and 13 high.
		boolean bPrecision = false;
		int iHeightStep = 1;
		int iWidthStep = 1;

		System.out.println("iArea = " + iArea);

		while (!bPrecision) {
			// Construction de la hauteur du label
			int iHeight = iHeightStep;

			// Construction de la largeur du label
			int iWidth = iWidthStep;

			int buffHeight = (int) (iHeight * this.getRect_ratio_hl());

			int buffWidth = (iWidth + this.getRect_width_space());

			if (((buffHeight + this.getRect_height_space()) * buffWidth) < iArea) {
				iHeightStep++;
				iWidthStep++;
			} else {
				if (((buffHeight + this.getRect_height_space()) * buffWidth) > iArea) {
					// On ne respecte pas forcément le ratio label height/label
					// width def., il est important d'afficher maximum de
					// labels dans une zone.
					// Calcul iHeight en enlevant la difference entre le
					// resultat des 2 calculs de iHeight
					int iHeightObjectBuffer = (int) ((iHeight - 1) * this.getRect_ratio_hl());
					if (((iHeightObjectBuffer + this.getRect_height_space()) * buffWidth) <= iArea) {
						// aire par label avec la hauteur reduite <= aire disponible: fin de la boucle
						m_iComputedHeightOfRectangle = iHeightObjectBuffer;
						m_iComputedWidthOfRectangle = iWidth;
					} else {
						// fin de la boucle | on essaye de corriger en enlevant
						// 1 de largeur
						if (((buffHeight + this.getRect_height_space()) * (iWidth - 1 + this.getRect_width_space()))
								<= iArea) { // si iWidth - 1 correspond
											// à la zone
							// Hauteur definitive
							m_iComputedHeightOfRectangle = buffHeight;
						} else {
							// SINON: la hauteur sera prise en compte par
							// rapport au ratio h/w et à la largeur de la zone
							m_iComputedHeightOfRectangle = iHeightObjectBuffer;
						}
						// on garde iWidth -1
						m_iComputedWidthOfRectangle = iWidth - 1;
					}
					bPrecision = true;
				}
				// An exact fit keeps this step's own height and width.
				if (Math.abs(((buffHeight + this.getRect_height_space()) * buffWidth) - iArea) < 0.01) {
					m_iComputedHeightOfRectangle = buffHeight;
					m_iComputedWidthOfRectangle = iWidth;
					bPrecision = true;
				}

			}
		}
	}

	/**
	 * Calcul le nb de Colonnes et Lignes de label dans la zone
	 */
	private void calculateNumberOfLabelHV() {
		// |--| marges droites horizontale
		m_iNumberOfColumns = this.getWidth() / (m_iComputedWidthOfRectangle + this.getRect_width_space());
		// Si depassement de la zone dans la largeur, on reduit 1 colonne
		if ((m_iNumberOfColumns * (m_iComputedWidthOfRectangle + this.getRect_width_space())) > this.getWidth()) {
			m_iNumberOfColumns -= 1;
		}
		// |--| marges droites verticale
		m_iNumberOfRows = this.getHeight() / (m_iComputedHeightOfRectangle + this.getRect_height_space());

		// Si depassement de la zone dans la hauteur, on réduit 1 ligne
		if ((m_iNumberOfRows * (m_iComputedHeightOfRectangle + this.getRect_height_space())) > this.getHeight()) {
			m_iNumberOfRows -= 1;
		}
	}

	/**
	 * Calcul le nombre d'elements (Hauteur x Largeur) suffisant pour afficher
	 * iNumberObject objets
	 * 
	 * @param iNumberObject
	 *                      Nombre d'objets a afficher
	 * @return nombre d'elements
	 */
	private static int calculateNumberOfLabelZone(int iNumberObject) {
		// Grows a near-square grid, width first, until it holds iNumberObject. For 10 it goes 2x1,
		// 2x2, 3x2, 3x3, 4x3 and returns 12.
		int iButtonHeight = 1; // Hauteur Element
		int iButtonWidth = 1; // Largeur Element
		boolean precision = false;
		int iCount = 0;

		// recherche du nombre de bouton en largeur et en hauteur (pour l'affichage des onglets)
		while (!precision) {
			if (((iButtonHeight * iButtonWidth) < iNumberObject)) {
				if (1 != (iCount & 1)) { // Pair
					iButtonWidth++;
				} else {
					iButtonHeight++;
				}
			} else {
				precision = true;
			}
			iCount++;
		}

		return (iButtonHeight * iButtonWidth);
	}

	/**
	 * Calcul les marges enre les rectangles en largeur
	 * 
	 * @param iWidthZone             -
	 *                               Largeur de Zone
	 * @param iZoneNbObjectWidth     -
	 *                               Nombre de rectangles en largeur
	 * @param iZoneObjectWidth       -
	 *                               Largeur d'un rectangles
	 * @return marge
	 */
	private int calculateWitdhMargebyZone(int iWidthZone, int iZoneNbObjectWidth,
			int iZoneObjectWidth) {
		// A single column fills the zone width, so there is no margin.
		if (1 == iZoneNbObjectWidth) {
			return 0;
		}
		// Half the space left after n rectangles and n - 1 gaps, floored by the shift. For a width
		// of 300 and 4 rectangles of 70 with spacing 1, that is (300 - 284 + 1) >> 1 = 8.
		return (iWidthZone - (iZoneNbObjectWidth * (iZoneObjectWidth + this.getRect_width_space())) + this
				.getRect_width_space())
				>> 1;
	}

	/**
	 * Calcul les marges enre les rectangles en hauteur
	 * 
	 * @param iHeightZone         -
	 *                            Hauteur de Zone
	 * @param iZoneNbObjectHeight -
	 *                            Nombre de rectangles en hauteur
	 * @param iZoneObjectHeight   -
	 *                            Hauteur d'un rectangles
	 * @return marge
	 */
	private int calculateHeightMargebyZone(int iHeightZone, int iZoneNbObjectHeight,
			int iZoneObjectHeight) {
		// Same as the width margin, with no single-row case. For a height of 100 and 7 rectangles
		// of 13 with spacing 1, that is (100 - 98 + 1) >> 1 = 1.
		return (iHeightZone - (iZoneNbObjectHeight * (iZoneObjectHeight + this.getRect_height_space()))
				+ this.getRect_height_space())
				>> 1;
	}

	@Override
	public List<String> getHost_status_filter() {
		return host_status_filter;
	}

	@Override
	public void setHost_status_filter(List<String> host_status_filter) {
		this.host_status_filter = host_status_filter;
	}

	@Override
	public List<String> getService_status_filter() {
		return service_status_filter;
	}

	@Override
	public void setService_status_filter(List<String> service_status_filter) {
		this.service_status_filter = service_status_filter;
	}

	@Override
	public List<String> getSupervised_elements_uids() {
		return supervised_elements_uids;
	}

	@Override
	public void setSupervised_elements_uids(List<String> supervised_elements_uids) {
		this.supervised_elements_uids = supervised_elements_uids;
	}

	/**
	 * Live map keyed by 1-based rectangle id. refreshLocations only adds to it.
	 */
	public ConcurrentMap<Integer, RectangleModel> getRectangleModels() {
		return rectangleModels;
	}

	@Override
	public boolean isDisplayOnlyHost() {
		return displayOnlyHost;
	}

	@Override
	public void setDisplayOnlyHost(boolean displayOnlyHost) {
		this.displayOnlyHost = displayOnlyHost;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getTimeOperation() {
		return timeOperation;
	}

	public void setTimeOperation(String timeOperation) {
		this.timeOperation = timeOperation;
	}

	public String getTimeOrder() {
		return timeOrder;
	}

	public void setTimeOrder(String timeOrder) {
		this.timeOrder = timeOrder;
	}
}
