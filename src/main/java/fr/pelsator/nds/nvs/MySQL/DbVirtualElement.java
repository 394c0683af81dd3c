package fr.pelsator.nds.nvs.MySQL;

import fr.fenvavio.sgbd.MySQL.MySQLDataSourceManager;
import fr.pelsator.nds.lib.player.models.EventsModels.EventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.StatusEventModel;
import fr.pelsator.nds.nvs.Data.OBJECTSTATE;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an extension of {@link _MySQL} class
 * 
 *
 */
public class DbVirtualElement extends _MySQL {

  /**
   * Unique constructor
   */
  public DbVirtualElement(MySQLDataSourceManager sqlConnection) {
    super(sqlConnection);
  }

  /**
   * This is equation class
   * 
   *
   */
  public class Equation {

    private int id;

    private int current_state;

    private int problem_has_been_acknowledged;

    private String name;

    private String description;

    private String definition;

    /**
     * @return the id
     */
    public int getId() {
      return id;
    }

    /**
     * @param id
     *          the id to set
     */
    public void setId(int id) {
      this.id = id;
    }

    /**
     * @return the current_state
     */
    public int getCurrent_state() {
      return current_state;
    }

    /**
     * @param current_state
     *          the current_state to set
     */
    public void setCurrent_state(int current_state) {
      this.current_state = current_state;
    }

    /**
     * @return the problem_has_been_acknowledged
     */
    public int getProblem_has_been_acknowledged() {
      return problem_has_been_acknowledged;
    }

    /**
     * @param problem_has_been_acknowledged
     *          the problem_has_been_acknowledged to set
     */
    public void setProblem_has_been_acknowledged(int problem_has_been_acknowledged) {
      this.problem_has_been_acknowledged = problem_has_been_acknowledged;
    }

    /**
     * @return the name
     */
    public String getName() {
      return name;
    }

    /**
     * @param name
     *          the name to set
     */
    public void setName(String name) {
      this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
      return description;
    }

    /**
     * @param description
     *          the description to set
     */
    public void setDescription(String description) {
      this.description = description;
    }

    /**
     * @return the definition
     */
    public String getDefinition() {
      return definition;
    }

    /**
     * @param definition
     *          the definition to set
     */
    public void setDefinition(String definition) {
      this.definition = definition;
    }

  }

