package fr.pelsator.nds.lib.nas.models;

/**
 * This class is use when you want synchronize the objet with the database.
 * Mean, when the attribute of the child is modify, you must call the method setM_bChange with true
 * The m_bChange attribute gives the information if synchronization is needed or not.
 */
public class ChangeModel {
	
	/**
	 * Represent a modification change in object
	 */
	private boolean m_bChange;
	
	/**
	 * Set the information if the object must be synchronized 
	 */
    public final void setM_bChange(boolean v)
    {
        // Field setters do not raise this flag themselves. Whoever changes a field sets it to true
        // and clears it after syncing.
        m_bChange = v;
    }
    
    /**
     * return a boolean that indicate the information if the object must be synchronized 
     */
    public final boolean isM_bChange()
    {
        return m_bChange;
    }
}
