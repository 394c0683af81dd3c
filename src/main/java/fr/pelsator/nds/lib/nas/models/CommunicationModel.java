package fr.pelsator.nds.lib.nas.models;

/**
 * Class use to force the synchronize of the MYSQL_IS_CONNECT variable
 */
public class CommunicationModel
{
	/**
	 * Name used by MyAnnotation to map the field below. Changing the text changes the name that
	 * gets synchronized.
	 */
	public static final String MYSQL_IS_CONNECT = "MYSQL_IS_CONNECT";
	public static final String EXPIRATION = "expiration";

	/**
	 * variables of object use for the synchronization the MYSQL_IS_CONNECT variable
	 */
	@MyAnnotation(name=MYSQL_IS_CONNECT)
	protected boolean mysqlIsConnect;
	
	/**
	 * getter of MYSQL_IS_CONNECT variable
	 * @return information is connect of the remote MYSQL server.
	 */
	public final boolean isMysqlIsConnect()
    {
        return mysqlIsConnect;
    }
	
	/**
	 * setter of MYSQL_IS_CONNECT variable
	 * @param mysqlIsConnect information connexion of the remote MYSQL server.
	 */
	public final void setMysqlIsConnect(boolean mysqlIsConnect)
    {
        this.mysqlIsConnect = mysqlIsConnect;
    }
}
