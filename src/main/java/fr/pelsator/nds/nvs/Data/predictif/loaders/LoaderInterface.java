package fr.pelsator.nds.nvs.Data.predictif.loaders;

/**
 * 
 * Data have first to be collected and then cached. The returned object of the collect method 
 * should tell the caller if the data have been updated or no
 *
 */
public interface LoaderInterface
{
	/**
	 * Refreshes cached data field
	 * 
	 * @return True if data has been refreshed, false else
	 * @throws Exception
	 */
	public boolean collect() throws Exception;
	
	/**
	 * Retrieves cached data field
	 * 
	 * @return Retrieves cached data field
	 * @throws Exception
	 */
	public Object load() throws Exception;

	
}
