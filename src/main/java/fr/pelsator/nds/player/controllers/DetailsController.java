/*
 * Runs a background loop that pages through the rectangles flagged as having details and copies
 * each one's title, info, acknowledgement and SLA fields into the model's detail zones. Each pass
 * moves to the next page, updates the page indicator, fills the zones starting just after the last
 * list index shown, hides unused zones, and blinks the newly shown rectangles. It then rebuilds
 * the eligible list and page count through updateNbDetails. Swing changes are posted through
 * invokeAndWait or invokeLater so the loop stays off the event thread, and it runs until
 * stopThread clears the flag or an interrupt arrives.
 */
package fr.pelsator.nds.player.controllers;

import fr.pelsator.nds.player.models.NHDSModel;
import fr.pelsator.nds.player.objects.DetailsNhdsLabel;
import fr.pelsator.nds.player.objects.RectNhdsLabel;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailsController extends Thread{
	
	private static final Logger _log = LoggerFactory.getLogger(
			DetailsController.class);
	
	/**modele associé à la conf gérée*/
	private NHDSModel _model;
	/**Etat (et contrôle) du Thread*/
	private volatile boolean threadAlive = false;
	
	/**Nombre de pages à afficher*/
	private int nbPages = 0;
	/**Nombre d'emplacement d'affichage des détails*/
	private int detailZoneNb = 0;
	/**iterateur affichage détails*/
	private int detailZoneId = 0;
	/**Index de fin de l'affichage en cours*/
	private int end = -1;
	/**Sauvegarde du précédent index de fin d'affichage */
	private int lastEnd = -1;
	/**index de la page sur laquelle nous nous trouvons quand on parcour les détails*/
	private int actual_page = 0;
	/**liste des rectangles ayant un détails*/
	private final List<Integer> labelHaveDetails = new ArrayList<Integer>();
	
	
	
	
	/**
	 * Only names the thread after the configuration; the caller must call start.
	 */
	public DetailsController(NHDSModel model) {
		_log.info("Start details manager for conf {}", model.getName());
		_model = model;
		setName(model.getName() + " - Details Controller");
	}
	
	@Override
	protected void finalize() throws Throwable {
		if(_model != null){
			_log.info("Details controller {} : stop", _model.getName());
		}else{
			_log.info("Details controller : stop");
		}
	}
	
	public boolean isThreadAlive(){
		return threadAlive;
	}
	
	/**
	 * The flag is checked only at the top of the loop, so the current pass, including a blink,
	 * finishes first and a running sleep is not cut short.
	 */
	public void stopThread(){
		threadAlive = false;
	}

	@Override
	public void run(){
		// Set here rather than in the constructor, so isThreadAlive reports false until the thread
		// actually runs.
		threadAlive = true;
		try {
			
			/** boucle du thread */
			while(threadAlive){
				try {
					/**verif de base permettant de savoir si il y a un affichage de détail possible*/
					if (_model.details == null || _model.details.size() <= 0 || _model.detailPage == null ){
						_log.debug("No details or no details zones");
						Thread.sleep(2000);
	    				continue;
					}
					
					
					/**passe à la page suivante, ou revient à la première après la dernière*/
					if (actual_page >= nbPages){
						actual_page = 1;
						end = -1;
						lastEnd = -1;
					}else{
						actual_page ++;
					}
					
					_log.debug("Show page {}", actual_page);
					
					
					SwingUtilities.invokeAndWait(() -> {
					String pageLabelText = "";
					// With fewer than 2 pages the indicator is hidden; otherwise it shows text
					// such as " 2 / 3" and its value tracks the page.
					if(nbPages < 2){
						if(_model.detailPage.isVisible()){
							_model.detailPage.setVisible(false);
						}
						_model.detailPage.setText(pageLabelText);
					}else{
						pageLabelText = " " + java.lang.Integer.toString(actual_page) + " / " + java.lang.Integer.toString(nbPages);
						_model.detailPage.setValue(actual_page);
						_model.detailPage.setText(pageLabelText); 
						_model.detailPage.setGradientColor1(Color.white);
						if(!_model.detailPage.isVisible()){
							_model.detailPage.setVisible(true);
						}
					}
					});
					
					detailZoneId=0;
					List<Integer> list = new ArrayList<Integer>();
					// lastEnd keeps the previous end so the blink step can tell whether this pass
					// showed anything new.
					lastEnd =  end;
					// Stops when every zone is filled; with 3 zones and end at 2, this page scans
					// from index 3.
					for(int a = (end+1); a < labelHaveDetails.size() && detailZoneId < detailZoneNb; a++ ){
						int labelId = labelHaveDetails.get(a);
						
						
						// Skips ids whose rectangle has left the map since the list was built;
						// m_haveDetail is checked again because it may have changed since then.
						if(_model.rect == null || _model.rect.get(labelId) == null)
							continue;

						RectNhdsLabel rect = _model.rect.get(labelId);
						if(rect.m_haveDetail){
							list.add(labelId);
							// invokeAndWait makes the lambda read detailZoneId before it is
							// incremented below.
							SwingUtilities.invokeAndWait(() -> {

							// The title is copied only for non-opaque rectangles.
							if(!rect.isOpaque()){
								_model.details.get(detailZoneId).setTitle(rect.getText(), rect.getForeground() );
							}

							_model.details.get(detailZoneId).setInfo(rect.m_info);

							_model.details.get(detailZoneId).setAcknowledged(rect.m_isAcknowledged);

							_model.details.get(detailZoneId).setSLA_Execution(
									rect.m_SLA_ExecutionDate,
									rect.m_SLA_ExecutionText,
									rect.m_SLA_ExecutionProgress,
									rect.m_SLA_ExecutionComment);

							_model.details.get(detailZoneId).setSLA_Reaction(
									rect.m_SLA_ReactionDate,
									rect.m_SLA_ReactionText,
									rect.m_SLA_ReactionProgress);

							_model.details.get(detailZoneId).setSLA_TotalTime(
									rect.m_SLA_TotalTime);

							if( !_model.details.get(detailZoneId).isVisible() ){
								_model.details.get(detailZoneId).setVisible(true);
							}

							});
							detailZoneId++;
							end = a;
						}
					}

					/** cache les détails si il n'y en pas assez à afficher */
					if(detailZoneId < detailZoneNb){
						for(int b = detailZoneId; b < detailZoneNb; b++){
							if(_model.details.get(b) != null && _model.details.get(b).isVisible()){
								final DetailsNhdsLabel detailZone = _model.details.get(b);
								SwingUtilities.invokeAndWait(
										() -> detailZone.setVisible(false));
							}
						}
					}

					/**Fais clignoter les détails qui viennent d'être affiché*/
					if(detailZoneId >= 1 && end != lastEnd ){
						_log.debug("ZoneId = {}, end = {}", detailZoneId, lastEnd);
						blink(500, list, 5);
					}

					// Rebuilt after display, so a rectangle that gains or loses details first
					// affects the next pass.
					updateNbDetails();
					// With nothing eligible, every zone and the page indicator are hidden and the
					// loop waits 2 s.
					if(nbPages == 0){
						SwingUtilities.invokeAndWait(
								new Runnable(){
									@Override
									public void run() {
										// This is an anonymous Runnable, so the call goes to the
										// enclosing thread's setName and renames the controller
										// thread; its name is set back after the call.
										setName("MakeAllDetailsNotVisible");
										if(_model.detailPage.isVisible()){
											_model.detailPage.setVisible(false);
										}
										for(int b = 0; b < detailZoneNb; b++){
											if(_model.details.get(b) != null && _model.details.get(b).isVisible()){
												_model.details.get(b).setVisible(false);
											}
										}
									}
								});
						setName(_model.getName() + " - Details Controller");
						Thread.sleep(2000);
						continue;
					}

				} catch (NullPointerException e) {
					_log.error("Thread details", e);
					Thread.sleep(2000);
				} catch (InvocationTargetException e) {
					_log.error("Thread details", e);
					Thread.sleep(2000);
				}
			}
			
			
		} catch (InterruptedException e) {
			_log.debug("Thread details", e);
		}
	}
	
	
	DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Met à jour les rectangles demandant à afficher des détails
	 */
	private boolean updateNbDetails(){
		boolean retour = false;
		// Read before the list is cleared so the change can be detected.
		final int oldnbAllDetails = labelHaveDetails.size();
		
		nbPages = 0; 
		synchronized(labelHaveDetails){
			labelHaveDetails.clear();
			for(int id : _model.rect.keySet()){
				if(_model.rect.get(id) == null)
					continue;
				if(_model.rect.get(id).m_haveDetail){
					// An acknowledged rectangle stays eligible only until 24 hours (86400000 ms)
					// after its SLA execution date; if the date cannot be parsed it stays
					// eligible.
					if(_model.rect.get(id).m_isAcknowledged){	
						try {
							DateTime dateTime = dtf.parseDateTime(_model.rect.get(id).m_SLA_ExecutionDate);
							dateTime = dateTime.plus(86400000);
						    if(dateTime.isAfterNow()){
								labelHaveDetails.add(id);
						    }
						} catch (Exception e) {
							labelHaveDetails.add(id);
						}
					}else{
						labelHaveDetails.add(id);
					}
				}
			}
		}
		
		detailZoneNb = _model.details.size();
		if(labelHaveDetails.size() > 0 && detailZoneNb > 0){
			// Ceiling division: 7 rectangles over 3 zones gives 7/3 = 2, and 2*3 < 7 raises it to
			// 3 pages.
			nbPages = labelHaveDetails.size() / detailZoneNb;
			if(nbPages * detailZoneNb < labelHaveDetails.size()){
				nbPages++;
			}
		}else{
			nbPages = 0; 
		}
		_model.detailPage.setMaximum(nbPages);
		if(oldnbAllDetails != labelHaveDetails.size()){
			retour = true;
		}
		return retour;
		
	}

    /**
     * Fait clignoter les rectangles de la liste pendant le nombre de cycles donné
     */
    private void blink(int interval, List<Integer> rectList, int cycle) {
        _log.debug("Blink {}", rectList);
        int a = 0;
        final int nb = rectList.size();

        // start blinking
        try {
            for (int i = 0; i < cycle; i++) {
                a = 0;
                for (final int j : rectList) {
                    final RectNhdsLabel label = _model.rect.get(j);
                    // Colours and opacity are read on this thread and captured, so the posted
                    // tasks use the values taken at this moment.
                    final Boolean isOpaque = label.isOpaque();
                    final Color backgroundBlinkColor = label.m_ColBlinkBackgroundColor;
                    final Color foregroundBlinkColor = label.m_ColBlinkForegroundColor;
                    // All but the last update are posted with invokeLater; the last uses
                    // invokeAndWait, and since the event queue runs tasks in order, returning from
                    // it means every earlier update has been applied.
                    if (a < nb - 1) {
                        Runnable blinkOn = () -> {
                            if (isOpaque) {
                                label.setBackground(backgroundBlinkColor);
                                label.setForeground(foregroundBlinkColor);
                            } else {
                                label.setForeground(backgroundBlinkColor, backgroundBlinkColor);
                            }
                        };
                        SwingUtilities.invokeLater(blinkOn);
                    } else {
                        Runnable blinkOn = () -> {
                            if (isOpaque) {
                                label.setBackground(backgroundBlinkColor);
                                label.setForeground(foregroundBlinkColor);
                            } else {
                                label.setForeground(backgroundBlinkColor, backgroundBlinkColor);
                            }
                        };
                        SwingUtilities.invokeAndWait(blinkOn);
                    }
                    a++;
                }
                Thread.sleep(interval);
                a = 0;
                for (final int k : rectList) {
                    final RectNhdsLabel label = _model.rect.get(k);
                    final Color background1Color = label.m_ColBackground1;
                    final Color background2Color = label.m_ColBackground2;
                    final Color foreground1Color = label.m_ColForeground1;
                    final Color foreground2Color = label.m_ColForeground2;
                    if (a < nb - 1) {
                        Runnable blinkOff = () -> {
                            label.setBackground(background1Color, background2Color);
                            label.setForeground(foreground1Color, foreground2Color);
                        };
                        SwingUtilities.invokeLater(blinkOff);
                    } else {
                        Runnable blinkOff = () -> {
                            label.setBackground(background1Color, background2Color);
                            label.setForeground(foreground1Color, foreground2Color);
                        };
                        SwingUtilities.invokeAndWait(blinkOff);
                    }
                    a++;
                }
                Thread.sleep(interval);
			}

        } catch (Exception e) {
            _log.debug("Blink thread", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                threadAlive = false;
            }
            for (final int l : rectList) {
                final RectNhdsLabel label = _model.rect.get(l);
				if (label == null)
					continue;
                final Color background1Color = label.m_ColBackground1;
                final Color background2Color = label.m_ColBackground2;
                final Color foreground1Color = label.m_ColForeground1;
                final Color foreground2Color = label.m_ColForeground2;

                SwingUtilities.invokeLater(() -> {
                    label.setBackground(background1Color, background2Color);
                    label.setForeground(foreground1Color, foreground2Color);
                });
            }
        }
    }
	

}
