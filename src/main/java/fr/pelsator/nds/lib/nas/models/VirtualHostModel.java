/*
 * Holds one virtual host's id, name, definition, view id, last-check time, current state and
 * acknowledgement flag, each field bound by @MyAnnotation to one of the string constants. The
 * last-check time is the only field with a conversion: it is set from text, held as a
 * java.sql.Timestamp, and read back as formatted text.
 */
package fr.pelsator.nds.lib.nas.models;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class VirtualHostModel {

    // Attributes name
    public static final String VIRTUAL_HOST_ID = "virtualHost_id";
    public static final String VIRTUAL_HOST_NAME = "virtualHost_name";
    public static final String VIRTUAL_HOST_DEFINITION = "virtualHost_definition";
    public static final String VIRTUAL_HOST_LAST_CHECK = "virtualHost_last_check";
    public static final String VIRTUAL_HOST_VIEW_ID = "virtualHost_view_id";

    public static final String VIRTUAL_HOST_CURRENT_STATE = "virtualHost_current_state";
    public static final String VIRTUAL_HOST_PROBLEM_HAS_BEEN_ACK = "virtualHost_problem_has_been_acknowledged";

    // Attributes
    @MyAnnotation(name = VIRTUAL_HOST_ID)
    protected String virtualHostId = "";
    /**
     * Id and name start empty, while definition, view id and the timestamp start null.
     */
    @MyAnnotation(name = VIRTUAL_HOST_NAME)
    protected String virtualHostName = "";
    @MyAnnotation(name = VIRTUAL_HOST_DEFINITION)
    protected String virtualHostDefinition;
    @MyAnnotation(name = VIRTUAL_HOST_VIEW_ID)
    protected String virtualHostViewId;
    @MyAnnotation(name= VIRTUAL_HOST_LAST_CHECK)
    protected Timestamp virtualHostLastCheck;
    /**
     * State and acknowledgement are plain ints that read 0 until set, and no range is enforced.
     */
    @MyAnnotation(name= VIRTUAL_HOST_CURRENT_STATE)
    protected int virtualHostCurrentState;
    @MyAnnotation(name = VIRTUAL_HOST_PROBLEM_HAS_BEEN_ACK)
    protected int virtualHostProblemHasBeenAcknowledged;

    public final String getVirtualHostId() {
        return virtualHostId;
    }

    public final String getVirtualHostName() {
        return virtualHostName;
    }

    public final String getVirtualHostDefinition() {
        return virtualHostDefinition;
    }

    /**
     * Converts the stored epoch milliseconds to a local date-time in the JVM default zone and
     * formats it with Global.getDatetimeformatter(). Returns the literal "???" when no time was
     * ever set.
     */
    public final String getVirtualHostLastCheck() {
        if(null != this.virtualHostLastCheck) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(
                    this.virtualHostLastCheck.getTime()), ZoneId.systemDefault()).format(Global.getDatetimeformatter());
        }
        return "???";
    }

    public final int getVirtualHostCurrentState() {
        return virtualHostCurrentState;
    }

    public final int getVirtualHostProblemHasBeenAcknowledged() {
        return virtualHostProblemHasBeenAcknowledged;
    }

    /**
     * Unlike the other getters this one is not final, so a subclass may override it.
     */
    public String getVirtualHostViewId() {
        return virtualHostViewId;
    }

    public final void setVirtualHostId(String virtualHostId) {
        this.virtualHostId = virtualHostId;
    }

    public final void setVirtualHostDefinition(String virtualHostDefinition) {
        this.virtualHostDefinition = virtualHostDefinition;
    }

    public final void setVirtualHostName(String virtualHostName) {
        this.virtualHostName = virtualHostName;
    }

    /**
     * Timestamp.valueOf requires the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
     * IllegalArgumentException otherwise, leaving the previous value in place. It reads the text
     * in the JVM default zone, the same zone the getter converts back with, so the clock fields
     * come back unchanged while that zone stays the same.
     */
    public final void setVirtualHostLastCheck(String virtualHostLastCheck) {
        this.virtualHostLastCheck = Timestamp.valueOf(virtualHostLastCheck);
    }

    public final void setVirtualHostCurrentState(int virtualHostCurrentState) {
        this.virtualHostCurrentState = virtualHostCurrentState;
    }

    public final void setVirtualHostProblemHasBeenAcknowledged(int virtualHostProblemHasBeenAcknowledged) {
        this.virtualHostProblemHasBeenAcknowledged = virtualHostProblemHasBeenAcknowledged;
    }

    public final void setVirtualHostViewId(String virtualHostViewId) {
        this.virtualHostViewId = virtualHostViewId;
    }

}