  /**
   * Return a list of {@link Equation}
   * 
   * @return list of {@link Equation}
   * @throws SQLException
   */
  public List<Equation> getEquations() throws SQLException {
    // Reads every row of virtualHost and maps the virtualHost_* columns onto one Equation each. An
    // empty table gives an empty list.
    List<Equation> retour = new ArrayList<Equation>();

    String sqlRequest = "SELECT * FROM virtualHost";
    Connection c = _sql.getConnection();
    PreparedStatement pstmt = null;
    try {
      pstmt = c.prepareStatement(sqlRequest,
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      ResultSet dbVhList = pstmt.executeQuery();
      while (dbVhList.next()) {
        try {
          Equation eq = new Equation();
          eq.setId(dbVhList.getInt("virtualHost_id"));
          eq.setCurrent_state(dbVhList.getInt("virtualHost_current_state"));
          eq.setProblem_has_been_acknowledged(dbVhList.getInt("virtualHost_problem_has_been_acknowledged"));
          eq.setName(dbVhList.getString("virtualHost_name"));
          eq.setDescription(dbVhList.getString("virtualHost_description"));
          eq.setDefinition(dbVhList.getString("virtualHost_definition"));
          retour.add(eq);
        } catch (Exception e) {
          // Nothing to do here
        }
      }
      closeResultSet(dbVhList);
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
        }
      } finally {
        c.close();
      }
    }
    return retour;
  }

  /**
   * Update {@link VirtualElement} status with given arguments
   * 
   * @param id
   *          {@link VirtualElement} identifier
   * @param current_state
   *          {@link VirtualElement} current state
   * @param output
   *          {@link VirtualElement} output message
   * @param problem_has_been_acknowledged
   * @return result can be ignored
   * @throws SQLException
   */
  public boolean updateVirtualElementStatus(int id,
                                            int current_state,
                                            String output,
                                            int problem_has_been_acknowledged) throws SQLException {
    boolean retour = false;

    String sqlRequest = "UPDATE virtualHost SET virtualHost_current_state = ?, virtualHost_output = ?, virtualHost_problem_has_been_acknowledged = ?, virtualHost_last_check = NOW() WHERE virtualHost_id = ?";
    Connection connection = _sql.getConnection();
    PreparedStatement pstmt = null;
    try {
      pstmt = connection.prepareStatement(sqlRequest,
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      pstmt.setInt(1, current_state);
      pstmt.setString(2, output);
      pstmt.setInt(3, problem_has_been_acknowledged);
      pstmt.setInt(4, id);
      pstmt.setQueryTimeout(_QUERY_TIMEOUT);
      // True when a row with this id exists. virtualHost_last_check takes the database server
      // clock through NOW(), not the JVM clock.
      retour = pstmt.executeUpdate() > 0;
      pstmt.close();
    } finally {
      // Runs even when prepare or execute throws, so the connection goes back whatever happens.
      connection.close();
    }

    return retour;
  }

  /**
   * Insert a given {@link VirtualElement} event
   * 
   * @param id
   *          {@link VirtualElement} identifier
   * @param current_state
   * @param output
   * @throws SQLException
   */
  public void insertVirtualElementEvent(int id, int current_state, String output) throws SQLException {
    // The event time comes from the database clock through NOW(). Use the overload that takes a
    // Timestamp when the time is known on the caller side.
    String sqlRequest = "INSERT INTO virtualElement_events (virtualElement_virtualElement_id,virtualElement_time,virtualElement_state,virtualElement_output)  VALUES (?,NOW(),?,?)";
    Connection connection = _sql.getConnection();
    PreparedStatement pstmt = null;
    try {
      pstmt = connection.prepareStatement(sqlRequest,
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      pstmt.setInt(1, id);
      pstmt.setInt(2, current_state);
      pstmt.setString(3, output);
      pstmt.setQueryTimeout(_QUERY_TIMEOUT);
      pstmt.execute();
      pstmt.close();
    } finally {
      connection.close();
    }
  }

  /**
   * Insert a given {@link VirtualElement} event
   * 
   * @param id
   *          {@link VirtualElement} identifier
   * @param current_state
   * @param output
   * @throws SQLException
   */
  public void insertVirtualElementEvent(int id, Timestamp datetime, int current_state, String output) throws SQLException {
    // Same insert as the three-argument overload, except virtualElement_time is the given datetime
    // instead of NOW().
    String sqlRequest = "INSERT INTO virtualElement_events (virtualElement_virtualElement_id,virtualElement_time,virtualElement_state,virtualElement_output)  VALUES (?,?,?,?)";
    Connection connection = _sql.getConnection();
    PreparedStatement pstmt = null;
    try {
      pstmt = connection.prepareStatement(sqlRequest,
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      pstmt.setInt(1, id);
      pstmt.setTimestamp(2, datetime);
      pstmt.setInt(3, current_state);
      pstmt.setString(4, output);
      pstmt.setQueryTimeout(_QUERY_TIMEOUT);
      pstmt.execute();
      pstmt.close();
    } finally {
      connection.close();
    }
  }

  /**
   * Return a list of {@link EventModel} of the given {@link VirtualElement}
   * 
   * @param id
   * @param name 
   * @return list of {@link EventModel}
   * @throws SQLException
   */
  public List<EventModel> getVirtualElementEvent(int id, String name) throws SQLException {
    List<EventModel> events = new ArrayList<EventModel>();

    // Newest events first, capped at 50 rows for this id. An id with no events gives an empty
    // list.
    String sqlRequest = "SELECT virtualElement_time,virtualElement_state,virtualElement_output FROM virtualElement_events WHERE virtualElement_virtualElement_id = ? ORDER BY virtualElement_time DESC LIMIT 50";
    Connection connection = _sql.getConnection();
    PreparedStatement pstmt = null;
    try {
      pstmt = connection.prepareStatement(sqlRequest,
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      pstmt.setInt(1, id);
      pstmt.setQueryTimeout(_QUERY_TIMEOUT);
      ResultSet res = pstmt.executeQuery();
      while (res.next()) {
        // MessageFormat formats id with locale number formatting, so 1234 may render as
        // "VirtualElement 1,234". The database timestamp becomes an instant through epoch
        // milliseconds and is shown in the JVM default zone. The state number goes through
        // OBJECTSTATE.getTextForNagiosService.
        StatusEventModel sem = new StatusEventModel(MessageFormat.format("VirtualElement {0}", id),
            ZonedDateTime.ofInstant(Instant.ofEpochMilli(res.getTimestamp("virtualElement_time").getTime()),
                ZoneId.systemDefault()),
            name,
            OBJECTSTATE.getTextForNagiosService(res.getInt("virtualElement_state")),
            res.getString("virtualElement_output"));
        events.add(sem);
      }
      closeResultSet(res);
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
        }
      } finally {
        connection.close();
      }
    }
    return events;
  }

  /**
   * Clean {@link VirtualElement} events
   * 
   * @param id
   *          {@link VirtualElement} identifier
   * @param limit
   * @throws SQLException
   */
  public void cleanVirtualElementEvents(int id, int limit) throws SQLException
  {
    // Two steps. First, the offset limit - 1 selects the limit-th newest event time. Second, only
    // events strictly older than that time are deleted. Example: with limit 100, offset 99 picks
    // the 100th newest time and everything older goes. Rows that share that exact time are all
    // kept, so slightly more than limit rows can remain.
    String sqlRequest = "SELECT virtualElement_time FROM virtualElement_events WHERE virtualElement_virtualElement_id = ? ORDER BY virtualElement_time DESC LIMIT ?, 1";
    String sqlDelete = "DELETE FROM virtualElement_events WHERE virtualElement_virtualElement_id = ? AND virtualElement_time < ?";
    Connection connection = _sql.getConnection();
    PreparedStatement pstmt = null;
    try
    {
      pstmt = connection.prepareStatement(sqlRequest, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      pstmt.setInt(1, id);
      pstmt.setInt(2, (limit - 1));
      pstmt.setQueryTimeout(_QUERY_TIMEOUT);
      ResultSet res = pstmt.executeQuery();
      // No row at that offset means the id has fewer than limit events, so there is nothing to
      // delete.
      if (!res.first())
      {
        closeResultSet(res);
        pstmt.close();
        return;
      }
      Timestamp time = res.getTimestamp("virtualElement_time");
      closeResultSet(res);
      pstmt.close();
      // The second statement reuses pstmt. The cutoff time was read before the result set was
      // closed.
      pstmt = connection.prepareStatement(sqlDelete);
      pstmt.setInt(1, id);
      pstmt.setTimestamp(2, time);
      pstmt.setQueryTimeout(_QUERY_TIMEOUT);
      pstmt.execute();
      pstmt.close();
    } finally
    {
      connection.close();
    }
  }

}
